package com.elvaren.base.ui.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 只读评分条: 5 stars drawn on the canvas, filled from the left in proportion to the mark
 * (0..5), so 3.5 shows three full stars and half of the fourth.
 */
public class MyRatingBar extends View {

    private static final int STAR_COUNT = 5;
    private static final int COLOR_FILLED = 0xFFFFB400;
    private static final int COLOR_EMPTY = 0xFFDDDDDD;

    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_StarPath = new Path();
    private float m_StarMark;
    private float m_PathSize;

    public MyRatingBar(Context context) {
        super(context);
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStarMark(float mark) {
        m_StarMark = mark;
        invalidate();
    }

    /**
     * With wrap_content each star is 14dp high, with a quarter of that between stars.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float star = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        int width = (int) Math.ceil(star * (STAR_COUNT + (STAR_COUNT - 1) / 4f)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(star) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The star fits both the height and the width left for five stars and four gaps.
        float size = Math.min(height, width / (STAR_COUNT + (STAR_COUNT - 1) / 4f));
        if (size <= 0) {
            return;
        }
        if (size != m_PathSize) {
            buildStar(size);
        }
        float gap = size / 4;
        float top = getPaddingTop() + (height - size) / 2;
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * (size + gap);
            canvas.save();
            canvas.translate(left, top);
            m_Paint.setColor(COLOR_EMPTY);
            canvas.drawPath(m_StarPath, m_Paint);
            float fill = Math.max(0, Math.min(1, m_StarMark - i));
            if (fill > 0) {
                canvas.clipRect(0, 0, size * fill, size);
                m_Paint.setColor(COLOR_FILLED);
                canvas.drawPath(m_StarPath, m_Paint);
            }
            canvas.restore();
        }
    }

    /**
     * A five-pointed star in a size x size box, point up. The inner radius is 0.382 of the outer
     * one, the ratio of a regular star.
     */
    private void buildStar(float size) {
        m_PathSize = size;
        m_StarPath.reset();
        float outer = size / 2;
        float inner = outer * 0.382f;
        for (int i = 0; i < 10; i++) {
            float radius = i % 2 == 0 ? outer : inner;
            double angle = Math.toRadians(-90 + i * 36);
            float x = outer + (float) (radius * Math.cos(angle));
            float y = outer + (float) (radius * Math.sin(angle));
            if (i == 0) {
                m_StarPath.moveTo(x, y);
            } else {
                m_StarPath.lineTo(x, y);
            }
        }
        m_StarPath.close();
    }
}
