/*
 * Holds the string keys under which the app stores settings, plus intent action names and client
 * identifiers, as constants. An instance is one stored setting: a fixed key, value and last-update
 * time. A setting counts as true only when its value is exactly "1" (TRUE_VALUE), and every other
 * value, including null, reads as false.
 */
package com.elvaren.base;

import java.util.Date;

/**系统及用户配置*/
public class SysConfig {
	public static final String TAG = "com.ourlinc.zhongyun";
	
	public static final String AUTO_LOGIN = "auto_login";
	public static final String AUTOLOGIN_ID = "auto_login_id";//自动登录用户id
	public static final String AUTOLOGIN_ACOUNT = "auto_login_account";//自动登录用户账号
	public static final String AUTOLOGIN_PSW = "auto_login_psw";//自动登录用户密码
	
    /** 是否激活系统 */
    public static final String SYSTEM_HASACTIVATE = "system_hasactivate";
    /** 是否提示过上传图片 */
    public static final String SYSTEM_UPLOADIMGPROMOT = "system_uploadimgpromot";
    /** 激活时候有新版本可用 */
    public static final String ACTIVATION_VERSION = "act_version";
    
    /** 是否展示了隐私协议 */
    public static final String SHOWPRIVACYAGREEMENT = "showprivacyagreement";
	
    /** 发车客户姓名 */
	public static final String LAST_PASSEGER = "last_passeger";
	/** 发车提醒铃声位置 */
	public static final String RING_POSITION = "ring_position";
	/** 登录提示信息 */
	public static final String LOGIN_MSG = "login_msg";
	/** 是否接收发车提醒信息 */
	public static final String RECEVIE_DEPART_MSG = "receive_depart_msg";
 
	public static final String UPDATE_STATION_TIME = "update_station_time";//更新站点时间
	public static final String UPDATE_STATION_JSON = "update_station_json";//更新的站点数据
	public static final String CITY_UPDATE = "city_update";//城市列表信息更新通知
	public static final String CITY_VISIBLE = "city_visible";//判断xx城市线路是否显示
	
	/**存储配置的key*/
	public static final String CONFIG_ASSIT_SETTING = "assist_setting";
	
	/**认为是 'true' 的值*/
	public static final String TRUE_VALUE = "1";
	/**
	 * Counterpart to TRUE_VALUE, but isTrue never compares against it, so any value other than "1"
	 * is false, not just "0".
	 */
	public static final String FALSE_VALUE = "0";
	
	public static final String CLIENT_TYPE = "zhongyun";
	public static final String CLIENT_NAME = "zhongyun";
	public static final String SHARE_VALUE = "share_value";
	/** 发车返回消息的获取时间 */
	public static final String DEPART_TIME = "depart_time";
	/** 获取资讯的时间 */
	public static final String LAST_NEWS_CREATETIME = "last_news_createtime";
	/** 更新资讯时间 */
	public static final String UPDATE_NEWS_TIME = "update_news_time";
	/** 推荐站点id */
	public static final String ADVICE_STATION_ID = "advice_station_id";
	 /** 到达历史记录*/
    public static final String DEST_HISTORY = "dest_history";
    /** 出发历史记录*/
    public static final String START_HISTORY = "start_history";
    /** 上一次查询的城市*/
    public static final String SYS_LAST_CITY = "last_select_city";
	
	public static final String XIANQUAN_HISTORY = "xianquan_history";
	
    /** 购票帮助*/
    public static final String SYS_CONFIG_BUY_HELP = "buy_help";
    
    public static final String SERVICEIP = "serviceip";
    
    /**隐式意图的Action，用于发车提醒*/
    public static final String ACTION_AWOKE = "action.awoke";
    public static final String ACTION_SCAN = "action.scan";
    public static final String TAG_UPDATEAWOKE = "updateAwoke";
    
    /**
     * All three fields are final and set only by the constructor, so key and value never change
     * after construction, while lastUpdate keeps the caller's Date reference and can still be
     * changed through it.
     */
    public final String key;
    public final String value;
    public final Date lastUpdate;

    public SysConfig(String key, String value, Date lastUpdate) {
        this.key = key;
        this.value = value;
        this.lastUpdate = lastUpdate;
    }

    /**
     * The comparison is written as TRUE_VALUE.equals(value) so that a null value yields false
     * instead of throwing; "true", "yes" or "01" are also false.
     */
    public boolean isTrue() {
        return TRUE_VALUE.equals(value);
    }	
}
