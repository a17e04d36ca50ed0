package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

/*快讯*/
public class EduPage {
    /**
     * The list reader passes non-object elements as null; the fields then stay null.
     */
    public EduPage(JSONObject json) {
        if (json == null) {
            return;
        }
        title = json.optString("title");
        content = json.optString("content");
        create_time = json.optString("create_time");
        watch_count = json.optString("watch_count");
    }

    public String title;
    public String content;
    public String create_time;
    /** 浏览数 */
    public String watch_count;
}
