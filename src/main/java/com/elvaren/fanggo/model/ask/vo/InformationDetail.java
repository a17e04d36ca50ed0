/*
 * Adds url and tags to the base record; this tags String hides the inherited list, and both are
 * read from the same key.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class InformationDetail extends InformationVo {

    public InformationDetail(JSONObject json) {
        super(json);
        url = json.optString("url");
        tags = json.optString("tags");
    }
    public String url;
    public String tags;
}
