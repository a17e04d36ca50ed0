/*
 * Accumulates question comments across pages and exposes the id of the last loaded comment for
 * requesting the next page.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class CommentPage extends DataPageVo {

    public List<QuesComment> datas;

    public void addDatas(List<QuesComment> data) {
        if (data==null)
            return;
        if (datas==null) {
            datas = new ArrayList<>(data.size());
        }
        datas.addAll(data);
    }

    /**
     * Returns null when nothing is loaded; otherwise it returns the qcId of the final element,
     * which is the tail of the most recently appended batch.
     */
    public String getRecentId() {
        if (datas==null || datas.size()<=0) return null;
        return datas.get(datas.size()-1).qcId;
    }
}
