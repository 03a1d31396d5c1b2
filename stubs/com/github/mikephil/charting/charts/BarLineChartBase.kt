// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// the chart view, with only the members this app calls. Its settings are kept or dropped; the renderer draws
// the line data as a plain polyline.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

abstract class BarLineChartBase<T>(context: Context, attrs: AttributeSet?, defStyle: Int) :
    View(context, attrs, defStyle) {

    protected val mAnimator = ChartAnimator()
    protected val mViewPortHandler = ViewPortHandler()
    protected var mRenderer: LineChartRenderer? = null
    protected var mData: T? = null
    var data: T?
        get() = mData
        set(value) {
            mData = value
        }
    val description = ComponentBase()
    val legend = ComponentBase()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var isDragEnabled = true

    init {
        init()
    }

    /** Sets the chart up; subclasses that override it call super first. */
    protected open fun init() {
    }

    fun setDrawGridBackground(enabled: Boolean) {}

    fun setScaleEnabled(enabled: Boolean) {}

    fun setTouchEnabled(enabled: Boolean) {}

    fun setPinchZoom(enabled: Boolean) {}

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mViewPortHandler.setChartDimens(w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        if (mData != null) mRenderer?.drawData(canvas)
    }
}
