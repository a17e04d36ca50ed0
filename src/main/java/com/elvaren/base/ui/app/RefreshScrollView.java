/*
 * A vertical LinearLayout that places a pull-to-refresh header above a ScrollView and moves it by
 * touch. The scroll view's touch listener tracks a downward drag while the content is at its top,
 * pushing the header's negative top margin down by a third of the drag and switching between pull
 * and release states. Lifting the finger starts a background thread that steps the margin every 20
 * ms and posts each step to a main-thread Handler, which applies it and calls the refresh listener
 * on the final step. onInterceptTouchEvent separately reports a fast left-to-right swipe as a
 * slide-back. init() must run before touches arrive, and finishRefreshing() hides the header and
 * stores the refresh time in shared preferences.
 */
package com.elvaren.base.ui.app;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaren.fanggo.R;

import java.util.Date;

public class RefreshScrollView extends LinearLayout implements View.OnTouchListener {

    /**
     * 下拉状态
     */
    public static final int STATUS_PULL = 0;

    /**
     * 释放刷新状态
     */
    public static final int STATUS_RELEASE = 1;

    /**
     * 正在刷新状态
     */
    public static final int STATUS_REFRESHING = 2;

    /**
     * 刷新完成或未刷新状态
     */
    public static final int STATUS_FINISHED = 3;

    /**
     * Prefix of the shared-preferences key; m_DateId is appended, so id 5 gives "updated_at5" and
     * each view keeps its own last-refresh time.
     */
    private static final String UPDATED_AT = "updated_at";

    /**
     * 下拉头部回滚的速度
     */
    public static final int SCROLL_SPEED = -6;

    /**
     * Each value is both a message code for m_Handler and the selector in startOperation, so it
     * picks the background loop and how the handler applies each step.
     */
    private final int TYPE_HIDE = 1;
    private final int TYPE_SHOW = 2;
    private final int TYPE_REFRESH = 3;


    /**
     * 水平滑动手指事件最小值
     */
    private static final int XSPEED_MIN = 1000;

    /**
     * A swipe counts as slide-back only when the finger moved more than this many pixels rightward
     * and the horizontal speed exceeds XSPEED_MIN pixels per second.
     */
    private static final int XDISTANCE_MIN = 150;

    /**
     * Becomes part of the preference key; stays -1 until setOnRefreshListener is called.
     */
    private int m_DateId = -1;
    /**
     * Written on the UI thread in onTouch and also by the background loops; starts as finished,
     * meaning the header is hidden.
     */
    private int m_CurrentStatus = STATUS_FINISHED;
    /**
     * Last status drawn by updateHeaderView, so text and icons are rebuilt only when the status
     * changes.
     */
    private int m_LlastStatus = m_CurrentStatus;
    private int m_OperationType;
    /**
     * Recomputed on each move event and read on ACTION_UP to decide whether to fire onSildingBack.
     */
    boolean isMove = false;
    /**
     * Shared by every path that moves the header: change topMargin, then call setLayoutParams so
     * the header is laid out again.
     */
    private ViewGroup.MarginLayoutParams m_HDLP;
    /**
     * Negative header height in pixels (60 dp); this top margin keeps the header just above the
     * visible area.
     */
    private int m_HeaderHt;
    /**
     * Raw Y where pulling became possible; the drag distance in onTouch is measured from here.
     */
    private float m_YDown;
    private OnloadMoreListener m_loadMoreListener;
    private boolean m_AbleToPull;
    private PullToRefreshListener m_Listener;
    private Handler m_Handler;
    private int m_TouchSlop;
    private View m_Header;
    private ScrollView m_ScrollView;
    private ImageView m_Arrow;
    private RotateAnimation m_Ani;
    private ImageView m_Loading;
    private TextView m_Description;
    private TextView m_UpdateAt;
    private String m_LastTime;
    private LayoutInflater m_Inflater;
    private View m_Footer;
    private View m_Vfooter;
    private ProgressBar m_Pb;
    private boolean m_HasNoMore = false;
    private TextView m_TvFooter;
    private SharedPreferences m_SP;
    /**
     * While this thread is alive, startOperation starts nothing new and setIsAbleToPull disables
     * pulling.
     */
    private Thread m_Thread;

    private float xMove;
    private float xDown;
    private VelocityTracker mVelocityTracker;
    private View m_MsgView;
    private TextView m_Msg;

    public TextView getMsgView() {
        return m_Msg;
    }

    /**
     * Null or empty text leaves the message untouched; otherwise the message view is made visible
     * and its text replaced.
     */
    public void showMsg(CharSequence text, boolean isSuccess) {
        if (text != null && text.length() != 0) {
            if (m_Msg.getVisibility() == GONE) {
                m_Msg.setVisibility(VISIBLE);
            }
            m_Msg.setText(text);
        }
    }

    public void finishLoadMore() {
        setFooterText("\u6b63\ufffd?\ufffd\ufffd??\u8f7d\ufffd?\ufffd\ufffd??");
        m_Pb.setVisibility(GONE);
    }

    /**
     * onRefresh runs on the Handler's thread once the header reaches a top margin of 0 after a
     * release or performRefreshing; onSildingBack runs on ACTION_UP after a qualifying rightward
     * swipe.
     */
    public interface PullToRefreshListener {

        void onRefresh(ScrollView scrollView);

        void onSildingBack();
    }

    public void showFooter() {
        m_Vfooter.setVisibility(VISIBLE);
    }

    public void hideFooter() {
        m_Vfooter.setVisibility(GONE);
    }

    public void setFooterText(String text) {
        m_TvFooter.setText(text);
    }

    public void hideMsg() {
        if (m_Msg.getVisibility() == VISIBLE) {
            m_Msg.setVisibility(GONE);
        }
    }

    public interface OnloadMoreListener {
        void onLoadMore(ListView listView);
    }

    /**
     * The header is added at index 0 and hidden by a negative top margin, so the first child
     * declared in XML ends up at index 1, where init() looks for the ScrollView; the message and
     * footer views are only inflated here.
     */
    @SuppressLint("HandlerLeak")
    public RefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_Inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_MsgView = m_Inflater.inflate(R.layout.pull_to_refresh_msg, null);

        m_Msg = (TextView) m_MsgView.findViewById(R.id.tv_msg);
        m_Footer = m_Inflater.inflate(R.layout.pull_to_refresh_footer, null);
        m_TvFooter = (TextView) m_Footer.findViewById(R.id.tv_footer);
        m_Pb = (ProgressBar) m_Footer.findViewById(R.id.pb_bt);
        m_Vfooter = m_Footer.findViewById(R.id.v_footer);
        m_SP = PreferenceManager.getDefaultSharedPreferences(context);
        m_Header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        m_Loading = (ImageView) m_Header.findViewById(R.id.iv_loading);
        m_Arrow = (ImageView) m_Header.findViewById(R.id.arrow);
        // Spins the loading icon around its own centre once per second, repeating until cleared.
        m_Ani = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        m_Ani.setInterpolator(lin);
        m_Ani.setDuration(1000);
        m_Ani.setRepeatCount(Animation.INFINITE);
        m_Description = (TextView) m_Header.findViewById(R.id.description);
        m_UpdateAt = (TextView) m_Header.findViewById(R.id.updated_at);
        m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        m_UpdateAt.setText("");
        setOrientation(LinearLayout.VERTICAL);
        addView(m_Header, 0);

        // 隐藏下拉头
        m_HeaderHt = -PageHelp.dip2px(context.getResources().getDisplayMetrics(), 60);
        // addView gave the header LinearLayout params, which extend MarginLayoutParams, so this
        // cast holds.
        m_HDLP = (ViewGroup.MarginLayoutParams) m_Header.getLayoutParams();
        m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);

        // Created on the thread that builds the view, so the background loops hand every margin
        // change to it; arg2 carries the new top margin and arg1 == 1 marks the final step.
        m_Handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TYPE_SHOW:
                        m_HDLP.topMargin = msg.arg2;
                        m_Header.setLayoutParams(m_HDLP);
                        if (1 == (msg.arg1) && null != m_Listener) {
                            updateHeaderView();
                            m_Listener.onRefresh(m_ScrollView);
                        }
                        break;

                    case TYPE_HIDE:
                        m_HDLP.topMargin = msg.arg2;
                        m_Header.setLayoutParams(m_HDLP);
                        break;
                    // updateHeaderView does nothing until the status has changed, so the
                    // refreshing text and spinner appear once the loop has set STATUS_REFRESHING.
                    case TYPE_REFRESH:
                        updateHeaderView();
                        m_HDLP.topMargin = msg.arg2;
                        m_Header.setLayoutParams(m_HDLP);
                        if (1 == (msg.arg1) && null != m_Listener) {
                            m_Listener.onRefresh(m_ScrollView);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Takes child 1 as the ScrollView and routes its touches to onTouch; call it after inflation
     * and before any touch, otherwise onTouch and setIsAbleToPull have no scroll view.
     */
    public RefreshScrollView init() {
        m_ScrollView = (ScrollView) this.getChildAt(1);
        m_ScrollView.setOnTouchListener(this);
        return this;
    }

    /**
     * Watches the gesture without claiming it until ACTION_UP; getScrollVelocity reads the tracker
     * that onTouch feeds, and returns 0 when no tracker exists.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:// 监听从左往右滑动
                xDown = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:// 监听滑动
                xMove = event.getRawX();
                // Positive only for left-to-right movement, so leftward swipes cannot pass the
                // distance test.
                int xDistance = (int) (xMove - xDown);// 水平方向移动距离
                int wXSpeed = getScrollVelocity();// 每秒移动速度
                if (xDistance > XDISTANCE_MIN && wXSpeed > XSPEED_MIN) {
                    isMove = true;
                } else {
                    isMove = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 释放mVelocityTracker
                recycleVelocityTracker();
                if (isMove && null != m_Listener) {
                    m_Listener.onSildingBack();
                    return true;
                }
        }
        return false;
    }

    /**
     * Returning true consumes the event so the ScrollView does not scroll while the header is
     * pulled; returning false leaves scrolling to the ScrollView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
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
                    int yDistance = (int) (event.getRawY() - m_YDown);
                    // Dragging upward while the header is already hidden hands the event back to
                    // the ScrollView.
                    if (yDistance <= 0 && m_HDLP.topMargin <= m_HeaderHt) {
                        return false;
                    }

                    // Moves below the touch slop are ignored; this also covers small upward moves
                    // while the header is partly shown.
                    if (yDistance < m_TouchSlop) {
                        return false;
                    }
                    if (m_CurrentStatus != STATUS_REFRESHING) {
                        // The state is chosen from the margin before this event's change, so it
                        // lags one move event behind the header position.
                        if (m_HDLP.topMargin > 0) {
                            m_CurrentStatus = STATUS_RELEASE;
                        } else {
                            m_CurrentStatus = STATUS_PULL;
                        }
                        // Example at a density where 60 dp is 120 px: a 360 px drag gives 360 / 3
                        // - 120 = 0, header fully shown; a longer drag makes the margin positive,
                        // and the next move switches to release.
                        m_HDLP.topMargin = (yDistance / 3) + m_HeaderHt;
                        m_Header.setLayoutParams(m_HDLP);
                    }
                    break;
                // Up, cancel and other actions: from release, the header slides back to margin 0
                // and refreshes; from pull, it slides back out of sight.
                default:
                    if (m_CurrentStatus == STATUS_RELEASE) {
                        startOperation(TYPE_REFRESH);
                    } else if (m_CurrentStatus == STATUS_PULL) {
                        startOperation(TYPE_HIDE);
                    }
                    break;
            }
            if (m_CurrentStatus == STATUS_PULL
                    || m_CurrentStatus == STATUS_RELEASE) {
                updateHeaderView();
                return true;
            }
        }
        return false;
    }

    /**
     * 滑动速度创建
     */
    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event from the scroll view is added, pullable or not, so the swipe speed covers
        // the whole gesture.
        mVelocityTracker.addMovement(event);
    }

    /**
     * 释放VelocityTracker
     */
    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        // Cleared so the next event obtains a fresh tracker.
        mVelocityTracker = null;
    }

    /**
     * 获取手指水平滑动速度
     */
    private int getScrollVelocity() {
        if (mVelocityTracker == null) {
            return 0;
        }
        // Units of 1000 give pixels per second to match XSPEED_MIN; the absolute value drops
        // direction, which the distance test checks instead.
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        m_Listener = listener;
        m_DateId = id;
    }


    /**
     * Blocks the calling thread for 400 ms, then marks the refresh finished and starts the hide
     * loop; startOperation drops the request if an earlier loop is still running.
     */
    public void finishRefreshing() {
        try {
            Thread.sleep(400);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        m_CurrentStatus = STATUS_FINISHED;
        updateRefreshTime();
        startOperation(TYPE_HIDE);
    }

    /**
     * Saves the current time, formatted by PageHelp, under the per-id key; commit writes
     * synchronously.
     */
    public void updateRefreshTime() {
        String key = UPDATED_AT + m_DateId;
        String value = PageHelp.formatLongTime(new Date());
        m_SP.edit().putString(key, value).commit();
    }


    /**
     * Pulling needs no refresh in progress, no running loop, and content scrolled to its top;
     * leaving the top snaps the header back to hidden.
     */
    private void setIsAbleToPull(MotionEvent event) {
        if (m_CurrentStatus == STATUS_REFRESHING || (null != m_Thread && m_Thread.isAlive())) {
            m_AbleToPull = false;
            return;
        }
        View firstChild = m_ScrollView.getChildAt(0);
        if (firstChild != null) {
            if (m_ScrollView.getScrollY() <= 0 && firstChild.getTop() == 0) {
                if (!m_AbleToPull) {
                    // Resetting the start point when pulling first becomes possible makes a scroll
                    // that reaches the top and continues down start the drag there, not at the
                    // original touch.
                    m_YDown = event.getRawY();
                }
                m_AbleToPull = true;
            } else {
                if (m_HDLP.topMargin != m_HeaderHt) {
                    m_HDLP.topMargin = m_HeaderHt;
                    m_Header.setLayoutParams(m_HDLP);
                }
                m_AbleToPull = false;
            }
        } else {
            // An empty scroll view is treated as already at its top.
            m_AbleToPull = true;
        }
    }

    /**
     * STATUS_FINISHED has no branch, but the last status is still recorded, so a later pull
     * redraws the header.
     */
    private void updateHeaderView() {
        // Text and icons change only when the status differs from the last one recorded.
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

    private void stopLoading() {
        m_Loading.clearAnimation();
        if (m_Arrow.getVisibility() == GONE)
            m_Arrow.setVisibility(VISIBLE);
        if (m_Loading.getVisibility() == VISIBLE)
            m_Loading.setVisibility(GONE);
        // Runs after the arrow is made visible so it turns toward the state just entered.
        rotateArrow();
    }

    private void startLoading() {
        if (m_Arrow.getVisibility() == VISIBLE) {
            m_Arrow.clearAnimation();
            m_Arrow.setVisibility(GONE);
        }
        if (m_Loading.getVisibility() == GONE)
            m_Loading.setVisibility(VISIBLE);
        m_Loading.startAnimation(m_Ani);
    }

    /**
     * Pull turns the arrow from 180 to 360 degrees and release from 0 to 180; fillAfter keeps the
     * final angle, and any other status gives a 0-degree no-op.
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
     * Reads the stored time for this id into m_LastTime, with a fixed fallback string, and clears
     * the shown text.
     */
    private void refreshUpdatedAtValue() {
        String key = UPDATED_AT + m_DateId;
        m_LastTime = m_SP.getString(key, "\ufffd??????\ufffd\ufffd?\ufffd\ufffd??");
        m_UpdateAt.setText("");
    }

    /**
     * Jumps to hidden without animation and leaves the status as it is.
     */
    public void hideHeaderView() {
        m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);
    }

    /**
     * Programmatic refresh: resets the header to hidden, then the show loop slides it down and
     * calls onRefresh on the final step.
     */
    public void performRefreshing() {
        m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);
        m_Header.setVisibility(View.VISIBLE);
        startOperation(TYPE_SHOW);
    }

    /**
     * Runs on the background thread, adding 6 px every 20 ms; from -120 it posts 20 steps (about
     * 400 ms) and finishes with margin 0 and arg1 = 1.
     */
    private void processshowHeader() {
        int topMargin = m_HDLP.topMargin;
        while (true) {
            Message msg = m_Handler.obtainMessage();
            msg.what = TYPE_SHOW;
            topMargin += 6;
            if (topMargin >= 0) {
                m_CurrentStatus = STATUS_REFRESHING;
                msg = m_Handler.obtainMessage();
                msg.what = TYPE_SHOW;
                msg.arg1 = 1;
                msg.arg2 = 0;
                m_Handler.sendMessage(msg);
                break;
            }
            msg.arg1 = 0;
            msg.arg2 = topMargin;
            m_Handler.sendMessage(msg);
            SystemClock.sleep(20);
        }
    }


    /**
     * Starts from the positive margin left by a release and subtracts 12 px every 20 ms; from 90
     * it posts 78, 66, …, 6, then 0 with arg1 = 1 and the refreshing status.
     */
    private void processRefresh() {
        int topMargin = m_HDLP.topMargin;
        while (true) {
            topMargin -= 12;
            if (topMargin <= 0) {
                m_CurrentStatus = STATUS_REFRESHING;
                Message msg = m_Handler.obtainMessage();
                msg.what = TYPE_REFRESH;
                msg.arg1 = 1;
                msg.arg2 = 0;
                m_Handler.sendMessage(msg);
                break;
            }
            Message msg = m_Handler.obtainMessage();
            msg.what = TYPE_REFRESH;
            msg.arg1 = 0;
            msg.arg2 = topMargin;
            m_Handler.sendMessage(msg);
            SystemClock.sleep(20);
        }
    }

    /**
     * Moves up 6 px per step and clamps the last step to m_HeaderHt, so the header stops exactly
     * at its hidden position.
     */
    private void processHideHeader() {
        int topMargin = m_HDLP.topMargin;
        while (true) {
            topMargin += SCROLL_SPEED;
            if (topMargin <= m_HeaderHt) {
                topMargin = m_HeaderHt;
                m_CurrentStatus = STATUS_FINISHED;
                Message msg = m_Handler.obtainMessage();
                msg.what = TYPE_HIDE;
                msg.arg1 = 1;
                msg.arg2 = topMargin;
                m_Handler.sendMessage(msg);
                break;
            }
            Message msg = m_Handler.obtainMessage();
            msg.what = TYPE_HIDE;
            msg.arg1 = 0;
            msg.arg2 = topMargin;
            m_Handler.sendMessage(msg);
            SystemClock.sleep(20);
        }
    }

    /**
     * Allows one loop at a time; the type is stored in a field that the new thread reads when it
     * starts.
     */
    private void startOperation(final int operationType) {
        if (null != m_Thread && m_Thread.isAlive()) {
            return;
        }
        m_OperationType = operationType;
        m_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                switch (m_OperationType) {
                    case TYPE_SHOW:
                        processshowHeader();
                        break;
                    case TYPE_HIDE:
                        processHideHeader();
                        break;
                    case TYPE_REFRESH:
                        processRefresh();
                        break;
                }
            }
        });
        m_Thread.start();
    }

    /**
     * Reports true while a refresh is in progress, not while the header is being dragged.
     */
    public boolean isPulling() {
        return m_CurrentStatus == STATUS_REFRESHING;
    }

    public void hasNoMoreData(boolean hasNoMoreData) {
        m_HasNoMore = hasNoMoreData;
    }
}
