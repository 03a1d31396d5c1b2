/*
 * Opens a news item in NewsActivity with its url and a page index, then logs a list-click event.
 */
package com.obmelia.walker.modules.home

import android.view.View
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.modules.news.NewsActivity
import com.prinotec.cnframework.analytics.HBAnalytics

class NewsItemClickListener constructor(private val adapter: HomeFragment.HomeAdapter,
                                        private val data: Any) : View.OnClickListener {
    /**
     * The data must be a NewsData, or the cast throws. The prefix increment raises the fragment's
     * page counter before it is sent, so each click passes a number one higher than the last.
     */
    override fun onClick(view: View?) {
        adapter.fragment.startActivity(
                SingleTopIntent(adapter.fragment.activity, NewsActivity::class.java)
                        .putExtra(NewsActivity.EXTRA_KEY_URL, (data as HomeFragment.NewsData).url)
                        .putExtra(NewsActivity.EXTRA_KEY_PAGE_INDEX, ++adapter.fragment.currentNewsPageIndex))
        HBAnalytics.logEvent(adapter.fragment.activity,
                "walk_news", "home_fragment", "list_clicked")
    }
}
