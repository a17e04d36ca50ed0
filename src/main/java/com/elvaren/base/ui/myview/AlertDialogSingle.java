/*
 * A one-button version of the alert dialog, using its own single-button layout with a title and a
 * message. Callers set texts and a positive listener, then call doCreate, which hides the button
 * when no listener is set and centres messages under ten characters. A click dismisses the dialog
 * before calling the listener with the dialog itself.
 */
package com.elvaren.base.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.R;

/**
 * @desc:自定义弹出窗
 */
public class AlertDialogSingle extends Dialog implements View.OnClickListener {


    private TextView m_TvTitle;
    private TextView m_TvContent;
    private TextView m_BtnSubmit;
    private boolean m_Adjust;

    private OnPositiveClickListener m_PositiveListener;
    public final OnPositiveClickListener m_DefaultPositiveListener = new OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View v, AlertDialogSingle dialog) {
            cancel();
        }
    };
      public AlertDialogSingle(Context context) {
        // Null title and message keep the layout's own texts, because the setters skip null.
        this(context,null,null);

    }
    /**
     * 添加单击事件
     */
    public void setDefaultPositiveListener(){
        // This overwrites any label set earlier through setPostiveText.
        setPostiveText("\ufffd?\ufffd?");
        m_PositiveListener = new OnPositiveClickListener() {
            @Override
            public void onPositiveClick(View v, AlertDialogSingle dialog) {
                cancel();
            }
        };
    }
    /**
     * The window feature is requested before setContentView. No listener is set here, so without
     * setOnPositiveClickListener or setDefaultPositiveListener the button is hidden after
     * doCreate.
     */
    public AlertDialogSingle(Context context, String title, String message) {
        super(context, R.style.theme_list_dialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alerts_single);

        m_TvTitle = (TextView) findViewById(R.id.tv_title);
        m_TvContent = (TextView) findViewById(R.id.tv_content);
        setTitleText(title);
        setContentText(message);
        m_BtnSubmit = (TextView) findViewById(R.id.tv_positive);


        m_BtnSubmit.setOnClickListener(this);

        setCanceledOnTouchOutside(true);
    }

    /**
     * This must run after the listener is set, because the button's visibility comes from the
     * listener at this moment. Returns this for chaining into show.
     */
    public Dialog doCreate(){
        LinearLayout.LayoutParams m_BtnParams = (LinearLayout.LayoutParams) m_BtnSubmit.getLayoutParams();
        m_BtnSubmit.setVisibility(m_PositiveListener == null ? View.GONE : View.VISIBLE);
        m_Adjust =true;

        int length= Misc.toString(m_TvContent.getText()).length();
        // A 7-character message is centred, while one of 10 or more characters is left aligned.
        m_TvContent.setGravity(length < 10 ? Gravity.CENTER : Gravity.LEFT);
        return this;
    }
    public TextView setPostiveText(String text){
        m_BtnSubmit.setText(text);
        return  m_BtnSubmit;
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
        // The dialog closes on a click even when no listener is set.
        dismiss();
        if(m_BtnSubmit == v && m_PositiveListener !=null){
            m_PositiveListener.onPositiveClick(v, this);
        }

    }


    /**
     * Passing null hides the button at the next doCreate.
     */
    public void setOnPositiveClickListener(OnPositiveClickListener listener){
        m_PositiveListener =listener;
    }


    public interface OnPositiveClickListener{
        void onPositiveClick(View v, AlertDialogSingle ad);
    }
    public interface OnNegativeClickListener{
        void onNegativeClick(View v, AlertDialogSingle ad);
    }

}
