package com.obmelia.walker.modules.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NoScrollViewPager extends ViewPager {
    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When bit 2 of mask is set, attributeSet is replaced by null; marker is ignored.
     */
    public NoScrollViewPager(Context context, AttributeSet attributeSet, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet);
    }

    public NoScrollViewPager(Context context) {
        // Passes mask 2, so the two-argument constructor always receives null attributes.
        this(context, null, 2, null);
    }

    // Paging by swipe is disabled: touch events are never intercepted or consumed.
    @Override // androidx.viewpager.widget.ViewPager
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override // androidx.viewpager.widget.ViewPager
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
