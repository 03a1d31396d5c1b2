/*
 * Draws a seven-day step-count line chart. The constructor runs init, which sets up the axes and
 * installs a custom renderer. updateSportChart then reads per-day step totals from
 * WalkManager.allStep, keyed by date string. It builds entries indexed from the oldest day to
 * today and labels the x axis to match. The styled lineDataSet is created on the first update and
 * reused afterwards, with only its values replaced.
 */
package com.obmelia.walker.modules.home.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.obmelia.walker.R
import com.obmelia.walker.walk.WalkManager.INSTANCE as WalkManager
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.prinotec.cnframework.HBApplication
import com.prinotec.cnframework.utils.HBDisplayUtil

import java.util.Calendar
import java.util.Locale
import java.text.SimpleDateFormat
import java.util.regex.Pattern

class SportLineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    BarLineChartBase<LineData>(context, attrs, defStyle), LineDataProvider {

    /**
     * Null until the first updateSportChart call; kept so that its styling is set only once.
     */
    var lineDataSet: LineDataSet? = null

    /**
     * Calendar.getInstance is called anew each pass, so the offsets are not cumulative. Sorting
     * works because zero-padded yyyy-MM-dd strings sort by date. For day = 7, the result runs from
     * six days ago to today, with today at index 6.
     */
    private fun getBeforeDays(day: Int): Array<String> {

        val dateStringArr = Array(day) { "" }
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        for (i in 0 until day) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -i)
            dateStringArr[i] = format.format(calendar.time)
        }
        return dateStringArr.sortedArray()
    }

    /**
     * mData is cast to LineData, the type this chart is declared with.
     */
    override fun getLineData() = mData as LineData

    override fun init() {
        super.init()
        // Set after super.init so it replaces any renderer assigned there.
        mRenderer = SportLineChartRenderer(this, mAnimator, mViewPortHandler)

        setDrawGridBackground(false) //设置是否显示表格颜色
        setScaleEnabled(false) //设置是否可以缩放
        setTouchEnabled(true) //设置是否可以触摸
        setPinchZoom(false) //是否可以捏缩放
        description.isEnabled = false

        axisRight.isEnabled = false
        axisLeft.isEnabled = false
        legend.isEnabled = false

        isDragEnabled = false

        //x轴属性配置
        xAxis.run {
            position = XAxis.XAxisPosition.BOTTOM
            gridLineWidth = HBDisplayUtil.dp2Px(HBApplication.getContext(),0.25f)
            gridColor = Color.parseColor("#D8D8D8")
            setDrawGridLines(true)
            textColor = HBApplication.getContext().resources.getColor(R.color.text_color_666666)
            textSize=9.33f
            // Forced to exactly seven labels, one per entry built in updateSportChart.
            setLabelCount(CHART_LABEL_COUNT, true)
            setDrawAxisLine(false)
            yOffset = 10f
        }
    }

    override fun onDetachedFromWindow() {
        // Copied to a local so the type check can smart-cast a mutable field.
        val renderer = mRenderer
        if (renderer is LineChartRenderer) {
            // The renderer's bitmap is freed before the view is detached.
            renderer.releaseBitmap()
        }
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Both the number of days plotted and the number of x-axis labels.
         */
        const val CHART_LABEL_COUNT = 7
    }

    fun updateSportChart() {
        val allStep = WalkManager.allStep
        val beforeDays: Array<String> = getBeforeDays(CHART_LABEL_COUNT)
        val values = ArrayList<Entry>()
        var index = 0f
        for (day in beforeDays) {
            // A day missing from the map is plotted as zero steps.
            val step: Float = (allStep[day] ?: 0).toFloat()
            values.add(Entry(index, step))
            index++
        }
        xAxis.valueFormatter = object : IndexAxisValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                // Index 6 is the last day, which is today.
                if (value.toInt() == CHART_LABEL_COUNT - 1) {
                    return "今天"
                }
                // A label of the form yyyy-MM-dd becomes yyyy/MM/dd. A split with limit 2 keeps
                // everything after the year, so the label shows MM/dd.
                return beforeDays[value.toInt()].replace("-", "/").split(Pattern.compile("/"), 2)[1]
            }
        }
        // Later calls swap in only the new entries, keeping the colors, mode and formatters set
        // below.
        if (lineDataSet == null) {
            lineDataSet = LineDataSet(values, "LineDataSet").apply {
                setDrawCircleHole(true)//设置空心带颜色的小点
                setDrawCircles(true)//是否画点
                valueTextColor = Color.parseColor("#333333")
                valueTextSize = 9.33f
                highlightLineWidth = 0.5f
                circleHoleColor = Color.parseColor("#3ECE66")
                circleHoleRadius = 3f
                setCircleColor(Color.parseColor("#FFFFFF"))
                circleRadius = 4f
                mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                color = resources.getColor(R.color.colorPrimary)
                lineWidth = 2.0f
                setDrawFilled(true)
                //设置渐变色
                fillDrawable = context.getDrawable(R.drawable.sport_chart_fill)

                // The fill area extends down to the left axis minimum, even though that axis is
                // hidden.
                fillFormatter = IFillFormatter { dataSet, dataProvider ->
                    return@IFillFormatter axisLeft.axisMinimum
                }

                // Point values are truncated to whole numbers, so 1234.0 shows as 1234.
                valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return value.toInt().toString()
                    }
                }
            }
        } else {
            lineDataSet?.values = values
        }

        // A fresh LineData wraps the same dataset each time; assigning data and invalidating
        // redraws the chart.
        val lineData = LineData(lineDataSet!!)
        lineData.setDrawValues(true)
        data = lineData
        invalidate()
    }
}
