/*
 * Stand-in for Umeng's analytics agent (not served on Maven Central). Analytics is an outside
 * service that is not rebuilt: these calls record nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
