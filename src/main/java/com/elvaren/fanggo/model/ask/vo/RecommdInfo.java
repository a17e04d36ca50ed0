/*
 * Builds one recommendation entry from a JSON object. Fields are read with opt accessors, so a
 * missing key yields an empty string or zero instead of an exception.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class RecommdInfo {
    /**
     * Values that the type field parsed from JSON can be compared against.
     */
    public static int RECOMM_TYPE_INFO = 1;
    public static int RECOMM_TYPE_QUES = 2;

    public String nid;
    public String title;
    public String qid;
    public String content;
    public int type;

    public RecommdInfo(JSONObject json_data) {
        this.nid = json_data.optString("nid");
        this.title = json_data.optString("title");
        this.qid = json_data.optString("qid");
        this.content = json_data.optString("content");
        this.type = json_data.optInt("type");
    }
}
