/*
 * Uploaded image result read from JSON. Width and height are kept as strings, and missing keys
 * become empty strings rather than null.
 */
package com.elvaren.fanggo.model.system.vo;

import org.json.JSONObject;

public class PicVo {
    public String pic;
    public String width;
    public String height;
    public String base_url;

    public PicVo(JSONObject json_data) {
        this.pic = json_data.optString("pic");
        this.width = json_data.optString("width");
        this.height = json_data.optString("height");
        this.base_url = json_data.optString("base_url");
    }
}
