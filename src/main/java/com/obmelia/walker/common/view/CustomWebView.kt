/*
 * On each redraw request it multiplies the page's content height by the screen density and passes
 * the result to the one listener, but only when it differs from the last value passed, so repeated
 * redraws at a steady height stay quiet.
 */
package com.obmelia.walker.common.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports the height of its page, in pixels, whenever it changes.
 */
class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private var contentHeightListener: ((Int) -> Unit)? = null
    /**
     * Starts at -1 so the first height worked out, even 0, is always passed on.
     */
    private var reportedHeight = -1

    fun setContentHeightListener(listener: (Int) -> Unit) {
        contentHeightListener = listener
    }

    override fun invalidate() {
        super.invalidate()
        val height = (contentHeight * resources.displayMetrics.density).toInt()
        if (height != reportedHeight) {
            reportedHeight = height
            contentHeightListener?.invoke(height)
        }
    }
}
