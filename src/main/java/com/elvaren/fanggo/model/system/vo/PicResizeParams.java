/*
 * Plain holder for a crop request: the image url, the x and y offset, the resized width and
 * height, and the crop width, all stored as doubles.
 */
package com.elvaren.fanggo.model.system.vo;

public class PicResizeParams {
    public String url;
    public double x;
    public double y;
    public double resize_width;
    public double resize_height;
    public double crop_width;
}
