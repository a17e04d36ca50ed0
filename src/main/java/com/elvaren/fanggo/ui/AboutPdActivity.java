/*
 * Drives the product page, whose rows open help pages in a web activity, collect and post
 * feedback, check for a new version and offer an APK download and install, or log out. onCreate
 * binds the views, then sets the logout row's visibility and the version label, and onClick routes
 * each tap. The update path runs in order: ProcessCheckVersion stores the download URL in
 * m_UpdateUrl, startDownLoad builds the download callback, onComplete stores m_ApkPath, and
 * appInstall reads it either at once or after the unknown-sources settings screen returns. The
 * feedback and logout tasks run their service calls in the background and update the views in
 * onSuccess.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvaren.base.tool.KeyboardHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.tool.updateapk.InstallUtils;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.myview.AlertDialog;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.vo.VersionVo;
import com.elvaren.fanggo.model.user.UserService;

/**
 * 产品相关页面：说明文档、意见反馈、版本更新及注销
 */
public class AboutPdActivity extends FragmentBaseActivity implements View.OnClickListener{

	public static int REQUEST_LOGIN = 1;
	/**
	 * Request code for the unknown-sources settings screen; onActivityResult matches on it to
	 * resume installation.
	 */
	public static int REQUEST_SETTING = 1000;
	private final int DIALOG_UPDATE = 2;
	private final int DIALOG_RESULT = 1;
	private LayoutInflater m_Inflater;

	View m_Twxuzhi, m_Dzxuzhi, m_FcRule, m_PdDetail, m_PdFeedback,
			m_CjWenti, m_Upgrade, m_PvRule;
	TextView m_TvVersion, m_TvCancelEdit, m_TvSubmitFeedback;
	View m_LogOut;
	ClearEditText m_EdtFeedback;
	/**
	 * m_UpdateUrl is written by the version check before startDownLoad reads it, and m_ApkPath is
	 * written by the download callback before appInstall reads it, so installing depends on a
	 * finished download.
	 */
	String m_UpdateUrl, m_ApkPath;
	UserService m_UserService;
	
	private InstallUtils.DownloadCallBack downloadCallBack;
	VersionVo m_NewVersionVo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_about);
		// The user service is fetched first, and the widgets are bound before updatePageData,
		// which writes to m_LogOut and m_TvVersion.
		m_UserService = m_DataSource.getService(UserService.class); 
		initHead();
		initPageWidget();
		updatePageData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void initHead(){
		initHeader("产品相关",true);
	}

	private void initPageWidget() {
		m_Inflater = getLayoutInflater();
		m_Twxuzhi = findViewById(R.id.lv_tiwen_xuzhi);
		m_Twxuzhi.setOnClickListener(this);
		m_Dzxuzhi = findViewById(R.id.lv_dazhu_xuzhi);
		m_Dzxuzhi.setOnClickListener(this);
		m_FcRule = findViewById(R.id.lv_fencheng_rule);
		m_FcRule.setOnClickListener(this);
		m_PdDetail = findViewById(R.id.lv_pd_detail);
		m_PdDetail.setOnClickListener(this);
		m_PdFeedback = findViewById(R.id.lv_pd_feedback);
		m_PdFeedback.setOnClickListener(this);
		m_CjWenti = findViewById(R.id.lv_chanjian_wenti);
		m_CjWenti.setOnClickListener(this);
		m_Upgrade = findViewById(R.id.lv_update);
		m_Upgrade.setOnClickListener(this);
		m_PvRule = findViewById(R.id.lv_pvrule);
		m_PvRule.setOnClickListener(this);
		m_LogOut = findViewById(R.id.tv_logout);
		m_LogOut.setOnClickListener(this);
		m_TvCancelEdit = (TextView)findViewById(R.id.tv_cancel_edit);
		m_TvCancelEdit.setOnClickListener(this);
		m_TvSubmitFeedback = (TextView)findViewById(R.id.tv_sub_fb);
		m_TvSubmitFeedback.setOnClickListener(this);
		m_EdtFeedback = (ClearEditText)findViewById(R.id.edt_feedback);
		m_TvVersion = (TextView)findViewById(R.id.tv_version);
	}

	private void updatePageData(){
		// The logout row follows the login state only when the page is created; ProcessLogout
		// hides it again after a logout.
		if(hasLogin())
			m_LogOut.setVisibility(View.VISIBLE);
		else 
			m_LogOut.setVisibility(View.GONE);
		// The label is the fixed prefix followed directly by the data source's version string.
		m_TvVersion.setText("版本：V"+m_DataSource.getVersion());
	}

	@Override
	public void onClick(View v) {
		// Rows are matched by resource id, while the two feedback-box buttons are matched by their
		// stored view references; each click takes at most one branch.
		if (v.getId() == R.id.lv_tiwen_xuzhi) {
			goWebPage(ElvaRenApi.FANGGO_WENTI_XUZHI_URL);
		} else if (v.getId() == R.id.lv_dazhu_xuzhi) {
			goWebPage(ElvaRenApi.FANGGO_DAZHU_XUZHI_URL);
		} else if (v.getId() == R.id.lv_fencheng_rule) {
			goWebPage(ElvaRenApi.FANGGO_FENCHENG_RULE_URL);			
		} else if (v.getId() == R.id.lv_pd_detail) {
			goWebPage(ElvaRenApi.FANGGO_PD_DETAIL_URL);
		} else if (v.getId() == R.id.lv_pd_feedback) {
			// This row only reveals the hidden input box and opens the keyboard on it; nothing is
			// sent until the submit button is pressed.
			findViewById(R.id.lv_feedback_box).setVisibility(View.VISIBLE);
			m_EdtFeedback.requestFocus();
			KeyboardHelper.openKeybord(m_EdtFeedback, this);
		} else if (v.getId() == R.id.lv_chanjian_wenti) {
			goWebPage(ElvaRenApi.FANGGO_CHANGJIAN_WENTI_URL);
		} else if (v.getId() == R.id.lv_update) {
			new ProcessCheckVersion().execute();
		} else if (v.getId() == R.id.tv_logout) {
			new ProcessLogout(this).execute();
		} else if (v == m_TvCancelEdit) {
			findViewById(R.id.lv_feedback_box).setVisibility(View.GONE);
			KeyboardHelper.closeKeybord(m_EdtFeedback, this);
		} else if (v == m_TvSubmitFeedback) {
			// Submit checks run in order: empty text gives a prompt, then a missing login closes
			// the keyboard and opens login with REQUEST_LOGIN while the typed text stays; only a
			// logged-in user with text reaches submitFeedback and its length rule.
			if (m_EdtFeedback.getText().length() <= 0) {
				showmsg("请输入问题描述");
				return;
			}
			if (!hasLogin()) {
				KeyboardHelper.closeKeybord(m_EdtFeedback, this);
				goToLoginWithCode(REQUEST_LOGIN);
				return;
			}
			submitFeedback();
		} else if (v.getId() == R.id.lv_pvrule) {
			goWebPage(ElvaRenApi.FANGGO_PV_RULE_URL);			
		}
	}

	@Override
	public void onBackPressed() {
		// Back sets RESULT_OK with an Intent aimed at MineActivity through the base class's
		// setResults, without calling the default back handling here.
		setResults(RESULT_OK, new Intent(this, MineActivity.class));
	}

	private void goWebPage(String url){
		// Every help page opens in the same web activity, with the URL under "webUrl" and an empty
		// "params" extra.
		Intent intent = new Intent(this, AskahouseWebActivity.class);
		intent.putExtra("webUrl", url);
		intent.putExtra("params", "");
		startActivity(intent);
	}

	private void goWebPage(String url, String params){
		Intent intent = new Intent(this, AskahouseWebActivity.class);
		intent.putExtra("webUrl", url);
		intent.putExtra("params", "");
		startActivity(intent);
	}

	private void submitFeedback() {
		String feedback = m_EdtFeedback.getText().toString();
		// Text shorter than 5 characters is refused and the box stays open; for example "abcd" (4)
		// shows the prompt, while "abcde" passes. Each Chinese character counts as one.
		if (Misc.isEmpty(feedback) || feedback.length() < 5) {
			showmsg("为了小编更好的处理问题，请输入不少于5个字的反馈哦！");
			return;
		}
		KeyboardHelper.closeKeybord(m_EdtFeedback, this);
		// 提交
		new ProcessFeedback(this).execute(feedback);
	}

    /**
     * The callback is rebuilt on every download start and reports progress and results as short
     * messages on this activity.
     */
    private void initCallBack() {
        downloadCallBack = new InstallUtils.DownloadCallBack() {
            @Override
            public void onStart() {
                showmsg("正在下载...");
            }

            @Override
            public void onComplete(String path) {
            	m_ApkPath = path;
                showmsg("下载成功");
                //Android 8.0及以上版本安装应用时需要权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        startActivityForResult(intent, REQUEST_SETTING);
                    } else {
                        appInstall();
                    }
                } else {
                    appInstall();
                }
            }

            @Override
            public void onLoading(long total, long current) {
                // Progress is the whole-number percentage of bytes received; for example, current
                // 512 of total 2048 gives 512*100/2048 = 25.
                showmsg("下载：" + (int) (current * 100 / total) + "%");
            }

            @Override
            public void onFail(Exception e) {
                showmsg("下载失败");
            }

			@Override
			public void cancle() {
				showmsg("下载取消");
			}
        };
    }

	public void startDownLoad(Uri uri) {
        initCallBack();
        // The download reads its URL from m_UpdateUrl, which ProcessCheckVersion sets just before
        // it shows the update dialog.
        InstallUtils.with(this)
            .setApkUrl(m_UpdateUrl)
            .setApkName("zhaiwen")
            .setCallBack(downloadCallBack)
            .startDownload();
    }
	
    public void appInstall() {
    	// Installs the file at m_ApkPath, the path recorded by onComplete; success and failure are
    	// only shown as messages.
    	InstallUtils.installAPK(this, m_ApkPath, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                showmsg("正在安装程序");
            }

            @Override
            public void onFail(Exception e) {
                showmsg("安装程序失败");
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the unknown-sources settings screen goes straight on to installing the
        // stored path.
        if (REQUEST_SETTING == requestCode) {
        	appInstall();
        }
    }

	// *********************************************
	// Inner Class
	// *********************************************
	protected class ProcessCheckVersion extends AbstractAsyncTask<String, Boolean>{

		VersionVo versionVo;

		public ProcessCheckVersion(Activity act, String msg, boolean showDialog, boolean cancelable) {
			super(act, msg, showDialog, cancelable);
		}

		public ProcessCheckVersion() {
			this(AboutPdActivity.this, "新版本检测中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A null reply returns false; a non-null one is kept in versionVo for onSuccess to
			// read.
			versionVo = m_SystemService.checkUpdate();
			if(null == versionVo)
				return false;
			return true;
		}

		@Override
		protected void onSuccess() {
			// When a newer version exists, its URL is stored for startDownLoad and a dialog offers
			// the update; the dialog cannot be closed by tapping outside it.
			if (versionVo.hasNew) {
				final Uri uri = Uri.parse(versionVo.url);
				m_UpdateUrl = versionVo.url;
				StringBuilder sb = new StringBuilder();
				AlertDialog dlg = new AlertDialog(AboutPdActivity.this, "有新的版本，是否更新", sb.toString());
				dlg.setPostiveText("更新");
				dlg.setContentSize(14);
				dlg.setCanceledOnTouchOutside(false);
				dlg.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
					@Override
					public void onPositiveClick(View v, AlertDialog dialog) {
						startDownLoad(uri);
					}
				});
				dlg.show();
			} else {
				// With no newer version, a single-button notice is shown and its button just
				// cancels the dialog.
				AlertDialog dlg = new AlertDialog(AboutPdActivity.this, "温馨提示", "当前使用的已是最新版本~");
				dlg.setPostiveText("确定");
				dlg.setOnNegativeClickListener(null);
				dlg.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
					@Override
					public void onPositiveClick(View v, AlertDialog dialog) {
						dialog.cancel();
					}
				});
				dlg.show();
			}

		}

	}


	/**
	 * 注销操作
	 */
	private class ProcessLogout extends AbstractAsyncTask<String, Boolean>{

		ApiStatus result;

		public ProcessLogout(Activity act) {
			super(act, "操作中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// 注销登陆
			result = m_UserService.logoutAccount();
			return true;
		}

		@Override
		protected void onSuccess() {
			// 注销即使服务器禁止也在本地处理，不考虑账号正确与否
			m_SystemService.logoutAccount();
			// After the local logout the row is hidden, and a broadcast with the user-state action
			// lets any receiver registered for it react to the login change.
			m_LogOut.setVisibility(View.GONE);
			Intent intent = new Intent();
            intent.setAction(AskMainActivity.FILTER_USER_STATE_CHANGE_RESULT);
            sendBroadcast(intent);
		}

	}

	/**
	 * 意见反馈
	 */
	private class ProcessFeedback extends AbstractAsyncTask<String, Boolean>{

		ApiStatus result;

		public ProcessFeedback(Activity act) {
			super(act, "反馈中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Only the first parameter is sent; a null status returns false, while a non-null one
			// goes on to onSuccess, which checks the server's own success flag.
			result = m_UserService.feedback(params[0]);
			return (result != null);
		}

		@Override
		protected void onSuccess() {
			// An accepted reply clears the text and closes the box and the keyboard; a rejected
			// one shows the server's message and keeps the text so it can be edited.
			if (result.isSuccess()) {
				showmsg("反馈成功");
				m_EdtFeedback.setText("");
				findViewById(R.id.lv_feedback_box).setVisibility(View.GONE);
				KeyboardHelper.closeKeybord(m_EdtFeedback, AboutPdActivity.this);
			} else {
				showmsg(result.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("反馈失败");
		}

	}

}
