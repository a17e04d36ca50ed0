/*
 * Lets the user pick a fixed-ratio area of a bitmap. onSizeChanged fits the bitmap into the view
 * as m_ImageRect and places m_Frame inside it, touch input moves or scales m_Frame, and
 * getCropRect maps the frame back into bitmap pixels. Every frame change ends in moveFrame, which
 * keeps the frame inside m_ImageRect and redraws. setImage has to run first, since onSizeChanged
 * and onDraw read m_Bitmap and m_Aspect.
 */
package com.elvaren.base.ui.myview.cropimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 裁剪视图：图片居中完整显示，上面一个固定宽高比的裁剪框。
 * One finger moves the frame, two fingers scale it; the frame always stays inside the picture.
 */
public class ClipView extends View {
    private Bitmap m_Bitmap;
    /** 裁剪框的高宽比 */
    private float m_Aspect = 1;
    /** 图片在视图中的位置 */
    private RectF m_ImageRect = new RectF();
    /** 裁剪框在视图中的位置 */
    private RectF m_Frame = new RectF();
    private Paint m_MaskPaint = new Paint();
    private Paint m_FramePaint = new Paint();
    /**
     * Last touch point of the dragging finger, in view pixels; each move shifts the frame by the
     * difference.
     */
    private float m_LastX, m_LastY;
    private ScaleGestureDetector m_ScaleDetector;

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_MaskPaint.setColor(0x80000000);
        m_FramePaint.setColor(Color.WHITE);
        m_FramePaint.setStyle(Paint.Style.STROKE);
        m_FramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so it multiplies the current
                // frame width step by step.
                scaleFrame(detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * Call before the view is laid out (in onCreate): onSizeChanged places the picture and frame.
     */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
        m_Bitmap = bitmap;
        // Example: aspectX 4 and aspectY 3 give 0.75, so a frame 400 px wide is 300 px high.
        m_Aspect = aspectY / (float) aspectX;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fit the picture into the view, centred.
        float scale = Math.min(w / (float) m_Bitmap.getWidth(), h / (float) m_Bitmap.getHeight());
        float iw = m_Bitmap.getWidth() * scale, ih = m_Bitmap.getHeight() * scale;
        m_ImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
        // The frame starts at 80% of the largest size that fits, centred.
        float fw = maxFrameWidth() * 0.8f;
        m_Frame.set(0, 0, fw, fw * m_Aspect);
        m_Frame.offset(m_ImageRect.centerX() - m_Frame.centerX(), m_ImageRect.centerY() - m_Frame.centerY());
    }

    private float maxFrameWidth() {
        // The widest frame whose width, and whose height (width times m_Aspect), both fit the
        // picture.
        return Math.min(m_ImageRect.width(), m_ImageRect.height() / m_Aspect);
    }

    private void scaleFrame(float factor) {
        float max = maxFrameWidth();
        // The lower limit is 60dp, unless the picture is smaller than that, in which case min
        // equals max and the frame can't change size.
        float min = Math.min(max, 60 * getResources().getDisplayMetrics().density);
        float fw = Math.max(min, Math.min(max, m_Frame.width() * factor));
        float cx = m_Frame.centerX(), cy = m_Frame.centerY();
        m_Frame.set(cx - fw / 2, cy - fw * m_Aspect / 2, cx + fw / 2, cy + fw * m_Aspect / 2);
        // Scaling about the centre can push an edge out of the picture; a move by zero runs the
        // same clamping and the redraw.
        moveFrame(0, 0);
    }

    /**
     * Moves the frame by (dx, dy) and pushes it back inside the picture.
     */
    private void moveFrame(float dx, float dy) {
        m_Frame.offset(dx, dy);
        // The frame is never wider or taller than the picture, so on each axis at most one of the
        // two checks moves it.
        if (m_Frame.left < m_ImageRect.left) m_Frame.offset(m_ImageRect.left - m_Frame.left, 0);
        if (m_Frame.right > m_ImageRect.right) m_Frame.offset(m_ImageRect.right - m_Frame.right, 0);
        if (m_Frame.top < m_ImageRect.top) m_Frame.offset(0, m_ImageRect.top - m_Frame.top);
        if (m_Frame.bottom > m_ImageRect.bottom) m_Frame.offset(0, m_ImageRect.bottom - m_Frame.bottom);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is fed every event, including those it doesn't act on, so that it can track
        // both fingers.
        m_ScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_LastX = event.getX();
                m_LastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch two pointers are down, so the frame is not also dragged.
                if (event.getPointerCount() == 1) {
                    moveFrame(event.getX() - m_LastX, event.getY() - m_LastY);
                    m_LastX = event.getX();
                    m_LastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on dragging from the finger that stays down.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                // Without this reset, the next move would jump by the distance between the two
                // fingers.
                m_LastX = event.getX(keep);
                m_LastY = event.getY(keep);
                break;
        }
        // Returning true, ACTION_DOWN included, keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(m_Bitmap, null, m_ImageRect, null);
        // 裁剪框外加半透明遮罩
        canvas.drawRect(0, 0, getWidth(), m_Frame.top, m_MaskPaint);
        canvas.drawRect(0, m_Frame.bottom, getWidth(), getHeight(), m_MaskPaint);
        // The side strips span only the frame's height, so no part of the mask is drawn twice and
        // darkened further.
        canvas.drawRect(0, m_Frame.top, m_Frame.left, m_Frame.bottom, m_MaskPaint);
        canvas.drawRect(m_Frame.right, m_Frame.top, getWidth(), m_Frame.bottom, m_MaskPaint);
        canvas.drawRect(m_Frame, m_FramePaint);
    }

    /**
     * 裁剪框在图片（setImage 的 bitmap）中的位置，单位为 bitmap 像素
     */
    public RectF getCropRect() {
        // The same ratio holds for the height because the picture keeps its aspect; in the example
        // above the scale is 2, so a frame 300 px from the picture's left edge maps to x = 600.
        float scale = m_Bitmap.getWidth() / m_ImageRect.width();
        return new RectF((m_Frame.left - m_ImageRect.left) * scale, (m_Frame.top - m_ImageRect.top) * scale,
                (m_Frame.right - m_ImageRect.left) * scale, (m_Frame.bottom - m_ImageRect.top) * scale);
    }

    /**
     * 裁剪框在屏幕上的宽度（像素）
     */
    public float getFrameWidth() {
        return m_Frame.width();
    }
}
