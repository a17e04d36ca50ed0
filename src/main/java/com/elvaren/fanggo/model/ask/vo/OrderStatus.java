/*
 * Status of the question behind one order. The order id comes from the caller rather than from the
 * JSON, and apiStatus is left for the caller to set.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.ApiStatus;

import org.json.JSONObject;

public class OrderStatus {
    public OrderStatus(JSONObject json, String orderId) {
        this.orderId = orderId;
        qid = json.optString("qid");
        status = json.optInt("status");
    }
    public String orderId;

    public ApiStatus apiStatus;

    public String qid;
    /**
     * 问题状态（-2：已删除；-1：已取消；0：未付款；1：待解决；2：已解决；3：超时未解决；4：已退款）
     */
    public int status;
}
