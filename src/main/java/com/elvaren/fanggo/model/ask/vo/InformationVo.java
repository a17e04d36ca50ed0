/*
 * News item summary parsed from JSON, with a tags array flattened into a list of non-empty
 * strings.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.base.tool.Misc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationVo {

    public InformationVo(JSONObject json) {
        nid = json.optString("nid");
        title = json.optString("title");
        category_name = json.optString("category_name");
        category_avatar = json.optString("category_avatar");
        cover = json.optString("cover");
        // The tags list already exists here because field initializers run before the constructor
        // body; a missing array leaves it empty rather than null.
        JSONArray jsonArray = json.optJSONArray("tags");
        if (jsonArray!=null) {
            String tag;
            for (int i=0; i<jsonArray.length(); i++) {
                tag = jsonArray.optString(i);
                // Entries that Misc.isEmpty flags are dropped, so the list can be shorter than the
                // array.
                if (!Misc.isEmpty(tag)) {
                    tags.add(tag);
                }
            }
        }
    }

    public String nid;
    public String title;
    public String category_name;
    public String category_avatar;
    public String cover;
    public List<String> tags = new ArrayList<>();
}
