/*
 * A two-button confirmation dialog built on the platform Dialog, using its own layout with a
 * title, a message, positive and negative buttons and an optional check box. Callers construct it,
 * set texts and listeners, then call doCreate before showing it; doCreate hides each button whose
 * listener is null and centres short messages. Both buttons go through the one onClick, which
 * dismisses the dialog first and then calls the matching listener with the dialog itself. The
 * negative listener starts as one that cancels the dialog, while the positive one starts as null,
 * so a fresh dialog shows only the negative button after doCreate.
 */
package com.elvaren.base.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.fanggo.R;

/**
 * @desc:自定义弹出窗
 */
public class AlertDialog extends Dialog implements View.OnClickListener {


    private TextView m_TvTitle;
    private TextView m_TvContent;
    private TextView m_BtnPositive;
    private TextView m_BtnNegative;
    private CheckBox m_Check;
    private boolean m_Adjust;

    private OnPositiveClickListener m_PositiveListener;
    public final OnPositiveClickListener m_DefaultPositiveListener = new OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View v, AlertDialog dialog) {
            cancel();
        }
    };

    public final OnNegativeClickListener m_DefaultNegativeListener = new OnNegativeClickListener() {
        @Override
        public void onNegativeClick(View v, AlertDialog dialog) {
            cancel();
        }
    };
    /**
     * Starting with the cancelling listener keeps the negative button visible after doCreate
     * unless a caller sets it to null.
     */
    private OnNegativeClickListener m_NegativeListener=m_DefaultNegativeListener;

    public AlertDialog(Context context) {
        // Null title and message leave the layout's own texts in place, because both setters skip
        // null and the title setter also skips empty text.
        this(context,null,null);

    }
    /**
     * 添加单击事件
     */
    public void setDefaultPositiveListener(){
        // This also replaces the positive button label, so any text set earlier through
        // setPostiveText is overwritten.
        setPostiveText("\ufffd?\ufffd?");
        m_PositiveListener = new OnPositiveClickListener() {
            @Override
            public void onPositiveClick(View v, AlertDialog dialog) {
                cancel();
            }
        };
    }
    /**
     * The window feature has to be requested before setContentView, and the views are looked up
     * right after it so every setter can use them. The check box starts hidden and only
     * setExtraCheckBox shows it.
     */
    public AlertDialog(Context context, String title, String message) {
        super(context, R.style.theme_list_dialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alerts);

        m_TvTitle = (TextView) findViewById(R.id.tv_title);
        m_TvContent = (TextView) findViewById(R.id.tv_content);
        setTitleText(title);
        setContentText(message);
        m_BtnPositive = (TextView) findViewById(R.id.tv_positive);
        m_BtnNegative = (TextView) findViewById(R.id.tv_negative);
        m_Check = (CheckBox) findViewById(R.id.cb_extra);
        m_Check.setVisibility(View.GONE);

        m_BtnPositive.setOnClickListener(this);
        m_BtnNegative.setOnClickListener(this);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Button visibility is read from the listeners at the moment of this call, so listeners must
     * be set before it; later listener changes do not update the buttons. With a positive listener
     * the negative button gets a 20 dp right margin to keep the two apart, otherwise 0. Returns
     * this so it can be chained into show.
     */
    public Dialog doCreate(){
        LinearLayout.LayoutParams m_BtnParams = (LinearLayout.LayoutParams) m_BtnNegative.getLayoutParams();
        m_BtnPositive.setVisibility(m_PositiveListener == null ? View.GONE : View.VISIBLE);
        m_BtnParams.rightMargin = m_PositiveListener == null ? 0 : PageHelp.dip2px(getContext().getResources().getDisplayMetrics(), 20);
        m_BtnNegative.setLayoutParams(m_BtnParams);
        m_BtnNegative.setVisibility(m_NegativeListener == null ? View.GONE : View.VISIBLE);
        m_Adjust =true;

        // A message such as "Delete?" (7 characters) is centred, while a 12-character message is
        // left aligned.
        int length= Misc.toString(m_TvContent.getText()).length();
        m_TvContent.setGravity(length < 10 ? Gravity.CENTER : Gravity.LEFT);
        return this;
    }
    public TextView setPostiveText(String text){
        m_BtnPositive.setText(text);
        return  m_BtnPositive;
    }
    public TextView setNegativeText(String text){
        m_BtnNegative.setText(text);
        return  m_BtnNegative;
    }
    public void setTitleText(String text){
        if(!Misc.isEmpty(text)){
            m_TvTitle.setText(text);
        }
    }
    public void setContentText(CharSequence str){
        if(str !=null) {
            m_TvContent.setText(str);
        }
    }
    public void setContentSize(int size){
        m_TvContent.setTextSize(size);
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed before the listener runs, so a listener sees it already dismissed.
        dismiss();
        if(m_BtnPositive == v && m_PositiveListener!=null){
            m_PositiveListener.onPositiveClick(v, this);
        }
        else if(m_BtnNegative ==v &&m_NegativeListener !=null){
            m_NegativeListener.onNegativeClick(v, this);
        }
    }


    public void setOnPositiveClickListener(OnPositiveClickListener listener){
        m_PositiveListener =listener;
    }
    /**
     * Passing null hides the negative button at the next doCreate.
     */
    public void setOnNegativeClickListener(OnNegativeClickListener listener){
        m_NegativeListener =listener;
    }

    /**
     * A null or empty text keeps the layout's check box label but still shows the box and sets its
     * state.
     */
    public void setExtraCheckBox(String text, boolean checked){
        if(!Misc.isEmpty(text)){
            m_Check.setText(text);
        }
        m_Check.setVisibility(View.VISIBLE);
        m_Check.setChecked(checked);
    }

    public boolean isChecked(){
        return m_Check.isChecked();
    }

    public interface OnPositiveClickListener{
        void onPositiveClick(View v, AlertDialog ad);
    }
    public interface OnNegativeClickListener{
        void onNegativeClick(View v, AlertDialog ad);
    }

}
