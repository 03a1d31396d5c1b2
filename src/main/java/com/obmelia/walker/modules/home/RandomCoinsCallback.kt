/*
 * Turns a random-coins response into the state of the header bubbles in
 * adapter.randomCoinsBubbleMap, keyed by position. A bubble's tag tells a tap what to do: a
 * RandomCoins record, a RandomGame marker, or null for a hidden bubble. The response first decides
 * whether any bubble may show. It then fills coin bubbles, may turn one position into a game
 * bubble, and finally starts or cancels the shared animation.
 */
package com.obmelia.walker.modules.home

import android.view.View

import com.obmelia.walker.R
import com.obmelia.walker.common.utils.AnimationUtil
import com.obmelia.walker.modules.home.HomeFragment.HomeAdapter
import com.obmelia.walker.modules.home.HomeFragment.RandomCoins
import com.obmelia.walker.modules.home.HomeFragment.RandomGame
import com.obmelia.walker.request.BaseCallback
import com.obmelia.walker.request.ResultData
import com.prinotec.cnadunion.HBAdConfigManager
import com.prinotec.cnframework.mmkv.HBMMKV

import org.json.JSONArray
import org.json.JSONObject

class RandomCoinsCallback(private val adapter: HomeAdapter) : BaseCallback() {
    override fun onResponseSucceed(resultData: ResultData) {
        val data = resultData.data as JSONObject
        // A non-positive leftTimes (the day's takes are used up) hides all bubbles and stops their
        // animation.
        if ((data.optJSONObject("config")?.optInt("leftTimes") ?: 1) <= 0) {
            adapter.randomCoinsBubbleMap.values.forEach {
                it?.visibility = View.INVISIBLE
                it?.tag = null
            }
            adapter.cancelRandomCoinBubbleAnimation()
            return
        }
        val list = data.optJSONArray("list") ?: JSONArray()
        val isTuiyaEnable = data.optInt("is_tuiya_enable") == 1
        var isThereACoinAdShown = false
        (0 until list.length()).forEach {
            // The safe calls skip positions with no bubble in the map. Bubbles whose position is
            // absent from the list keep their earlier state.
            val taskId = list.getJSONObject(it).optInt("task_id")
            val taskType = list.getJSONObject(it).optInt("task_type")
            val coins = list.getJSONObject(it).optInt("coins")
            val position = list.getJSONObject(it).optInt("position")
            val status = list.getJSONObject(it).optInt("status")
            val isDouble = list.getJSONObject(it).optInt("is_double")

            if (status == 0 && coins > 0) {
                isThereACoinAdShown = true
                adapter.randomCoinsBubbleMap[position]?.let { textView ->
                    textView.tag =
                        RandomCoins(taskId, taskType, coins, position, status, isDouble)
                }
                adapter.randomCoinsBubbleMap[position]?.background =
                    adapter.fragment.activity.getDrawable(R.drawable.ic_bubble_coins)
                adapter.randomCoinsBubbleMap[position]?.text = coins.toString()
                // Only a bubble that is not already visible fades in, so a refreshed coin bubble
                // does not replay its entrance.
                if (adapter.randomCoinsBubbleMap[position]?.visibility != View.VISIBLE) {
                    adapter.randomCoinsBubbleMap[position]?.let { bubble ->
                        AnimationUtil.fadeInAnim(
                            bubble
                        )
                    }
                }
            } else {
                // Clearing text and tag as well as hiding the bubble means a tap on it does
                // nothing until a later response fills it.
                adapter.randomCoinsBubbleMap[position]?.visibility =
                    View.INVISIBLE
                adapter.randomCoinsBubbleMap[position]?.text = null
                adapter.randomCoinsBubbleMap[position]?.tag = null
            }
        }

        // show a game bubble at a random position when ads are enabled
        if (System.currentTimeMillis() - HBMMKV.getLong(
                HomeFragment.MMKV_LAST_CLICKED_GAME_OR_READ_BUBBLE_TIME, 0
            ) > 0 && HBAdConfigManager.adEnable && isTuiyaEnable
        ) {
            // (0..3) includes both ends, so any of four positions can be picked. That includes one
            // just filled with coins, whose tag then becomes RandomGame. A missing stored click
            // time reads 0, so the elapsed-time check passes.
            val randomCoinPositionForGame: Int = (0..3).random()
            // The game bubble appears at once, without the fade used for coin bubbles, and shows
            // no text.
            adapter.randomCoinsBubbleMap[randomCoinPositionForGame]?.visibility =
                View.VISIBLE
            adapter.randomCoinsBubbleMap[randomCoinPositionForGame]?.text = null
            adapter.randomCoinsBubbleMap[randomCoinPositionForGame]?.background =
                adapter.fragment.activity.getDrawable(listOf(R.drawable.ic_bubble_game1,R.drawable.ic_bubble_game1).random())
            adapter.randomCoinsBubbleMap[randomCoinPositionForGame]?.tag =
                RandomGame()

            isThereACoinAdShown = true
        }

        // One flag covers coin and game bubbles alike, so a single shown bubble keeps the
        // animation running.
        if (isThereACoinAdShown) {
            adapter.startRandomCoinBubbleAnimation()
        } else {
            adapter.cancelRandomCoinBubbleAnimation()
        }
    }
}
