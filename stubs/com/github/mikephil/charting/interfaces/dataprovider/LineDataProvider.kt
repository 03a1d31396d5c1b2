// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// what a line renderer reads from its chart.
package com.github.mikephil.charting.interfaces.dataprovider

import com.github.mikephil.charting.data.LineData

interface LineDataProvider {
    fun getLineData(): LineData
}
