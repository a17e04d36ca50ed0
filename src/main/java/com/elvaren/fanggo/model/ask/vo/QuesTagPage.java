/*
 * Page of tags that can grow by whole batches or single entries, and can be copied into a new
 * page.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.fanggo.model.DataPageVo;

import java.util.ArrayList;
import java.util.List;

public class QuesTagPage extends DataPageVo {
    public List<TagVo> datas;

    public void addDatas(List<TagVo> data) {
        if (data==null)
            return;
        if (datas==null) {
            datas = new ArrayList<>(data.size());
        }
        datas.addAll(data);
    }

    /**
     * 添加关注条目
     * @param vo
     * @param isTop 是否放在头上
     */
    public void addData(TagVo vo, boolean isTop) {
        // A null entry is ignored; isTop inserts at index 0, shifting existing items, and
        // otherwise the entry is appended.
        if (vo==null) return;

        if (datas==null) {
            datas = new ArrayList<>(1);
        }
        if (isTop) {
            datas.add(0, vo);
        } else {
            datas.add(vo);
        }
    }

    /**
     * 复制
     * @param page
     * @return
     */
    public static QuesTagPage valueOf(QuesTagPage page) {
        // Shallow copy: a new list holds the same TagVo objects, so edits to an item show in both
        // pages, while adding or removing items does not. A null source list stays null, and page
        // itself must be non-null.
        QuesTagPage vo = new QuesTagPage();
        vo.addDatas(page.datas);
        vo.currPage = page.currPage;
        vo.totalCount = page.totalCount;
        vo.status = page.status;
        vo.totalPage = page.totalPage;
        return vo;
    }
}
