/*
 * One section of the main page, identified by a title and a mark that can be compared with the
 * MODEL_MARK constants. valueOf leaves subTags and subTagMark null, so callers fill them in when a
 * section has sub-tags.
 */
package com.elvaren.fanggo.model.system.vo;

import com.elvaren.fanggo.model.ask.vo.TagVo;

import java.util.List;

public class MainPageModel {
    public static String MODEL_MARK_PAGE_TOP = "model_page_top";
    public static String MODEL_MARK_OPEN_CLASS = "model_open_class";
    public static String MODEL_MARK_CLASSIFY = "model_classify";
    public static String MODEL_MARK_NEWASK = "model_new_ask";
    public static String MODEL_MARK_TODAY_ATT = "model_today_att";

    public String subTagMark;
    public List<TagVo>subTags;
    public String modelTitle;
    public String modelMark;

    public static MainPageModel valueOf(String modelname, String modelmark) {
        MainPageModel model = new MainPageModel();
        model.modelTitle = modelname;
        model.modelMark = modelmark;
        return model;
    }
}
