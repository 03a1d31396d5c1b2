// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// draws each line data set as a plain polyline scaled into the chart's content area.
package com.github.mikephil.charting.renderer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.utils.ViewPortHandler

open class LineChartRenderer(
    private val chart: LineDataProvider,
    animator: ChartAnimator,
    private val viewPortHandler: ViewPortHandler
) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    open fun drawData(canvas: Canvas) {
        val area = viewPortHandler.contentRect
        for (set in chart.getLineData().dataSets) {
            val points = set.values
            if (points.isEmpty()) continue
            val minX = points.minOf { it.x }
            val minY = minOf(0f, points.minOf { it.y })
            val spanX = (points.maxOf { it.x } - minX).takeIf { it > 0 } ?: 1f
            val spanY = (points.maxOf { it.y } - minY).takeIf { it > 0 } ?: 1f
            val path = Path()
            points.forEachIndexed { i, entry ->
                val x = area.left + (entry.x - minX) / spanX * area.width()
                val y = area.bottom - (entry.y - minY) / spanY * area.height()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = set.color
            paint.strokeWidth = set.lineWidth * Resources.getSystem().displayMetrics.density
            canvas.drawPath(path, paint)
        }
    }

    /** Draws go straight to the view's canvas, so there is no cached bitmap to free. */
    fun releaseBitmap() {}
}
