/*
 * Plays the step-withdraw rewarded video, and its callback claims step coins, passing false to
 * getStepCoins.
 */
package com.obmelia.walker.modules.home

import com.obmelia.walker.modules.earn.TaskId

class StepCoinsVideoAction constructor(private val adapter: HomeFragment.HomeAdapter) : Function0<Unit> {
    override fun invoke() {
        adapter.fragment.activity.loadRewardVideoAd({
            adapter.getStepCoins(false)
        }, TaskId.STEP_WITHDRAW_COINS)
    }
}
