package com.elvaren.base.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

/**
 * 圆角背景标签: draws the spanned text on a rounded rectangle. Callers pad the text with a space
 * on each side and may shrink it with a RelativeSizeSpan; both are already applied to the Paint
 * passed in, so the size follows it.
 */
public class RoundBackgroundColorSpan extends ReplacementSpan {

    private int m_TextColor;
    private int m_BgColor;
    private float m_Radius;

    public RoundBackgroundColorSpan(int textColor, int bgColor, Resources res) {
        m_TextColor = textColor;
        m_BgColor = bgColor;
        m_Radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, res.getDisplayMetrics());
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float width = paint.measureText(text, start, end);
        Paint.FontMetrics fm = paint.getFontMetrics();
        RectF rect = new RectF(x, y + fm.ascent, x + width, y + fm.descent);
        paint.setColor(m_BgColor);
        canvas.drawRoundRect(rect, m_Radius, m_Radius, paint);
        paint.setColor(m_TextColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(oldColor);
    }
}
