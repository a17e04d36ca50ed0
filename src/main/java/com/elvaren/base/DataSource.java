/*
 * Builds the app's shared data layer. The constructor opens the public SQLite database and a
 * private SharedPreferences store, reads the version from assets, and creates the image factory,
 * the ThirdApiTransport and a background executor. It then registers four service implementations
 * keyed by interface class name, which getService looks up. setAuth opens a per-user database
 * named by the token, and resetAuth closes it. Network activity timestamps and that database's
 * lifecycle send events to the executor, whose isReady gate decides which tasks may run.
 */
package com.elvaren.base;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.DisplayMetrics;

import com.elvaren.base.tool.BackgroundExecutor;
import com.elvaren.base.tool.Destroyable;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.tool.Shutdown;
import com.elvaren.base.tool.TaskExecutor;
import com.elvaren.fanggo.FanggoApplication;
import com.elvaren.fanggo.model.ad.AdService;
import com.elvaren.fanggo.model.ad.AdServiceImpl;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.impl.AskServiceImpl;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.system.impl.SystemServiceImpl;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.model.user.impl.UserServiceImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class DataSource implements Destroyable
{
	String m_Version;
	
	static DataSource _DataSource;
	
	static final Object _lock = new Object(); 
	
	static final int NETWORK_OFFLINE = -1;
	static final int NETWORK_IDLE_PERIOD = 60000;
	
	final BackgroundExecutorExt m_TaskExecutor;
	
	private SharedPreferences m_Storage;
	
	private String m_LoginKey;
	private String m_UserToken;
	
	FanggoApplication m_AppContext;
	
	SQLiteDatabase m_PublicDb;
	
	SQLiteDatabase m_PrivateDb;
	
	Map<String, Object> m_Services = new HashMap<String, Object>();
	
	HzrImageFactory m_ImageFactory;
	
	ThirdApiTransport m_Transport;
	
    private String m_PageRecordName = "page.rcd";  
  
    private FileOutputStream m_RcdOutput;
    
	DataSource(Application application)
	{
		// Order matters: loadProperties must run before the transport is built because it receives
		// getVersion(), and the system service is created first so the user, ad and ask services
		// can each be handed it.
		Shutdown.register(this);
		
		m_AppContext = (FanggoApplication)application;
		
		m_Storage = m_AppContext.getApplicationContext().getSharedPreferences("fanggo_data_base", Context.MODE_PRIVATE);
	
		init();
		
		m_TaskExecutor = new BackgroundExecutorExt(3, 16);
		
		m_ImageFactory = new HzrImageFactory(m_AppContext);
		
		loadProperties();
        
		m_Transport = new ThirdApiTransport(m_AppContext, getVersion(), getScreen(application));
		
		SystemServiceImpl system = new SystemServiceImpl(this);
		// Stored under the interface's fully qualified name, so getService(SystemService.class)
		// returns this SystemServiceImpl.
		m_Services.put(SystemService.class.getName(), system);
		
		// 用户服务
		UserServiceImpl user = new UserServiceImpl(this);
		user.setSystemService(system);
		m_Services.put(UserService.class.getName(), user);
		
		// 广告服务
		AdServiceImpl adService = new AdServiceImpl(this);
		adService.setSystemService(system);
		m_Services.put(AdService.class.getName(), adService);
		
		// 问答服务
		AskServiceImpl askService = new AskServiceImpl(this);
		askService.setSystemService(system);
		m_Services.put(AskService.class.getName(), askService);
	}
	
	public static DataSource newInstance(Application application)
	{
		return new DataSource(application);
	}
	
	void init()
	{
		m_PublicDb = m_AppContext.openOrCreateDatabase("fanggo.db", Context.MODE_PRIVATE, null);
	}
	
	public SharedPreferences getPublicSttorage()
	{
		return m_Storage;
	}
	
    /**  
     *  
     * @return 设备唯一ID码  
     */  
    public String getDeviceId()
    {   
        // we make this look like a valid IMEI  
        String m_szDevIDShort = "35" +   
        Build.BOARD.length()%10+ Build.BRAND.length()%10 +   
        Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +   
        Build.DISPLAY.length()%10 + Build.HOST.length()%10 +   
        Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +   
        Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +   
        Build.TAGS.length()%10 + Build.TYPE.length()%10 +   
        Build.USER.length()%10 ; //13 digits  
       
        // The prefix is "35" plus thirteen digits, each a Build field's length modulo 10; a
        // 12-character BOARD contributes 2. Its hashCode fills the UUID's high 64 bits and the
        // serial's hashCode the low 64 bits, so one device gives the same string on every call.
        String serial;
       
        // Build.SERIAL is read by reflection; on any failure the literal "serial" is used, leaving
        // only the prefix to vary between devices.
        try {  
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();  
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();  
        } catch (Exception exception) {  
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString(); 
        }
    }
    
	private String getScreen(Application application) {
		DisplayMetrics dm = application.getResources().getDisplayMetrics();
		// Produces e.g. "1080x1920" for the transport.
		return dm.widthPixels + "x" + dm.heightPixels;
	}
    
	@Override
	public synchronized void destroy()
	{
		
	}
	
    @SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type)
    {    	
		// A type never registered yields null; the cast is unchecked, so a wrong stored type would
		// fail only at the caller's assignment.
		return (T)m_Services.get(type.getName());
    }
	
    public FanggoApplication getAppContext()
    {
    	return m_AppContext;
    }
    
    public HzrImageFactory getImageFactory()
    {
    	return m_ImageFactory;
    }
    
	/** 
     * 删除图片 
     * @param imageName 图片名称 
     * @return 是否删除成功
     */  
    public boolean deleteImage(String imageName)   
    {  
    	return m_AppContext.deleteFile(imageName);
    }
    
    public void setAuth(String key, String token)
    {
    	// Setting credentials immediately reopens the private database, so a new token switches to
    	// a different database file.
    	m_LoginKey = key;
    	m_UserToken = token;
    	initPrivate();
    }
    
    public void resetAuth()
    {
    	m_LoginKey = null;
    	m_UserToken = null;
    	destroyPersonal();
    }
    
    public String getVersion()
    {
    	return m_Version;
    }
    
    //应用启动时加载项目配置文件
	private void loadProperties()
    {
        // Falls back to "1.0.0" when the asset is missing or unreadable or lacks a non-empty
        // Implementation-Version, so getVersion is non-null after construction.
        try
        {
            Properties properties = new Properties();
            InputStream is = m_AppContext.getAssets().open("fanggo.properties");
            if(is != null)
            {
            	properties.load(is);
            	is.close();
                String version = properties.getProperty("Implementation-Version");
                if(version != null && version.length() > 0) {
                	m_Version = version;
                } else {
                	FanggoApplication._Logger.warn("Not find Implementation-Version in fanggo.properties");
                }
            }
        }
        catch(IOException ioe)
        {
        	FanggoApplication._Logger.warn(ioe.toString(), ioe);
        }
        
        if(m_Version == null) {
        	m_Version = "1.0.0";
        }
    }
	
	long m_NetworkLastActivity;
	Runnable m_NetworkIdle;
	
	synchronized void markNetworkLastActivity() {
		// The first call (stamp still zero) records the time and fires the available event. Later
		// calls from executor background threads return without refreshing, so background traffic
		// alone cannot keep the network from looking idle. The idle checker is created and
		// scheduled only once, guarded by the null check under this method's lock.
		if(m_NetworkLastActivity <= 0 ) {
			m_NetworkLastActivity = System.currentTimeMillis();
			onNetworkAvailable();
		} else if(m_TaskExecutor.isBackground()) {
			if(FanggoApplication._Logger.isDebugEnabled()) {
				FanggoApplication._Logger.debug("This is background task:" + Thread.currentThread());
			}
			return;
		} else {
			m_NetworkLastActivity = System.currentTimeMillis();
		}
		if(m_NetworkIdle == null) {
			m_NetworkIdle = new Runnable() {
				@Override
				public void run() {
					// Fires the idle event on every periodic check while the last activity stays
					// older than the idle period.
					if(isNetworkIdle()) {
						onNetworkIdle();
					} 
				}
			};
			// 立即 开始 循环执行, 检查网络空闲
			 m_TaskExecutor.execute(m_NetworkIdle, 0, NETWORK_IDLE_PERIOD, 15 * 1000);
		}
	}
	
	synchronized void onNetworkIdle() {
		if(FanggoApplication._Logger.isDebugEnabled()) {
			FanggoApplication._Logger.debug("onNetworkIdle...");
		}
		m_TaskExecutor.onEvent(536870912);
	}
	
	synchronized void onNetworkAvailable() {
		if(FanggoApplication._Logger.isDebugEnabled()) {
			FanggoApplication._Logger.debug("onNetworkAvailable...");
		}
		m_TaskExecutor.onEvent(268435456);
	}

	boolean isNetworkIdle() {
		long lastActivity = m_NetworkLastActivity;
		// With last activity at 100000, idle begins once the clock passes 160000; before any
		// activity it is never idle.
		return lastActivity > 0 &&  (lastActivity + NETWORK_IDLE_PERIOD) < System.currentTimeMillis();
	}
	
	boolean isNetworkAvailable() {
		return m_NetworkLastActivity > 0;
	}
	
	boolean isLogin()
	{
		
		return false;
	}
	
	public TaskExecutor getTaskExecutor() {
		return m_TaskExecutor;
	}
	
	class BackgroundExecutorExt extends BackgroundExecutor {
		public BackgroundExecutorExt(int poolSize, int queueSize) {
			super(poolSize, queueSize);
		}
		
		@Override
		public boolean isReady(int delegateOption) {
			// Checked in order: the 16384 bit always makes a task not ready, the 4096 bit requires
			// recorded network activity, the 8192 bit requires idleness; a task with none of these
			// bits is ready at once.
			if(isOption(16384, delegateOption)) {
				return false;
			}
			// 需要网络可用
			if(isOption(4096, delegateOption)
					&& !DataSource.this.isNetworkAvailable()) {
				return false;
			}
			// 需要网络空闲
			if(isOption(8192, delegateOption)
					&& !DataSource.this.isNetworkIdle()) {
				return false;
			}
			return true;
		}
		
		void onEvent(int event) {
			// 执行所有任务
			this.runTasks(event);
		}
		
        public boolean isOption(int option, int flags)
        {
            // True only when every bit of option is set in flags: option 4096 with flags 12288
            // gives 4096, true; with flags 8192 the AND is 0, false.
            return option == (option & flags);
        }
	}
	
    /**
     * @return 更新日志内容
     */  
    public String loadUpdatelog()
    {
    	// Returns null when the asset is missing or unreadable, or its "content" entry is absent
    	// or empty; failures are logged, not thrown.
    	String result = null;
        try
        {
            Properties properties = new Properties();
            InputStream is = m_AppContext.getAssets().open("caption.properties");
            if(is != null)
            {
            	properties.load(is);
            	is.close();
                String documents = properties.getProperty("content");
                // Properties.load(InputStream) reads bytes as ISO-8859-1, so re-encoding that way
                // recovers the raw bytes, which are then decoded as UTF-8.
                if(documents != null) {
                	// 解决中文乱码问题
                	result = new String(documents.getBytes("ISO-8859-1"), "utf-8");
                }
                if(result != null && result.length() > 0) {
                	return result;
                } else {
                	FanggoApplication._Logger.warn("Not find content in caption.properties");
                }
            }
        }
        catch(IOException ioe)
        {
        	FanggoApplication._Logger.warn(ioe.toString(), ioe);
        }
        
        return null;
    }
    
    public ThirdApiTransport getTransport() {
    	return m_Transport;
    }

	/** 获取数据库连接 */
	public SQLiteDatabase getPubSqlDatabase() {
		return m_PublicDb;
	}
	
    /**
     * @param id 参数ID
     * @param content 参数内容
     */  
    public void setSystemConfig(String id, String content) 
    {  
    	// Upsert: updates the row with this id and inserts only when no row matched, stamping
    	// lastupdate with a compact GMT time either way.
    	ContentValues values = new ContentValues();

		values.put("content", content);
		values.put("lastupdate", Misc.formatCompactGMT(new Date()));
		
		int i = m_PublicDb.update("sys_config", values, "id=?", new String[]{id});
		if(i == 0)
		{	// 不存在时插入新记录
			values.put("id", id);
			m_PublicDb.insert("sys_config", null, values);
		}
    }

    //基础数据的保存
	public void saveData(String dataName,String id,ContentValues values)
	{
		// Same update-then-insert on any table with an id column; on the insert path the caller's
		// ContentValues gains an "id" entry.
		int i = m_PublicDb.update(dataName, values, "id=?", new String[]{id});
		if(i == 0)
		{	// 不存在时插入新记录
			values.put("id", id);
			m_PublicDb.insert(dataName, null, values);
		}
	}

	//基础信息的删除
	public void deleteData(String dataName,String id){
		m_PublicDb.delete(dataName,"id=?",new String[]{id});
	}
    
    public synchronized void initPrivate()
    {
    	// Any open private database is closed first so a new token does not leave the old handle
    	// open; the table is created inside a transaction before the handle is published and the
    	// executor is told user data is ready.
    	if(m_PrivateDb != null) {
    		destroyPersonal();
    	}
    	
    	SQLiteDatabase db = m_AppContext.openOrCreateDatabase(m_UserToken, Context.MODE_PRIVATE, null);
    	db.beginTransaction();
		db.execSQL("CREATE TABLE IF NOT EXISTS BaseMsgVo (id TEXT PRIMARY KEY,content TEXT)");
		db.setTransactionSuccessful();
		db.endTransaction();
		m_PrivateDb = db;
		
		// 用户数据初始化完毕
		m_TaskExecutor.onEvent(1073741824);
    }
    
    public void destroyPersonal()
    {
    	// Clearing the handle makes repeated calls do nothing after the first.
    	if(m_PrivateDb != null)
    	{
    		// 关闭用户数据库
    		m_PrivateDb.close();
    		m_PrivateDb = null;
    	}
    }
}
