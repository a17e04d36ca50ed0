/*
 * Hosts three tabbed screens (home, ask and mine) and restores the selected tab from saved state.
 * It also listens for two broadcasts. A tab-change broadcast switches tabs by index, and a message
 * broadcast either refreshes the mine page directly or relays a user-state-change broadcast to the
 * ask screen. On Android 6.0 and later it requests a set of runtime permissions and sends the user
 * to the app's system settings page if any are refused. A stored flag decides whether the privacy
 * agreement page opens at launch, and teardown unregisters both receivers before calling the
 * application's quit().
 */
package com.elvaren.fanggo.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.elvaren.base.permission.PermissionCallBack;
import com.elvaren.base.permission.PermissionHelper;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.MyTabActivity;
import com.elvaren.fanggo.FanggoApplication;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.user.UserService;

import java.util.List;

/**
 * 程序主程序
 */


public class MainActivity extends MyTabActivity
{
	/**
	 * Index of the tab most recently shown; showTabContent records it before delegating to the
	 * superclass.
	 */
	private int      m_CurrIndex;

	private int OK = 1;

	private int FAIL = 0;

	private PermissionHelper m_PermissionHelper;

	/**
	 * Request code for the settings screen opened when permissions are refused; 0x600 is 1536.
	 */
	private static int REQUEST_SYSTEM_PERMISSION = 0x600;

    private UserService  m_UserService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		FanggoApplication._AppLifeLogger.debug(getClass().getName() + ":onCreate>" + savedInstanceState);
		super.onCreate(savedInstanceState);
		m_DataSource = ((FanggoApplication)getApplication()).getDataSource();
		// The data source must be fetched first, because the user service is looked up from it.
		m_UserService = m_DataSource.getService(UserService.class);
		setContentView(R.layout.main);
		initView();
		// 添加标签项
		addTab(R.id.tab_home, HomePageActivity.class.getSimpleName(),HomePageActivity.class);
		addTab(R.id.tab_ask, AskMainActivity.class.getSimpleName(), AskMainActivity.class);
		addTab(R.id.tab_mine, MineActivity.class.getSimpleName(), MineActivity.class);
		// On a fresh start savedInstanceState is null, so tab 0 shows. After recreation, the index
		// saved under EXTRA_TAB_INDEX is used, defaulting to 0 if it is absent.
		showTabContent(savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TAB_INDEX, 0) : 0);
		// Both receivers are registered here and unregistered in onDestroy, so they live only as
		// long as this activity.
		registerReceiver(m_TabChangeReciver, new IntentFilter(FILTER_TAB_CHANGE_RESULT));
		registerReceiver(m_MsgReceiveReciver, new IntentFilter(FILTER_MSG_RECEIVE_RESULT));
		// 订阅重要权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests apply only from API 23 onward, so older versions never
            // create the helper.
            m_PermissionHelper = new PermissionHelper(this, permissionCallBack);
            m_PermissionHelper.requestPermissions();
        }
        // The flag defaults to true, so the privacy page opens on every launch until false is
        // stored under this key.
        if (getPublicStore().getBoolean("showprivacyagreement", true)) {
            // 首次打开时候提示用户阅读隐私协议
            Intent l_Intent = new Intent(this, PrivateRuleActivity.class);
            l_Intent.putExtra("webUrl", ElvaRenApi.FANGGO_PV_RULE_URL);
            l_Intent.putExtra("params", "");
            startActivity(l_Intent);
        }
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		FanggoApplication._AppLifeLogger.debug(getClass().getName() + ":onDestroy" );
		FanggoApplication lastlifeApplication = (FanggoApplication)getApplication(); 
		
		if( m_TabChangeReciver != null)
		{
			unregisterReceiver(m_TabChangeReciver);
		}
		if( m_MsgReceiveReciver != null)
		{
			unregisterReceiver(m_MsgReceiveReciver);
		}
		// The application is quit only after both receivers are unregistered, and before the
		// superclass teardown runs.
		lastlifeApplication.quit();
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		flushMainView();
	}

    private void flushMainView()
    {

    }

	@Override
	protected void showTabContent(int tabIndex)
	{
		m_CurrIndex = tabIndex;
		super.showTabContent(tabIndex);
	}
	
	public static String        FILTER_TAB_CHANGE_RESULT = "FILTER_TAB_CHANGE_RESULT"; 
	public static String        FILTER_MSG_RECEIVE_RESULT = "FILTER_MSG_RECEIVE_RESULT"; 
	
	BroadcastReceiver m_TabChangeReciver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without this extra yields -1, which the check below ignores, so only
			// non-negative indexes switch tabs.
			int tabIndex = intent.getIntExtra("tabIndex", -1);
			if( tabIndex >= 0 )
			{
				showTabContent(tabIndex);
			}
		}
		

	};
	
	/**收到推送消息**/
	BroadcastReceiver m_MsgReceiveReciver = new BroadcastReceiver()
    {


        public void onReceive(Context context, Intent intent)
        {
            // The mine page is refreshed directly, and the relay is skipped, only when this
            // activity is in front and its current tab is MineActivity. Otherwise the ask screen
            // is notified through its own broadcast action.
            boolean isInForeGround = FragmentBaseActivity.isForeground(MainActivity.this, MainActivity.class.getName());
            if(isInForeGround){
                SubActivity subActivity = (SubActivity)getCurrentActivity();
                if(subActivity != null && subActivity instanceof MineActivity){
                    MineActivity mainActivity = (MineActivity)subActivity;
                    mainActivity.updatePageView();
                    return;
                }
            }
            Intent newIntent =new Intent();
            newIntent.setAction(AskMainActivity.FILTER_USER_STATE_CHANGE_RESULT);
            sendBroadcast(newIntent);
        }

    };

    public static int OPERATION_MSG_ICON = 0x01;

    /**
     * 权限请求回调
     */
    PermissionCallBack permissionCallBack = new PermissionCallBack()
    {

        @Override
        public void requestPermissionsSuccess()
        {


        }

        @Override
        public void requestPermissionsFail(List<String> permissionsNotGranted)
        {
            // On a refusal, the user is prompted and sent to this app's details page in system
            // settings, identified by a package URI built from getPackageName(). The result comes
            // back under REQUEST_SYSTEM_PERMISSION.
            showmsg("请授权");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), (String) null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
        }

        @Override
        public int getPermissionsRequestCode()
        {
            // Request code passed through the permission helper for this batch; it is separate
            // from REQUEST_SYSTEM_PERMISSION.
            return 65536;
        }

        @Override
        public String[] getPermissions()
        {
            return new String[] { Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.GET_TASKS,
                    Manifest.permission.CHANGE_CONFIGURATION,
                    Manifest.permission.WRITE_SETTINGS,
                    Manifest.permission.CAMERA,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    };

    @Override public void onBackPressed()
    {
        // On any tab after the first, back returns to tab 0. On the first tab it launches the home
        // screen instead of finishing, so this activity stays alive.
        if (m_CurrTabIndex > 0) { // 如果不是第一页，则转到第一页
            showTabContent(0);
        }
        else {
            Intent home = new Intent();
            home.setAction(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }
}
