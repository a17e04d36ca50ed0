/*
 * Appendable page of question items; getRecentId gives the last loaded qid, the value that
 * QuesSParams.recent_id expects for the next page.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class QuesInfoPage extends DataPageVo {
    public List<QuesInfoVo> datas;

    public void addDatas(List<QuesInfoVo> data) {
        if (data==null) return;
        if ( datas==null){
            datas = new ArrayList<>(data.size());
        }
        datas.addAll(data);
    }

    public String getRecentId() {
        // Returns null while the list is unset or empty.
        if (datas==null || datas.size()==0) return null;
        return datas.get(datas.size()-1).qid;
    }
}
