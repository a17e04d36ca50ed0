/*
 * Holds the profile fields shared by the answerer views and can read them from a JSON object;
 * getShowName picks a display name.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.model.system.vo.GisMap;

import java.util.List;

import org.json.JSONObject;

public class SolverVo {

    /**
     * The JSON constructor here never fills this list; AnswererInfo does, and otherwise it stays
     * null unless set.
     */
    public List<GisMap> citys;
    public String realname;
    public String nickname;
    public String solve_count;
    public String expert;
    public String user_token;
    public String title;
    public String company;
    public String job;
    public String avatar;
    public String level_id;
    public String ask_price;
    public String city;

    public SolverVo() {
    }

    /**
     * Missing keys become empty strings through optString.
     */
    public SolverVo(JSONObject json) {

        this.realname = json.optString("realname");
        this.nickname = json.optString("nickname");
        this.solve_count = json.optString("solve_count");
        this.expert = json.optString("expert");

        this.user_token = json.optString("user_token");
        this.title = json.optString("title");
        this.company = json.optString("company");
        this.job = json.optString("job");
        this.avatar = json.optString("avatar");
        this.level_id = json.optString("level_id");
        this.ask_price = json.optString("ask_price");
        this.city = json.optString("city");

    }

    /**
     * Prefers nickname, then realname, then an empty string. For example, an empty nickname and
     * realname "abc" give "abc".
     */
    public String getShowName() {
        if (!Misc.isEmpty(this.nickname))
            return this.nickname;
        else if (!Misc.isEmpty(this.realname))
            return this.realname;

        return "";
    }
}
