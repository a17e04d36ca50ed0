/*
 * Collects recommendation rows page by page. addDatas ignores a null batch and sizes the backing
 * list to the first batch it receives.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class RecommInfoPage extends DataPageVo {
    public List<RecommdInfo> datas;

    public void addDatas(List<RecommdInfo> datas) {
        if (null == datas) return;
        if(null == this.datas) this.datas = new ArrayList<>(datas.size());

        this.datas.addAll(datas);
    }
}
