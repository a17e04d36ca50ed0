/*
 * Holds one message parsed from JSON, with the TYPE_MARK category codes 0 to 5 and helpers for a
 * combined type key and the creation date.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.base.tool.Misc;

import java.util.Date;

import org.json.JSONObject;

public class BaseMsgVo {

    public static int TYPE_MARK_ALL = 0;
    public static int TYPE_MARK_QUES = 1;
    public static int TYPE_MARK_FOLLOW = 2;
    public static int TYPE_MARK_USER = 3;
    public static int TYPE_MARK_TRADE = 4;
    public static int TYPE_MARK_FEEDBACK = 5;

    public String content;
    public String create_time;
    /**
     * Holds the JSON id key; qid is read from a separate key.
     */
    public String mId;
    public int is_read;
    public String qid;
    public String sub_type;
    public String title;
    public String type;

    public BaseMsgVo(JSONObject json) {
        this.content = json.optString("content");
        this.create_time = json.optString("create_time");
        this.mId = json.optString("id");
        this.is_read = json.optInt("is_read");
        this.qid = json.optString("qid");
        this.sub_type = json.optString("sub_type");
        this.title = json.optString("title");
        this.type = json.optString("type");
    }

    /**
     * Joins type and sub_type with a dash, so type 2 and sub_type 5 give "2-5". With both keys
     * missing the result is "-".
     */
    public String getSubType() {
        return this.type + "-" + this.sub_type;
    }

    /**
     * Returns null for an empty create_time, otherwise whatever Misc.parseDate produces.
     */
    public Date getCreateDateTime() {
        if (Misc.isEmpty(this.create_time))
            return null;

        return Misc.parseDate(this.create_time);
    }
}
