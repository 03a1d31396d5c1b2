/*
 * Adds each random-coins amount it receives to today's total through GetCoinsLimitHelper.
 */
package com.obmelia.walker.modules.home
import com.obmelia.walker.modules.home.GetCoinsLimitHelper.INSTANCE as GetCoinsLimitHelper

object TodayRandomCoinsRecorder : Function1<Int, Unit> {
    override fun invoke(coins: Int) {
        GetCoinsLimitHelper.addTodayGetRandomCoins(coins)
    }
}
