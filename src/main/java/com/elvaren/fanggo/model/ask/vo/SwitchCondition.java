/*
 * A selectable filter option. valueOf sets only name and mark, so selected stays false, key stays
 * zero and value stays null until callers assign them.
 */
package com.elvaren.fanggo.model.ask.vo;

public class SwitchCondition {
    public String name;
    public String mark;
    public boolean selected;
    public int key;
    public String value;

    public static SwitchCondition valueOf(String name, String mark) {
        SwitchCondition data = new SwitchCondition();
        data.name = name;
        data.mark = mark;
        return data;
    }
}
