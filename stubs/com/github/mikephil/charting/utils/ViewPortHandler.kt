// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// the area of the view that the data is drawn into.
package com.github.mikephil.charting.utils

import android.graphics.RectF

class ViewPortHandler {
    val contentRect = RectF()

    /** The content area is the view less a margin of a tenth of its shorter side. */
    fun setChartDimens(width: Float, height: Float) {
        val margin = minOf(width, height) / 10
        contentRect.set(margin, margin, width - margin, height - margin)
    }
}
