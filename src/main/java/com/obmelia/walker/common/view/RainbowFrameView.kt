/*
 * Paints a rainbow border over the children by turning a sweep gradient about the view's centre on
 * every animation frame. The animator runs from attach to detach and requests each redraw, and the
 * gradient is rebuilt on each size change so its centre follows the view.
 */
package com.obmelia.walker.common.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame whose border is a turning rainbow, drawn around its content (the ad in the reward alerts).
 */
class RainbowFrameView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // 4 dp in pixels, e.g. 12 px at density 3.
        strokeWidth = 4 * resources.displayMetrics.density
    }
    private val rotation = Matrix()
    /**
     * One turn every 2 seconds, repeating until cancelled; each update redraws the view.
     */
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 2000
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { invalidate() }
    }

    init {
        setWillNotDraw(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Red at both ends closes the colour circle with no seam where the sweep starts and ends.
        paint.shader = SweepGradient(w / 2f, h / 2f,
                intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED), null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    fun stopAnimation() = animator.cancel()

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The animator's current angle, 0 to 360, turned about the centre so the colours circle
        // the frame.
        rotation.setRotate(animator.animatedValue as Float, width / 2f, height / 2f)
        paint.shader?.setLocalMatrix(rotation)
        // A stroke is centred on its path, so the rect is inset by half the width to keep the
        // whole border inside the view, e.g. 6 px in from each edge at density 3.
        val inset = paint.strokeWidth / 2
        canvas.drawRect(inset, inset, width - inset, height - inset, paint)
    }
}
