/*
 * Holds one luck-draw entry. @Keep protects its members from shrinking.
 */
package com.obmelia.walker.modules.luckdraw

import androidx.annotation.Keep

@Keep
data class LuckDrawData(val position: Int, val coins: Int, val fragment: String, val taskId: Int, val taskType: Int, val type: Int)
