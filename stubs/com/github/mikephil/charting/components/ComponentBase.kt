// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// the chart's parts and axes, holding the settings the app makes.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var textSize = 10f
    var yOffset = 5f
}

open class AxisBase : ComponentBase() {
    var gridColor = Color.GRAY
    var gridLineWidth = 1f
    var axisMinimum = 0f
    var valueFormatter: ValueFormatter? = null

    fun setDrawGridLines(enabled: Boolean) {}

    fun setDrawAxisLine(enabled: Boolean) {}

    fun setLabelCount(count: Int, force: Boolean) {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase()
