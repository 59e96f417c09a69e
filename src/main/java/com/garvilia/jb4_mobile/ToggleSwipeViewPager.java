/*
 * A ViewPager whose finger swiping stays off until setPagingEnabled(true) is called. While off,
 * both touch handlers return false, so swipes neither turn pages nor get taken from child views;
 * setCurrentItem is not overridden, so code can still change pages.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ToggleSwipeViewPager extends ViewPager {

    /**
     * Starts as false, so a newly created pager ignores swipes.
     */
    private boolean pagingEnabled = false;

    public ToggleSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}
