/*
 * A ScrollView that stops taking over a drag once its summed horizontal movement since the touch
 * went down is larger than its summed vertical movement. This lets horizontally dragged children
 * keep the gesture.
 */
package com.elvaren.base.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    /**
     * These values are reset on every ACTION_DOWN, so each gesture is measured from its own start.
     */
    private float xDistance, yDistance, xLast, yLast;

    public MyScrollView(Context context, AttributeSet attrs){
	super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
	switch (ev.getAction()){
	    case MotionEvent.ACTION_DOWN:
		xDistance = yDistance = 0f;
		xLast = ev.getX();
		yLast = ev.getY();
		break;
	    case MotionEvent.ACTION_MOVE:
		final float curX = ev.getX();
		final float curY = ev.getY();
		// For example, moves from (0,0) to (10,3) to (18,9) give xDistance 18 and yDistance 9, so
		// the move is not intercepted.
		xDistance += Math.abs(curX - xLast);
		yDistance += Math.abs(curY - yLast);
		xLast = curX;
		yLast = curY;
		// mostly horizontal drags are left to the children
		if (xDistance > yDistance){
		    return false;
		}
	}

	return super.onInterceptTouchEvent(ev);
    }
}
