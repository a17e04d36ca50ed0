/*
 * Hosts tab pages as child activities of an ActivityGroup, with a shared header, a loading
 * indicator and an AsyncTask base class. A subclass calls initView, then addTab for each tab. Tab
 * clicks pass the view's tag to showTabContent, which restyles the first and third tab views,
 * hides the other pages and starts or reshows the chosen page through the LocalActivityManager.
 * Back presses, new intents and activity results are forwarded to the current page, which must
 * implement SubActivity. initHeader must run before showLoading, hideLoading or initbacktoindex
 * can use the header views.
 */
package com.elvaren.base.ui.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.myview.MyProgressDialog;
import com.elvaren.fanggo.FanggoApplication;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.UserService;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyTabActivity extends ActivityGroup {

    public static final Logger _AppLifeLog = LoggerFactory.getLogger("app_life");
    private static final String TAG = "MyLogCat";
    public static final String EXTRA_TAB_INDEX = MyTabActivity.class.getName() + ".tab_index";
    public static final String EXTRA_TAB_NAME = MyTabActivity.class.getName() + ".tab_name";
    public static final String EXTRA_SUB_INTENT = MyTabActivity.class.getName() + ".sub_intent";
    public static final String OBJECT_ID = "object_id";
    /**
     * Set only in onDestroy and read by isDestroyed.
     */
    private boolean m_Destroyed;

    /**
     * Every page started by addTab must implement this, because onBackPressed, onNewIntent and
     * onActivityResult cast the current child activity to it.
     */
    public interface SubActivity {
	void disPatchOnBackPressed();

	void dispatchNewIntent(Intent intent);

	void dispatchActivityResult(int requestCode, int resultCode, Intent intent);
    }

    protected View m_VtitleRight;

    /**
     * Looks the view up once and caches it. The unchecked cast means a wrong T only fails at the
     * caller's use site.
     */
    protected <T> T getVTitleRight() {
	if (m_VtitleRight == null) {
	    m_VtitleRight = findViewById(R.id.v_headRight);
	}
	return (T) m_VtitleRight;
    }

    /**
     * Bitmaps are kept in the ClientCache instance from getInstance, so they are shared with other
     * users of that instance.
     */
    protected Bitmap getCache(Object key) {
	return m_CC.get(key);
    }

    protected void putCache(Object key, Bitmap val) {
	m_CC.put(key, val);
    }

    protected ImageButton m_IB_BackBtn;

    /**
     * Does nothing until m_IB_BackBtn is set by initHeader. If called after initHeader, it
     * replaces the onBackPressed listener with finish and the exit animation.
     */
    protected void initbacktoindex() {
	if (this.m_IB_BackBtn != null) {
	    m_IB_BackBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		    finish();
		    showAnimationOut();// 退出动画

		}
	    });
	}
    }

    public static final String EXTRA_VALUE = "extra_value";
    protected SharedPreferences m_Sp;
    protected SharedPreferences m_PubStore;
    private ClientCache m_CC = ClientCache.getInstance();
    protected View m_VContent;
    public static final String EXTRA_UNITE_ID = "unite_id";
    public static final String EXTRA_OBJECT = "object";

    protected DataSource m_DataSource;

    protected Resources m_Res;
    protected UserService m_UserService;
    protected SystemService m_SystemService;
    protected Date m_ExitTime = new Date();
    private String m_TitleMsg = "";

    private ImageView m_IvLoading;
    private Animation m_AniTitle;
    protected TextView m_TvHeaderTitle;

    protected boolean m_Flag_ShowWaiting = true;
    protected boolean m_Flag_Nohideonfail;

    /**
     * A spec's position in this list is its tab index. showTabContent also uses that index as the
     * child position in m_Tabs, so tabs must be added in the same order as the tab views.
     */
    protected ArrayList<MyTabSpec> m_TabSpecs = new ArrayList<>();
    /**
     * -1 means no tab has been shown yet.
     */
    protected int m_CurrTabIndex = -1;
    protected int m_LastTabIndex = -1;

    protected final int REQUEST_LOGIN = 1000;
    protected final int REQUEST_TICKET = 2000;
    protected ViewGroup m_TabContent;
    protected ViewGroup m_Tabs;
    private View.OnClickListener m_TabsClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    // The tag is the one set by addTab.
	    String tag = Misc.toString(v.getTag());
	    showTabContent(tag);
	}
    };

    protected String m_Loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Registered before super.onCreate and again in onResume, so the application points at this
	// host whenever it is in front.
	getBuyApplication().setCurActivity(this);
	super.onCreate(savedInstanceState);

	// Mode 0 is Context.MODE_PRIVATE.
	this.m_Sp = MyTabActivity.this
		.getSharedPreferences("share_value", 0);
	m_Res = getResources();
	m_DataSource = ((FanggoApplication) getApplication()).getDataSource();
	m_SystemService = m_DataSource.getService(SystemService.class);
	m_UserService = m_DataSource.getService(UserService.class);
    }

    protected FanggoApplication getBuyApplication() {
	return (FanggoApplication) getApplication();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    protected boolean hasNoNet() {
	return !ActivityHelper.isNetworkAvailable(this);
    }

    protected void initView() {
	m_TabContent = (ViewGroup) findViewById(R.id.tabContent);
	m_Tabs = (ViewGroup) findViewById(R.id.tabs);
    }

    /**
     * Requires initView first, because m_Tabs is used here. The Intent is built once and reused
     * each time the tab is shown.
     */
    protected void addTab(int vid, String tag, Class<? extends SubActivity> clz) {
	View tabView = m_Tabs.findViewById(vid);
	tabView.setTag(tag);
	tabView.setOnClickListener(m_TabsClickListener);

	MyTabSpec spec = new MyTabSpec(tag, new Intent(this, clz), vid);
	m_TabSpecs.add(spec);
    }

    protected abstract class AbstractAsyncTask<Params, Progress> extends
	    AsyncTask<Params, Progress, Boolean> {
	protected Dialog m_processDiao;
	private boolean m_Showloading;

	public AbstractAsyncTask(Activity context) {
	    this(context, null, false, false);
	}

	/**
	 * A dialog is created only when showpage is true; otherwise m_Showloading stays false and
	 * m_processDiao stays null. A null loadingString falls back to m_Loading.
	 */
	public AbstractAsyncTask(Activity context, String loadingString,
		boolean showpage, boolean canback) {

	    if (!showpage) {
		return;
	    } else {
		m_Showloading = showpage;
		m_processDiao = MyProgressDialog.create(context,
			(loadingString == null ? m_Loading : loadingString), canback, true);
	    }
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    // onUiOption runs before any activity check. onSuccess or onFailure runs only while the
	    // task is not cancelled and the activity is neither finishing nor destroyed.
	    // doInBackground must return a non-null Boolean, because it is unboxed here.
	    onUiOption();
	    if (!isCancelled() && !isFinishing() && !isDestroyed()) {
		if (result) {
		    onSuccess();
		} else {
		    onFailure();
		}
	    }

	    // The dialog is dismissed after the callbacks have run.
	    if (m_Showloading) {
		m_processDiao.dismiss();
		m_processDiao = null;
	    }
	}

	protected void onUiOption() {
	}

	@Override
	protected void onPreExecute() {
	    if (m_Showloading) {
		m_processDiao.show();
	    }
	}

	protected void onCancel() {
	}

	protected void onFailure() {

	}

	protected void onSuccess() {

	}
    }

    /**
     * Becomes true as soon as finishing starts, not only after onDestroy.
     */
    public boolean isDestroyed() {
	return isFinishing() || m_Destroyed;
    }

    public void onEventLog(String type, String tag) {
    }

    public DataSource getDataSource() {
	return m_DataSource;
    }

    public DisplayMetrics getMetrics() {
	return getResources().getDisplayMetrics();
    }

    public void showAnimationOut() {
	AnimationUtil.setLayout(R.anim.push_right_in,
		R.anim.push_left_out);
    }

    public void showAnimationEnter() {
	// 退出动画
	AnimationUtil.setLayout(R.anim.push_left_in,
		R.anim.push_right_out);
    }

    public void hideView(View... vs) {
	for (View v : vs) {
	    v.setVisibility(View.GONE);
	}
    }

    public void showView(View... vs) {
	for (View v : vs) {
	    v.setVisibility(View.VISIBLE);
	}

    }

    @Override
    public void onBackPressed() {
	// With no current page, the host closes itself.
	SubActivity localActivity = (SubActivity) getCurrentActivity();
	if (localActivity != null) {
	    localActivity.disPatchOnBackPressed();
	} else {
	    showAnimationEnter();
	    finish();
	}
    }

    public void startActivity(Intent intent) {
	showAnimationOut();
	super.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
	showAnimationOut();
	super.startActivityForResult(intent, requestCode);

    }

    public void startActivtyFromParentForResult(Intent intent, int requestCode) {
	showAnimationOut();
	// Started through the parent activity, so the result is delivered to the parent and not to
	// this host.
	getParent().startActivityForResult(intent, requestCode);
    }

    /**
     * Needs at least three specs, because indexes 0 and 2 are read directly. Index 0 highlights
     * the first tab, index 2 highlights the third, and any other index, such as 1, leaves both
     * unhighlighted. setBounds is required because setCompoundDrawables draws with the bounds the
     * drawable already has.
     */
    protected void showTabContent(int index) {
	MyTabSpec tab2 = this.m_TabSpecs.get(0);
	MyTabSpec tab4 = this.m_TabSpecs.get(2);

	TextView checkitemTv2 = (TextView) m_Tabs.findViewById(tab2.vid);
	TextView checkitemTv4 = (TextView) m_Tabs.findViewById(tab4.vid);
	if (index == 0) {
	    Drawable drawable = m_Res
		    .getDrawable(R.drawable.navi_home_activation);
	    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
		    drawable.getMinimumHeight());
	    checkitemTv2.setCompoundDrawables(null, drawable, null, null);
	    checkitemTv2.setTextColor(m_Res.getColor(R.color.main_color));

	    drawable = m_Res
		    .getDrawable(R.drawable.navi_account_unactivated);
	    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
		    drawable.getMinimumHeight());
	    checkitemTv4.setCompoundDrawables(null, drawable, null, null);
	    checkitemTv4.setTextColor(m_Res.getColor(R.color.col_second));

	} else if (2 == index) {
	    Drawable drawable = m_Res
		    .getDrawable(R.drawable.navi_home_unactivated);
	    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
		    drawable.getMinimumHeight());
	    checkitemTv2.setCompoundDrawables(null, drawable, null, null);
	    checkitemTv2.setTextColor(m_Res.getColor(R.color.col_second));

	    drawable = m_Res.getDrawable(R.drawable.navi_account_activation);
	    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
		    drawable.getMinimumHeight());
	    checkitemTv4.setCompoundDrawables(null, drawable, null, null);
	    checkitemTv4.setTextColor(m_Res.getColor(R.color.main_color));
	} else {
	    Drawable drawable = m_Res
		    .getDrawable(R.drawable.navi_home_unactivated);
	    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
		    drawable.getMinimumHeight());
	    checkitemTv2.setCompoundDrawables(null, drawable, null, null);
	    checkitemTv2.setTextColor(m_Res.getColor(R.color.col_second));

	    drawable = m_Res
		    .getDrawable(R.drawable.navi_account_unactivated);
	    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
		    drawable.getMinimumHeight());
	    checkitemTv4.setCompoundDrawables(null, drawable, null, null);
	    checkitemTv4.setTextColor(m_Res.getColor(R.color.col_second));
	}

	MyTabSpec spec = m_TabSpecs.get(index);
	if (spec == null)
	    return;
	// The host's extras are copied into the reused tab Intent on every show, so they accumulate
	// there.
	Bundle bundle = getIntent().getExtras();

	if (null != bundle)
	    spec.intent.putExtras(bundle);
	// All pages are hidden first, so only the chosen page is left visible.
	int len = m_TabContent.getChildCount();
	for (int i = 0; i < len; i++) {
	    m_TabContent.getChildAt(i).setVisibility(View.GONE);
	}

	View view = this.getLocalActivityManager().startActivity(
		spec.tag, spec.intent).getDecorView();
	// On the first show the page's decor view has no parent and is attached to m_TabContent. Later
	// shows find it already attached and only make it visible again.
	if (view.getParent() == null) {
	    m_TabContent.addView(view);
	    view.setFocusableInTouchMode(true);
	    ((ViewGroup) view)
		    .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	} else {
	    view.setVisibility(View.VISIBLE);
	}
	// The previous tab view is found by the same index in m_Tabs.
	if (-1 != m_CurrTabIndex) {
	    m_Tabs.getChildAt(m_CurrTabIndex).setSelected(false);
	}
	int oldIndex = m_CurrTabIndex;
	m_CurrTabIndex = index;
	// m_LastTabIndex always ends up equal to the new current index.
	m_LastTabIndex = m_CurrTabIndex;
	m_Tabs.getChildAt(m_LastTabIndex).setSelected(true);
	// The first call reports oldIndex -1. For example, showTabContent(2) as the first call gives
	// onTabChanged(-1, 2).
	onTabChanged(oldIndex, m_CurrTabIndex);
    }

    /**
     * An unknown tag makes findTabSpecByTag throw IllegalArgumentException.
     */
    public void showTabContent(String tag) {
	int index = findTabSpecByTag(tag);
	showTabContent(index);
    }

    protected void onTabChanged(int oldIndex, int newIndex) {
    }

    @Override
    protected void onNewIntent(final Intent intent) {
	// The intent must carry the EXTRA_TAB_NAME of a registered tab. A missing extra gives a null
	// tag, which matches no spec and throws.
	showTabContent(intent.getStringExtra(EXTRA_TAB_NAME));
	SubActivity acti = (SubActivity) getCurrentActivity();
	acti.dispatchNewIntent(intent);
    }

    protected void setFullScreen() {
	// Acts on the parent's window, so this host must be embedded in a parent activity.
	getParent().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void cancelFullScreen() {
	WindowManager.LayoutParams attrs = getParent().getWindow()
		.getAttributes();
	// Clears only the full-screen bit and keeps the other window flags.
	attrs.flags = (attrs.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN));
	getParent().getWindow().setAttributes(attrs);
	getParent().getWindow().clearFlags(
		WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	// The index is saved only after a tab has been shown.
	if (m_CurrTabIndex >= 0)
	    outState.putInt(EXTRA_TAB_INDEX, m_CurrTabIndex);

	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Results are passed to the current page; with no page they are dropped.
	SubActivity localActivity = (SubActivity) this
		.getLocalActivityManager().getCurrentActivity();
	if(localActivity!= null){
	    localActivity.dispatchActivityResult(requestCode, resultCode, data);
	}
    }

    @Override
    protected void onDestroy() {
	m_Destroyed = true;

	super.onDestroy();
    }

    @Override
    protected void onStart() {
	super.onStart();
    }

    @Override
    protected void onStop() {
	super.onStop();
    }

    @Override
    protected void onRestart() {
	super.onRestart();
    }

    @Override
    protected void onResume() {
	getBuyApplication().setCurActivity(this);
	super.onResume();
    }

    @Override
    protected void onPause() {

	// Applies the transition pair held in AnimationUtil only when both parts are nonzero, then
	// clears it so it is used once.
	if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
	    super.overridePendingTransition(AnimationUtil.ANIM_IN,
		    AnimationUtil.ANIM_OUT);
	    AnimationUtil.clear();
	}
	super.onPause();
    }

    /**
     * Uses a linear search in add order and returns the first match.
     */
    private int findTabSpecByTag(String tag) {
	for (int i = 0; i < m_TabSpecs.size(); i++) {
	    MyTabSpec spec = m_TabSpecs.get(i);
	    if (spec.tag.equals(tag)) {
		return i;
	    }
	}
	throw new IllegalArgumentException("illegal tag:" + tag);
    }

    /**
     * False once the task is cancelled or this host is finishing or destroyed.
     */
    protected boolean needExcute(AsyncTask task) {
	return !(task.isCancelled() || isFinishing() || isDestroyed());

    }

    final class MyTabSpec {
	public MyTabSpec(String tag, Intent intent, int vid) {
	    this.tag = tag;
	    this.intent = intent;
	    this.vid = vid;
	}

	final String tag;
	final Intent intent;
	final int vid;
    }

    /**
     * The storage is fetched from the DataSource on the first call and reused afterwards.
     */
    public SharedPreferences getPublicStore() {
	if (null != m_PubStore) {
	    return m_PubStore;
	}
	m_PubStore = m_DataSource.getPublicSttorage();
	return m_PubStore;
    }

    protected void updateLoginUser(){};
    protected void goToLogin(int requestCode){};
    /**
     * Reports not logged in unless a subclass overrides it.
     */
    protected boolean hasLogin(){return false;}
    /**
     * Must run after the content view holding the header views is set. The title saved here is
     * what hideLoading restores.
     */
    protected void initHeader(String title, final boolean hasBackbtn) {
	if(m_VtitleRight!=null){
	    showView(m_VtitleRight);
	}

	m_TitleMsg = Misc.toString(title);

	m_IvLoading = (ImageView) findViewById(R.id.iv_loading);
	m_TvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
	m_TvHeaderTitle.setText(m_TitleMsg);

	m_IB_BackBtn = (ImageButton) findViewById(R.id.btnBackOff);
	m_IB_BackBtn.setVisibility(hasBackbtn ? View.VISIBLE
		: View.GONE);
	if (hasBackbtn) {
	    m_IB_BackBtn.setImageResource(R.drawable.pin_left_gray);
	    m_IB_BackBtn
		    .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    onBackPressed();
			}
		    });
	}

    }

    protected void initHeader(int resid, boolean hasBackbtn) {
	initHeader(getString(resid), hasBackbtn);
    }

    /**
     * Requires initHeader first. The animation is loaded once and started only if none is running.
     * An empty title keeps the current header text.
     */
    protected void showLoading(String title) {
	showView(m_IvLoading);
	if (m_AniTitle == null) {
	    m_AniTitle = AnimationUtils.loadAnimation(this,
		    R.anim.loading_animation);
	}
	if (!Misc.isEmpty(title)) {
	    m_TvHeaderTitle.setText(title);
	}
	if (m_IvLoading.getAnimation() == null)
	    m_IvLoading.startAnimation(m_AniTitle);
    }

    protected void showLoading() {
	showLoading(null);
    }

    /**
     * Restores the title saved by initHeader, replacing any text set by showLoading.
     */
    protected void hideLoading() {
	m_IvLoading.clearAnimation();
	hideView(m_IvLoading);
	m_TvHeaderTitle.setText(m_TitleMsg);
    }

    public void showmsg(String msg) {
	PageHelp.showMsg(this, msg, Toast.LENGTH_SHORT);
    }

    public void showmsg(int resid) {
	showmsg(getString(resid));
    }
}
