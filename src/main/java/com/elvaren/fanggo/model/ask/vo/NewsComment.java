/*
 * News comment parsed from JSON, stored with the id key as ncId. Its author goes in the nested
 * CAuther type when a user object is present; otherwise user stays null.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

/** 资讯评论 */
public class NewsComment {

    public NewsComment(JSONObject json) {
        ncId = json.optString("id");
        like_count = json.optString("like_count");
        create_time = json.optString("create_time");
        content = json.optString("content");
        JSONObject userJson = json.optJSONObject("user");
        if (userJson!=null) {
            user = new CAuther(userJson);
        }
    }

    public String ncId;
    public String like_count;
    public String create_time;
    public String content;
    public CAuther user;

    /**
     * A non-static inner class, so each instance is tied to an enclosing NewsComment; is_like is
     * kept as a string here, unlike the int in CommentUser.
     */
    public class CAuther {
        public CAuther(JSONObject json) {
            avatar = json.optString("avatar");
            nickname = json.optString("nickname");
            is_like = json.optString("is_like");
        }
        public String avatar;
        public String nickname;
        public String is_like;
    }
}
