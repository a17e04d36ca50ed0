package com.elvaren.fanggo.model.ask.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*专栏详情*/
public class TopicDetail extends QuesTopic {
    /**
     * The topic keys as in QuesTopic, plus the "questions" array; non-object entries are skipped.
     */
    public TopicDetail(JSONObject json) {
        super(json);
        JSONArray jsonArray = json.optJSONArray("questions");
        if (jsonArray != null) {
            questions = new ArrayList<QuesInfoVo>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.optJSONObject(i);
                if (jo != null) {
                    questions.add(new QuesInfoVo(jo));
                }
            }
        }
    }

    /** 专栏下的问题 */
    public List<QuesInfoVo> questions;
}
