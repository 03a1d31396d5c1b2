// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// the points of a line and its look.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Holds the points and the line's look; setDrawCircles, setDrawCircleHole, setCircleColor,
 * setDrawFilled and setDrawValues ignore their argument here, unlike MPAndroidChart, which stores
 * it.
 */
class Entry(val x: Float, val y: Float)

class LineDataSet(var values: List<Entry>, label: String) {
    enum class Mode { LINEAR, HORIZONTAL_BEZIER }

    var mode = Mode.LINEAR
    var color = Color.BLACK
    var lineWidth = 1f
    var valueTextColor = Color.BLACK
    var valueTextSize = 10f
    var highlightLineWidth = 1f
    var circleRadius = 4f
    var circleHoleRadius = 2f
    var circleHoleColor = Color.WHITE
    var fillDrawable: Drawable? = null
    var fillFormatter: IFillFormatter? = null
    var valueFormatter: ValueFormatter? = null

    fun setDrawCircles(enabled: Boolean) {}

    fun setDrawCircleHole(enabled: Boolean) {}

    fun setCircleColor(color: Int) {}

    fun setDrawFilled(filled: Boolean) {}
}

class LineData(vararg sets: LineDataSet) {
    val dataSets = sets.asList()

    fun setDrawValues(enabled: Boolean) {}
}
