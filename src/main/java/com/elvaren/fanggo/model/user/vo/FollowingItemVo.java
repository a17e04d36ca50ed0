/*
 * Holds one followed answerer in the following list, filling a subset of SolverVo's fields plus
 * earnings from JSON.
 */
package com.elvaren.fanggo.model.user.vo;

import org.json.JSONObject;

public class FollowingItemVo extends SolverVo {
    // 我的回答总收益
    public String earnings;

    /**
     * Uses SolverVo's no-argument constructor, so nickname, job, level_id, city and citys stay
     * null.
     */
    public FollowingItemVo(JSONObject json) {

        this.realname = json.optString("realname");
        this.solve_count = json.optString("solve_count");
        this.expert = json.optString("expert");
        this.earnings = json.optString("earnings");

        this.user_token = json.optString("user_token");
        this.title = json.optString("title");
        this.company = json.optString("company");
        this.avatar = json.optString("avatar");
        this.ask_price = json.optString("ask_price");

    }

}
