/*
 * Static helpers for joining lists, null-tolerant checks and trimming, turning a few HTML tags and
 * entities into plain text, and counting elapsed days as a Chinese label. getTimePassString builds
 * on getDayCount, which works on raw millisecond differences.
 */
package com.elvaren.base.tool;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class Utils {

    /**
     * Appends the separator after every item and then cuts off the last one, so ["a","b"] with ","
     * gives "a,b". A null element throws NullPointerException.
     */
    public static final String joinList(List<?> list, String joinStr) {
        if (list == null || list.size() == 0) {
            return "";
        }
        String str = Misc.toString(joinStr);

        StringBuilder joinBuilder = new StringBuilder();
        for (Object object : list) {
            joinBuilder.append(object.toString()).append(str);
        }
        return joinBuilder.substring(0, joinBuilder.length() - str.length());
    }

    public static final boolean isEmpty(Collection<?> c) {
        return c == null || c.size() == 0;
    }

    public static final String trim(String str) {
        return str == null ? null : str.trim();
    }

    public static String decodeHTML(String html) {
        if (html == null || html.length() == 0)
            return html;

        // The patterns hold no regex metacharacters, so they match literally. &lt; and &gt; are
        // decoded after the tags are removed, so escaped tags stay as text.
        return html
                .replaceAll("<br>", "\n")
                .replaceAll("<p>", "")
                .replaceAll("</p>", "\n")
                .replaceAll("<br/>", "\n")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&nbsp;", " ");
    }

    /**
     * Divides the raw millisecond difference and truncates toward zero, so 47 hours counts as 1.
     * The count is not based on calendar days: 23:00 to 01:00 the next day gives 0. The result is
     * negative when newDate is earlier.
     */
    public static int getDayCount(Date oldDate, Date newDate) {
        long ddl = newDate.getTime() - oldDate.getTime();
        return (int) (ddl / (1000 * 60 * 60 * 24));
    }

    /**
     * Any gap of less than one whole day, including one in the future, gives "今天". Otherwise the
     * result is "N天前", where N is negative for dates more than a day ahead.
     */
    public static String getTimePassString(String time) {
        int daysCount = getDayCount(Misc.parseDate(time), new Date());
        if (daysCount == 0) {
            return "今天";
        } else {
            return daysCount + "天前";
        }
    }
}
