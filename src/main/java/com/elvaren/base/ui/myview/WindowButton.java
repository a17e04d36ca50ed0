/*
 * Shows a ContextMenuView in a focusable popup centered horizontally on an anchor view, placed
 * above the anchor or, near the top of the screen, below it.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.fanggo.R;

public class WindowButton extends PopupWindow {
	
	private int 			m_Edge;
	private ContextMenuView m_Cv;
	
	public WindowButton(Context context) {
		super(new ContextMenuView(context), ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		m_Cv = (ContextMenuView) getContentView();
		m_Cv.setWindowButton(this);
		m_Edge = PageHelp.dip2px(context.getResources().getDisplayMetrics(), 50);
		setOutsideTouchable(true);
		// Setting a background lets touches outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
	}
	
	public void show(View anchor) {

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// An anchor whose top is within 50dp of the screen top gets the menu below it, with the
		// downward background.
		boolean down = location[1] < m_Edge;
		m_Cv.setBackgroundResource(down ? R.drawable.bg_contxt_menu_down: R.drawable.bg_contxt_menu);
		// Unspecified measure specs give the menu its natural size for the centering math.
		m_Cv.measure(0, 0);
		int xpos = location[0] + (anchor.getWidth() - m_Cv.getMeasuredWidth())/2;
		int ypos = location[1] + (down ? anchor.getHeight() : -m_Cv.getMeasuredHeight());
		
		showAtLocation(anchor, Gravity.NO_GRAVITY, xpos, ypos);
	}
	
	public ContextMenuView getMenu() {
		return m_Cv;
	}
}
