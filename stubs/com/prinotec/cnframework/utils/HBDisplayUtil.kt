// Replacement for the maker's framework (com.prinotec.cnframework), written from this app's callers:
// screen sizes and dp/px conversion.
package com.prinotec.cnframework.utils

import android.content.Context

object HBDisplayUtil {
    fun dp2Px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    fun px2Dp(context: Context, px: Float): Float = px / context.resources.displayMetrics.density

    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** The display height less the navigation bar, which the display metrics already leave out. */
    fun screenWithOutNavigationBarHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
