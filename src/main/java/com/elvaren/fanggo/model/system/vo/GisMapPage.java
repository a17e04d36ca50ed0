/*
 * Page holder that collects city records across calls to addDatas. A null batch is ignored, and
 * the list is created on the first non-null batch.
 */
package com.elvaren.fanggo.model.system.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class GisMapPage extends DataPageVo {
    public List<GisMap> datas;

    public void addDatas(List<GisMap> add_datas) {
        if (null == add_datas) {
            return;
        }

        if (null == this.datas) {
            this.datas = new ArrayList<GisMap>(add_datas.size());
        }
        this.datas.addAll(add_datas);
    }
}
