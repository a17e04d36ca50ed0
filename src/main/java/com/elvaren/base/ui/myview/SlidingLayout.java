/*
 * Lets the user drag this layout to the right to dismiss it. A horizontal drag that starts inside
 * the allowed left edge is intercepted, and the parent is scrolled with the finger while this
 * layout fades to 85% opacity. On release, the parent either animates back or slides almost fully
 * off to the right. Motion is driven by a Scroller stepped in computeScroll; when the off-screen
 * slide ends, the finish listener runs, and by default it finishes the hosting Activity. It can
 * also hide the soft keyboard on vertical movement while an EditText has focus.
 */
package com.elvaren.base.ui.myview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 左右滑动，手势侦听 <br/>
 * 当手指向右滑动时，布局部分拖动，在手指拖动的时候，设置alpha。
 * 
 * 
 */
public class SlidingLayout extends RelativeLayout {
	private Context m_Context;
	private ViewGroup m_ParentView;
	private Activity m_Activity; // 当前的Window 窗口
	private int m_ViewWidth; // 本视图的宽度
    InputMethodManager m_Imm;
	private int m_TouchSlop; // 最小距离
	private int m_DownX; 
	private int m_DownY; // 按下时的坐标
	/**
	 * Raw X of the previous touch event, so each move scrolls the parent only by the movement
	 * since the last one.
	 */
	private int m_TempX; 
	private Scroller m_Scroller;
	private int m_Duration = 400;
	/**
	 * Set on a release that passed the dismiss threshold; computeScroll notifies the listener only
	 * while it is true.
	 */
	private boolean m_IsFinish; 
	private boolean m_IsSilding;
	private OnSildingFinishListener m_OnSildingFinishListener;
	// 可滑动区域的临界值
	private int m_Critical = -30;
	/**
	 * Starts at -30, so until setDuration replaces it, any vertical move exceeds it.
	 */
	private int m_UserinputCritical = m_Critical;
	// 设置背景透明度 
	private AlphaAnimation m_Anin;
	private AlphaAnimation m_Anout;
	private boolean m_HideIMM;
	

	public SlidingLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		m_Context = context;
		// The constructing Context must be an Activity; this cast throws otherwise.
		m_Activity = (Activity) m_Context;
		m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_Scroller = new Scroller(m_Context);
		m_OnSildingFinishListener = m_DefalutFinishListener;
		m_Imm = (InputMethodManager)  m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/** 判断是否拦截 OnInterceptTouchEvent后，所有的事件才会被 onTouchEvent处理 
	 *  注意：拦截的两个条件，才形成了一个完整的整体：
	 *  1. 连续滑动的起始点，不是禁止区域。
	 *  2. 滑动方向，只有水平滑动，垂直滑动纳入正常的流程
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// m_TempX starts at the down point, so the first move seen by onTouchEvent is measured
			// from there.
			m_DownX = m_TempX = (int) event.getRawX();
			m_DownY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int currentX = (int) event.getRawX();
			int currentY = (int) event.getRawY();
			// 隐藏软键盘条件：焦点在EditText上，且垂直移动超过临界值
			if (m_HideIMM && 
				 m_Activity.getCurrentFocus() instanceof EditText &&
				(Math.abs(m_DownY - currentY) > m_UserinputCritical)) {
				// The EditText check also guarantees that getCurrentFocus() is non-null, which
				// hideIMM relies on.
				hideIMM();
			}
			
			// 水平距离超过 m_TouchSlop，垂直距离小于 m_TouchSlop
			if (!isForbidden() && Math.abs(currentX - m_DownX) > m_TouchSlop
					&& Math.abs((int) event.getRawY() - m_DownY) < m_TouchSlop) {
				fadeOut();
				// Returning true takes the rest of the gesture away from the children, so the
				// following events go to onTouchEvent.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (isForbidden()) {
			// A forbidden gesture is still consumed, but nothing moves.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int tempX = (int) event.getRawX();
			// Moving right gives a negative delta, e.g. 500 to 520 gives -20, so scrollBy shifts
			// the parent's content right.
			int scrollx = m_TempX - tempX;
			m_TempX = tempX;
			// 水平方向
			if (Math.abs(tempX - m_DownX) > m_TouchSlop
					&& Math.abs((int) event.getRawY() - m_DownY) < m_TouchSlop) {
				m_IsSilding = true;
			}
			// 向右滑
			if (tempX - m_DownX >= 0 && m_IsSilding) {
				m_ParentView.scrollBy(scrollx, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			m_IsSilding = false;
			
			// Dismisses once the parent is scrolled right by at least 30% of this view's width:
			// for a 1080 px width, the limit is scrollX <= -324.
			if (m_ParentView.getScrollX() <= -m_ViewWidth * 0.3) { // 超过默认的0.3的比例，则触发关闭事件
				m_IsFinish = true;
				scrollRight();
			} else {
				scrollOrigin();
				fadeIn();
				m_IsFinish = false;
			}
			break;
		}
		return true;
	}
	
	/** 监听界面切换的接口 */
	public interface OnSildingFinishListener {
		void onSildingFinish();
	}

	/** 保留的接口，当前不做任何处理 */
	public void setForbidden(final boolean isForbidden) {
	}
	
	private boolean isForbidden(){
		return m_DownX > m_Critical;
	}

	/**
	 * 隐藏输入法，拖动时，如果有焦点在EditText上，关闭软键盘
	 * @param flag 是否隐藏输入法
	 */
	public void hideIMMOnSlide(boolean flag) {
		this.m_HideIMM = flag;
	}
	
	/** 设置切换结束的监听器 */
	public void setOnSildingFinishListener(final OnSildingFinishListener listener) {
		m_OnSildingFinishListener = listener;
	}
	
	private OnSildingFinishListener m_DefalutFinishListener = new OnSildingFinishListener() {
		@Override
		public void onSildingFinish() {
			m_Activity.finish();
		}
	};

	/**
	 * 调整渐变的灵敏度。<br/>
	 * @param millis 渐变完成需要的时间
	 * 
	 */
	public void setDuration(final int millis) {
		m_Duration = Math.abs(millis);
		// The same absolute value also becomes the vertical keyboard-hiding distance in pixels,
		// e.g. setDuration(-300) gives 300 ms and 300 px.
		m_UserinputCritical = m_Duration;
	}

	/**
	 * 设置可切换的有效区域，按下位置大于 critical 不拦截事件。
	 * @param criticalValue 按下位置横坐标的临界值
	 */
	public void setCriticalSlide(final int criticalValue) {
		m_Critical = Math.abs(criticalValue);
	}

	/** 慢慢显示 */
	private synchronized void fadeIn() {
		// Built only once, so a later setDuration does not change this animation's length.
		if (m_Anin == null) {
			m_Anin = new AlphaAnimation(0.85f, 1.0f);
			m_Anin.setDuration(m_Duration);
			m_Anin.setFillAfter(true);
		}
		startAnimation(m_Anin);
	}

	/** 慢慢隐藏 */
	private synchronized void fadeOut() {
		if (m_Anout == null) {
			m_Anout = new AlphaAnimation(1.0f, .85f);
			m_Anout.setDuration(m_Duration);
			// fillAfter holds the 85% alpha for as long as the drag continues.
			m_Anout.setFillAfter(true);
		}
		startAnimation(m_Anout);
	}

	/** 第一次的时候，会调用本布局中的所有view的onLayout方法 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// 获取parent控件
			m_ParentView = (ViewGroup) this.getParent();
			m_ViewWidth = this.getWidth();
		}
	}

	/** 视图右滑 */
	private void scrollRight() {
		final int delta = m_ViewWidth + m_ParentView.getScrollX();
		// 调用startScroll设置一些滚动的参数，会导致computeScrollOffset()返回true。
		m_Scroller.startScroll(m_ParentView.getScrollX(), 0, -delta + 1, 0, m_Duration);
		postInvalidate();
	}

	/** 视图移到原来的位置 */
	private void scrollOrigin() {
		fadeIn(); // 恢复不透明
		int delta = m_ParentView.getScrollX();
		// dx of -scrollX always brings the parent back to 0.
		m_Scroller.startScroll(m_ParentView.getScrollX(), 0, -delta, 0, m_Duration);
		postInvalidate();
	}

	/**
	 * 手动调用 startScroll 可以执行此方法。每次绘画会调用此方法。<br/>
	 * 自动调用是 startScroll -> invalidate -> draw -> computeScroll -> invalidate
	 * */
	@Override
	public void computeScroll() {
		// 调用startScroll的时候scroller.computeScrollOffset()返回true，
		if (m_Scroller.computeScrollOffset()) {
			// Each frame copies the Scroller's position to the parent and schedules the next frame
			// until the scroll completes.
			m_ParentView.scrollTo(m_Scroller.getCurrX(), m_Scroller.getCurrY());
			postInvalidate();

			// Only a dismissing release sets m_IsFinish, so a return to the origin never triggers
			// the listener.
			if (m_Scroller.isFinished() && m_IsFinish) {
				if (m_OnSildingFinishListener != null) {
					m_OnSildingFinishListener.onSildingFinish();
				}else{	// 没有监听器时回到原位
					scrollOrigin();
					m_IsFinish = false;
				}
			}
		}
	}
	
	private void hideIMM(){
		m_Imm.hideSoftInputFromWindow(m_Activity.getCurrentFocus().getWindowToken(), 0);
	}
	
}
