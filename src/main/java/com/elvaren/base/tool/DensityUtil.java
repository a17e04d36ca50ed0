package com.elvaren.base.tool;

import android.content.Context;

import com.elvaren.base.ui.app.PageHelp;

public class DensityUtil {

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getScreenWidthAndHeight(Context context) {
        return new int[]{PageHelp.getScreenWidth(context), PageHelp.getScreenHeight(context)};
    }
}
