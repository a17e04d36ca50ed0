/*
 * A two-button dialog with no title bar that also cancels on a touch outside it. Any button tap
 * dismisses the dialog first and then calls that button's listener. The negative button defaults
 * to a listener that cancels, while the positive button has none until one is set, so tapping it
 * only dismisses.
 */
package com.elvaren.fanggo.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvaren.fanggo.R;

public class  RewardAlertDialog extends Dialog  implements View.OnClickListener
{
    private TextView m_BtnPositive;
    private TextView m_BtnNegative;
    private OnPositiveClickListener m_PositiveListener;
    private OnNegativeClickListener m_NegativeListener;

    public RewardAlertDialog(Context context) {
        super(context, R.style.theme_list_dialog);

        /****** 设为无标题栏的对话框******/
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reward_alerts);

        /******** 对话框上的按钮的监听函数**********/
        m_NegativeListener = m_DefaultNegativeListener;
        m_BtnPositive = (TextView)this.findViewById(R.id.tv_positive);
        m_BtnNegative = (TextView)this.findViewById(R.id.tv_negative);
        m_BtnPositive.setOnClickListener(this);
        m_BtnNegative.setOnClickListener(this);
        setCanceledOnTouchOutside(true);
    }

    public interface OnPositiveClickListener { public void onPositiveClick(View v, RewardAlertDialog dlg); }
    /**
     * Not installed by default; setDefaultPositiveListener selects it.
     */
    public final OnPositiveClickListener m_DefaultPositiveListener = new OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View v, RewardAlertDialog dlg) {
            cancel();
        }
    };
    public void setDefaultPositiveListener() { m_PositiveListener = m_DefaultPositiveListener; }

    public interface OnNegativeClickListener { public void onNegativeClick(View v, RewardAlertDialog dlg); }
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor makes it the negative listener.
     */
    public final OnNegativeClickListener m_DefaultNegativeListener = new OnNegativeClickListener() {
        @Override
        public void onNegativeClick(View v, RewardAlertDialog dlg) {
            cancel();
        }
    };

    @Override
    public void onClick(View v) {
        this.dismiss();
        if ((m_BtnPositive == v) && (m_PositiveListener != null))
        {
            m_PositiveListener.onPositiveClick(v, this);
        }
        else if ((m_BtnNegative == v) && (m_NegativeListener != null))
        {
            m_NegativeListener.onNegativeClick(v, this);
        }
    }

    public void setOnPositiveClickListener(OnPositiveClickListener listener)
    {
        m_PositiveListener = listener;
    }

    public void setOnNegativeClickListener(OnNegativeClickListener listener)
    {
        m_NegativeListener = listener;
    }
}
