package com.elvaren.base.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.elvaren.fanggo.ui.ImagePickActivity;

import java.util.ArrayList;

/**
 * 打开相册选图（ImagePickActivity）。
 * The result Intent carries SELECT_RESULT: the absolute paths of the whole selection. A back press
 * returns RESULT_CANCELED with no Intent.
 */
public class ImageSelectorUtils {
    public static final String SELECT_RESULT = "select_result";
    public static final String IS_SINGLE = "is_single";
    public static final String MAX_SELECT_COUNT = "max_select_count";
    public static final String SELECTED = "selected";

    public static void openPhoto(Activity activity, int requestCode, boolean isSingle, int maxSelectCount) {
        openPhoto(activity, requestCode, isSingle, maxSelectCount, null);
    }

    /**
     * @param selected 已选图片路径，多选时预先勾选
     */
    public static void openPhoto(Activity activity, int requestCode, boolean isSingle, int maxSelectCount, ArrayList<String> selected) {
        Intent intent = new Intent(activity, ImagePickActivity.class);
        intent.putExtra(IS_SINGLE, isSingle);
        intent.putExtra(MAX_SELECT_COUNT, maxSelectCount);
        intent.putStringArrayListExtra(SELECTED, selected);
        activity.startActivityForResult(intent, requestCode);
    }
}
