/*
 * Holds one ad's picture, link, title and action fields, read from JSON and written back to JSON
 * text for storage.
 */
package com.elvaren.fanggo.model.ad.vo;

import org.json.JSONObject;

public class AdInfo {
    // 动作类型 1  链接 
    //        2 内部    
    public static String ACTION_TYPE_LINK = "1";
    public static String ACTION_TYPE_INNDER = "2";
    
    public String pic_url;
    public String link;
    public String title;
    public String action;
    public String action_type;
    
    /**
     * optString turns a missing key into an empty string, so fields built here are not null.
     */
    public AdInfo(JSONObject json){
        pic_url = json.optString("pic_url");
        link = json.optString("link");
        title = json.optString("title");
        action = json.optString("action");
        action_type = json.optString("action_type");
    }
    
    /**
     * JSONObject.quote escapes each value, so a title containing a quote stays valid and the
     * constructor can parse the text back.
     */
    public String toAdStoreInfo() {
        return "{" + "\"pic_url\":" + JSONObject.quote(pic_url) + ","
                      + "\"link\":" + JSONObject.quote(link) + ","
                      + "\"action_type\":" + JSONObject.quote(action_type) + ","
                      + "\"action\":" + JSONObject.quote(action) + ","
                      + "\"title\":" + JSONObject.quote(title) + "}";
    }
}
