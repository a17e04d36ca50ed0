/*
 * Extends the solver record with answerer figures (earnings, discount, follower count, nickname)
 * and the current user's relation flags. These are read from the same JSON after the superclass
 * constructor has parsed its own fields.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.user.vo.SolverVo;

import org.json.JSONObject;

/** 抢答者Item */
public class AnswererItemVo extends SolverVo {

    public AnswererItemVo() {

    }

    public AnswererItemVo(JSONObject json) {
        super(json);
        earnings = json.optString("earnings");
        is_mine = json.optInt("is_mine");
        discount = json.optDouble("discount");
        is_follow = json.optInt("is_follow");
        nickname = json.optString("nickname");
        answerer_follow_count = json.optString("answerer_follow_count");
    }

    /** 总收益 */
    public String earnings;
    public int is_mine;
    public double discount;
    public int is_follow;
    /** 昵称 */
    public String nickname;
    public String answerer_follow_count;

    /**
     * Only the exact value 1 counts as true; 0, which optInt gives for an absent key, reads false,
     * as does any other code.
     */
    public boolean isMine() {
        return 1 == is_mine;
    }
    public boolean isFollow() {
        return 1 == is_follow;
    }
}
