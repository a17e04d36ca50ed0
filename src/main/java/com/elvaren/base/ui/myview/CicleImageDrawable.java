/*
 * Draws a bitmap clipped to a circle whose diameter is the bitmap's shorter side, by filling a
 * circle with a paint that uses the bitmap as its shader. The intrinsic width and height both
 * report that side, and alpha and colour filter go to the same paint.
 */
package com.elvaren.base.ui.myview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * @desc:设置图片为圆形
 */
public class CicleImageDrawable extends Drawable {
    private Paint m_Paint;
    private Bitmap m_Bitmap;
    private int m_Width;


    public  CicleImageDrawable(Bitmap bitmap){
        m_Bitmap = bitmap;
        // CLAMP repeats edge pixels beyond the bitmap, though the circle drawn stays within it.
        BitmapShader shader =new BitmapShader(m_Bitmap, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
        m_Paint = new Paint();
        m_Paint.setAntiAlias(true);
        m_Paint.setShader(shader);
        //宽取较小的边
        m_Width = Math.min(m_Bitmap.getWidth(),m_Bitmap.getHeight());

    }
    @Override
    public void draw(Canvas canvas) {
        // The circle sits at the top-left corner. For a 200x120 bitmap the width is 120, the
        // centre is (60,60) and the radius is 60, so only the left 120-pixel square shows. Integer
        // division drops half a pixel for odd sizes.
        canvas.drawCircle(m_Width / 2, m_Width / 2, m_Width / 2, m_Paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return m_Width;
    }

    @Override
    public int getIntrinsicWidth() {
        return m_Width;
    }
    @Override
    public void setAlpha(int alpha) {
        m_Paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_Paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return -3;
    }
}
