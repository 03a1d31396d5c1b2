package com.obmelia.walker.common.utils

import android.view.View

object AnimationUtil {
    private const val DURATION = 300L

    /** Shows the view, fading it in. */
    fun fadeInAnim(view: View) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION).setListener(null)
    }

    /** Fades the view out; it keeps its place, invisible. */
    fun fadeOutAnim(view: View) {
        view.animate().alpha(0f).setDuration(DURATION).withEndAction {
            view.visibility = View.INVISIBLE
            view.alpha = 1f
        }
    }
}
