/*
 * Wraps a ListView in a vertical LinearLayout to add a pull-down refresh header, a load-more
 * footer and a right-swipe "sliding back" gesture. The header sits above the list as child 0. It
 * is hidden or revealed by changing its top margin. Drags on the list go through onTouch, which
 * moves that margin and sets m_CurrentStatus. Releasing, performRefreshing and finishRefreshing go
 * through startOperation. That runs one worker thread, which steps the margin and posts each step
 * to m_Handler; the handler applies the step and calls the refresh listener at the end. Call
 * init() once the ListView is the second child, before initFooter or the load-more setters.
 */
package com.elvaren.base.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaren.fanggo.R;

import java.util.Date;

public class RefreshListView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
	
	public static final int STATUS_PULL = 0; 	//下拉刷新状态  
	public static final int STATUS_RELEASE = 1; //释放刷新状态  
	public static final int STATUS_REFRESHING = 2;  //正在刷新状态  
	public static final int STATUS_FINISHED = 3;  //完成刷新状态  
	public static final int SCROLL_SPEED = -6;
	  
	/**
	 * Message "what" codes for m_Handler. TYPE_HIDE is also put in arg1 to mark the final message
	 * of an animation.
	 */
	private final int TYPE_HIDE = 1;
	private final int TYPE_SHOW = 2;
	private final int TYPE_REFRESH = 3;
	private static final String UPDATED_AT = "updated_at";
	private static final int XDISTANCE_MIN = 150; // 滑动的最小距离  
	private static final int XSPEED_MIN = 1000; // 滑动的最小速度  
	
	private int m_TouchSlop;  
	private int m_DateId = -1;
	/**
	 * m_LlastStatus starts equal to this, so the first change away from FINISHED redraws the
	 * header text.
	 */
	private int m_CurrentStatus = STATUS_FINISHED;  
	private int m_LlastStatus = m_CurrentStatus;  
	/**
	 * Negative header height: a top margin equal to this hides the header above the list, and 0
	 * shows it fully.
	 */
	private int m_HeaderHt;
	/**
	 * Operation code read by the worker thread in startOperation: 1 hides, 2 shows, 3 settles into
	 * refreshing.
	 */
	private int m_Operation;
	
	private boolean m_HasNoMore = false;
	private boolean m_AbleToPull;  
	
	/**
	 * Raw Y where the current pull started; onTouch measures the drag distance from here.
	 */
	private float m_YDown;
	private ImageView m_Arrow;
	private ImageView m_Loading;
	private ListView m_ListView;
	private LayoutInflater m_Inflater;
	private MarginLayoutParams m_HDLP;
	private PullToRefreshListener m_Listener;
	private OnloadMoreListener m_loadMoreListener;
	private RotateAnimation m_Ani;
	private View m_Header;
	private View m_Footer;
	private View m_Vfooter;
	private TextView m_Description;  
	private TextView m_UpdateAt;  
	private TextView m_TvFooter;
	private TextView m_Msg;
	private View m_MsgView;
	private ProgressBar m_Pb;
	private SharedPreferences m_SP;
	private String m_LastTime;
	/**
	 * Animation worker. While it is alive, new operations are ignored and pulling is disabled.
	 */
	private Thread m_Thread;
	
	/**
	 * 下拉刷新部分
	 */
	public interface PullToRefreshListener {  
		void onRefresh(ListView lsv);
		void onSildingBack();
	}
	
	/**
	 * 上拉加载更多
	 */
	public interface OnloadMoreListener{
		public void onLoadMore(ListView lsv);
	}
	/**
	 * Has no Looper argument, so it handles messages on the thread that built the view. Here the
	 * worker's margin steps reach the header. In every message arg2 is the new top margin.
	 */
	private Handler m_Handler = new Handler() {  
        
       @Override  
       public void handleMessage(Message msg) {  
           switch (msg.what) {  
           case TYPE_HIDE: {  
        	   m_HDLP.topMargin = msg.arg2;  
               m_Header.setLayoutParams(m_HDLP);  
            }  
           break;  
           case TYPE_SHOW: {  
        	   m_HDLP.topMargin = msg.arg2;  
               m_Header.setLayoutParams(m_HDLP);  
               // Only the final show message (arg1 == TYPE_HIDE) fires the refresh callback, once
               // the header has reached margin 0.
               if (TYPE_HIDE == msg.arg1) {  
                   if (null != m_Listener) {  
                       updateHeaderView();
                       m_Listener.onRefresh(m_ListView);  
                   }  
               }  
           }
           break;  
           case TYPE_REFRESH: {  
               // Runs on every refresh step, but it only changes the header once status is
               // REFRESHING, which is set before the final message.
               updateHeaderView();  
               m_HDLP.topMargin = msg.arg2;  
               m_Header.setLayoutParams(m_HDLP);  
               if (TYPE_HIDE == msg.arg1) {  
                   if (null != m_Listener) {  
                       m_Listener.onRefresh(m_ListView);  
                   }
               }
           }
           break;  
           }  
       }  
    };
	
	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_MsgView = m_Inflater.inflate(R.layout.pull_to_refresh_msg, null);
		m_Msg = (TextView)m_MsgView.findViewById(R.id.tv_msg);
		m_SP = PreferenceManager.getDefaultSharedPreferences(context);
		// Inflated with no parent, so addView below gives it LinearLayout default params. Those
		// are MarginLayoutParams, which is why the cast a few lines down works.
		m_Header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
		m_Loading = (ImageView)m_Header.findViewById(R.id.iv_loading);
		m_Arrow = (ImageView)m_Header.findViewById(R.id.arrow);
		// Loading spinner: a full turn about its own centre every 1000 ms, linear, repeating
		// forever.
		m_Ani = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
		m_Ani.setInterpolator(new LinearInterpolator());
		m_Ani.setDuration(1000);
		m_Ani.setRepeatCount(Animation.INFINITE);
		
		m_Description = (TextView) m_Header.findViewById(R.id.description);
		m_UpdateAt = (TextView) m_Header.findViewById(R.id.updated_at);
		m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();		
		m_UpdateAt.setText("");
		
		setOrientation(VERTICAL);
		addView(m_Header, 0);
		m_HeaderHt = -PageHelp.dip2px(context.getResources().getDisplayMetrics(), 60);
		m_HDLP = (MarginLayoutParams)m_Header.getLayoutParams();  
	    m_HDLP.topMargin = m_HeaderHt;  
	    m_Header.setLayoutParams(m_HDLP);
	}
	
	public RefreshListView init(){
		// Expects the ListView to be child 1, right after the header added in the constructor.
		m_ListView = (ListView) getChildAt(1);
		m_ListView.setOnTouchListener(this);
		return this;
	}
	
	public TextView getMsgView(){
		return m_Msg;
	}
	public void showMsg(CharSequence str, boolean show){
		// Null or empty text is ignored. Otherwise the text is always set, but visibility changes
		// only when show is true and the view is GONE.
		if(str == null || str.length() == 0)return;
		if(show && m_Msg.getVisibility() == View.GONE){
			m_Msg.setVisibility(View.VISIBLE);
		}
		m_Msg.setText(str);	
	}
	
	public RefreshListView initFooter(){
		// Needs m_ListView, so init() must have run first. The footer is added as not selectable,
		// and only its inner v_footer is shown or hidden.
		m_Footer = m_Inflater.inflate(R.layout.pull_to_refresh_footer, null);
		m_TvFooter = (TextView)m_Footer.findViewById(R.id.tv_footer);
		m_Pb = (ProgressBar)m_Footer.findViewById(R.id.pb_bt);
		m_Pb.setVisibility(View.GONE);
		m_Vfooter = m_Footer.findViewById(R.id.v_footer);
		m_Vfooter.setOnClickListener(this);
		hideFooter();
		m_ListView.addFooterView(m_Footer, null, false);
		return this;
	}
	
	
	public void finishLoadMore(){
		setFooterText("\u6b63\ufffd?\ufffd\ufffd??\u8f7d\ufffd?\ufffd\ufffd??");
		m_Pb.setVisibility(View.GONE);
	}
	
	public void showFooter(){
		m_Vfooter.setVisibility(View.VISIBLE);
		
	}
	public void hideFooter(){
		m_Vfooter.setVisibility(View.GONE);
	}
	public void setFooterText(String txt){
		m_TvFooter.setText(txt);
	}
	
	public void setOnLoadMoreListener(OnloadMoreListener loadMoreListener){
		setOnLoadMoreListener(loadMoreListener, false);
	}
	
	/**
	 * When the flag is false the list's scroll listener is cleared. When it is true, a listener is
	 * installed that loads more when scrolling stops at the end.
	 */
	public void setOnLoadMoreListener(OnloadMoreListener loadMoreListener, boolean remove){
		m_loadMoreListener = loadMoreListener;
		if(!remove) m_ListView.setOnScrollListener(null);
		else m_ListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//表示滑到了最下面
				if(scrollState == 0 && m_ListView.getLastVisiblePosition() == m_ListView.getAdapter().getCount()-1 
					&& m_ListView.getFirstVisiblePosition() != 0 && !m_HasNoMore ){
					m_loadMoreListener.onLoadMore(m_ListView);
				}
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	public void hideMsg(){
		if(m_Msg.getVisibility() == View.VISIBLE)
			m_Msg.setVisibility(View.GONE);
	}
	
	/**
	 * Detects a fast rightward horizontal swipe. It reads the velocity tracker that onTouch feeds.
	 * For example, 200 px right at 1500 px/s sets isMove, while 200 px at 800 px/s does not.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();  
		 switch (action) {  
		 case MotionEvent.ACTION_DOWN:  
			 xDown = event.getRawX(); 
	         break;  
		 case MotionEvent.ACTION_MOVE:  
			 xMove = event.getRawX();  
			 int distanceX = (int) (xMove - xDown);  
			 int xSpeed = getScrollVelocity();  
			 
             // 当滑动的距离大于我们设定的最小距离且滑动的瞬间速度大于我们设定的速度时，视为右滑返回  
			 if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
                 isMove = true;  
             } else {  
                 isMove = false;  
             }  
            break;  
	         case MotionEvent.ACTION_UP:  
	        	 // The tracker is freed on every UP, and onTouch creates a new one on the next
	        	 // event.
	        	 recycleVelocityTracker();  
	            // 右滑返回时通知监听器并拦截该事件  
	             if (isMove && m_Listener != null) {
	            	 m_Listener.onSildingBack();  
	            	 return true;
	             }  
            break;  
		 }  
        return false;
	}
	 private float xDown;  
	 private float xMove;
	 boolean isMove;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Must run first: it decides whether this event belongs to the header or to normal list
		// scrolling.
		setIsAbleToPull(event);  
		  createVelocityTracker(event);
		  if (m_AbleToPull) { 
		  switch (event.getAction()) {  
          case MotionEvent.ACTION_DOWN:  
              m_YDown = event.getRawY();  
              xDown = event.getRawX();  
              isMove = false;  
              break;  
          case MotionEvent.ACTION_MOVE:  
              int yMove = (int) (event.getRawY() - m_YDown);   
              // An upward or zero drag with the header already hidden is left to the list to
              // scroll.
              if ((yMove <= 0 && m_HDLP.topMargin <= m_HeaderHt)) {  
                  return false;  
              }
              if(yMove < m_TouchSlop){  
                  return false;  
              }
              // While refreshing, the header stays where it is. Status comes from the margin
              // before this move, so RELEASE needs a margin already above 0.
              if (m_CurrentStatus != STATUS_REFRESHING) {
                  if (m_HDLP.topMargin > 0) {  
                      m_CurrentStatus = STATUS_RELEASE;  
                  } else {  
                      m_CurrentStatus = STATUS_PULL;  
                  }  
                  // The header follows a third of the finger's travel. With a header height of
                  // -150, a 300 px drag gives margin -50 (PULL), and a 600 px drag gives 50
                  // (RELEASE on the next move).
                  m_HDLP.topMargin = (yMove / 3) + m_HeaderHt;  
                  m_Header.setLayoutParams(m_HDLP);
                  
              }
              break;  
          // UP, CANCEL and any other action end the drag. RELEASE settles into a refresh (3), and
          // PULL slides the header back up (1).
          default:  
              if(m_CurrentStatus==STATUS_RELEASE){  
                  startOperation(3);  
              }else if(m_CurrentStatus==STATUS_PULL){  
                  startOperation(1);  
              }  
              break;  
		  }
          // 根据当前状态更新箭头方向和文本  
          if (m_CurrentStatus == STATUS_PULL  
                  || m_CurrentStatus == STATUS_RELEASE) {  
              updateHeaderView();  
              return true;  
          }
		  }
		return false;  
	}
	
	private VelocityTracker mVelocityTracker;  
	  
	/** 
	 * 创建VelocityTracker对象，并将触摸页面的事件加入到VelocityTracker当中。 
	 *  
	 * @param event 
	 *      在OnTouch事件中传入的MotionEvent参数 
	 */  
	private void createVelocityTracker(MotionEvent event) {  
		if (mVelocityTracker == null) {  
			mVelocityTracker = VelocityTracker.obtain();  
       }
		mVelocityTracker.addMovement(event);  
    }  
	/** 
	 * 回收VelocityTracker对象。 
	 */  
	private void recycleVelocityTracker() {  
		if (mVelocityTracker != null) {  
			mVelocityTracker.recycle();  
		}
		mVelocityTracker = null;  
    }  
	/** 
	 * 获取手指水平滑动的速度。 
	 *  
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。 
	 */  
	private int getScrollVelocity() {
		 if(mVelocityTracker==null)return 0; 
		 mVelocityTracker.computeCurrentVelocity(1000);
		 int velocity = (int) mVelocityTracker.getXVelocity();
		 return Math.abs(velocity);
	}
	 /** 
	 * 给下拉刷新控件注册一个监听器。 
	 *  
	 * @param listener 
	 *      监听器的实现，包含了手指松开后的刷新逻辑。 
	 * @param id 刷新区分key
	 */  
	public void setOnRefreshListener(PullToRefreshListener listener,int id) {  
		m_Listener = listener;
		m_DateId = id;
	}
	  
	  
	 /** 
	 * 当所有的刷新逻辑完成后，记录调用一下，否则你的ListView将一直处于正在刷新状态。 
	 */  
	public void finishRefreshing() {  
	     // Sleeps 400 ms on the caller's thread before hiding. If an animation thread is still
	     // alive, startOperation ignores the hide request.
	     try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		 m_CurrentStatus = STATUS_FINISHED;  
		 updateRefreshTime();
		 startOperation(1);
	}
	 
	public void updateRefreshTime(){
		// Key is UPDATED_AT plus the id, for example "updated_at5". commit() writes synchronously.
		m_SP.edit().putString(UPDATED_AT + m_DateId, PageHelp.formatLongTime(new Date())).commit();
	}
	  
	  
	 /** 
	 * 根据当前ListView的滚动状态来设定 {@link #m_AbleToPull} 的值， 
	 * 每次都需要在onTouch中第一个执行，这样可以判断出当前应该是滚动ListView，还是应该进行下拉。 
	 *  
	 * @param event 
	 */  
	private void setIsAbleToPull(MotionEvent event) {  
		// Pulling is off during a refresh or while a header animation runs, so drags cannot fight
		// the worker thread over the margin.
		if(m_CurrentStatus == STATUS_REFRESHING || (m_Thread != null && m_Thread.isAlive())){
			m_AbleToPull = false;
			return;
		}
	    View firstChild = m_ListView.getChildAt(0);  
	    if (firstChild != null) {  
	        int firstVisiblePos = m_ListView.getFirstVisiblePosition();  
	        // The list is at its very top. m_YDown is reset only when pulling first becomes
	        // possible, so the drag counts from where the top was reached.
	        if (firstVisiblePos == 0 && firstChild.getTop() == 0) {  
	            if (!m_AbleToPull) {  
	                m_YDown = event.getRawY();  
	            }
	            m_AbleToPull = true;
	        } else {  
	            // Scrolled away from the top: any part-shown header snaps back to hidden.
	            if (m_HDLP.topMargin != m_HeaderHt) {
	            	m_HDLP.topMargin = m_HeaderHt;
	                m_Header.setLayoutParams(m_HDLP);
	            }
	            m_AbleToPull = false;  
	        }
	    }else{  
	        // An empty list has no first child, so pulling is always allowed.
	        m_AbleToPull = true;
	    }
	}  
	  
	  
	/** 
	 * 更新下拉头中的信息。 
	 */  
	private void updateHeaderView() {
	   // Text and icons change only on a status change.
	   if (m_LlastStatus != m_CurrentStatus) { 
	       if (m_CurrentStatus == STATUS_PULL) {  
	    	   m_Description.setText(R.string.pull_to_refresh);  
	    	   stopLoading();
	       } else if (m_CurrentStatus == STATUS_RELEASE) {  
	    	   m_Description.setText(R.string.release_to_refresh);  
	    	   stopLoading();
	       } else if (m_CurrentStatus == STATUS_REFRESHING) {  
	    	   m_Description.setText(PageHelp.getLoadTip());  
	    	   startLoading();
	       }
	       refreshUpdatedAtValue();  
	       m_LlastStatus = m_CurrentStatus;
	    }  
	}
	
	private void stopLoading(){
		m_Loading.clearAnimation();
		if(m_Arrow.getVisibility() == View.GONE)m_Arrow.setVisibility(View.VISIBLE);
		if(m_Loading.getVisibility() == View.VISIBLE)m_Loading.setVisibility(View.GONE);
		rotateArrow(); 
	}
	
	private void startLoading(){
		if(m_Arrow.getVisibility() == View.VISIBLE){
           m_Arrow.clearAnimation();  
           m_Arrow.setVisibility(View.GONE);  
       }
       if(m_Loading.getVisibility() == View.GONE)m_Loading.setVisibility(View.VISIBLE);  
       m_Loading.startAnimation(m_Ani);  
	}
	
	 /** 
     * 根据当前状态旋转下拉刷新的箭头。 
     */  
    private void rotateArrow() {  
        float pivotX = m_Arrow.getWidth() / 2f;  
        float pivotY = m_Arrow.getHeight() / 2f;  
        float fromDegrees = 0f;  
        float toDegrees = 0f;  
        if (m_CurrentStatus == STATUS_PULL) {  
            fromDegrees = 180f;  
            toDegrees = 360f;  
        } else if (m_CurrentStatus == STATUS_RELEASE) {  
            fromDegrees = 0f;  
            toDegrees = 180f;  
        }  
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,  
                pivotX, pivotY);  
        animation.setDuration(100);  
        animation.setFillAfter(true);  
        m_Arrow.startAnimation(animation);  
    }  
	 
	
	 /** 
	 * 更新刷新的时间。 
	 */  
	private void refreshUpdatedAtValue() {  
		// Stores the saved time for this id in m_LastTime, with a fixed fallback text when none is
		// saved. The visible label is set to empty.
		m_LastTime = m_SP.getString(UPDATED_AT + m_DateId, "\ufffd??????\ufffd\ufffd?\ufffd\ufffd??");
		m_UpdateAt.setText("");
		
	}
	    
	public void hideHeaderView(){
		m_HDLP.topMargin = m_HeaderHt;
		m_Header.setLayoutParams(m_HDLP);
	}
    /**
     * Starts from fully hidden so the show animation runs its whole path. It ends by calling
     * onRefresh.
     */
    public void performRefreshing(){
    	m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);
        m_Header.setVisibility(View.VISIBLE);
    	startOperation(2);
    }
	
	/**
	 * Worker thread. It adds 6 every 20 ms until the margin would reach 0. From -150 that posts
	 * -144 through -6, then a final message at 0 that sets REFRESHING and triggers onRefresh.
	 */
	private void processshowHeader() {
		int topMargin = m_HDLP.topMargin;
		while (true) {
			Message msg = m_Handler.obtainMessage();
			msg.what = TYPE_SHOW;
			topMargin += 6;
			if (topMargin < 0) {
				msg.arg1 = 0;
				msg.arg2 = topMargin;
				m_Handler.sendMessage(msg);
				SystemClock.sleep(20);
			} else
			break;
		} 
		m_CurrentStatus = STATUS_REFRESHING;  
		Message msg = m_Handler.obtainMessage();
		msg.what = TYPE_SHOW;
		msg.arg1 = TYPE_HIDE;
		msg.arg2 = 0;     
		m_Handler.sendMessage(msg);
	}
	
	
	/**
	 * Worker thread. It lowers the margin by 12 every 20 ms while it stays above 0. From 50 it
	 * posts 38, 26, 14 and 2, then a final message at 0.
	 */
	private void processRefresh() {
		int topMargin = m_HDLP.topMargin;
		while (true) {
			topMargin -= 12;
			if (topMargin > 0) {
				Message msg = m_Handler.obtainMessage();
				msg.what = TYPE_REFRESH;
				msg.arg1 = 0;
				msg.arg2 = topMargin;
				m_Handler.sendMessage(msg);
				SystemClock.sleep(20);
			} else
		break;
		}
		m_CurrentStatus = STATUS_REFRESHING;  
		Message msg = m_Handler.obtainMessage();
		msg.what = TYPE_REFRESH;
		msg.arg1 = TYPE_HIDE;
		msg.arg2 = 0;
		m_Handler.sendMessage(msg);
	}
	
	
	/**
	 * Worker thread. It lowers by 6 until at or below m_HeaderHt. FINISHED is set before the final
	 * message snaps the margin exactly to m_HeaderHt.
	 */
	private void processHideHeader() {
		int topMargin = m_HDLP.topMargin;
		while (true) {
			topMargin = topMargin - 6;
			if (topMargin <= m_HeaderHt) {
				break;
			} 
			Message msg = m_Handler.obtainMessage();
			msg.what = TYPE_HIDE;
			msg.arg1 = 0;
			msg.arg2 = topMargin;
			m_Handler.sendMessage(msg);
			SystemClock.sleep(20);
		}
		m_CurrentStatus = STATUS_FINISHED;
		Message msg = m_Handler.obtainMessage();
		msg.what = TYPE_HIDE;
		msg.arg1 = TYPE_HIDE;
		msg.arg2 = m_HeaderHt;
		m_Handler.sendMessage(msg);
	}
	
	private void startOperation(int pOperation){
		// Only one animation runs at a time, so a request made while one is running is dropped,
		// not queued.
		if(m_Thread != null && m_Thread.isAlive())return;
		m_Operation = pOperation;
		m_Thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Reads the field, not a local, so it runs whatever code was stored just before
				// start().
				switch (m_Operation) {
				case 1:
					processHideHeader();
					break;
				case 2:
					 processshowHeader();
					break;
				case 3:
					processRefresh();
					break;
				default:
				break;
				}
				
			}
		});
		m_Thread.start();
	}
	
	public boolean isPulling(){
		// True only during REFRESHING, not while the user is still dragging.
		return m_CurrentStatus == STATUS_REFRESHING;
	}

	@Override
	public void onClick(View v) {
		if(v == m_Vfooter){
			// Tapping the footer shows its progress bar and asks for more, unless no listener is
			// set or hasNoMoreData(true) was called. finishLoadMore hides the bar again.
			if(m_loadMoreListener != null && !m_HasNoMore){
				setFooterText("\u6b63\ufffd?\ufffd\ufffd??\u8f7d\ufffd?\ufffd\ufffd??");
				m_Pb.setVisibility(View.VISIBLE);
				m_loadMoreListener.onLoadMore(m_ListView);
			}
		}
		
		
	}
	/**
	 * 是否还有更多数据
	 * @param hasNoMore
	 */
	public void hasNoMoreData(boolean hasNoMore){
		m_HasNoMore = hasNoMore;
	}
	
	
}
