/*
 * Flat record of a related building read from JSON. Every field is kept as a string, including
 * price, score and sort, so callers parse numbers themselves. QuesDetailVo builds one for each
 * object in its relate_building array.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class BuildingInfo {

    /**
     * Expects a non-null object; any key may be absent.
     */
    public BuildingInfo(JSONObject json) {
        all_price = json.optString("all_price");
        district = json.optString("district");
        extension_telephone = json.optString("extension_telephone");
        host_telephone = json.optString("host_telephone");
        item_id = json.optString("item_id");
        name = json.optString("name");
        price = json.optString("price");
        proj_logo = json.optString("proj_logo");
        score = json.optString("score");
        sort = json.optString("sort");
        type = json.optString("type");
    }

    /** 所有报价 */
    public String all_price;
    /** 区域 */
    public String district;
    public String extension_telephone;
    /** 主要联系电话 */
    public String host_telephone;
    public String item_id;
    /** 名称 */
    public String name;
    /** 报价 */
    public String price;
    /** 封面图 */
    public String proj_logo;
    public String score;
    /** 排序 */
    public String sort;
    public String type;
}
