/*
 * Appendable page of NewsComment items; a null batch is ignored, and the list is created on first
 * use.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class NewsComntPage extends DataPageVo {
    public List<NewsComment> datas;
    public void addDatas(List<NewsComment> data) {
        if (data==null) return;
        if ( datas==null){
            datas = new ArrayList<>(data.size());
        }
        datas.addAll(data);
    }
}
