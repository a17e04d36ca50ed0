/*
 * A Gallery that ignores fling gestures, so a quick swipe does not throw it across several items.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 禁止滚动
 */
public class OptionsGallery extends Gallery {
    public OptionsGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 去掉滑动
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returning false skips Gallery's fling handling; onScroll is not overridden, so dragging
        // still moves the items.
        return false;
    }
}
