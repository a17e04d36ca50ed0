/*
 * Accumulates message entries across loaded pages on top of DataPageVo.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class BaseMsgPage extends DataPageVo {

    public List<BaseMsgVo> datas;

    public BaseMsgPage() {
    }

    /**
     * Appends to the list and creates it on first use. A null argument changes nothing.
     */
    public void addDatas(List<BaseMsgVo> list) {
        if (list == null)
            return;

        if (this.datas == null) {
            this.datas = new ArrayList<>(list.size());
        }

        this.datas.addAll(list);
    }

    /**
     * Returns the last entry's qid, not its id, or null when nothing is loaded.
     */
    public String getRecentId() {
        if (this.datas != null && this.datas.size() != 0) {
            return this.datas.get(this.datas.size()-1).qid;
        }
        return null;
    }

}
