package com.elvaren.base.ui.app;

/**
 * The pending activity transition; MyTabActivity.onPause applies it once and clears it. 0 means
 * none.
 */
public class AnimationUtil {

	public static int ANIM_IN = 0;
	public static int ANIM_OUT = 0;

	public static void setLayout(int animIn, int animOut) {
		ANIM_IN = animIn;
		ANIM_OUT = animOut;
	}

	public static void clear() {
		ANIM_IN = 0;
		ANIM_OUT = 0;
	}
}
