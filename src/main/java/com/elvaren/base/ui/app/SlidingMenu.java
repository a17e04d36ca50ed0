/*
 * Shows two side-by-side panels in a horizontal scroller, where the second panel is a menu
 * revealed by scrolling right. The first measure sizes the content to the screen width and the
 * menu to the screen width less a padding; a changed layout then scrolls back to the start, which
 * hides the menu. On release the view snaps fully open or shut at half the menu's width, and
 * openMenu, closeMenu and toggle do the same in code while tracking the state in m_IsOpen.
 */
package com.elvaren.base.ui.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elvaren.fanggo.R;

public class SlidingMenu extends HorizontalScrollView {
	
	private int mMenuWidth;
    private int m_MenuPadding = 100;
    
    private int mHalfMenuWidth;
	private int mScreenWidth;

	private boolean once;
	private boolean m_IsOpen;

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);

		mScreenWidth = PageHelp.getScreenWidth(context);
		m_IsOpen = false;
		
		// Converts the default padding from dp to px; a padding set in the layout attributes
		// replaces it.
		m_MenuPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m_MenuPadding, context.getResources().getDisplayMetrics());
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlidingMenu, defStyleAttr, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++)
		{
			int attr = a.getIndex(i);
			switch (attr)
			{
			// Index 0 of the styleable is the padding attribute, with an 80 dp fallback when its
			// value can't be read.
			case 0:
				m_MenuPadding = a.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, getResources().getDisplayMetrics()));
				break;
			}
		}
		a.recycle();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!once) {
			LinearLayout wrapper = (LinearLayout) this.getChildAt(0);
			// The wrapper's child 0 is the content and child 1 is the menu, so scroll 0 shows the
			// content and scroll mMenuWidth shows the whole menu.
			ViewGroup menu = (ViewGroup) wrapper.getChildAt(1);
			ViewGroup content = (ViewGroup) wrapper.getChildAt(0);
			
			// The padding is already in px (the 100 dp default is converted in the constructor).
			// 100 at density 2 gives 200 px; on a 1080 px screen the
			// menu is 880 and the half is 440. This runs on every measure until a changed layout
			// sets once.
			mMenuWidth = mScreenWidth - m_MenuPadding;
			mHalfMenuWidth = mMenuWidth / 2;
			menu.getLayoutParams().width = mMenuWidth;
			content.getLayoutParams().width = mScreenWidth;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 通过设置偏移量，将menu隐藏
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			this.scrollTo(0, 0);
			once = true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		// Up时，进行判断，如果显示区域大于菜单宽度一半则完全显示，否则隐藏
		case MotionEvent.ACTION_UP:
			// Example: with a 600 px menu, half is 300; releasing at 250 scrolls back to 0 and
			// marks it closed, while releasing at 320 opens it fully.
			int scrollX = getScrollX();
			if (scrollX < mHalfMenuWidth) {
				
				this.smoothScrollTo(0, 0);
				m_IsOpen = false;
			} else {
				this.smoothScrollTo(mMenuWidth, 0);
				m_IsOpen = true;
			}
			return true;
		}
		// Other actions are left to HorizontalScrollView, so dragging still scrolls freely until
		// release.
		return super.onTouchEvent(ev);
	}
	
	
	public void openMenu(){
		// Does nothing when already open, so m_IsOpen stays in step with the scroll target.
		if (m_IsOpen){
			return;
		}
		this.smoothScrollTo(mMenuWidth, 0);
		
		m_IsOpen = true;
	}
	
	public void closeMenu(){
		if (m_IsOpen){
			this.smoothScrollTo(0, 0);
			
			m_IsOpen = false;
		}
	}
	
	/**
	 * Picks the move from m_IsOpen, which is also updated by finger releases.
	 */
	public void toggle(){
		if (m_IsOpen){
			closeMenu();
		}else{
			openMenu();
		}
	}
}
