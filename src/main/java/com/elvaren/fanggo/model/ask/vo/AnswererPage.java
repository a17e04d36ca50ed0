/*
 * Page of answerers that grows by appending batches; a null batch is ignored, and the list is
 * created on first use with the size of that batch.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class AnswererPage extends DataPageVo {
    public List<AnswererItemVo> datas;

    public void addDatas(List<AnswererItemVo> data) {
        if (data==null)
            return;
        if (datas==null) {
            datas = new ArrayList<>(data.size());
        }
        datas.addAll(data);
    }
}
