/*
 * Plain holder of four public search fields, with no logic.
 */
package com.elvaren.fanggo.model.user.vo;

public class SAnswererParams {

    public String keyword;
    public String user_level;
    public int per_page;
    public int is_hot;

}
