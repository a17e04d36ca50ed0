/*
 * An ImageView that detects two-finger pinches. When a second finger goes down, it records the
 * distance between the fingers; when one of the two lifts, it measures the distance again. If the
 * distance grew, it shows a toast, sets m_DidScale and posts OPERATION_PD_SCALE to the handler.
 * Detection works only after setScaleHandler has installed the view as its own touch listener.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class ScaleImageView extends ImageView implements View.OnTouchListener {
    Context m_Context;
    public Handler m_ScaleHandler;
    /**
     * Handler what value posted by doSthWhileScale; msg.obj carries the view itself.
     */
    public static final int OPERATION_PD_SCALE = 1001;// 放大图片
    public boolean m_DidScale;// 是否放大过图片
    /**
     * Distance in pixels between the two fingers when the second went down; it stays 0 until the
     * first pinch starts.
     */
    double nLenStart = 0;
    GestureDetector mGestureDetector;

    public ScaleImageView(Context context) {
        super(context);
        m_Context = context;
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Context = context;
    }

    /**
     * Must be called before any pinch is detected, because it also registers this view as its own
     * touch listener.
     */
    public void setScaleHandler(Handler handler) {
        m_ScaleHandler = handler;
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing without a handler.
     */
    void doSthWhileScale() {
        if (m_ScaleHandler != null) {
            Message msg = m_ScaleHandler.obtainMessage();
            msg.what = OPERATION_PD_SCALE;
            msg.obj = this;
            m_ScaleHandler.sendMessage(msg);
        }
    }

    /**
     * 触碰监听
     */

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int nCount = event.getPointerCount();
        int nAction = event.getAction();

        // ACTION_MASK strips the pointer index bits. For example, a second finger going down gives
        // 0x0105, and 0x0105 & 0xff = 5 = ACTION_POINTER_DOWN.
        if ((nAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // Only an exact two-finger gesture counts; a third finger leaves nLenStart unchanged.
            if (2 == nCount) {
                for (int i = 0; i < nCount; i++) {
                    float nX = event.getX(i);
                    float nY = event.getY(i);
                    Point pt = new Point((int) nX, (int) nY);
                }
                // Worked example: fingers at (100,200) and (400,600) give a=300 and b=400, so the
                // distance is sqrt(90000+160000) = 500. Coordinates are truncated to int first.
                int nLengthA = Math.abs((int) event.getX(0)
                        - (int) event.getX(1));
                int nLengthB = Math.abs((int) event.getY(0)
                        - (int) event.getY(1));
                nLenStart = Math.sqrt((double) nLengthA * nLengthA
                        + (double) nLengthB * nLengthB);
            }
        } else if ((nAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // During ACTION_POINTER_UP the lifting finger is still counted, so 2 means a
            // two-finger pinch is ending.
            if (2 == nCount) {
                for (int i = 0; i < nCount; i++) {
                    float nX = event.getX(i);
                    float nY = event.getY(i);
                    Point pt = new Point((int) nX, (int) nY);
                }
                int nLengthA = Math.abs((int) event.getX(0)
                        - (int) event.getX(1));
                int nLengthB = Math.abs((int) event.getY(0)
                        - (int) event.getY(1));
                double nLenEnd = Math.sqrt((double) nLengthA * nLengthA
                        + (double) nLengthB * nLengthB);

                // The comparison is strict, so an unchanged distance takes the else branch, like a
                // shrink. Only a spread sets m_DidScale and notifies the handler.
                if (nLenEnd > nLenStart) {
                    Toast.makeText(m_Context, "??\ufffd\u5927",
                            Toast.LENGTH_LONG).show();
                    m_DidScale = true;
                    doSthWhileScale();
                } else {
                    Toast.makeText(m_Context, "\u7f29\ufffd??",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // ImageView's own touch handling runs, and the gesture is kept so later pointer events arrive.
        super.onTouchEvent(event);
        return true;
    }
}
