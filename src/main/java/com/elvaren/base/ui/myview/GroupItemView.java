/*
 * LinearLayout subclass built through the two standard view constructors; a private helper
 * switches its orientation to vertical.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 描述：多数据组项目汇总显示
 */
public class GroupItemView extends LinearLayout{

	public GroupItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GroupItemView(Context context) {
		super(context);
	}
	
	private void init(Context context){
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	public void putData(String title,String value){
		
	}
}
