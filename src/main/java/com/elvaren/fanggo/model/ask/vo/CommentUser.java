/*
 * Author of a question comment parsed from JSON; the field nickName is read from the lowercase key
 * nickname, and is_like stays 0 when absent.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class CommentUser {
    public CommentUser(JSONObject json){
        nickName = json.optString("nickname");
        user_token = json.optString("user_token");
        avatar = json.optString("avatar");
        is_like = json.optInt("is_like");
    }
    /** 昵称 */
    public String nickName;
    /** token */
    public String user_token;
    /** 头像 */
    public String avatar;
    public int is_like;
}
