/*
 * Moves a nullable bubble vertically to each animator frame's value; the animator must emit Float
 * values or the cast throws.
 */
package com.obmelia.walker.modules.home

import android.animation.ValueAnimator
import android.widget.TextView

class BubbleTranslationListener(private val bubble: TextView?) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        bubble?.translationY = animation.animatedValue as Float
    }
}
