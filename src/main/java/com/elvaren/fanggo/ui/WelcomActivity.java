/*
 * Splash screen that shows the welcome layout, starts a background task that fetches and caches
 * start-up ads, and opens StartAdActivity after a two-second delay. The delay runs on its own
 * thread, which posts a message with arg1 set to 1 to a handler on the UI thread, and that handler
 * starts the next activity. ProcessLoadAd runs alongside the timer and nothing waits for it, so
 * the next screen can open before the ad list and pictures are stored. Push setup happens only for
 * a logged-in user.
 */
package com.elvaren.fanggo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvaren.base.HzrImageFactory;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.FanggoIntentService;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ad.AdService;
import com.elvaren.fanggo.model.ad.vo.AdInfo;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class WelcomActivity extends FragmentBaseActivity {
	/**
	 * Built with no looper argument while the activity is created on the main thread, so messages
	 * are handled on the UI thread. A message whose arg1 is 1 is the only case that does anything.
	 */
	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}

			if(msg.arg1 == 1){
				Intent intent = new Intent(WelcomActivity.this, StartAdActivity.class);
				startActivity(intent);
			}
		}
	};
	
	private Thread m_MainThread = new Thread(new Runnable(){
		public void run(){
			try {
				// sleep is static, so this pauses the timer thread itself. An interrupt only ends
				// the wait early, and the message is still sent.
				m_MainThread.sleep(2000);
			} catch (InterruptedException e) {
			}
			Message msg = m_Handler.obtainMessage();
			msg.arg1 = 1;
			 m_Handler.sendMessage(msg);
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		initPageWidget();
		
		//执行广告加载
		ProcessLoadAd process = new ProcessLoadAd();
		process.execute();

		m_MainThread.start();

		// The push SDK is set up and its intent service registered only when hasLogin() is true,
		// so a guest gets no push registration here.
		if (hasLogin()) {
			// SDK初始化
			PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
	
			PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), FanggoIntentService.class);
		}
	}

	//初始化控件
	private void initPageWidget() {
		
	}

	private boolean autoLogin(AnswererInfo answererInfo) {
		return true;
	}
	
	private class ProcessLoadAd extends AsyncTask<String, Boolean, Boolean>{

		public ProcessLoadAd(){
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// On the worker thread, in order: fetch the start ads, store them, update unread
			// messages, fetch hot search words, then cache each ad picture.
			AdService adService = m_DataSource.getService(AdService.class);
			List<AdInfo> list = adService.loadAdList(ElvaRenApi.AD_TYPE_START);
			//记录数据
			adService.saveStartAdInfo(list);
			
			//读取通知
			m_UserService.updateUnreadMsg();
			
			//读取热词
			m_SystemService.getHotSearchlist();
			
			for(AdInfo info : list){
				if(info != null && !Misc.isEmpty(info.pic_url)){
					//加载图片
					HzrImageFactory imageFactory = m_DataSource.getImageFactory();
					String file_name;
					try {
						// Pictures are keyed by the MD5 of their URL, so a URL always maps to the
						// same cache key and file name. A download happens only when the cache
						// lookup returns null.
						file_name = Misc.md5Hash(info.pic_url);
						Bitmap bitmap = getCache(file_name, imageFactory.getImgOptions());
						if(bitmap == null) {
							imageFactory.save(file_name, new URL(info.pic_url).openStream());
							bitmap = m_DataSource.getImageFactory().load(file_name, imageFactory.getImgOptions());
							if(bitmap != null){
								putCache(file_name, bitmap);
							}
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean param) {
		
		}
	}
}
