/*
 * Holds an image URL, the ImageView to fill, and the Bitmap once loaded.
 */
package com.elvaren.fanggo.ui.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageDataVo {
	public String url;
	public ImageView imageView;
	public Bitmap image;

	public ImageDataVo(String url, ImageView imageView) {
		this.url = url;
		this.imageView = imageView;
	}
}
