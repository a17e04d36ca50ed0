/*
 * One evaluation entry, with every field kept as a string, including quality_score; EvaluatePage
 * creates one per list element, and this level has no speed score.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class QuesEvInfo {
    public QuesEvInfo(JSONObject json) {
        avatar = json.optString("avatar");
        comment = json.optString("comment");
        create_time = json.optString("create_time");
        nickname = json.optString("nickname");
        quality_score = json.optString("quality_score");
        user_token = json.optString("user_token");
    }

    public String avatar;
    public String comment;
    public String create_time;
    public String nickname;
    public String quality_score;
    public String user_token;
}
