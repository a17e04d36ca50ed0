/*
 * Wraps ViewPager with a flag that, when cleared, makes it neither handle nor intercept touches,
 * so the page can then change only from code such as setCurrentItem.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off (used when there is only one slide).
 */
public class CustomViewPager extends ViewPager {

    private boolean m_PagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        m_PagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super leaves the event to the children and parents.
        return m_PagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return m_PagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
