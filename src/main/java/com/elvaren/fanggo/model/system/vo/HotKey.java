/*
 * Search hot keyword taken from the content key, or an empty string when that key is absent.
 */
package com.elvaren.fanggo.model.system.vo;

import org.json.JSONObject;

public class HotKey {
    public String content;

    public HotKey(JSONObject json_data) {
        this.content = json_data.optString("content");
    }
}
