/*
 * Holds an answerer's public profile together with account, follow, balance and visibility data,
 * built from a server JSON object. The JSON constructor first lets SolverVo read the shared
 * profile keys, then reads them again along with the answerer-only keys. It turns the city array
 * into GisMap entries and no_display_attr into a list of field names. toStoreString writes the
 * object back to JSON text under the same keys, and isShowMobile and isShowCompany check
 * no_display_attr to decide whether those two fields may be shown to others.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.model.system.vo.GisMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswererInfo extends SolverVo {

    public int account_status;
    public int answer_total_like;
    public int answer_total_watch;
    public int auth_status;
    public String available_balance;
    public String balance;
    public String block_reason;
    public double discount;
    public String earnings;
    public int follower_count;
    public int is_follow;
    public int is_mine;
    public String mobile;
    // 不显示的字段
    public List<String> no_display_attr;
    public int total_income;
    public int unread_count;

    public int user_info_check;
    public int user_unblock_check;

    public int evaluate_count;
    public String quality_score;
    public String speed_score;

    /**
     * Leaves every field at its Java default, so citys and no_display_attr are null; the show
     * checks treat a null list as nothing hidden.
     */
    public AnswererInfo() {
    }

    /**
     * Missing keys take org.json's opt defaults: empty strings, 0 for ints and NaN for discount.
     * Unlike the SolverVo constructor, this one always leaves citys and no_display_attr as
     * non-null lists.
     */
    public AnswererInfo(JSONObject jsonObject) {
        super(jsonObject);
        this.realname = jsonObject.optString("realname");
        this.solve_count = jsonObject.optString("solve_count");
        this.expert = jsonObject.optString("expert");
        this.user_token = jsonObject.optString("user_token");
        this.title = jsonObject.optString("title");
        this.company = jsonObject.optString("company");
        this.job = jsonObject.optString("job");
        this.avatar = jsonObject.optString("avatar");
        this.level_id = jsonObject.optString("level_id");
        this.ask_price = jsonObject.optString("ask_price");

        // Entries of the city array that are not JSON objects are skipped, and a missing or
        // non-array city key leaves the list empty rather than null.
        this.citys = new ArrayList<>(1);
        JSONArray jsonNoDisplay = jsonObject.optJSONArray("city");
        if (jsonNoDisplay instanceof JSONArray) {
            for (int i=0; i<jsonNoDisplay.length(); i++) {
                JSONObject json = jsonNoDisplay.optJSONObject(i);
                if (json instanceof JSONObject) {
                    this.citys.add(new GisMap(json));
                }
            }
        }

        this.account_status = jsonObject.optInt("account_status");
        this.answer_total_like = jsonObject.optInt("answer_total_like");
        this.answer_total_watch = jsonObject.optInt("answer_total_watch");
        this.auth_status = jsonObject.optInt("auth_status");
        this.available_balance = jsonObject.optString("available_balance");
        this.balance = jsonObject.optString("balance");
        this.block_reason = jsonObject.optString("block_reason");
        // A missing or non-numeric discount becomes NaN, which toStoreString then leaves out.
        this.discount = jsonObject.optDouble("discount");
        this.earnings = jsonObject.optString("earnings");
        this.follower_count = jsonObject.optInt("follower_count");
        this.is_follow = jsonObject.optInt("is_follow");
        this.is_mine = jsonObject.optInt("is_mine");
        this.mobile = jsonObject.optString("mobile");
        this.nickname = jsonObject.optString("nickname");
        // Keeps only entries that Misc.isEmpty does not reject, and an absent array leaves the
        // list empty.
        JSONArray jsonArray = jsonObject.optJSONArray("no_display_attr");
        this.no_display_attr = new ArrayList<>();
        if (jsonArray!=null && jsonArray.length()>0) {
            for (int i=0; i<jsonArray.length(); i++) {
                String noDisplay = jsonArray.optString(i);
                if (!Misc.isEmpty(noDisplay)) {
                    this.no_display_attr.add(noDisplay);
                }
            }
        }
        this.total_income = jsonObject.optInt("total_income");
        this.unread_count = jsonObject.optInt("unread_count");

        this.user_info_check = jsonObject.optInt("user_info_check");
        this.user_unblock_check = jsonObject.optInt("user_unblock_check");

        this.evaluate_count = jsonObject.optInt("evaluate_count");
        this.quality_score = jsonObject.optString("quality_score");
        this.speed_score = jsonObject.optString("speed_score");
    }

    /**
     * Serializes the object back under the keys the JSON constructor reads, so the text can be
     * parsed with it again. putOpt leaves out null values, which then read back as empty strings.
     * citys and no_display_attr are always written, as [] when null or empty. evaluate_count,
     * quality_score and speed_score are not written, so after a round trip they come back as 0 and
     * empty strings. A JSONException is only printed, and whatever was put before it is still
     * returned.
     */
    public String toStoreString() {
        JSONObject my = new JSONObject();
        try {
            my.putOpt("realname", this.realname);
            my.putOpt("solve_count", this.solve_count);
            my.putOpt("expert", this.expert);
            my.putOpt("user_token", this.user_token);
            my.putOpt("title", this.title);
            my.putOpt("company", this.company);
            my.putOpt("job", this.job);
            my.putOpt("avatar", this.avatar);
            my.putOpt("level_id", this.level_id);
            my.putOpt("ask_price", this.ask_price);

            JSONArray citys = new JSONArray();
            if (this.citys != null) {
                for (GisMap g : this.citys) {
                    citys.put(g.toJSONObject());
                }
            }
            my.put("city", citys);

            my.putOpt("account_status", this.account_status);
            my.putOpt("answer_total_like", this.answer_total_like);
            my.putOpt("answer_total_watch", this.answer_total_watch);
            my.putOpt("auth_status", this.auth_status);
            my.putOpt("available_balance", this.available_balance);
            my.putOpt("balance", this.balance);
            my.putOpt("block_reason", this.block_reason);
            // A NaN or infinite discount would make JSONObject throw a JSONException, so it is
            // left out and reads back as NaN.
            if (!Double.isNaN(this.discount) && !Double.isInfinite(this.discount)) {
                my.putOpt("discount", this.discount);
            }
            my.putOpt("earnings", this.earnings);
            my.putOpt("follower_count", this.follower_count);
            my.putOpt("is_follow", this.is_follow);
            my.putOpt("is_mine", this.is_mine);
            my.putOpt("mobile", this.mobile);
            my.putOpt("nickname", this.nickname);
            JSONArray noDisplays = new JSONArray();
            if (this.no_display_attr != null) {
                for (String s : no_display_attr) {
                    noDisplays.put(s);
                }
            }
            my.put("no_display_attr", noDisplays);
            my.putOpt("total_income", this.total_income);


            my.putOpt("user_unblock_check", this.user_unblock_check);
            my.putOpt("user_info_check", this.user_info_check);
            my.putOpt("unread_count", this.unread_count);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return my.toString();
    }

    // 手机号码可以给别人查看
    public boolean isShowMobile() {
        // A null list means nothing is hidden. The match ignores case, so ["Mobile"] returns false
        // and ["company"] returns true.
        if (this.no_display_attr == null) {
            return true;
        }
        for (String s : no_display_attr) {
            if (s.equalsIgnoreCase("mobile")) {
                return false;
            }
        }
        return true;
    }

    // 公司可以给别人查看
    public boolean isShowCompany() {
        // Same rule as isShowMobile with the entry company: ["COMPANY"] returns false, and an
        // empty list returns true.
        if (this.no_display_attr == null) {
            return true;
        }
        for (String s : no_display_attr) {
            if (s.equalsIgnoreCase("company")) {
                return false;
            }
        }
        return true;
    }


}
