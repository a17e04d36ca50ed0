/*
 * Plain holder for a crop rectangle, crop width and cropped bitmap.
 */
package com.elvaren.fanggo;

import android.graphics.Bitmap;

public class ImgCropData {

    public int x;
    public int y;
    /** 宽 */
    public int width;
    /** 高 */
    public int height;
    public int cropWidth;

    public Bitmap imgCrop;
}
