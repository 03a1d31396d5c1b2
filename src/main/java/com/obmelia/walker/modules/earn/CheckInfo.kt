/*
 * Holds one day's check-in entry; its check status and double-coins flag are mutable, so callers
 * can update an entry in place.
 */
package com.obmelia.walker.modules.earn

data class CheckInfo(val day: Int,
                     var isCheck: CheckStatus,
                     val coins: Int,
                     val taskId: Int,
                     val taskType: Int,
                     var doubleCoinsEnable: Boolean,
                     val coinsMultiple: String)
