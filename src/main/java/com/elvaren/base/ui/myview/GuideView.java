/*
 * Guide overlay inflated from its own layout: an icon plus a detail panel holding a message and
 * optional button text. showGuideText shows the panel and can fade it in. For a positive delay it
 * posts a runnable that fades the panel out after the fade time plus the delay, and the fade-out's
 * end sets it GONE. Clicks on the icon, button and panel all go to the GuideListener.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.R;

/**
 * 描述：用于导航用的view
 */
public class GuideView extends LinearLayout implements View.OnClickListener{
	
	private TextView m_TvText,m_TvBtn;
	private ImageView m_IvIcon;
	private AlphaAnimation m_FadeIn, m_FadeOut;
	private Runnable m_LastCallbacks;
	private View  m_VDetail;
	/**
	 * Fade length in ms, also added to the auto-hide delay: a 3000 ms delay starts the fade-out at
	 * 4000 ms.
	 */
	private int m_AniDuration = 1000;
	private GuideListener m_Event;
	/**
	 * Any delay not above zero, such as this one, skips the auto-hide.
	 */
	public final int SHOWBUTTONTEXT_DELAY_NONE = -1;
	
	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GuideView(Context context) {
		super(context);		
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.guide, this);
		m_IvIcon=get(R.id.iv_icon);
		m_TvText=get(R.id.tv_msg);
		m_TvBtn = get(R.id.tv_btn);
		m_VDetail=get(R.id.v_detail);
		m_TvBtn.setOnClickListener(this);
		m_IvIcon.setOnClickListener(this);
		m_VDetail.setOnClickListener(this);
		initAnimation();
	}
	
	private void initAnimation(){
		m_FadeIn = new AlphaAnimation(0.0f, 1.0f);
        m_FadeIn.setDuration(m_AniDuration);
        // Fill-after keeps the final alpha once the animation ends.
        m_FadeIn.setFillAfter(true);

        m_FadeOut = new AlphaAnimation(1.0f, 0.0f);
        m_FadeOut.setDuration(m_AniDuration);
        m_FadeOut.setFillAfter(true);
        m_FadeOut.setAnimationListener(new Animation.AnimationListener() {
 			
 			@Override
 			public void onAnimationStart(Animation animation) {
 				m_VDetail.setVisibility(View.VISIBLE);
 			}
 			
 			@Override
 			public void onAnimationRepeat(Animation animation) {
 				
 			}
 			
 			@Override
 			public void onAnimationEnd(Animation animation) {
                 // After fading out, the panel is set GONE so it takes no layout space or touches.
                 hideGuideText();
 			}
 		});
	}
	
	public TextView getGuideView(){
		return m_TvText;
	}
	public boolean isButtonArea(View v){
		return m_TvBtn == v;
	}
	
	public ImageView getIconView(){
		return m_IvIcon;
	}
	
	public TextView getButton(){
		return this.m_TvBtn;
	}
	
	public void show(){
		this.setVisibility(View.VISIBLE);
		// The whole view becomes visible, with the message panel hidden until showGuideText.
		hideGuideText();
	}
	
	
	public void hide(){
		this.setVisibility(View.GONE);
	}
	
	public void showButtonText(String text){
		m_TvBtn.setText(text);
		m_TvBtn.setVisibility(View.VISIBLE);
		m_VDetail.invalidate();
	}
	
	/**
	 * 用于显示导航信息
	 * @param text
	 * @param delayMillis
	 * @param fadeInVisibleImmediately 是否淡入显示
	 */
	public void showGuideText(CharSequence text,int delayMillis,boolean fadeInVisibleImmediately){
		// Null or empty text leaves the current state untouched.
		if(null==text || Misc.isEmpty(text.toString())){return;}
		
		// Cancels the last scheduled hide so an earlier message cannot fade out this one.
		clearAction();
		m_VDetail.clearAnimation();
		m_VDetail.setVisibility(View.VISIBLE);
		
		m_TvText.setText(text);
		if(fadeInVisibleImmediately){
			m_VDetail.startAnimation(m_FadeIn);
		}
		
		m_VDetail.invalidate();
		if(delayMillis > 0){
			Runnable rbh = getRBHide();
			// The panel's tag records which hide runnable is current; the runnable checks it
			// before fading.
			m_VDetail.setTag(rbh.toString());
			m_LastCallbacks = rbh;
			m_TvText.postDelayed(rbh, m_AniDuration + delayMillis);
		}
		
	}
	
	public void clearAction(){
		if(m_LastCallbacks!=null){
			m_TvText.removeCallbacks(m_LastCallbacks);
		}
	}
	
	public void showGuideText(CharSequence text,int delayMillis){
		showGuideText(text, delayMillis, true);
	}
	public void showGuideText(CharSequence text,boolean isHaveClose){
		showGuideText(text, SHOWBUTTONTEXT_DELAY_NONE, isHaveClose);
	}
	public void showGuideText(CharSequence text){
		showGuideText(text, SHOWBUTTONTEXT_DELAY_NONE, true);
	}
	private Runnable getRBHide(){
		return new Runnable() {
			
			@Override
			public void run() {
				// Only the runnable whose toString matches the tag fades the panel; a superseded
				// one that still runs does nothing.
				if(Misc.toString(m_VDetail.getTag()).equals(this.toString())){
					m_VDetail.clearAnimation();
					m_VDetail.startAnimation(m_FadeOut);
				}
			}
		};
		
	}
	
	private void hideGuideText(){
		m_VDetail.setVisibility(View.GONE);
	}
	
	public void hideButton(){
		m_TvBtn.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unchecked")
	private <T> T get(int resId){
		// Unchecked cast: the caller's target type decides the view type, and a mismatch fails
		// with ClassCastException at the assignment.
		return (T)findViewById(resId);
	}
	
	public void setOnGuideListener(GuideListener event){
		m_Event = event;
	}

	@Override
	public void onClick(View v) {
		if(m_Event!=null){
			m_Event.onGuide(v, this);
		}
	}
	
	public interface GuideListener{
		/** 控件被点击时的回调  */
		public void onGuide(View v,GuideView guide);
		public void guide();
	}
}
