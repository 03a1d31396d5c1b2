// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// value and axis label formatters.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float) = value.toString()

    open fun getAxisLabel(value: Float, axis: AxisBase?) = getFormattedValue(value)
}

open class IndexAxisValueFormatter : ValueFormatter()

/** Where the fill under a line ends. */
fun interface IFillFormatter {
    fun getFillLinePosition(dataSet: LineDataSet, dataProvider: LineDataProvider): Float
}
