/*
 * Holds one milestone's status, coin reward and task fields for BreakthroughAdapter.
 */
package com.obmelia.walker.modules.home

import androidx.annotation.Keep

@Keep
data class BreakthroughInfo(
    val checkPoint: Int,
    var status: Int, // 0 - done, 1 - current, other - upcoming
    val coins: Int,
    val taskId: Int,
    val taskType: Int,
    val adType: Int,
    val vendorType: Int
)
