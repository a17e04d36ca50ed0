/*
 * Lays children out left to right and wraps to a new row when the next child would pass the
 * available width, with 13 px gaps beside and below children. onMeasure measures each non-GONE
 * child, counts wraps, and stores in mHeight the tallest child plus the gap. onLayout repeats the
 * same wrap rule and steps rows by that shared mHeight, so it relies on onMeasure having run
 * first.
 */
package com.elvaren.base.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义流布局
 * 子控件按行排列，超出宽度时换行
 */
public  class FlowLayout extends ViewGroup{
	private static final int PAD_H=13;
	private static final int PAD_V=13;
	private int mHeight;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FlowLayout(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpec = MeasureSpec.getSize(widthMeasureSpec)
				- this.getPaddingLeft() - this.getPaddingRight();
		int heightSpec = MeasureSpec.getSize(heightMeasureSpec)
				- this.getPaddingTop() - this.getPaddingBottom();
		
		int childs = this.getChildCount();
		int left = this.getPaddingLeft();
		int top = this.getPaddingTop();
		// Under AT_MOST, children may be as tall as the available height; otherwise they measure
		// at their natural height.
		int hh = MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.AT_MOST ?
				MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.AT_MOST):
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		mHeight = 0;
		int rows = 0;
		for(int i=0;i<childs;i++){
			View c = this.getChildAt(i);
			if(View.GONE != c.getVisibility()){
				c.measure(MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.AT_MOST), hh);
				int cw = c.getMeasuredWidth();
				mHeight = Math.max(mHeight, c.getMeasuredHeight()+PAD_V);
				
				// With 300 px of room, 100 px children and zero padding, lefts go 0, 113, 226; 226
				// + 100 passes 300, so the third child starts row two.
				if(left + cw > widthSpec){
					left = getPaddingLeft();
					rows++;
				}
				
				left += cw + PAD_H;
			}
		}
		top += rows * mHeight;
		// UNSPECIFIED takes the content height, AT_MOST takes it while it fits and the limit
		// otherwise, and EXACTLY takes the given height.
		int h = MeasureSpec.getMode(heightMeasureSpec)==
				MeasureSpec.UNSPECIFIED?  (top + mHeight):(
				 MeasureSpec.getMode(heightMeasureSpec)==
					MeasureSpec.AT_MOST && (top + mHeight) < heightSpec? 
				(top + mHeight):heightSpec);
				
		// Put a margin for padding to avoid last view may not be visible
		h+=5;
		setMeasuredDimension(widthSpec, h);
	}

				 
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r-l;
		int left = this.getPaddingLeft();
		int top = this.getPaddingTop();
		
		for(int i=0;i<this.getChildCount();i++){
			View c = this.getChildAt(i);
			if(View.GONE != c.getVisibility()){
				int cw = c.getMeasuredWidth();
				int ch = c.getMeasuredHeight();
				
				if(left + cw > w){
					left = getPaddingLeft();
					// Every row steps down by the same mHeight, so shorter children leave empty
					// space below them.
					top += mHeight;
				}
				
				c.layout(left, top
						, left+cw, top + ch);

				
				left += cw + PAD_H;
			}
		}
	}
	
	
}
