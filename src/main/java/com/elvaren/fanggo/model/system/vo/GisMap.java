/*
 * City record that reads either the long JSON keys city_name and city_code or the short keys n and
 * k. It writes back in two forms: toStoreString keeps all six fields under the long keys, and
 * toJSONObject keeps only name and code.
 */
package com.elvaren.fanggo.model.system.vo;

import com.elvaren.base.tool.Misc;

import org.json.JSONException;
import org.json.JSONObject;

public class GisMap {
    /**
     * Section keys for grouping cities: one hot section, then four letter ranges that together
     * cover A to Z.
     */
    public static String KEY_HOT = "热门";
    public static String KEY_A_TO_G = "A-B-C-D-E-F-G";
    public static String KEY_H_TO_N = "H-I-J-K-L-M-N";
    public static String KEY_O_TO_T = "O-P-Q-R-S-T";
    public static String KEY_U_TO_Z = "U-V-W-X-Y-Z";
    public String name;
    public String indexKeys;
    public String pinYin;
    public int isVisible;
    public String province;
    public int isCity;

    public GisMap(){}

    public GisMap(JSONObject json_data) {
        // Falls back to the short key when the long one is missing or empty, so payloads that use
        // either key set fill name and indexKeys.
        this.name = json_data.optString("city_name"); if (Misc.isEmpty(this.name)) {this.name = json_data.optString("n"); }
        this.indexKeys = json_data.optString("city_code");if (Misc.isEmpty(this.indexKeys)){this.indexKeys = json_data.optString("k");}
        this.pinYin = json_data.optString("py");
        this.isVisible = json_data.optInt("v");
        this.province =json_data.optString("p");
        this.isCity = json_data.optInt("c");
    }

    public String toStoreString() {
        JSONObject obj_data = new JSONObject();
        try {
            // putOpt skips null values, so a null name or code is left out of the stored string.
            // On reload both the long and short keys are then absent and the field becomes an
            // empty string.
            obj_data.putOpt("city_name", this.name);
            obj_data.putOpt("city_code", this.indexKeys);
            obj_data.putOpt("py", this.pinYin);
            obj_data.putOpt("v", this.isVisible);
            obj_data.putOpt("p", this.province);
            obj_data.putOpt("c", this.isCity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj_data.toString();
    }

    /**
     * Sets only name and code; pinYin and province stay null, and isVisible and isCity stay zero.
     */
    public static GisMap valueOf(String name, String code) {
        GisMap map = new GisMap();
        map.name = name;
        map.indexKeys = code;
        return map;
    }

    /**
     * Unlike toStoreString, this carries only the name and code, so the other fields are not part
     * of this object.
     */
    public JSONObject toJSONObject() {
        JSONObject obj_data = new JSONObject();
        try {
            obj_data.put("city_name", this.name);
            obj_data.put("city_code", this.indexKeys);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj_data;
    }
}
