/*
 * Builds a spinning loading dialog in code: a container holds a looping rotating image and a tip
 * text view, laid out either side by side or stacked. Both public create overloads pass through
 * creatDialog, which returns the dialog unshown. The text view of the dialog just built is kept in
 * a static weak reference, so setMsg can change the tip later without the caller holding the view.
 * A touch outside never dismisses the dialog; only the back key can, and only when cancelable is
 * true.
 */
package com.elvaren.base.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.fanggo.R;

import java.lang.ref.WeakReference;

/**
 * 自定义一 Dialog
 */
public class MyProgressDialog {
    /**
     * Static, so it always refers to the text view of the most recently created dialog; setMsg
     * changes only that one. Held weakly, so it doesn't keep that dialog's activity alive.
     */
    static private WeakReference<TextView> m_TipTextView = new WeakReference<TextView>(null);// 提示文本

    /** 设置提示文本 */
    public static void setMsg(String msg) {
        // Does nothing when no dialog has been built yet or when the view has already been
        // garbage-collected.
        TextView tipTextView = m_TipTextView.get();
        if (tipTextView != null) {
            tipTextView.setText(msg);// 设置加载信息
        }
    }

    /**
     * Passes an empty message, so the dialog keeps the default tip set inside creatDialog.
     */
    public static Dialog create(Context context, boolean cancelable, boolean isHideNotifytext) {
        return creatDialog(context, "", cancelable, isHideNotifytext);
    }

    public static Dialog create(Context context, String notifyMsg, boolean cancelable,
                                boolean isHideNotifytext) {
        return creatDialog(context, notifyMsg, cancelable, isHideNotifytext);
    }

    private static Dialog creatDialog(Context context, String notifyMsg, boolean cancelable,
                                      boolean isHideNotifytext) {
        LinearLayout.LayoutParams mAnimationParams;// 动画图片的布局
        LinearLayout.LayoutParams mTextviewParams;// 文本框的布局

        mAnimationParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mTextviewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout container = new LinearLayout(context);// 主容器
        // The flag picks only the orientation and the margins; the text view is added in both
        // branches. The margins are in pixels, so their size on screen varies with display
        // density.
        if (isHideNotifytext) {
            container.setOrientation(LinearLayout.HORIZONTAL);// 确定方向
            mTextviewParams.setMargins(10, 0, 45, 0);
            mAnimationParams.setMargins(45, 25, 0, 25);
        } else {
            container.setOrientation(LinearLayout.VERTICAL);// 确定方向
            mTextviewParams.setMargins(13, 8, 13, 38);
            mAnimationParams.setMargins(85, 45, 85, 10);
        }
        container.setGravity(Gravity.CENTER);

        ImageView animImage = new ImageView(context);// 定义动画实例
        animImage.setImageResource(R.drawable.refresh_loading);

        TextView tipTextView = new TextView(context);// 提示文本
        // This must come before the setMsg calls below, since setMsg reaches the view only through
        // this reference.
        m_TipTextView = new WeakReference<TextView>(tipTextView);
        tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Sets the default tip; it stays unless a non-empty notifyMsg replaces it below.
        setMsg("\u8bf7\ufffd?????");
        tipTextView.setTextColor(Color.parseColor("#349f70"));
        tipTextView.setId(R.id.processtextid);

        Animation mRotateAnimation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);
        animImage.startAnimation(mRotateAnimation);// 启动动画

        // A null or empty notifyMsg keeps the default text.
        if (notifyMsg != null && !"".equals(notifyMsg)) {// 加载信息
            setMsg(notifyMsg);
        }

        Dialog animationDialog = new Dialog(context, R.style.loading_dialog);// 第二个参数是风格
        animationDialog.setCancelable(cancelable);// 按返回键是否取消
        // Touches outside the dialog never close it, whatever cancelable is.
        animationDialog.setCanceledOnTouchOutside(false);
        container.addView(animImage, mAnimationParams);
        container.addView(tipTextView, mTextviewParams);// 将文本框添加到容器

        // 设置布局
        animationDialog.setContentView(container, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        Window windowsDialog = animationDialog.getWindow();
        windowsDialog.setWindowAnimations(R.style.dialogWindowAnim);

        return animationDialog;
    }
}
