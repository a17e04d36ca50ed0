/*
 * Builds a bottom sheet from dialog_list_button, with buttons added one by one into lv_buttons and
 * a cancel row below them, all sharing one click handler. The dialogId given at construction is
 * passed back with every button click, so one listener can tell several dialogs apart.
 */
package com.elvaren.base.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.fanggo.R;

/**
 * 底部弹出的按钮列表，最后是取消按钮。
 * Any click dismisses the dialog. A button reports (dialogId, index), index counting from 0 in
 * addButton order; cancel reports nothing.
 */
public class ListButtonDialog extends Dialog implements View.OnClickListener {
    private int m_DialogId;
    private LinearLayout m_LvButtons;
    private TextView m_TvCancel;
    private OnDialogItemClick m_Listener;

    public ListButtonDialog(Context context, int dialogId) {
        super(context, R.style.theme_list_dialog);
        m_DialogId = dialogId;
        // requestWindowFeature has to come before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list_button);

        // 底部弹出，占满宽度
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogWindowAnim);

        m_LvButtons = (LinearLayout) findViewById(R.id.lv_buttons);
        m_TvCancel = (TextView) findViewById(R.id.tv_cancel);
        m_TvCancel.setOnClickListener(this);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 添加一个按钮，序号为已添加按钮的个数
     */
    public void addButton(String label) {
        // Inflating with the parent but without attaching gives the item lv_buttons' layout
        // params; addView then adds it once, at the end.
        TextView btn = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_list_button, m_LvButtons, false);
        btn.setText(label);
        btn.setOnClickListener(this);
        m_LvButtons.addView(btn);
    }

    public void setCancelTxt(String text) {
        m_TvCancel.setText(text);
    }

    public void setOnDialogItemClickListener(OnDialogItemClick listener) {
        m_Listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it closes whether or not a listener is set.
        dismiss();
        if (v != m_TvCancel && m_Listener != null) {
            // The container holds only the buttons (dividers are drawn by the layout), so the
            // child index is the button's index.
            m_Listener.onDialogItemClick(m_DialogId, m_LvButtons.indexOfChild(v));
        }
    }

    public interface OnDialogItemClick {
        public void onDialogItemClick(int dialogId, int index);
    }
}
