/*
 * Expands the adapter's sport card info on any click and ignores the clicked view.
 */
package com.obmelia.walker.modules.home

import android.view.View

class ExpandSportCardClickListener constructor(private val adapter: HomeFragment.HomeAdapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.expandSportCardInfo()
    }
}
