/*
 * Line chart renderer for the chart library that overrides nothing. It passes the chart, animator
 * and viewport handler straight to LineChartRenderer, so it draws exactly like the base class.
 */
package com.obmelia.walker.modules.home.view;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public final class SportLineChartRenderer extends LineChartRenderer {
    public SportLineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
}
