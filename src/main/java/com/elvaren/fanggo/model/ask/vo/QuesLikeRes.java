/*
 * Result of liking a question: the API status passed in, plus the updated useful count and like
 * flag.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.ApiStatus;

import org.json.JSONObject;

/** 问题点赞返回数据 */
public class QuesLikeRes {

    public QuesLikeRes() {}

    public QuesLikeRes(JSONObject json, ApiStatus status1) {
        status = status1;
        // A null body is allowed; the counts then stay 0.
        if (json!=null) {
            useful_count = json.optInt("useful_count");
            is_like = json.optInt("is_like");
        }
    }

    public ApiStatus status;
    /**有用的次数 */
    public int useful_count;
    public int is_like;
}
