/*
 * Question column parsed from JSON: the id key is stored as tpId, text fields as strings, and the
 * two counts as ints, which stay 0 when absent.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

/*问题专栏*/
public class QuesTopic {
    public QuesTopic(JSONObject json) {
        tpId = json.optString("id");
        title = json.optString("title");
        introduction = json.optString("introduction");
        review_pic = json.optString("review_pic");
        total_watch_count = json.optInt("total_watch_count");
        total_questions_count = json.optInt("total_questions_count");
    }


    public String tpId;
    public String title;
    public String introduction;
    public String review_pic;
    /** 关注我的人数 */
    public int total_watch_count;
    /** 总问题数 */
    public int total_questions_count;
}
