/*
 * Ignores the coins count it receives and only refreshes the home adapter's step info.
 */
package com.obmelia.walker.modules.home

class StepCoinsRefreshAction constructor(private val adapter: HomeFragment.HomeAdapter) : Function1<Int, Unit> {
    override fun invoke(coins: Int) {
        adapter.fragment.homeAdapter.refreshStepInfo()
    }
}
