/*
 * Shows a privacy-agreement page in a WebView, loaded either from a URL or from inline HTML passed
 * in the launching intent, and records acceptance when the button is pressed. initView must run
 * before addWebViewClient and the load, because both use the WebView it finds. The URL wins over
 * inline content when both are present. The button stores the "showprivacyagreement" flag as false
 * in the public store and closes the page. Back presses go to backPreView instead of the default
 * handling.
 */
package com.elvaren.fanggo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;

import java.util.Locale;

public class PrivateRuleActivity extends FragmentBaseActivity implements View.OnClickListener {
	private Button m_BtnKnown;
	private WebView m_WebView;
	private String m_Params;
	private String m_WebUrl;
	private String m_WebContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_rule);
		this.initView();
		this.initData();
		this.addWebViewClient();
		if (!Misc.isEmpty(m_WebUrl)) {
			// The params extra is appended as-is, with no separator added.
			m_WebView.loadUrl(m_WebUrl + m_Params);
		} else if (!Misc.isEmpty(m_WebContent)) {
			// Overrides the GBK default set in initView for inline HTML.
			m_WebView.getSettings().setDefaultTextEncodingName("UTF-8");
			m_WebView.loadData(m_WebContent, "text/html", "UTF-8");
		}
	}

	public void initData() {
		Intent intent = this.getIntent();
		m_WebUrl = intent.getStringExtra("webUrl");
		if (!Misc.isEmpty(m_WebUrl) && !m_WebUrl.toLowerCase(Locale.ROOT).startsWith("http:") && !m_WebUrl.toLowerCase(Locale.ROOT).startsWith("https:")) {
			m_WebUrl = "https://" + m_WebUrl;
		}
		m_Params = intent.getStringExtra("params");
		m_WebContent = intent.getStringExtra("content");
	}


	private void initView() {
		m_WebView = (WebView) findViewById(R.id.lv_webview);
		WebSettings webSettings = m_WebView.getSettings();
		webSettings.setAllowFileAccess(false);// 禁止访问本地文件
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置js可以直接打开窗口，如window.open()，默认为false
		webSettings.setJavaScriptEnabled(true);// 启用JavaScript
		webSettings.setSupportZoom(true);// 设置是否支持缩放
		webSettings.setBuiltInZoomControls(true);// 设置内置的缩放控件。若为false，则该WebView不可缩放
		webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAppCacheEnabled(true);
		// This default applies to URL loads; onCreate switches to UTF-8 for inline content.
		webSettings.setDefaultTextEncodingName("GBK");
		webSettings.setDomStorageEnabled(true);
		m_WebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY); // 滚动条在WebView内侧显示
		m_BtnKnown = (Button) findViewById(R.id.user_privacy_bt);
		m_BtnKnown.setOnClickListener(this);
	}

	public void addWebViewClient() {
		m_WebView.setWebChromeClient(new WebChromeClient() {
		});
		m_WebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String result) {
				// Clicked links are loaded into this same WebView rather than handed to another
				// app.
				m_WebView.loadUrl(result);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == m_BtnKnown) {
			// commit writes the flag synchronously, so it is stored before the page closes.
			this.getPublicStore().edit().putBoolean("showprivacyagreement", false).commit();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
	}

	@Override
	protected void onDestroy() {
		// The clients are detached and the view destroyed before super.onDestroy.
		if (m_WebView != null) {
			m_WebView.setWebChromeClient(null);
			m_WebView.setWebViewClient(null);
			m_WebView.getSettings().setJavaScriptEnabled(false);
			m_WebView.clearCache(true);
			m_WebView.removeAllViews();
			m_WebView.getSettings().setBuiltInZoomControls(true);
			m_WebView.setVisibility(View.GONE);
			m_WebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		backPreView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPreView();
			// Consuming the key stops the default back handling from closing the page;
			// onBackPressed does the same.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void backPreView() {

	}

}
