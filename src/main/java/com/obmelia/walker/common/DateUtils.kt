package com.obmelia.walker.common

object DateUtils {
    /** Whether the epoch milliseconds fall on today; 0 never does. */
    fun isToday(timestamp: Long): Boolean = android.text.format.DateUtils.isToday(timestamp)
}
