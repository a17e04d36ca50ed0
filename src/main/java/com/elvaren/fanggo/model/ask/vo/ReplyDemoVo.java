/*
 * Converts a reply draft to and from one semicolon-separated string in the order question id,
 * content, pictures, with the pictures joined by carets. The string constructor parses that form
 * and toStoreString writes it back.
 */
package com.elvaren.fanggo.model.ask.vo;

import com.elvaren.base.tool.Misc;

import java.util.ArrayList;

public class ReplyDemoVo {
    public String quesid;
    public String content;
    public ArrayList<String> pics;

    public ReplyDemoVo(){}
    /**
     * When Misc.isEmpty rejects the input, only pics is set, to an empty list. Example:
     * "q1;hi;a^^b" gives quesid q1, content hi and pics [a, b], because empty picture segments are
     * dropped.
     */
    public ReplyDemoVo(String word) {
        this.pics = new ArrayList<String>();

        if (Misc.isEmpty(word)) return;
        String[] word_items = word.split(";");
        if (word_items.length > 0) {
            this.quesid = word_items[0];
        }
        if (word_items.length > 1) {
            this.content = word_items[1];
        }
        if (word_items.length > 2) {
            String pic_items = word_items[2];
            if (!Misc.isEmpty(pic_items)) {
                // The caret is a regex metacharacter, so it has to be escaped for split.
                String[] pic_items2 = pic_items.split("\\^");
                for (String pic_item : pic_items2) {
                    if (!Misc.isEmpty(pic_item)) {
                        this.pics.add(pic_item);
                    }
                }
            }
        }
    }

    public String toStoreString() {
        StringBuilder rsStr = new StringBuilder();
        if (null != this.pics && this.pics.size() > 0) {
            for (String pic: this.pics) {
                if (rsStr.length() > 0) {
                    rsStr.append("^");
                }
                rsStr.append(pic);
            }
        }
        // Content or picture names that contain ';' or '^' would not split back into the same
        // fields when parsed again.
        return (this.quesid + ";" + Misc.toString(this.content) + ";" + rsStr.toString());
    }
}
