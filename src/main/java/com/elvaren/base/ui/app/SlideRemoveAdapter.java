/*
 * Lets each list row slide left to reveal a delete button, and collapses a row away when its
 * button is tapped. Subclasses call enableSlide on each row view, enableDelete on its button and
 * enableCancelOnTouchOutSide once; the touch handlers drag the row's left margin, and on release a
 * SlideHoriTask steps it open or closed in 5 px, 10 ms steps. A tap on delete closes the row, then
 * SlideVerticalTask shrinks its parent's height to zero and calls onRemove. The shared
 * m_IsAnimation flag blocks touches and clicks while a task runs, and m_LastView holds the row
 * last pressed.
 */
package com.elvaren.base.ui.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class SlideRemoveAdapter extends BaseAdapter {
	private Activity m_Context;
	private DisplayMetrics m_Metrics;
	/**
	 * Row last pressed; the close, delete and collapse steps all act on it, and it is cleared
	 * after a close from outside or a collapse.
	 */
	private View m_LastView;
	private View m_BtnDeletel;

	private int m_halfBtnWidth;
	private float x;
	private boolean m_IsAnimation;
	private View root;
	private ViewGroup m_Parent;
	private int m_Width;
	private int m_SlideViewHeight;

	private int m_SleepTime = 10;
	private int m_MovePx = 5;
	/**
	 * Width of the delete button, read on the first press; -1 means not read yet. An open row sits
	 * at leftMargin -m_BtnWidth.
	 */
	private int m_BtnWidth = -1;
	
	/**
	 * Negative codes passed to SlideHoriTask in place of an item position; any value of 0 or more
	 * is an item position from enableDelete.
	 */
	private final int POSITION_RIGHT = -2;
	private final int POSITION_LEFT = -3;
	private final int POSITION_DELETE = -4;
	private int m_CurPosition;
	

	public SlideRemoveAdapter(Activity context){
			m_Context = context;
			m_Metrics = m_Context.getResources().getDisplayMetrics();
			m_Width = m_Metrics.widthPixels;
	}
	
	private void sleep() {
		try {
			Thread.sleep(m_SleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs MarginLayoutParams; adds the vertical margins so a collapse starts from the full space
	 * the row takes.
	 */
	private int getRealHeight(View v) {
		android.view.ViewGroup.MarginLayoutParams lp =  (android.view.ViewGroup.MarginLayoutParams)v.getLayoutParams();
		
		return v.getHeight() + lp.topMargin + lp.bottomMargin;
	}
	
	/**
	 * Called after a row has collapsed; getCurPosition then gives that row's item position,
	 * because the delete slide was the last SlideHoriTask started.
	 */
	protected void onRemove(){
		
	}
	
	protected  int getCurPosition(){
		return m_CurPosition;
	}
	
	private void saveCurPosition(int position){
		m_CurPosition = position;
	}
	
	private class SlideVerticalTask extends AsyncTask<Void, Integer, Integer> {
		private ViewGroup vgp; 
		private ViewGroup.LayoutParams gllp;

		public SlideVerticalTask() {
			// Runs where execute is called, so the parent's height is fixed to the row's full
			// height before the background loop starts shrinking it.
			vgp = (ViewGroup)m_LastView.getParent();
			gllp = vgp.getLayoutParams(); 
			gllp.height = getRealHeight(m_LastView);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int h = gllp.height;
			while(true) {
				// Example: a height of 23 publishes 18, 13, 8 and 3; then -2 ends the loop and 0
				// is published, so the last height is always 0.
				h -= m_MovePx;
				if(h <= 0) {
					break;
				}
				publishProgress(h);
				sleep();
			}
			
			publishProgress(0);
			sleep();
			
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			gllp.height = values[0];
			vgp.setLayoutParams(gllp);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onRemove();
			
			m_LastView = null;
			
			setAniState(false);
		}
	}
	
	private class SlideHoriTask extends AsyncTask<Void, Integer, Integer> {
		private ViewGroup.MarginLayoutParams mp;
		private int position;
		
		public SlideHoriTask(ViewGroup.MarginLayoutParams flp,int position) {
			mp = flp;
			this.position = position;
			saveCurPosition(position);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int leftMar = mp.leftMargin;
			while(true){
				// Close codes, delete and item positions move the margin toward 0; only
				// POSITION_LEFT moves it toward -m_BtnWidth. Example: from -37, closing gives -32
				// … -2, then 3 is clamped to 0.
				if(POSITION_RIGHT == position || position > -1 || position == POSITION_DELETE){
					leftMar += m_MovePx;
					if(leftMar >= 0){
						leftMar = 0;
						break;
					}
				}else{
					leftMar -= m_MovePx;
					if(leftMar <= -m_BtnWidth){
						leftMar = -m_BtnWidth;
						break;
					}
				}
				
				publishProgress(leftMar);
				
				sleep();
			}
			
			publishProgress(leftMar);
			
			sleep();
			
			return leftMar;
		}

        @Override
        protected void onProgressUpdate(Integer... values) {
        	try{
        		mp.leftMargin = values[0];
                // Applies the margin to m_LastView, not to whichever view owns mp; any exception
                // is only logged.
                m_LastView.setLayoutParams(mp);
        	}catch (Exception e) {
        		Log.e("com.example.app",e.getMessage());
			}
        }

		@Override
		protected void onPostExecute(Integer result) {
			// An item position means the row has just slid shut after a delete tap, so its height
			// is collapsed next and the flag stays set until that finishes.
			if(position > -1){ //如果是点击删除了某条item，需要垂直滑动条目
				new SlideVerticalTask().execute();
			}else if(position == -4){ //如果点击的是底层布局
				m_LastView = null;
				
				setAniState(false);
			}else{
				
				setAniState(false);
			}
		}
    }
	
	private void commonTouch(View v, MotionEvent event){
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press anywhere other than the open row closes that row, using the delete code
				// so m_LastView is cleared afterward.
				if (m_LastView != null && v != m_LastView){
					setAniState(true);
					
					new SlideHoriTask((ViewGroup.MarginLayoutParams)m_LastView.getLayoutParams(),POSITION_DELETE).execute();
				}
				break;
			default:
				break;
		}
	}
	
	protected void enableCancelOnTouchOutSide(ViewGroup parent) {
		if (root == null) {
			// Takes the first child of the activity's content frame. Both listeners are installed
			// only once; later calls do nothing, and the listeners return false so touches still
			// reach other handlers.
			root = ((ViewGroup) m_Context.findViewById(android.R.id.content)).getChildAt(0);
			if (root != null) {
				root.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (m_IsAnimation) {
							return false;
						}
						
						commonTouch(v,event);
						
						return false;
					}
				});
			}
		}

		if (m_Parent == null) {
			m_Parent = parent;
			if (m_Parent != null) {
				m_Parent.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (m_IsAnimation) {
							return false;
						}
						
						commonTouch(v,event);
						
						return false;
					}
				});
			}
		}
	}

	
	protected void  enableDelete(View view,final int position){
		// Only the first button passed in is kept; its width is used for every row.
		if (m_BtnDeletel == null) {
			m_BtnDeletel = view;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_IsAnimation){
					return;
				}
				
				setAniState(true);

				// Relies on m_LastView having been set by a press on a row; the item position
				// passed here leads to the collapse step.
				new SlideHoriTask((ViewGroup.MarginLayoutParams)m_LastView.getLayoutParams(),position).execute();
			}
		});
	}
	
	private synchronized void setAniState(boolean isStart){
		 m_IsAnimation = isStart;
	}
	
	protected void enableSlide(final View view){
		// Needs LinearLayout params; giving the row the full screen width puts the delete button
		// just beyond the right edge.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
  		lp.width = m_Width;
  		
  		if(m_SlideViewHeight > 0){
  			lp.height = m_SlideViewHeight;
  		}
  		
  		view.setLayoutParams(lp);
  		
  		view.setOnTouchListener(new View.OnTouchListener() {
  			ViewGroup.MarginLayoutParams mp;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (m_IsAnimation){
						return false;
					}

					mp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
					
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (m_LastView != null && v != m_LastView){
								setAniState(true);
								
								new SlideHoriTask((ViewGroup.MarginLayoutParams)m_LastView.getLayoutParams(),POSITION_DELETE).execute();
								
								return false;
							}
							
							// Needs enableDelete to have run first, so that m_BtnDeletel is set
							// and laid out. Example: a 120 px button gives a half width of 60.
							if (-1 == m_BtnWidth) {
								m_BtnWidth = m_BtnDeletel.getWidth();
								m_halfBtnWidth = m_BtnWidth / 2;
							}

							m_LastView = v;
							x = event.getX();
							return true;
						case MotionEvent.ACTION_MOVE:
							// Offset from the x saved on press. A drag left is kept only while the
							// margin stays above -m_BtnWidth; a drag right is kept only up to 0.
							int dis = (int) (event.getX() - x);
							
							//左滑
							if (dis < 0) {
								int exp = mp.leftMargin - Math.abs(dis);

								if (exp > -m_BtnWidth) {
									mp.leftMargin = exp;
									v.setLayoutParams(mp);
								}
							}
							else if (dis > 0) {
								int exp = mp.leftMargin + Math.abs(dis);
								if (exp <= 0) {
									
									mp.leftMargin = exp;
									v.setLayoutParams(mp);
								}
							}
							return true;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							setAniState(true);
							
							// Snaps open when the row has moved at least half the button width.
							// Example: with a 120 px button, -70 opens and -40 closes.
							if (Math.abs(mp.leftMargin) >= m_halfBtnWidth) {
								new SlideHoriTask(mp,POSITION_LEFT).execute();
							} else {
								new SlideHoriTask(mp,POSITION_RIGHT).execute();
							}
							return false;
						default:
							break;
					}
					return true;
				}
			});
	}
}
