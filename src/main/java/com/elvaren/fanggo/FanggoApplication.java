/*
 * Application subclass that sets up process-wide services and creates shared objects on demand.
 * Construction installs an uncaught-exception handler that logs the throwable and then hands it to
 * whatever default handler existed before. onCreate configures the image loader, the StrictMode VM
 * policy on API 24 and above, and UMConfigure. The DataSource is built on the first getDataSource
 * call, and that call also initializes logging and creates the external storage folders, so
 * getVersion triggers all of it. The network helpers query ConnectivityManager on every call and
 * keep no state.
 */
package com.elvaren.fanggo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ErrorHandler;
import com.elvaren.fanggo.wxapi.SendToWX;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FanggoApplication extends Application {

    public static final Logger _AppLifeLogger = LoggerFactory.getLogger("app_life");
    public static final Logger _Logger = LoggerFactory.getLogger(FanggoApplication.class);

    // 微信appid
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    ErrorHandler m_ErrorHandler;

    /**
     * Static, so setCurActivity on any instance replaces the value that every instance sees;
     * nothing in this class clears it.
     */
    private static Activity m_CurActivity;

    DataSource m_DataSource;

    SendToWX m_SendToWX;

    // 表情map
    private Map<String, Integer> m_ExpressionMap = new LinkedHashMap<>();

    public FanggoApplication() {
        m_ErrorHandler = new ErrorHandler(this);

        // The m_ExceptionHandler field initializer runs before this body, so the handler is
        // already non-null here. Its m_DefaultHandler captured the earlier default before this
        // call replaces it, which keeps the handler from calling itself.
        Thread.setDefaultUncaughtExceptionHandler(m_ExceptionHandler);
    }

    public Activity getCurActivity() {
        return m_CurActivity;
    }

    public void setCurActivity(Activity curActivity) {
        FanggoApplication.m_CurActivity = curActivity;
    }

    private Thread.UncaughtExceptionHandler m_ExceptionHandler = new Thread.UncaughtExceptionHandler() {
         Thread.UncaughtExceptionHandler m_DefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // The logging is wrapped so that an exception from the logger still lets the crash
                // reach the earlier handler below.
                _Logger.error(ex.toString(), ex);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (null != m_DefaultHandler) {
                m_DefaultHandler.uncaughtException(thread, ex);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Three loader threads at priority 3 and a 1,500,000-byte memory cache that holds one size
        // per image; disk-cache file names are MD5 hashes of the image URI. ImageLoader has to be
        // initialized before any image is loaded.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(3)
                .memoryCacheSize(1500000)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .enableLogging()
                .build();
        ImageLoader mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(configuration);



        // 版本兼容：Android 7.0 不允许不同应用之间使用 file:// 的方式共享文件资源
        if(Build.VERSION.SDK_INT>=24){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            //VmPolicy :虚拟机策略
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }


        //==========初始化友盟SDK
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        UMConfigure.setLogEnabled(true);//设置组件化的Log开关
        // 开启日志加密
        UMConfigure.setEncryptEnabled(true);
    }

    /**
     * A failure is rethrown as a RuntimeException and leaves the field null, so the next call
     * tries again. Only a successful first creation initializes logging with the DataSource
     * version and creates the storage folders.
     */
    public synchronized DataSource getDataSource() {
        if (null == m_DataSource) {
            try {
                m_DataSource = DataSource.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            LoggerFactory.init("askahouse" + File.separator + "log", "exp", m_DataSource.getVersion());
            initStoreFlie();
        }
        return m_DataSource;
    }

    @Override
    public void onTerminate() {
        quit();
        super.onTerminate();
    }

    public String getVersion() {
        return getDataSource().getVersion();
    }

    /**
     * Returns true as soon as any network from getAllNetworkInfo is connected, and false when the
     * service is missing, the array is null or no network is connected.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        else {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks run in order. No usable active network or no extra info gives false, and Wi-Fi gives
     * false. Extra info containing "wap" gives true, so "CMWAP" and even "uniwap" give true. Any
     * of the four named net strings gives false. Anything else falls back to the preferred APN's
     * proxy column.
     */
    public  boolean isWapNetwork()
    {
        ConnectivityManager conn =(ConnectivityManager)this.getSystemService        (Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isAvailable() && info.getExtraInfo() != null) {
            if ( ConnectivityManager.TYPE_WIFI == info.getType()) {
                return false;
            }
            String extraInfo = Misc.toString(info.getExtraInfo()).toLowerCase();
            if (-1 != extraInfo.indexOf("wap")) {
                return true;
            } else if ((-1 != extraInfo.indexOf("3gnet")) ||
                    (-1 != extraInfo.indexOf("cmnet")) ||
                    (-1 != extraInfo.indexOf("ctnet")) ||
                    (-1 != extraInfo.indexOf("uninet"))) {
                return false;
            } else {
                Cursor c = null;
                try {
                    Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
                    c = getContentResolver().query(PREFERRED_APN_URI,
                            null,
                            null,
                            null,
                            null);
                    if (c != null && c.moveToFirst()) {
                        String proxy = c.getString(c.getColumnIndex("proxy"));
                        if (!TextUtils.isEmpty(proxy)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // A failed APN query counts as a WAP network, and the finally block still
                    // closes the cursor.
                    return true;
                }finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return false;
            }
        }
        return false;
    }


    public void quit(){
    }

    public ErrorHandler getErrorHandler() {
        return m_ErrorHandler;
    }

    /**
     * Returns the active network's extra info, or the literal "none" when there is no active
     * network or it is unavailable.
     */
    public String getNetWorkExtra()
    {
        ConnectivityManager conn =(ConnectivityManager)this.getSystemService        (Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isAvailable() )
        {
            return Misc.toString(info.getExtraInfo());
        }
        return "none";
    }


    /**
     * Both paths end with a separator so that names can be appended; the images folder sits inside
     * the album folder.
     */
    public String getAppAlbumPath() {
        return  Environment.getExternalStorageDirectory() + File.separator + "askahouse" + File.separator;
    }
    public String getAppSecondPath() {
        return  getAppAlbumPath() + "images" + File.separator;
    }

    /**
     * Does nothing unless external storage is mounted. mkdir creates one level only, so the album
     * folder must exist before its images subfolder is made.
     */
    public void initStoreFlie() {
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            File  destDir = new File(getAppAlbumPath());
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            //判断是否有缓存图片到本地的存储路径？没有就创建一个存储该路径
            destDir = new File(getAppSecondPath());
            if (!destDir.exists()) {
                destDir.mkdir();
            }
        }
    }

    /**
     * Returns the field itself, not a copy, so entries any caller adds are seen by later callers
     * in insertion order. The lock covers only this call, not later use of the map.
     */
    public synchronized Map<String, Integer> getExpressionMap() {
        if (!m_ExpressionMap.isEmpty()) {
            return m_ExpressionMap;
        }

        return m_ExpressionMap;
    }


    /**
     * Synchronized so that concurrent callers share one SendToWX built with this application.
     */
    public synchronized SendToWX getSendToWX() {
        if (null == m_SendToWX) {
            m_SendToWX = new SendToWX(this);
        }

        return m_SendToWX;
    }
}
