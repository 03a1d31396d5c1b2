/*
 * Dispatches taps on a random-coins bubble by the tag RandomCoinsCallback put on it. A null tag or
 * an unknown type does nothing, and a RandomCoins record goes to adapter.getRandomCoins with the
 * tapped view. A RandomGame marker stores the tap time, fades out the bubble, opens the game ad
 * and logs the tap.
 */
package com.obmelia.walker.modules.home

import android.view.View
import android.widget.TextView

import com.obmelia.walker.common.utils.AnimationUtil
import com.obmelia.walker.modules.home.HomeFragment.HomeAdapter
import com.obmelia.walker.modules.home.HomeFragment.RandomCoins
import com.obmelia.walker.modules.home.HomeFragment.RandomGame
import com.prinotec.cnframework.analytics.HBAnalytics
import com.prinotec.cnframework.mmkv.HBMMKV

class RandomCoinsClickListener(
    private val adapter: HomeAdapter,
    private val bubble: TextView,
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (v.tag == null) {
            return
        }
        v.tag.let {
            when (it) {
                is RandomCoins -> {
                    adapter.getRandomCoins(v, it)
                }
                is RandomGame -> {
                    // RandomCoinsCallback subtracts this stored time from the current time before
                    // it shows another game bubble.
                    HBMMKV.putLong(
                        HomeFragment.MMKV_LAST_CLICKED_GAME_OR_READ_BUBBLE_TIME,
                        System.currentTimeMillis()
                    )
                    AnimationUtil.fadeOutAnim(bubble)

                    adapter.fragment.activity.showGameAd()

                    HBAnalytics.logEvent(
                        adapter.fragment.activity,
                        "random_coins",
                        "clicked",
                        "game_bubble"
                    )
                }
            }
        }
    }
}
