/*
 * Page holder that collects toolbar entries across calls to addDatas. A null batch is ignored, and
 * the list is created sized to the first non-null batch.
 */
package com.elvaren.fanggo.model.system.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class ToolBarItemPage extends DataPageVo {
    public List<ToolBarItem> datas;

    public void addDatas(List<ToolBarItem> datas_vo) {
        if (null == datas_vo) {
            return;
        }

        if (null == this.datas) {
            this.datas = new ArrayList<ToolBarItem>(datas_vo.size());
        }
        this.datas.addAll(datas_vo);
    }
}
