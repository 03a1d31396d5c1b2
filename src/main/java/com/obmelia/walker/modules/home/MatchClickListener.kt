/*
 * Opens MatchActivity from the home fragment on click, using a SingleTopIntent built on the
 * fragment's activity. The clicked view is unused.
 */
package com.obmelia.walker.modules.home

import android.view.View
import com.obmelia.walker.common.SingleTopIntent
import com.obmelia.walker.modules.match.MatchActivity

class MatchClickListener constructor(private val adapter: HomeFragment.HomeAdapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.fragment.startActivity(
                SingleTopIntent(adapter.fragment.activity, MatchActivity::class.java))
    }
}
