/*
 * Holds the result of adding a question: order id, question id, remaining balance and read price.
 * It parses a JSON reply either in the constructor or later through updayeQuesResult, which
 * repeats the same reads on an existing instance. Neither path sets status, so callers attach it.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.ApiStatus;

import org.json.JSONObject;

public class AddQuesResult {

    public AddQuesResult() {}

    public AddQuesResult(JSONObject json) {
        order_id = json.optString("order_id");
        qid = json.optInt("qid");
        available_balance = json.optString("available_balance");
        // When Misc.isEmpty reports the top-level balance as empty, the balance is read from a
        // nested user object if one is present.
        if (Misc.isEmpty(available_balance)) {
            JSONObject u = json.optJSONObject("user");
            if (u!=null) {
                available_balance = u.optString("available_balance");
            }
        }
        read_price = json.optDouble("read_price");
    }

    public void updayeQuesResult(JSONObject json) {
        order_id = json.optString("order_id");
        qid = json.optInt("qid");
        available_balance = json.optString("available_balance");
        if (Misc.isEmpty(available_balance)) {
            JSONObject u = json.optJSONObject("user");
            if (u!=null) {
                available_balance = u.optString("available_balance");
            }
        }
        read_price = json.optDouble("read_price");
    }

    /**
     * A null status counts as success; otherwise only statusCode 0 does.
     */
    public boolean isSucc() {
        return status == null || status.statusCode == 0;
    }
    public ApiStatus status;
    public String order_id;
    public int qid;
    /** 余额 */
    public String available_balance;
    public double read_price;
}
