/*
 * A horizontal strip of text buttons, styled as a context menu, that reports which button was
 * tapped and can copy text to the clipboard. Sizes are converted from dp once in init. addButton
 * stores labels and creates a TextView for each one, tagged with its index and separated by thin
 * white lines. onClick reads the tag back, passes the index to the listener, then dismisses the
 * owning WindowButton.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.fanggo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContextMenuView extends LinearLayout implements View.OnClickListener{
	private int m_FirstWidth;
	private int m_OrtherWidth;
	private int m_Height;
	private int m_PaddingWidth;
	private int m_SplitHeigth;
	private DisplayMetrics m_Mc;
	private ClipboardManager m_Cb;
	private OnMenuButtonClickListener m_Listener;
	private WindowButton m_Wb;
	private List<String> m_Btns = new ArrayList<String>();
	/**
	 * The WindowButton given here is the one onClick dismisses; the other constructors leave it to
	 * setWindowButton.
	 */
	public ContextMenuView(Context context, WindowButton wb) {
		super(context);
		m_Wb = wb;
		init();
	}

	public ContextMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public ContextMenuView(Context context) {
		super(context);
		
		init();
	}
	
	private void init(){
		m_Mc = getResources().getDisplayMetrics();
		m_Cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.bg_contxt_menu);
		// When more than one button exists, the first button's minimum width is 1 dp narrower than
		// the others, as applied in addButton.
		m_FirstWidth = PageHelp.dip2px(m_Mc, 69);
		m_OrtherWidth = PageHelp.dip2px(m_Mc, 70);
		m_PaddingWidth = PageHelp.dip2px(m_Mc, 5);
		m_SplitHeigth = PageHelp.dip2px(m_Mc, 15);
		m_Height = PageHelp.dip2px(m_Mc, 40);
	}

	public void setWindowButton(WindowButton wb){
		m_Wb = wb;
	}
	public void copyToClipboard(String str){
		this.copyToClipboard(str, true);
	}
	/**
	 * The toast is shown only when isTip is true; the one-argument form always shows it.
	 */
	public void copyToClipboard(String str,boolean isTip){
		m_Cb.setText(Misc.toString(str));
		if(isTip){
			Toast.makeText(getContext(), "\u5df2\ufffd????\ufffd\ufffd?\ufffd\ufffd??\u8d34\ufffd??", Toast.LENGTH_SHORT).show();
		}
	}
	public void addButton(String... btns){
		if(btns == null)
			return;
		// New labels are appended to the stored list, and the loop then walks the whole list,
		// including labels from earlier calls.
		m_Btns.addAll(Arrays.asList(btns));
		int count = m_Btns.size();
		for (int i = 0; i < count; i++) {
			TextView mTv = new TextView(getContext());
			mTv.setPadding(m_PaddingWidth, 0, m_PaddingWidth, 0);
			mTv.setTextSize(14);
			// With three labels, button 0 gets a 69 dp minimum and buttons 1 and 2 get 70 dp; a
			// single button gets 70 dp.
			mTv.setMinWidth(count>1 && i==0?m_FirstWidth:m_OrtherWidth);
			mTv.setTextColor(Color.WHITE);
			mTv.setGravity(Gravity.CENTER);
			mTv.setBackgroundColor(0);
			mTv.setText(Misc.toString(m_Btns.get(i)));
			mTv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, m_Height));
			// The tag holds the list index, which onClick turns back into the position given to
			// the listener.
			mTv.setTag(i);
			mTv.setOnClickListener(this);
			addView(mTv);
			
			// A divider follows every button but the last, so three buttons get two 1 px by 15 dp
			// lines, centred vertically.
			if(i!=count-1){//添加分割线
				View view = new View(getContext());
				view.setBackgroundColor(Color.WHITE);
				LayoutParams parmsView = new LayoutParams(1, m_SplitHeigth);
				parmsView.gravity = Gravity.CENTER_VERTICAL;
				view.setLayoutParams(parmsView);
				addView(view);
			}
		}
	}
	
	/**
	 * This clears both the label list and the views, so the next addButton numbers from 0 again.
	 */
	public void removeAllButtons(){
		m_Btns.clear();
		removeAllViews();
	}
	
	@Override
	public void onClick(View v) {
		if(m_Listener!=null){
			// The index tag is parsed back to an int, with 0 as the fallback.
			int tag = Misc.toInt(Misc.toString(v.getTag()), 0);
			v.setTag(R.id.longclickargs, v.getTag(R.id.longclickargs));
			m_Listener.onMenuButtonClick(v, tag);
			// The menu is dismissed only when a listener is set; a tap with no listener leaves it
			// open.
			m_Wb.dismiss();
		}
	}
	
	public void setOnMenuButtonClickListener(OnMenuButtonClickListener listener){
		m_Listener = listener;
	}
	
	public interface OnMenuButtonClickListener{
		public void onMenuButtonClick(View v,int position);
	}
}
