package com.elvaren.base.ui.app;

import android.content.Context;
import android.os.Environment;

import com.elvaren.fanggo.FanggoApplication;

import java.io.File;

public class ActivityHelper {

	public static boolean isNetworkAvailable(Context context) {
		return ((FanggoApplication) context.getApplicationContext()).isNetworkAvailable();
	}

	/**
	 * A new file-system path (not a URI) in the app's image folder, named from the current time,
	 * e.g. /sdcard/askahouse/images/1500000000000.jpg. It is the same folder as
	 * FanggoApplication.getAppSecondPath(), built here without a Context.
	 */
	public static String getURIFromNow() {
		return Environment.getExternalStorageDirectory() + File.separator + "askahouse" + File.separator
				+ "images" + File.separator + System.currentTimeMillis() + ".jpg";
	}
}
