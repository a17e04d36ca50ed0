/*
 * Accumulates followed answerers across loaded pages. addDatas ignores null, creates the list on
 * first use, then appends.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class FollowingPage extends DataPageVo {

    public List<FollowingItemVo> datas;

    public FollowingPage() {

    }

    public void addDatas(List<FollowingItemVo> list) {
        if (list == null)
            return;

        if (this.datas == null) {
            this.datas = new ArrayList<>(list.size());
        }

        this.datas.addAll(list);
    }

}
