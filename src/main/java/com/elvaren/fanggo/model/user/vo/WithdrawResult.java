/*
 * Holds the outcome of a withdrawal request. It is read either from a flat JSON object or from a
 * response whose result object is handled according to the ApiStatus.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.fanggo.ApiStatus;

import org.json.JSONObject;

public class WithdrawResult {
    public String qid;
    public String status;
    public String reason;
    public ApiStatus apiStatus;

    /**
     * Reads the keys at the top level and leaves apiStatus null.
     */
    public WithdrawResult(JSONObject json) {
        this.qid = json.optString("qid");
        this.status = json.optString("status");
        this.reason = json.optString("reason");
    }

    /**
     * apiStatus must be non-null. On success, a missing result leaves qid, status and reason null.
     * On failure, only reason is read.
     */
    public WithdrawResult(JSONObject jsonObject, ApiStatus apiStatus) {

        if (apiStatus.isSuccess()) {
            JSONObject result = jsonObject.optJSONObject("result");
            if (result != null) {
                this.qid = result.optString("qid");
                this.status = result.optString("status");
                this.reason = result.optString("reason");
            }
        } else {
            this.qid = null;
            this.status = null;
            JSONObject result = jsonObject.optJSONObject("result");
            this.reason = result == null ? null : result.optString("reason");
        }

        this.apiStatus = apiStatus;

    }
}
