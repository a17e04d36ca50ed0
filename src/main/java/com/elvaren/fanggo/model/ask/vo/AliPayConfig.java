/*
 * Carries the url and order_string read from a config JSON object; absent keys fall back to the
 * library's default string.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class AliPayConfig {
    public AliPayConfig(JSONObject json){
        url = json.optString("url");
        order_string = json.optString("order_string");
    }
    public String url;
    public String order_string;
}
