/*
 * Base activity the app's screens extend. onCreate registers the activity as current with the
 * application and pulls the data source, the system and user services, and the logged-in user.
 * onResume and onPause pair a receiver that opens login on a verify-error broadcast, together with
 * the analytics calls. The class also supplies a shared header with a spinning loading icon,
 * toasts, one reusable alert dialog, slide transitions when screens start or finish, a bitmap
 * cache and permission checks. Its AsyncTask base skips the success and failure callbacks once the
 * activity is finishing or destroyed.
 */
package com.elvaren.base.ui.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaren.base.DataSource;
import com.elvaren.base.permission.PermissionCallBack;
import com.elvaren.base.permission.PermissionHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.myview.AlertDialog;
import com.elvaren.base.ui.myview.AlertInfoDialog;
import com.elvaren.base.ui.myview.MyProgressDialog;
import com.elvaren.base.ui.myview.SlidingLayout;
import com.elvaren.fanggo.FanggoApplication;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.elvaren.fanggo.ui.LoginActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 
 * The Activity of All Activity(onlly use FragmentActivity)
 * 
 */
public class FragmentBaseActivity extends FragmentActivity implements
		AlertDialog.OnPositiveClickListener {

	private ImageView m_IvLoading;
	protected TextView m_TvHeaderTitle;
	protected ImageButton m_IB_BackBtn;
	protected View m_VtitleRight;
	private Animation m_AniTitle;
	protected final int REQUEST_LOGIN = 1000;
	protected String m_ServiceIp;
	private AlertDialog m_Dialog;
	protected DataSource m_DataSource;
	public UserService m_UserService;
	public SystemService m_SystemService;
	protected AnswererInfo m_LoginUser;
	protected String m_Loading;
	protected Resources m_Res;
	private ClientCache m_WBM = ClientCache.getInstance();

	public static final String PUSH_NOTICE_TITLE = "push_notice_title";
	public static final String PUSH_NOTICE_CONTENT = "push_notice_content";
	public static final String PUSH_SUBJECT = "push_subject";
	public static final String PUSH_RESFRENCE = "push_refrence";
	public static final String GO_ROUTE_ID = "go_route_id"; /* 跳转到路由 */
	public static final String BACK_COACH_ID = "back_coach_id"; /*
																 * 跳转回搭配 id
																 */
	public static final String MARK_PUSH_NOTICE = "mark_push_notice";
	public static final String OBJECT_ID = "object_id";
	public static final String TIP_ORDER_SUCCESS = "tip_order_success"; /*
																		 * 下单成功
																		 * tip
																		 */
	public static final String TIP_COACH_REFUND = "tip_coach_refund"; /*
																		 * 退款成功
																		 * tip
																		 */
	public static final String TIP_ROUTE_FILTER = "tip_route_filter";
	public static final String BACK_ROUTE_ID = "back_route_id";
	public static final String GO_COACH_ID = "go_coach_id";
	public static final String FILTER_VERIFY_ERROR = "filter_verify_error";

	public static String FILTER_USER_STATE_CHANGE_RESULT = "FILTER_USER_STATE_CHANGE_RESULT";
	public static String FILTER_FAV_CHANGE_RESULT = "FILTER_FAV_CHANGE_RESULT";
	public static String FILTER_FOLLOW_CHANGE_RESULT = "FILTER_FOLLOW_CHANGE_RESULT";
	public static String FILTER_CITY_CHANGE_RESULT = "FILTER_CITY_CHANGE_RESULT";

	public static final int GO_LOGIN_TYPE_FAV_CENTER = 30001; /*
																 * 去登录 favcenter
																 */
	public static final int GO_LOGIN_TYPE_IDESIGN = 30002; /*
																 * 去登录 idesign
																 */
	public static final int GO_LOGIN_TYPE_FAV = 30003; /* 去登录 fav */
	public static final int GO_LOGIN_TYPE_FEEDBACK = 30004; /* 去登录 feedback */
	public static final int GO_LOGIN_TYPE_INTENTION = 30005;/*去登录我的意向*/

	public static final int RESCODE_CAM_REQUES = 3001; /* 摄像头请求 */
	public static final int RESCODE_PIC_REQUES = 3002; /* 打开系统图库请求 */
	/**
	 * The only message code m_ErrHandler acts on; messages with any other what value are dropped.
	 */
	public static final int ERR_MSG_HANDLER = 1118209;

	// 在界面仍有效时以提示形式显示错误消息
	protected Handler m_ErrHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The isDestroyed override below is also true while finishing, so the toast is
			// suppressed as soon as finish() has been called.
			if (!isFinishing() && !isDestroyed()
					&& msg.what == ERR_MSG_HANDLER) {
				String errMsg = (String) msg.obj;
				if (!Misc.isEmpty(errMsg)) {
					showmsg(errMsg);
				}
			}
		}
	};
	public static final String PAY_RESULT = "wx_pay_result";
	public static final String BROADCAST_HELPER_ITEM = "helper_item";
	public static final String BROADCAST_NEW_CHAT_ITEM = "new_chat_item";
	public static final String EXTRA_VALUE = "extra_value";
	public int RESULT_CODE_DETAIL = 12001;
	public static final String EXTRA_UNITE_ID = "unite_id";
	public static final String COACH_ID = "routecoach_id"; 
	public static final String EXTRA_OBJECT = "object";  
	public static final String EXTRA_OPTION = "option";  
	public static final String EXTRA_BACKGROUND_SERVICE = "background_service";  
	
	public static int RESULT_CODE_PARISE=22001;
	

	public final String TAG = "MYTAG";

	public final String DIALOG_NONETCONNECTION = "\u8bf7\ufffd?\ufffd\ufffd????????\ufffd????\ufffd?\ufffd?\ufffd?";

	SharedPreferences m_PubStore;

	/**
	 * Set in onDestroy and read by the isDestroyed override, which applies the same check on every
	 * API level.
	 */
	private boolean m_Destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same registration is repeated in onResume, so a screen the user returns to becomes
		// current again.
		getFanggoApplication().setCurActivity(this);
		m_DataSource = getFanggoApplication().getDataSource();
		m_SystemService = m_DataSource.getService(SystemService.class);
		m_UserService = m_DataSource.getService(UserService.class);
		m_LoginUser = m_SystemService.getCurrUser();
		// A single dialog instance is reused by showdialog and getDialog, so each call resets its
		// text and listeners.
		m_Dialog = new AlertDialog(this, null, null);
	}

	/**
	 * Reads the user from the service on every call instead of trusting the value cached in
	 * onCreate, so a login made while this screen was open is seen.
	 */
	protected boolean hasLogin() {
		m_LoginUser = m_SystemService.getCurrUser();
		return m_LoginUser != null;
	}

	protected Bitmap getCache(Object url) {
		return m_WBM.get(url);
	}

	protected Bitmap getCache(Object url, BitmapFactory.Options opts) {
		return m_WBM.get(url);
	}

	/**
	 * Null keys and null bitmaps are skipped, so this method never puts a null into the cache.
	 */
	protected void putCache(Object url, Bitmap bm) {
		if (url == null || bm == null) {
			return;
		}
		m_WBM.put(url, bm);
	}

	protected boolean hasNoNet() {
		return !ActivityHelper.isNetworkAvailable(this);
	}

	protected void updateLoginUser() {
		m_LoginUser = m_SystemService.getCurrUser();
	}
	


	/**
	 * Looks up R.id.v_headRight once and keeps it. The unchecked cast means the caller's T must
	 * match the view's real type, or a ClassCastException is raised where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getVTitleRight() {
		if (m_VtitleRight == null) {
			m_VtitleRight = findViewById(R.id.v_headRight);
		}
		return (T) m_VtitleRight;
	}

	/****
	 * 进入登入页
	 * 
	 * @param code
	 */
	protected void goToLogin(int code) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	/****
	 * 登陆成功后回来的标签
	 */
	protected void goToLoginWithCode(int type) {

		startActivityForResult(new Intent(this, LoginActivity.class),
				type);
		 
	}

	protected com.elvaren.fanggo.FanggoApplication getFanggoApplication() {
		return (com.elvaren.fanggo.FanggoApplication) getApplication();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		FanggoApplication._AppLifeLogger.debug(getClass().getName()
				+ ":onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_Destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return this.isFinishing() || m_Destroyed;
	}

	/**
	 * Must run after setContentView, since it looks up the header views. The title is saved in
	 * m_TitleMsg so that hideLoading can restore it after showLoading has replaced the text.
	 */
	protected void initHeader(String titleMsg, boolean showback) {
		if (m_VtitleRight != null) {
			showView(m_VtitleRight);
		}
		m_TitleMsg = Misc.toString(titleMsg);
		m_IvLoading = (ImageView) findViewById(R.id.iv_loading);
		m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		m_TvHeaderTitle.setText(m_TitleMsg);
		m_IB_BackBtn = (ImageButton) findViewById(R.id.btnBackOff);
		// With showback false the button is removed from the layout (GONE) and no click listener
		// is attached.
		m_IB_BackBtn.setVisibility(showback ? View.VISIBLE : View.GONE);
		if (showback) {
			m_IB_BackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Does nothing until initHeader has found the title view. It also updates m_TitleMsg, so
	 * hideLoading restores this new title and not the old one.
	 */
	protected void modifyHeader(String title) {
		if (m_TvHeaderTitle != null) {
			m_TvHeaderTitle.setText(title);
			m_TitleMsg = title;
		}
	}

	protected void initHeader(int titleMsg, boolean showback) {
		initHeader(getString(titleMsg), showback);
	}

	private String m_TitleMsg = "";

	/**
	 * Requires initHeader first, because it uses m_IvLoading and m_TvHeaderTitle. The animation is
	 * loaded once and reused, and it is started only if none is attached, so repeated calls do not
	 * restart the spin. Empty or null text leaves the title unchanged.
	 */
	protected void showLoading(String text) {
		showView(m_IvLoading);
		if (m_AniTitle == null) {
			m_AniTitle = AnimationUtils.loadAnimation(this,
					R.anim.loading_animation);
		}
		if (!Misc.isEmpty(text)) {
			m_TvHeaderTitle.setText(text);
		}
		if (m_IvLoading.getAnimation() == null) {
			m_IvLoading.startAnimation(m_AniTitle);
		}
	}

	protected void showLoading() {
		showLoading(null);
	}

	protected void hideLoading() {
		// Returns early when no animation is attached, so calling hideLoading without an earlier
		// showLoading leaves the header untouched, as it also does after destruction.
		if (m_IvLoading.getAnimation() == null || isDestroyed()) {
			return;
		}
		m_IvLoading.clearAnimation();
		hideView(m_IvLoading);
		m_TvHeaderTitle.setText(m_TitleMsg);
	}

	public void showmsg(String msg) {
		PageHelp.showMsg(this, msg, Toast.LENGTH_SHORT);
	}
	
	public void showSuccOpmsg(String msg) { 
		PageHelp.showSuccOpMsg(this, msg, Toast.LENGTH_SHORT);
	}
	
	public void showFailOpmsg(String msg) { 
		PageHelp.showFailOpMsg(this, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Routes the positive button to this activity's onPositiveClick, which is empty here, so
	 * subclasses override it to react.
	 */
	protected void showdialog(CharSequence msg) {
		m_Dialog.setContentText(msg);
		m_Dialog.setOnNegativeClickListener(null);
		m_Dialog.setOnPositiveClickListener(this);
		m_Dialog.show();
	}

	/**
	 * Clears the text and the negative listener and restores the default positive listener before
	 * handing the shared dialog out, so nothing set by an earlier showdialog call carries over.
	 */
	protected AlertDialog getDialog() {
		m_Dialog.setContentText("");
		m_Dialog.setOnNegativeClickListener(null);
		m_Dialog.setDefaultPositiveListener();
		return m_Dialog;
	}

	public void showmsg(int msgId) {
		showmsg(getString(msgId));
	}

	/**** 分辨率的宽高 **/
	public DisplayMetrics getMetrics() {
		return this.getResources().getDisplayMetrics();
	}

	/**
	 * 跳转到新的页面
	 */
	public void showAnimationEnter() {
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * 从新的页面退出
	 */
	public void showAnimationOut() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Finishes and plays the reverse slide (left in, right out) instead of the platform's default
	 * back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		showAnimationOut();
	}

	/**
	 * Assumes the first child of the content frame, the root of the layout passed to
	 * setContentView, is a SlidingLayout; any other root type raises a ClassCastException.
	 */
	protected SlidingLayout getSlidingLayout() {
		SlidingLayout slidingLayout = (SlidingLayout) ((ViewGroup) findViewById(android.R.id.content))
				.getChildAt(0);
		return slidingLayout;
	}

	/**
	 * True only while the task is not cancelled and the activity is neither finishing nor
	 * destroyed.
	 */
	protected boolean needExcute(AsyncTask<?, ?, ?> task) {
		return !task.isCancelled() && !isFinishing() && !isDestroyed();
	}

	@Override
	public void onPositiveClick(View v, AlertDialog dialog) {

	}

	/**
	 * A non-static inner class, so each task holds the outer activity and uses its m_Loading,
	 * needExcute and isDestroyed. doInBackground's Boolean picks onSuccess or onFailure.
	 * onUiOption and onFinish run in every case, even when the activity has gone.
	 */
	public abstract class AbstractAsyncTask<Params, Progress> extends
			AsyncTask<Params, Progress, Boolean> {
		protected Dialog m_processDiao;
		private boolean m_Showloading;

		public AbstractAsyncTask(Activity activity) {
			this(activity, null, false, false);
		}

		/**
		 * With showloading false it returns at once, leaving m_processDiao null, so
		 * showProcessDialog and dismissProcessDialog then do nothing. A null loading text falls
		 * back to the activity's m_Loading. When isCancel is true, cancelling the dialog cancels
		 * the task and calls onCancel.
		 */
		public AbstractAsyncTask(Activity activity, String loading,
				boolean showloading, boolean isCancel) {
			if (!showloading) {
				return;
			}
			m_Showloading = showloading;
			m_processDiao = MyProgressDialog.create(activity,
					(loading == null ? m_Loading : loading),
					isCancel, true);
			if (isCancel) {
				m_processDiao
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								AbstractAsyncTask.this.cancel(true);
								AbstractAsyncTask.this.onCancel();
							}
						});
			}
			m_processDiao.setOwnerActivity(activity);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Order matters: onUiOption first, then onSuccess or onFailure only if the task and
			// activity are still live, then onFinish, and last the dialog is dismissed.
			onUiOption();
			if (needExcute(this)) {
				if (result) {
					onSuccess();
				} else {
					onFailure();
				}
			}
			onFinish();
			dismissProcessDialog();
		}

		/**
		 * Nulls the dialog after dismissing it, so a second call does nothing. It is skipped once
		 * the activity is finishing or destroyed.
		 */
		protected final void dismissProcessDialog() {
			if (m_Showloading && m_processDiao != null && !isDestroyed()) {
				m_processDiao.dismiss();
				m_processDiao = null;
			}
		}

		/**
		 * Shows the dialog only when loading was requested, the dialog exists, the task and
		 * activity are live, and the dialog is not already showing, so repeated calls do not stack
		 * dialogs.
		 */
		protected final void showProcessDialog() {
			if (m_Showloading && m_processDiao != null
					&& needExcute(AbstractAsyncTask.this)
					&& !m_processDiao.isShowing()) {
				m_processDiao.show();
			}

		}

		@Override
		protected void onPreExecute() {
			if (needExcute(AbstractAsyncTask.this)) {
				showProcessDialog();
			}
		}
		/****
		 * 取消异步提样
		 */
		protected void onCancel() {
			super.cancel(true);
		}

		protected void onFinish() {

		}

		protected void onSuccess() {

		}

		protected void onFailure() {

		}

		protected void onUiOption() {

		}

		/**
		 * Only usable when the task was built with showloading true, since otherwise m_processDiao
		 * is null. The dialog's layout must contain processtextid.
		 */
		protected final void setProcessText(CharSequence text) {
			((TextView) m_processDiao.findViewById(R.id.processtextid))
					.setText(text);
		}

	}

	/** 隐藏view操作 */
	public void hideView(View... arr) {
		for (View v : arr) {
			v.setVisibility(View.GONE);
		}
	}

	/**** 显示view操作 ****/
	public void showView(View... arr) {
		// Null entries are skipped, so views that were never found can be passed in.
		for (View v : arr) {
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**** 获取数据源 ******/
	public DataSource getDataSource() {
		return m_DataSource;
	}

	/**** 调到下一个activity */
	@Override
	public void startActivity(Intent intent) {
		// A plain startActivity plays the forward slide (right in, left out).
		startActivity(intent, false);
	}

	/**
	 * needanim true plays the exit-style slide (left in, right out) and false plays the forward
	 * slide. overridePendingTransition must follow the start call to take effect.
	 */
	public void startActivity(Intent intent, boolean needanim) {
		super.startActivity(intent);
		if (needanim) {
			showAnimationOut();
		} else {
			showAnimationEnter();
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every start for result, including goToLoginWithCode and the settings launch below, plays
		// the forward slide.
		super.startActivityForResult(intent, requestCode);
		showAnimationEnter();
	}

	/**
	 * Sets the result with or without data, then finishes and plays the exit slide, so callers
	 * must not touch the screen afterwards.
	 */
	public void setResults(int result, Intent data) {
		if (data != null) {
			setResult(result, data);
		} else {
			setResult(result);
		}
		finish();
		showAnimationOut();
	}

	public void setResults(int result) {
		setResults(result, null);
	}

	/**** 设置全屏 */
	protected void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Clears the fullscreen bit through the window attributes and also clears
	 * FLAG_LAYOUT_NO_LIMITS, so content no longer draws under the system bars.
	 */
	protected void cancelFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	protected void onResume() {
		getFanggoApplication().setCurActivity(this);
		super.onResume();
		// Registered here and unregistered in onPause, so only the screen in the foreground reacts
		// to a verify-error broadcast and opens login.
		registerReceiver(m_VerifyReciver, new IntentFilter(FILTER_VERIFY_ERROR)); 
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(m_VerifyReciver);
		MobclickAgent.onPause(this);
		super.onPause();
	}

	BroadcastReceiver m_VerifyReciver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			goToLogin(REQUEST_LOGIN);
		}
	};

	// 隐藏软键盘
	public void hideSoftKeyBroad(IBinder wtoken) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(wtoken, 0);
	}

	private VelocityTracker mVelocityTracker;
	private boolean isMove;
	private float xDown;
	private float xMove;
	private static final int XDISTANCE_MIN = 150;// 最短距离
	private static final int XSPEED_MIN = 1000;// 最小速度

	/**
	 * Detects a fast rightward swipe: on a move, isMove becomes true when the raw X distance from
	 * the down point is over 150 px and the horizontal speed is over 1000 px/s. For example, down
	 * at x=100 and a move to x=300 at 1200 px/s gives 200 > 150 and 1200 > 1000, so isMove is
	 * true. The same move at 800 px/s gives false. The event is still passed to super.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			isMove = false;
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = event.getRawX();
			// The distance is signed, so leftward swipes come out negative and never set isMove,
			// while the speed is taken as an absolute value.
			int distanceX = (int) (xMove - xDown);
			int xSpeed = getScrollVelocity();
			if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
				isMove = true;
			}else{
				isMove = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// The tracker is recycled on up. The next event obtains a fresh one through
			// createVelocityTracker.
			recycleVelocityTracker();
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 获取手指在content界面滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// Units of 1000 ms make getXVelocity report pixels per second, matching XSPEED_MIN.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	/**
	 * True only when the check returns PERMISSION_DENIED.
	 */
	public static boolean lacksPermission(Context applicationContext,
			String permission) {
		return ContextCompat.checkSelfPermission(applicationContext,
				permission) == PackageManager.PERMISSION_DENIED;
	}

	/**
	 * Compares className, ignoring case, with the top activity of the most recent running task. A
	 * null context or an empty name returns false.
	 */
	public static boolean isForeground(Context context, String className) {
		if (context == null || TextUtils.isEmpty(className)) {
			return false;
		}

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (className.equalsIgnoreCase(cpn.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts width in Chinese-character units. GBK encodes a Chinese character in 2 bytes and
	 * ASCII in 1, so the byte count is halved: "中文" gives 4 bytes, so 2, and "ab中" gives 4 bytes,
	 * so 2. Odd byte counts round down. Empty input gives 0, and if GBK is unsupported the plain
	 * character count is returned.
	 */
	public int getHanziLength(String input) {
		if (Misc.isEmpty(input)) {
			return 0;
		}
		try {
			return input.getBytes("GBK").length / 2;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return input.length();
	}

	// 检查是否已拥有所需权限
	protected boolean hasPermissions(String[] permissions) {
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(FragmentBaseActivity.this, p) !=
					PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	protected void showCameraPermissionDialog() {
		// Built on the calling thread's looper, so when called from the UI thread the dialog is
		// created there, 1000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_NoCameraDialog = new AlertInfoDialog(FragmentBaseActivity.this);
				m_NoCameraDialog.setCancelable(true);
				m_NoCameraDialog.setCanceledOnTouchOutside(true);
				m_NoCameraDialog.setContent("宅问需要获取“照相机”和“手机相册”的授权才能拍照或读取图片，现在去打开吗？");
				m_NoCameraDialog.setAlartDialogListener(new AlertInfoDialog.AlartDialogListener() {
					@Override
					public void onComfirmClick() {
						// Requests only CAMERA, with RESCODE_CAM_REQUES, the code the screens' onRequestPermissionsResult opens the camera on.
						ActivityCompat.requestPermissions(FragmentBaseActivity.this, new String[]{Manifest.permission.CAMERA}, RESCODE_CAM_REQUES);
					}

					@Override
					public void onCancelClick() {

					}
				});
			}
		}, 1000);

	}

	private AlertInfoDialog m_NoCameraDialog;

	/**
	 * Request code used when the app's system settings page is opened after a refused permission.
	 */
	private static int REQUEST_SYSTEM_PERMISSION = 1536;
	private PermissionHelper m_PermissionHelper;

	/**
	 * Lists the permissions to ask for and gives 65536 as the request code. On failure it toasts
	 * and sends the user to this app's details page in system settings.
	 */
	PermissionCallBack permissionCallBack = new PermissionCallBack() {
		@Override
		public String[] getPermissions() {
			return new String[]{
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.SYSTEM_ALERT_WINDOW,
					Manifest.permission.WAKE_LOCK, Manifest.permission
					.READ_EXTERNAL_STORAGE,
					Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.CHANGE_WIFI_STATE,
					Manifest.permission.GET_TASKS,
					Manifest.permission.CHANGE_CONFIGURATION,
					Manifest.permission.WRITE_SETTINGS,
					Manifest.permission.CAMERA,
					Manifest.permission.VIBRATE,
					Manifest
							.permission.WRITE_EXTERNAL_STORAGE
			};
		}

		@Override
		public int getPermissionsRequestCode() {
			return 65536;
		}

		@Override
		public void requestPermissionsSuccess() {


		}

		@Override
		public void requestPermissionsFail(List<String> failPermissions) {
			showmsg("请授权");
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The "package" scheme with this app's package name makes the settings action open
			// this app's own details page.
			intent.setData(Uri.fromParts("package", getPackageName(), null));
			startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);


		}
	};

	/**
	 * Fetched from the data source on first use and cached in m_PubStore, so later calls return
	 * the same instance.
	 */
	public SharedPreferences getPublicStore(){
		if(m_PubStore!=null){
			return m_PubStore;
		}
		m_PubStore =m_DataSource.getPublicSttorage();
		return m_PubStore;
	}
}
