/*
 * Shows, hides and checks the soft keyboard through the system InputMethodManager.
 */
package com.elvaren.base.tool;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardHelper {

    public static void openKeybord(EditText edit, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        // toggleSoftInput flips the current keyboard state; here it runs with SHOW_FORCED right
        // after showSoftInput.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void closeKeybord(EditText edit, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token; a field not attached to a window has none.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * True only when the decor view exists, the input method manager is active and some view in
     * the window has focus.
     */
    public static boolean isSoftInputShow(Activity activity) {
        // 判断软键盘是否弹出，true 为弹出，false为关闭
        return (null != activity.getWindow().peekDecorView()
                && ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).isActive()
                && activity.getWindow().getCurrentFocus() != null);
    }
}
