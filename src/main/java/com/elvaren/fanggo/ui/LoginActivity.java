/*
 * Login screen offering SMS-code login and WeChat login. For SMS, the send button checks the
 * mobile number and runs ProcessSendCode, which on success starts a 90-second countdown that keeps
 * the button disabled. Submit checks the number, the code and the agreement toggle, then runs
 * ProcessLogin. For WeChat, loginByWX registers a receiver and sends an auth request with a fresh
 * state; the receiver only logs in when a code comes back with that state. Both successful paths
 * end in onLoginSucc, and the receiver is unregistered in onBackPressed or onDestroy, guarded by
 * hasRegist.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.myview.MyProgressDialog;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.FanggoIntentService;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 说明:登录页面
 */
public class LoginActivity extends FragmentBaseActivity implements View.OnClickListener {

	protected SharedPreferences m_Sp;
	ClearEditText m_EditMobile;
	ClearEditText m_EditCode;
	TextView m_BtnSendCode;
	Button m_BtnSubmit;
	TextView m_BtnWechatLogin;

	/**
	 * Used as the prefix of each WeChat auth state.
	 */
	public static final String REQUEST_WX_LOGIN = "l_wx_login";
	/**
	 * The broadcast action the WeChat login receiver listens for; the sender must put "code" and
	 * "state" extras on it.
	 */
	public static final String BROADCAST_WX_LOGIN_EMPOWER = "wx_login_empower";

	private IWXAPI m_WxApi;
	private Dialog m_WxLoginDialog;
	private TextView m_TvProtocol;
	private TextView m_TvPrivacy;
	private ToggleButton m_ImgCheck;

	// 微信登录广播是否已注册
	private boolean hasRegist = false;
	// The state sent with the last WeChat auth request; only a code that comes back with it logs in.
	private String m_WxState;

	private BroadcastReceiver m_WxLoginReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			// An empty code always reports failure. A non-empty code with a missing or mismatched
			// state is ignored without a message.
			if (Misc.isEmpty(code)) {
				showmsg("微信登录授权失败");
			} else if (m_WxState != null && m_WxState.equals(intent.getStringExtra("state"))) {
				new ProcessWxLogin(LoginActivity.this).execute(code);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initHeader("登录", true);

		// Private preferences, used here to record when the last SMS code was requested.
		m_Sp = getSharedPreferences("share_value", Context.MODE_PRIVATE);

		initPageWidget();

		m_WxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		m_WxApi.registerApp("YOUR_WX_APP_ID");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards against unregistering twice.
		if (hasRegist && m_WxLoginReciver != null) {
			unregisterReceiver(m_WxLoginReciver);
			hasRegist = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending ticks from updating the send button after the activity is gone.
		if (m_Mc != null) {
			m_Mc.cancel();
			m_Mc = null;
		}
		if (hasRegist && m_WxLoginReciver != null) {
			unregisterReceiver(m_WxLoginReciver);
			hasRegist = false;
		}
	}

	private void initPageWidget() {
		m_EditMobile = (ClearEditText) findViewById(R.id.edt_mobile);
		m_EditCode = (ClearEditText) findViewById(R.id.edt_code);

		m_BtnSendCode = (TextView) findViewById(R.id.btn_send_code);
		m_BtnSendCode.setOnClickListener(this);

		m_BtnSubmit = (Button) findViewById(R.id.btn_submit);
		m_BtnSubmit.setOnClickListener(this);

		m_BtnWechatLogin = (TextView) findViewById(R.id.btn_login_wechat);
		m_BtnWechatLogin.setOnClickListener(this);

		m_TvProtocol = (TextView) findViewById(R.id.user_register_view_note);
		m_TvProtocol.setOnClickListener(this);

		m_TvPrivacy = (TextView) findViewById(R.id.user_register_view_privacy);
		m_TvPrivacy.setOnClickListener(this);

		m_ImgCheck = (ToggleButton) findViewById(R.id.user_register_view_agree_img);
		m_ImgCheck.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by id and the two text links by reference; a click on the agreement
		// toggle takes no action here, and its state is read at submit.
		if (v.getId() == R.id.btn_send_code) {

			String mobile = m_EditMobile.getText().toString();
			if (Misc.isEmpty(mobile)) {
				showmsg("请输入手机号码");
				return;
			}
			if (!PageHelp.isMobilePhone(mobile)) {
				showmsg("请输入有效的手机号码");
				return;
			}
			// The task reads the mobile field when it is constructed, so the number checked above
			// is the one sent.
			new ProcessSendCode(LoginActivity.this).execute();
		} else if (v.getId() == R.id.btn_submit) {

			String mobile = m_EditMobile.getText().toString();
			if (Misc.isEmpty(mobile)) {
				showmsg("请输入手机号码");
				return;
			}
			if (!PageHelp.isMobilePhone(mobile)) {
				showmsg("请输入有效的手机号码");
				return;
			}
			if (Misc.isEmpty(m_EditCode.getText().toString())) {
				showmsg("请输入收到的短信验证码");
				return;
			}

			// The toggle must be checked before the SMS login request is made.
			if (!m_ImgCheck.isChecked()) {
				showmsg("请您同意用户协议喔");
				return;
			}

			new ProcessLogin(LoginActivity.this).execute();
		} else if (v.getId() == R.id.btn_login_wechat) {
			loginByWX();
		} else if (v == m_TvProtocol) {
			goWebPage(ElvaRenApi.FANGGO_ACCOUNT_RULE_URL);
		} else if (v == m_TvPrivacy) {
			goWebPage(ElvaRenApi.FANGGO_PV_RULE_URL);
		}

	}

	private void goWebPage(String url) {
		Intent intent = new Intent(this, AskahouseWebActivity.class);
		intent.putExtra("webUrl", url);
		// An empty params extra is passed along with the page URL.
		intent.putExtra("params", "");
		startActivity(intent);
	}

	public void onLoginSucc() {
		// Push is started only if hasLogin reports a logged-in user after the login call.
		if (hasLogin()) {
			PushManager.getInstance().initialize(getApplicationContext(), PushService.class);
			PushManager.getInstance().registerPushIntentService(getApplicationContext(), FanggoIntentService.class);
		}
		Intent intent = new Intent();
		intent.setAction(AskMainActivity.FILTER_USER_STATE_CHANGE_RESULT);
		sendBroadcast(intent);
		setResults(RESULT_OK, new Intent(this, MineActivity.class));
	}

	private void loginByWX() {
		if (!m_WxApi.isWXAppInstalled()) {
			showmsg("亲，你还没安装微信哦~");
			return;
		}

		// From API 33 the receiver is kept from other apps' broadcasts, as AskReward's pay receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_WxLoginReciver, new IntentFilter(BROADCAST_WX_LOGIN_EMPOWER), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_WxLoginReciver, new IntentFilter(BROADCAST_WX_LOGIN_EMPOWER));
		}
		// Set before the request goes out, so onBackPressed and onDestroy unregister the receiver
		// even if WeChat never answers.
		hasRegist = true;

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// A new state is made for each attempt, so a result arriving for an earlier attempt fails
		// the receiver's state check.
		m_WxState = REQUEST_WX_LOGIN + System.currentTimeMillis();
		req.state = m_WxState;
		m_WxApi.sendReq(req);
	}

	private void showWxLoginDialog() {
		if (m_WxLoginDialog == null) {
			m_WxLoginDialog = MyProgressDialog.create(this, "登录中...", false, true);
		}
		if (m_WxLoginDialog != null && !m_WxLoginDialog.isShowing()) {
			m_WxLoginDialog.show();
		}
	}

	private void closeWxLoginDialog() {
		if (m_WxLoginDialog != null && !isDestroyed()) {
			m_WxLoginDialog.dismiss();
			m_WxLoginDialog = null;
		}
	}

	private class ProcessWxLogin extends AbstractAsyncTask<String, Boolean> {

		private String code;
		ApiStatus result;

		public ProcessWxLogin(Activity act) {
			super(act, "登录中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			code = params[0];
			result = m_UserService.loginWeChat(code);
			// Only a missing response goes to onFailure; a response with an error status shows the
			// server's message.
			return result != null;
		}

		@Override
		protected void onSuccess() {
			if (result.isSuccess()) {
				onLoginSucc();
			} else {
				showmsg(result.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("登录失败，微信登录出错");
		}

	}

	private long m_Millis = 0;
	private static final String LAST_GET_TIME = "last_get_time";
	/**
	 * The countdown lasts 90,000 ms, which is 90 seconds.
	 */
	private static final long TIMING_COUNT = 90 * 1000;

	/* 定义一个倒计时的内部类 */
	private MyCount m_Mc;

	private void startTiming() {
		// commit writes the request time synchronously under LAST_GET_TIME.
		m_Sp.edit().putLong(LAST_GET_TIME, System.currentTimeMillis()).commit();
		// The countdown ticks once a second, and the send button stays unclickable until onFinish.
		m_Mc = new MyCount(TIMING_COUNT, 1000);
		m_Mc.start();
		m_BtnSendCode.setClickable(false);
	}

	private class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the button's label and lets the user request another code.
			m_BtnSendCode.setText("发送验证码");
			m_BtnSendCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 89,400 ms left shows as 89s.
			m_Millis = millisUntilFinished / 1000;
			m_BtnSendCode.setText("已发送(" + m_Millis + "s)");
		}
	}

	class ProcessSendCode extends AbstractAsyncTask<String, Boolean> {

		private ApiStatus result = null;
		/**
		 * The number is captured when the task is created on the click, not when the request runs.
		 */
		private String mobile = m_EditMobile.getText().toString();

		public ProcessSendCode(Activity act) {
			super(act, "请求中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			result = m_SystemService.sendSms(mobile, ElvaRenApi.SMS_TYPE_LOGIN);
			return result != null;
		}

		@Override
		protected void onSuccess() {
			if (result.isSuccess()) {
				showmsg("已发送");
				startTiming();
			} else {
				showmsg("短信获取失败");
			}
		}

		@Override
		protected void onFailure() {
			showmsg("短信获取失败");
		}
	}

	class ProcessLogin extends AbstractAsyncTask<String, Boolean> {

		private ApiStatus result = null;
		/**
		 * Both fields are captured at construction, so edits made while the request runs are not
		 * sent.
		 */
		private String mobile = m_EditMobile.getText().toString();
		private String vCode = m_EditCode.getText().toString();

		public ProcessLogin(Activity act) {
			super(act, "登录中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			result = m_UserService.loginMobile(mobile, vCode);
			return result != null;
		}

		@Override
		protected void onSuccess() {
			if (result.isSuccess()) {
				onLoginSucc();
			} else {
				showmsg("登录失败：" + result.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("登录失败");
		}
	}
}
