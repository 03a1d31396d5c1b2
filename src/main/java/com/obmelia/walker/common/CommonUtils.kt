package com.obmelia.walker.common

import com.obmelia.walker.BuildConfig

/**
 * Step conversions for the walk card and the ongoing notification, at an average stride of 0.7 m,
 * 100 steps a minute and 0.04 kcal a step.
 */
object CommonUtils {
    val DEBUG = BuildConfig.DEBUG

    data class StepTime(val hour: Int, val min: Int, val second: Int)

    /** Kilometres. */
    fun getDistanceByStep(steps: Int): Double = steps * 0.7 / 1000

    fun getTimeByStep(steps: Int): StepTime {
        val seconds = steps * 60 / 100
        return StepTime(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    /** Kilocalories. */
    fun getCalorieByStep(steps: Int): Double = steps * 0.04

    /** Counts of ten thousand and more in 万, e.g. 12345 as "1.2万". */
    fun formatString(value: Int): String =
        if (value < 10000) value.toString() else String.format("%.1f万", value / 10000.0)
}
