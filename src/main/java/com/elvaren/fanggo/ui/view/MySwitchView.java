/*
 * A tappable on/off switch: each tap on the track flips the state and redraws the track
 * background, the tip text and the position of the round knob. The state starts as on, but the
 * look from the layout stays until the first tap or onSwitch call, since only those redraw.
 */
package com.elvaren.fanggo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.fanggo.R;

/** 开\关 开关视图
 */
public class  MySwitchView extends LinearLayout  implements View.OnClickListener
{
    /**
     * Public and not final, so a change here applies to every switch on its next redraw.
     */
    public static String SWITCH_TIPS_DF_ON      = "公开   ";
    public static String SWITCH_TIPS_DF_OFF      = "不公开";

    Resources m_Res;

    View m_ContentView;             //开关
    private LinearLayout m_StateView;     //状态圆球
    private TextView m_StateTips;         //状态标示
    private Activity m_Activity;

    boolean m_State = true;           //on\off

    public MySwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Res = context.getResources();

        LayoutInflater vi = LayoutInflater.from(context);
        View view = vi.inflate(R.layout.lv_switch, this);
        m_ContentView   = view.findViewById(R.id.lv_switch_view);

        m_StateView		= (LinearLayout) view.findViewById(R.id.lv_state_view);
        m_StateTips     = ((TextView)view.findViewById(R.id.tv_state_tips));

        m_ContentView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (m_ContentView == v) {
            m_State = !m_State;
            updateSwitchView();
        }
    }

    void updateSwitchView() {
        // Replaces the knob's params with a copy of its size plus a 2 pixel margin on each side;
        // gravity then places it left when on and right when off.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                m_StateView.getLayoutParams().width,
                m_StateView.getLayoutParams().height);
        lp.setMargins(2,2,2,2);
        m_StateView.setLayoutParams(lp);

        if (m_State) {
            m_ContentView.setBackground(m_Res.getDrawable(R.drawable.bg_switch_on));
            m_StateTips.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            m_StateTips.setText(SWITCH_TIPS_DF_ON);
            lp.gravity= Gravity.CENTER_VERTICAL | Gravity.LEFT;
        } else {
            m_ContentView.setBackground(m_Res.getDrawable(R.drawable.bg_switch_off));
            m_StateTips.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            m_StateTips.setText(SWITCH_TIPS_DF_OFF);
            lp.gravity= Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }
    }

    public boolean isOn() { return m_State; }

    public boolean isOff() { return !m_State; }

    /**
     * Sets the state and redraws even when the state does not change.
     */
    public void onSwitch(boolean state)
    {
        m_State = state;
        updateSwitchView();
    }
}
