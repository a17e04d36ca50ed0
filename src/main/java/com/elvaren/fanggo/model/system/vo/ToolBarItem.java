/*
 * Toolbar entry parsed from JSON with type, action, title and icon. isLink compares type to
 * ACTION_TYPE_LINK ignoring case, so only "1" counts as a link. Any other value is not a link,
 * including the empty string produced by a missing key.
 */
package com.elvaren.fanggo.model.system.vo;

import org.json.JSONObject;

public class ToolBarItem {
    public static String ACTION_TYPE_LINK = "1";
    public static String ACTION_TYPE_INNDER = "2";
    public static String ACTION_INNER_ANWERER = "answerer";

    public String type;
    public String action;
    public String title;
    public String icon;

    public ToolBarItem(JSONObject json_data) {
        this.type = json_data.optString("type");
        this.action = json_data.optString("action");
        this.title = json_data.optString("title");
        this.icon = json_data.optString("icon");
    }

    public boolean isLink() {
        return (ACTION_TYPE_LINK.equalsIgnoreCase(this.type));
    }
}
