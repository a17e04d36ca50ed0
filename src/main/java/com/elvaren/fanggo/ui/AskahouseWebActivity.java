/*
 * Shows the 宅问 web page in a WebView, loading either a URL from the intent, with optional params
 * appended, or raw HTML content. Taps on tel: links are intercepted and open a dialog to call,
 * copy, or save the number to contacts. The back button and back key step through WebView history
 * before finishing. onDestroy detaches the clients and destroys the WebView before the base
 * teardown.
 */
package com.elvaren.fanggo.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.myview.ListButtonDialog;
import com.elvaren.fanggo.R;

/**问房*/
public class AskahouseWebActivity extends FragmentBaseActivity implements
		View.OnClickListener ,ListButtonDialog.OnDialogItemClick{
	
	private WebView	m_WebView;
	
	private TextView m_TxtTitle;
	
	/**
	 * 加载网页的地址
	 */
	private String m_WebUrl;

	/**
	 * Appended verbatim after the URL, and null adds nothing.
	 */
	private String m_Params;

	/**
	 * 加载网页的内容
	 */
	private String m_WebContent;
	
	private View m_BtnBack;
	private View m_BtnClose;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askahouse_web);
		initView();
		initData();	
		addWebViewClient();
		
		// A URL takes precedence over inline content; if both are empty, nothing is loaded.
		if (!Misc.isEmpty(m_WebUrl)) {
	        m_WebView.loadUrl(m_WebUrl+(m_Params==null?"":m_Params));
		} else if (!Misc.isEmpty(m_WebContent)) {
			m_WebView.getSettings().setDefaultTextEncodingName("UTF-8");
			m_WebView.loadDataWithBaseURL(null,m_WebContent,"text/html",
					"UTF-8",null);
		}
	}
	
	
	public void initData(){
		Intent intent=getIntent();
		m_WebUrl=intent.getStringExtra("webUrl");
		if(!Misc.isEmpty(m_WebUrl) && -1==m_WebUrl.indexOf("http:") && -1==m_WebUrl.indexOf("https:")){
			m_WebUrl="https://"+m_WebUrl;
		}
		m_Params=intent.getStringExtra("params");
		m_WebContent=intent.getStringExtra("content");
	}
	   
    
    private void initView(){
    	m_TxtTitle = (TextView)findViewById(R.id.tvHeaderTitle);
        m_TxtTitle.setText("宅问");
        m_BtnBack=findViewById(R.id.btnBackOff);
        m_BtnBack.setOnClickListener(this);
        m_BtnClose=findViewById(R.id.img_close);
        m_BtnClose.setOnClickListener(this);
    	
		m_WebView=(WebView)findViewById(R.id.lv_webview);
	 	WebSettings settings=m_WebView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);//js
        //设置支持缩放  
        settings.setSupportZoom(true);
        //设置出现缩放工具 
        settings.setBuiltInZoomControls(true);   // 设置此属性，可任意比例缩放 启动缩放模式
        settings.setUseWideViewPort(true);  //将图片调整到适合webview的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);    // 缩放至屏幕的大小
        settings.setUseWideViewPort(true);
        // 开启缓存机制
        settings.setAppCacheEnabled(true);
        // GBK is the default encoding here, and the inline-content path in onCreate switches it to
        // UTF-8 before loading.
        settings.setDefaultTextEncodingName("GBK");
        // 开启DOM存储
        settings.setDomStorageEnabled(true);
     	m_WebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }
   
    
    public void addWebViewClient(){
        
        m_WebView.setWebChromeClient(new WebChromeClient() {
		});

        //不使用外部浏览器访问新网页  ,一定要，要不，浏览的时候总是调本机上的其它浏览器
		m_WebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Returning true consumes tel: links and shows the phone dialog. Every other URL
				// returns false, so it loads inside this WebView.
				if(isTel(url)){
					callPhone(url);
					return true;
				}else{
					return false;
				}
			}
		});
    }
    
    
    boolean isTel(String url){
    	boolean isTel=false;
    	if (url.startsWith("tel:") || url.startsWith("tel:")) {
			isTel=true;
		}
    	return isTel;
    }
    
    /** 处理电话链接，弹出电话对话框   */
 	public void callPhone(String url){
 		// Example: "tel:123" splits into {"tel","123"} and stores "123". A bare "tel:" splits into
 		// one element, so no dialog opens.
 		String[] stArray = url.split(":");
 		if (stArray.length >= 2) {
 			m_Phoneurl = stArray[1];
 			initService();
 		}
 	}
    
 	/**
 	 * The number from the last tel link, read by every dialog action.
 	 */
 	private String m_Phoneurl;
 	
	@Override
	public void onClick(View v) {
		if (m_BtnBack == v) {
			backPreView();
		}else if(m_BtnClose== v){
			this.finish();
		}
	}
	
	
	/** 回退上一个界面 */
	private void backPreView(){
		if (m_WebView.canGoBack()) {
			m_WebView.goBack();
		} else {
			this.finish();
		}
	}


	/**
	 * Left empty and does not call super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** 释放WebView资源  */
    protected void onDestroy() {
    	// Clients are detached and JavaScript is turned off before destroy, so no callback reaches
    	// this activity during teardown.
    	if(null!=m_WebView){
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
    
    public void onBackPressed(){
    	backPreView();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key routes it through backPreView, so web history is used before the
		// activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPreView();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ids passed to ListButtonDialog and returned in onDialogItemClick to tell the dialogs apart.
	 */
	int DIALGO_PGONE_SELECT=10021;
	int DIALGO_CTTYPE_SELECT=10022;

	 /** 电话对话框 */
    private void initService() {
    	// The order of addButton calls sets the indexes seen in onDialogItemClick: 0 call, 1 copy,
    	// 2 new contact, 3 existing contact.
    	ListButtonDialog dialog=new ListButtonDialog(this, DIALGO_PGONE_SELECT);
 	    dialog.setOnDialogItemClickListener(this);
		   
		dialog.addButton("呼叫");
		dialog.addButton("复制");
		dialog.addButton("新建联系人");
		dialog.addButton("添加到已有联系人");
		dialog.setCancelTxt("取消");
		dialog.show();
    }

 	@Override
    public void onDialogItemClick(int dialogId, int which) {

         if(dialogId==DIALGO_PGONE_SELECT){
 		   if (which==0) {
 			   // ACTION_DIAL opens the dialer with the number filled in; it does not place the
 			   // call.
 			   Intent intent = new Intent(Intent.ACTION_DIAL,
 	     				Uri.parse("tel:"+m_Phoneurl));
 	     		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	     		startActivity(intent);
 		   } else if (which==1) {
 			   ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
 			   cmb.setText(m_Phoneurl);
 			   cmb.getText().toString().trim();
 			   showmsg("已复制");
 		   } else if (which==2) {
 		        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
 		                Uri.parse("content://com.android.contacts"), "contacts"));
 		        intent.setType("vnd.android.cursor.dir/person");
 		        intent.putExtra("secondary_phone", m_Phoneurl);
 		        startActivity(intent);
 		   } else if (3==which){
 			   Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
 		        intent.setType("vnd.android.cursor.item/contact");
 		       intent.putExtra("phone", m_Phoneurl);
 		        intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
 		        startActivity(intent);
 		   }
         }else if(dialogId==DIALGO_CTTYPE_SELECT){
        	 if (which==0) {
    			   Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
      		                Uri.parse("content://com.android.contacts"), "contacts"));
      		        intent.setType("vnd.android.cursor.dir/person");
      		        intent.putExtra("secondary_phone", m_Phoneurl);
      		        startActivity(intent);
         	   }else if(1==which){
         		   Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
      		        intent.setType("vnd.android.cursor.item/contact");
      		       intent.putExtra("phone", m_Phoneurl);
      		        intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
      		        startActivity(intent);
         	 }
         }
    }
}
