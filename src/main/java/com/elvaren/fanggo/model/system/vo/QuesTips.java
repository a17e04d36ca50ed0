/*
 * Title and content pair; valueOf fills both fields in one call.
 */
package com.elvaren.fanggo.model.system.vo;

public class QuesTips {
    public String title;
    public String content;

    public static QuesTips valueOf(String title, String content) {
        QuesTips tips = new QuesTips();
        tips.title = title;
        tips.content = content;
        return tips;
    }
}
