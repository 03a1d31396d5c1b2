/*
 * Plays a rewarded video for the random-coins task. Its callback resets the random-coins claim
 * limit and then claims the given bubble's coins again, passing false to getRandomCoins.
 */
package com.obmelia.walker.modules.home

import android.view.View
import com.obmelia.walker.modules.earn.TaskId
import com.obmelia.walker.modules.home.GetCoinsLimitHelper.INSTANCE as GetCoinsLimitHelper

class RandomCoinsVideoAction constructor(private val adapter: HomeFragment.HomeAdapter,
                                         private val randomCoinsBubble: View, private val randomCoins: HomeFragment.RandomCoins) : Function0<Unit> {
    override fun invoke() {
        adapter.fragment.activity.loadRewardVideoAd({
            // 重置领取随机金币次数
            GetCoinsLimitHelper.resetLimitToGetRandomCoins()
            adapter.getRandomCoins(randomCoinsBubble, randomCoins, false)
        }, TaskId.RANDOM_COINS)
    }
}
