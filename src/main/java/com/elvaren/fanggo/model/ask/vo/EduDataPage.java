/*
 * Appendable page of EduPage items: a null batch is skipped, and the list is created on first use
 * with the size of that batch.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class EduDataPage extends DataPageVo {
    public List<EduPage> datas;
    public void addDatas(List<EduPage> data) {
        if (data==null)
            return;
        if (datas==null) {
            datas = new ArrayList<>(data.size());
        }
        datas.addAll(data);
    }
}
