/*
 * Question comment parsed from JSON; the id key becomes qcId, which CommentPage.getRecentId
 * returns for paging.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

/** 问题评论 */
public class QuesComment {

    public QuesComment(JSONObject json) {
        qcId = json.optString("id");
        content = json.optString("content");
        create_time = json.optString("create_time");
        like_count = json.optInt("like_count");
        // The nested user object is passed straight to CommentUser.
        JSONObject json1 = json.optJSONObject("user");
        user = new CommentUser(json1);
    }

    public String qcId;
    public String content;
    public String create_time;
    public int like_count;
    /** 用户信息 */
    public CommentUser user;
}
