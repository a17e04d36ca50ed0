/*
 * Fields for asking a question: text, price as a string, city code, picture list and an optional
 * related question id.
 */
package com.elvaren.fanggo.model.ask.vo;

public class QuesAParams {
    public String user_token;
    public String content;
    public String price;
    public String citycode;
    public String[] picList;
    /** 关联问题id */
    public String relateQid;
}
