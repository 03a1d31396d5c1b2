/*
 * A ViewPager that changes page only from code, because both touch hooks return false. The two
 * constructors let it be inflated from layout XML or built directly with a Context.
 */
package com.obmelia.walker.modules.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public final class NoScrollViewPager extends ViewPager {
    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollViewPager(Context context) {
        this(context, null);
    }

    // Paging by swipe is disabled: touch events are never intercepted or consumed.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also leaves touches that reach the pager unhandled, so they pass back up
        // to the parent views.
        return false;
    }
}
