package com.obmelia.walker.modules.home

/**
 * Stateless callback that adds each coin amount to today's random-coins total.
 */
object TodayRandomCoinsRecorder : Function1<Int, Unit> {
    override fun invoke(coins: Int) {
        GetCoinsLimitHelper.addTodayGetRandomCoins(coins)
    }
}
