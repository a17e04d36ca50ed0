/*
 * Date arithmetic in the default time zone: day differences, adding calendar fields, listing whole
 * days in a range, truncating to midnight, comparing at day precision, weekday numbering and
 * pattern formatting. Most methods first cut dates to midnight with setZeroHMS, so the time of day
 * does not affect the result.
 */
package com.elvaren.base.tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateHelper {

    /**
     * Index 0 is Monday, which matches getDayCn's 1 to 7 minus one.
     */
    public final static String[] weeks = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    /**
     * 一天的时间戳。
     */
    public final static int DAY_OF_MILLS = 3600 * 1000 * 24;

    /**
     * 该方法计算的是两个日期相差的天数，只精确到天。
     */
    public static int getDateDifference(Date d1, Date d2) {
        TimeZone tz = TimeZone.getDefault();
        // Adding the zone offset turns UTC millis into local wall time before the integer division
        // into day numbers. In UTC+8, 54,000,000 and 57,600,000 become 82,800,000 and 86,400,000,
        // which are day 0 and day 1, so times one hour apart differ by 1.
        long c1 = d1.getTime() + tz.getOffset(d1.getTime());
        long c2 = d2.getTime() + tz.getOffset(d2.getTime());
        return (int) (c1 / DAY_OF_MILLS - c2 / DAY_OF_MILLS);
    }

    /**
     * 根据提供的时间和方式计算出新的时间。
     *
     * @param d     时间
     * @param type  天、月、年 或其他 时间指示符
     * @param delta 增幅
     * @return 计算后的新时间
     */
    public static Date DateOper(Date d, int type, int delta) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // type is a Calendar field such as Calendar.MONTH. Overflow carries into larger fields,
        // and a negative delta subtracts.
        cal.add(type, delta);
        return cal.getTime();
    }

    /**
     * 罗列 d1 到 d2 之间的所有日期，返回到日集合中。
     * Note: 该方法只精确到天，即结果没有时间的信息。
     *
     * @param d1 起始时间
     * @param d2 结束时间
     * @return 日期集合
     */
    public static List<Date> listDatesInZone(Date d1, Date d2) {
        d1 = setZeroHMS(d1);
        d2 = setZeroHMS(d2);
        List<Date> res = new ArrayList<Date>();
        // step 1. 先将起始日期加入在结果集合中。
        res.add(d1);
        // step 2. 天数不断累加，直到结束时间，将每天的日期都添加到集合中。
        Date tmp = DateHelper.DateOper(d1, Calendar.DATE, 1);
        // Both ends are included; if d1 is after d2, the list holds only d1.
        while (tmp.getTime() <= d2.getTime()) {
            res.add(tmp);
            tmp = DateHelper.DateOper(tmp, Calendar.DATE, 1);
        }
        return res;
    }

    /**
     * 函数中功能：将时间的时、分、秒、毫秒都设置为零。
     *
     * @param date 传入需要转换的DateTime
     */
    public static Date setZeroHMS(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 比较两个时间是否在日期上是相同的（精度为天）。
     */
    public static boolean isSameDate(Date date1, Date date2) {
        boolean ret = false;
        if (date1 != null && date2 != null) {
            date1 = DateHelper.setZeroHMS(date1);
            date2 = DateHelper.setZeroHMS(date2);
            ret = (date1.getTime() == date2.getTime());
        }
        return ret;
    }

    /**
     * 比较两个日期（精度为天）之间的毫秒差。
     *
     * @param d0   指示时间
     * @param d1   对比时间
     * @param days 指示时间是否加数天后来对比
     * @return 如果指示时间在对比时间之后则为正，否则为负。
     */
    public static long compareDates(Date d0, Date d1, int days) {
        d0 = setZeroHMS(d0);
        d1 = setZeroHMS(d1);
        // 3600L makes the product long, so large day counts do not overflow int. Example: d0 two
        // days after d1 with days 2 gives 0.
        return d0.getTime() - (d1.getTime() + days * 3600L * 24 * 1000);
    }

    // [1-7] -> [一-日]
    public static int getDayCn(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dw = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday as 1; this remaps the days to Monday 1 through Sunday 7.
        switch (dw) {
            case Calendar.SUNDAY:
                return 7;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            default:
                return dw;
        }
    }

    public static String dateFormat(String _format, Date _date) {
        // A new formatter per call means none is shared across threads. An invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(_format);
        return format.format(_date);
    }
}
