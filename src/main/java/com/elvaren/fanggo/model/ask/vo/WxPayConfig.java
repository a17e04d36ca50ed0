/*
 * Holds the parameters of a WeChat payment request, read from a JSON object with optString, so
 * absent keys become empty strings. Key case matters: signType and paySign are read in camel case,
 * and the other keys in lower case.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class WxPayConfig {
    public String appId;
    public String nonceStr;
    public String wxpackage;
    public String partnerid;
    public String prepayid;
    public String signType;
    public String timeStamp;
    public String paySign;

    public WxPayConfig(JSONObject json_data) {
        this.appId = json_data.optString("appid");
        this.nonceStr = json_data.optString("noncestr");
        this.wxpackage = json_data.optString("package");
        this.partnerid = json_data.optString("partnerid");
        this.prepayid = json_data.optString("prepayid");
        this.signType = json_data.optString("signType");
        this.timeStamp = json_data.optString("timestamp");
        this.paySign = json_data.optString("paySign");
    }
}
