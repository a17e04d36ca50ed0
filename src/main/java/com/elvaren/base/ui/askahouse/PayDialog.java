/*
 * Builds a bottom sheet from dialog_pay that shows an amount and a balance and forwards taps on
 * its three pay buttons to one listener. The text views are looked up in the constructor, so
 * setPayInfo and setOnPayItemClickListener may be called in either order afterwards; a click with
 * no listener set does nothing.
 */
package com.elvaren.base.ui.askahouse;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvaren.fanggo.R;

/**
 * 支付方式选择框：微信 / 支付宝 / 余额。
 * A click only reports the button (btn_pay_wechat, btn_pay_alipay or btn_pay_balance) and leaves
 * the dialog open: the caller dismisses it once the payment has gone through.
 */
public class PayDialog extends Dialog implements View.OnClickListener {
    private TextView m_TvPrice;
    private TextView m_TvBalance;
    private OnPayItemClickListener m_Listener;

    public PayDialog(Context context, int dialogId) {
        super(context, R.style.theme_list_dialog);
        // requestWindowFeature has to come before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pay);

        // 底部弹出，占满宽度
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        m_TvPrice = (TextView) findViewById(R.id.tv_pay_price);
        m_TvBalance = (TextView) findViewById(R.id.tv_pay_balance);
        findViewById(R.id.btn_pay_wechat).setOnClickListener(this);
        findViewById(R.id.btn_pay_alipay).setOnClickListener(this);
        findViewById(R.id.btn_pay_balance).setOnClickListener(this);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 显示应付金额和可用余额
     */
    public void setPayInfo(String price, String availableBalance) {
        // The amounts are shown as given, with only the ￥ sign in front, so "12.5" shows as ￥12.5
        // and any rounding is up to the caller.
        m_TvPrice.setText("￥" + price);
        m_TvBalance.setText("可用余额￥" + availableBalance);
    }

    public void setOnPayItemClickListener(OnPayItemClickListener listener) {
        m_Listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (m_Listener != null) {
            // The dialog itself is passed so the listener can dismiss it once the payment is done;
            // v.getId() tells which of the three buttons was tapped.
            m_Listener.onPayItemClick(v, this);
        }
    }

    public interface OnPayItemClickListener {
        public void onPayItemClick(View v, PayDialog dialog);
    }
}
