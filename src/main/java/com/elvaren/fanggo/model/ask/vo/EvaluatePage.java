/*
 * Evaluation listing: overall quality and speed scores from an info object, plus one QuesEvInfo
 * per entry of a list array. It can be built from JSON, or built empty and then filled through
 * addRecords.
 */
package com.elvaren.fanggo.model.ask.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluatePage {
    public EvaluatePage(JSONObject json) {
        JSONObject dateJson = json.optJSONObject("info");
        // instanceof also rejects null, so a missing info object leaves both scores null.
        if (dateJson instanceof JSONObject) {
            quality_score = dateJson.optString("quality_score");
            speed_score = dateJson.optString("speed_score");
        }
        JSONArray jsonArray = json.optJSONArray("list");
        if (jsonArray instanceof JSONArray) {
            List<QuesEvInfo> items = new ArrayList<>(jsonArray.length());
            JSONObject jsonObject;
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                items.add(new QuesEvInfo(jsonObject));
            }
            records = items;
        }

    }

    /**
     * Only this constructor starts currPage at 1; the JSON constructor leaves it at 0.
     */
    public EvaluatePage() {
        currPage = 1;
        totalCount = 0;
    }

    public String quality_score;
    public String speed_score;
    public boolean hasRecords() {
        return records!=null && records.size()>0;
    }
    public int currPage;
    public int totalCount;
    public List<QuesEvInfo> records;

    /**
     * Unlike the DataPageVo pages, an empty batch is skipped as well. records therefore stays null
     * until a non-empty batch arrives, and until then hasRecords reports false.
     */
    public void addRecords(List<QuesEvInfo> list) {
        if (list==null || list.isEmpty())
            return;
        if (records==null) {
            records = new ArrayList<>(list.size());
        }
        records.addAll(list);
    }

}
