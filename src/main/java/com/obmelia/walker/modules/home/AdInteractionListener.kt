/*
 * Reports a home-feed express ad's click, show, render failure and render success as analytics
 * events under "ad" and "news_home", and on render success puts the rendered view into the
 * holder's ad container. The holder must be a HomeAdViewHolder, or the cast in the render-success
 * path throws.
 */
package com.obmelia.walker.modules.home

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.prinotec.cnframework.analytics.HBAnalytics

class AdInteractionListener constructor(private val adapter: HomeFragment.HomeAdapter,
                                        private val holder: RecyclerView.ViewHolder)
    : TTNativeExpressAd.ExpressAdInteractionListener {
    override fun onAdClicked(view: View, type: Int) {
        HBAnalytics.logEvent(adapter.fragment.activity,
                "ad", "news_home", "clicked")
    }

    override fun onAdShow(view: View, type: Int) {
        HBAnalytics.logEvent(adapter.fragment.activity,
                "ad", "news_home", "viewed")
    }

    override fun onRenderFail(view: View, msg: String, code: Int) {
        HBAnalytics.logEvent(adapter.fragment.activity,
                "ad", "news_home", "render_fail")
    }

    /**
     * The container is cleared first so that a recycled row does not show an earlier ad beside the
     * new one.
     */
    override fun onRenderSuccess(view: View, width: Float, height: Float) {
        (holder as HomeFragment.HomeAdapter.HomeAdViewHolder).adContainer.removeAllViews()
        // The ad's view may still sit in the row that showed it before.
        (view.parent as? ViewGroup)?.removeView(view)
        holder.adContainer.addView(view)
        HBAnalytics.logEvent(adapter.fragment.activity,
                "ad", "news_home", "render_success")
    }
}
