/*
 * Page holder that collects question topic rows across calls to addDatas. The list is created
 * lazily, on the first non-null batch.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class QuesTopicPage extends DataPageVo {
    public List<QuesTopic> datas;

    public void addDatas(List<QuesTopic> datas_vo) {
        if (null == datas_vo) {
            return;
        }

        if (null == this.datas) {
            this.datas = new ArrayList<QuesTopic>(datas_vo.size());
        }
        this.datas.addAll(datas_vo);
    }
}
