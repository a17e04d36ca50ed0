package com.elvaren.base.ui.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框: 有焦点且有内容时右侧显示清除图标, 点击图标清空内容。
 * The icon is driven from onFocusChanged / onTextChanged / onTouchEvent, not from listeners, so
 * callers may set their own OnTouchListener and OnFocusChangeListener.
 */
public class ClearEditText extends EditText {

	private Drawable m_ClearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ClearDrawable = getResources().getDrawable(android.R.drawable.ic_delete);
		m_ClearDrawable.setBounds(0, 0, m_ClearDrawable.getIntrinsicWidth(), m_ClearDrawable.getIntrinsicHeight());
		setClearIconVisible(hasFocus() && length() > 0);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The super constructor sets the text before m_ClearDrawable exists.
		if (m_ClearDrawable != null) {
			setClearIconVisible(hasFocus() && text.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap released on the icon (the right compound drawable area) clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			float x = event.getX();
			if (x > getWidth() - getTotalPaddingRight() && x < getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		Drawable right = visible ? m_ClearDrawable : null;
		// Only a change is applied, since setting drawables requests a new layout.
		if (drawables[2] == right) {
			return;
		}
		setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
	}
}
