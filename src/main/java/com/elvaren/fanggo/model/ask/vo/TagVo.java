/*
 * A tag with an id and a title. It is built either from a JSON object with tid and title keys or
 * directly through valueOf, whose arguments come title first.
 */
package com.elvaren.fanggo.model.ask.vo;

import org.json.JSONObject;

public class TagVo {
    public String tid;
    public String title;
    public int intvalue;

    public TagVo(){}

    public TagVo(JSONObject json_data) {
        this.tid = json_data.optString("tid");
        this.title = json_data.optString("title");
    }

    public static TagVo valueOf(String title, String tid) {
        TagVo data = new TagVo();
        data.tid = tid;
        data.title = title;
        return data;
    }
}
