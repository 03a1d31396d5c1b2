/*
 * Scales the header's mainButton evenly on both axes to each frame's Float value, finding the
 * button again every frame and doing nothing while the header or button is missing.
 */
package com.obmelia.walker.modules.home

import android.animation.ValueAnimator
import android.widget.Button

import com.obmelia.walker.R
import com.obmelia.walker.modules.home.HomeFragment.HomeAdapter

class MainButtonScaleListener(private val adapter: HomeAdapter) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        adapter.headerView?.findViewById<Button>(R.id.mainButton)?.scaleX =
            animation.animatedValue as Float
        adapter.headerView?.findViewById<Button>(R.id.mainButton)?.scaleY =
            animation.animatedValue as Float
    }
}
