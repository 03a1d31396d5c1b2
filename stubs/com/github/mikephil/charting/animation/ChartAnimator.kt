// Stand-in for the chart library MPAndroidChart (com.github.mikephil.charting, not served; not the real library):
// the stand-in chart does not animate, so the animator holds nothing.
package com.github.mikephil.charting.animation

class ChartAnimator
