/*
 * Represents a time of day as a count of minutes, where 8:50 is 530. Values may run past one day
 * or below zero, down to MIN_MINUTE. Anything lower collapses to the shared _invalid instance. The
 * valueOf factories build instances and hand back shared objects for common values. The static
 * helpers convert between Date instants and minute counts using the default zone's raw offset,
 * which ignores daylight saving. toString renders values beyond a day with a day prefix.
 */
package com.elvaren.base.tool;

import java.util.Date;
import java.util.TimeZone;

/**
 * 一天以分钟为单位的时间记录
 * <p/>
 * 例如: 8:50 = 530 分钟
 */
public class TimeOfMinutes {
    public static final int DAY_MILLIS = 24 * 60 * 60 * 1000;
    public static final int MINUTE_MILLIS = 60 * 1000;
    public static final int DAY_MINUTES = 24 * 60;
    /**
     * Values below -1440 count as invalid, so times up to one full day before midnight are still
     * accepted.
     */
    public static final int MIN_MINUTE = -24 * 60;
    /**
     * Read once when the class loads, so a later change to the default zone is not picked up.
     */
    public static final int TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();
    public static final int TIMEZONE_OFFSET_MINUTES = TIMEZONE_OFFSET / MINUTE_MILLIS;
    public static final Date EVERYDAY = new Date(0);
    public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");
    public static final TimeZone TZ_BEIJING = TimeZone.getTimeZone("GMT+8:00");
    public final static TimeOfMinutes _0000 = new TimeOfMinutes(0);
    public final static TimeOfMinutes _0400 = new TimeOfMinutes(4 * 60);
    public final static TimeOfMinutes _1200 = new TimeOfMinutes(12 * 60);
    /**
     * -4096 lies below MIN_MINUTE. The hour and minute getters return it unchanged instead of
     * splitting it.
     */
    public final static TimeOfMinutes _invalid = new TimeOfMinutes(-4096) {
        @Override
        public int getHour() {
            return minutes;
        }

        @Override
        public int getMinute() {
            return minutes;
        }

        @Override
        public String toString() {
            return "-";
        }
    };

    public final int minutes;


    private TimeOfMinutes(int minutes) {
        this.minutes = (minutes);
    }

    /**
     * Only 0, 240, 720 and invalid inputs return shared instances. Any other value gets a new
     * object, so == comparison works only for those.
     */
    public static TimeOfMinutes valueOf(int minutes) {
        if (0 == minutes) return _0000;
        if (4 * 60 == minutes) return _0400;
        if (12 * 60 == minutes) return _1200;
        if (isInvalid(minutes)) return _invalid;
        return new TimeOfMinutes(minutes);
    }

    public static TimeOfMinutes valueOf(int hour, int minutes) {
        return valueOf(hour * 60 + minutes);
    }

    public static TimeOfMinutes valueOf(String time) {
        int i = time.indexOf(':');
        if (-1 == i) return _invalid;
        int n = Misc.toInt(time.substring(0, i));
        return valueOf(n, Misc.toInt(time.substring(i + 1)));
    }

    /**
     * Parses "h:m" and then shifts it by the time of day of baseDate's local midnight. With a +8
     * hour offset, local midnight falls at 16:00 UTC, so 960 is added and 8:50 becomes 1490.
     */
    public static TimeOfMinutes valueOf(Date baseDate, String time) {
        int i = time.indexOf(':');
        if (-1 == i) return _invalid;
        int n = Misc.toInt(time.substring(0, i)) * 60;
        n = n + Misc.toInt(time.substring(i + 1));
        n = fixMinutes(baseDate, n);
        return valueOf(n);
    }

    /**
     * An invalid time always counts as inside. When begin is greater than end, the range wraps
     * past midnight. With begin 1320 and end 360, a time of 1400 or 300 is inside and 720 is not.
     * In that wrapped case, values of 1440 or more are outside.
     */
    public static boolean inBetweenTime(int time, int begin, int end) {
        if (isInvalid(time)) return true;

        if (begin <= end) {
            if (time >= begin && time <= end) return true;
        } else {
            if (time >= begin && time < (DAY_MINUTES)) return true;
            if (time >= 0 && time <= end) return true;
        }
        return false;
    }

    /**
     * Java's truncating / and % keep the sign, so -90 gives hour -1 and minute -30.
     */
    public int getMinute() {
        return minutes % 60;
    }

    public int getHour() {
        return minutes / 60;
    }

    public int getMinutes() {
        return minutes;
    }

    /**
     * Subtracts how far d is past its local midnight. If this holds 530 and d is 8:00 local, the
     * result is 530 - 480 = 50.
     */
    public int getMinutes(Date d) {
        if (_invalid.minutes == this.minutes) return this.minutes;

        long ls = d.getTime();

        ls = ls - trimDay(d, TIMEZONE_OFFSET);

        return this.minutes - (int) (ls / MINUTE_MILLIS);
    }


    public boolean isInvalid() {
        return this.minutes < MIN_MINUTE;
    }


    /**
     * Adds the zone's raw offset in minutes and compares the sum as is. With 120 (2:00 GMT) and +8
     * hours, the sum is 600, which counts as daytime.
     */
    public static boolean isDayTime(int minutes, TimeZone tz) {
        minutes = fixMinutes(minutes, tz);
        return isDayTime(minutes);
    }

    public static boolean isInvalid(int minutes) {
        return minutes < MIN_MINUTE;
    }

    /**
     * Both bounds are inclusive: 360 to 1080.
     */
    public static boolean isDayTime(int minutes) {
        return minutes >= 6 * 60 && minutes <= 18 * 60;
    }


    @Override
    public String toString() {
        return toString(new StringBuilder(5), minutes).toString();
    }


    public static int fixMinutes(Date baseDate, int minutes) {
        long ls = trimDay(baseDate, TIMEZONE_OFFSET);

        ls = ls % DAY_MILLIS;

        return minutes + (int) (ls / MINUTE_MILLIS);
    }


    /**
     * Gives the local minute of day. The epoch instant 0 with a +8 hour offset gives 480.
     */
    public static int fixMinutes(Date baseDate) {
        return (int) (((baseDate.getTime() + TIMEZONE_OFFSET) % (24 * 3600 * 1000)) / MINUTE_MILLIS);
    }


    public static int fixMinutes(int minutes, TimeZone timeZone) {
        return minutes + timeZone.getRawOffset() / MINUTE_MILLIS;
    }

    /**
     * Uses UTC, with no zone offset applied.
     */
    public static int fixInDay(Date d) {
        return trimMinutes(d.getTime());
    }

    public static int trimMinutes(long l) {
        return (int) ((l % DAY_MILLIS) / MINUTE_MILLIS);
    }

    /**
     * Floors the instant to local midnight, expressed as UTC milliseconds. The offset is added
     * before the division and removed after it.
     */
    public static long trimDay(Date baseDate, int offset) {
        long ls = baseDate.getTime();
        return ((ls + offset) / DAY_MILLIS) * DAY_MILLIS - offset;
    }

    public static long trimDay(Date baseDate) {
        long ls = baseDate.getTime();
        return (ls / DAY_MILLIS) * DAY_MILLIS;
    }


    public static StringBuilder toString(StringBuilder sb, int minutes) {
        return toString(sb, minutes, false);
    }

    /**
     * At 2880 or more, prints "第N日" with N = days + 1, so 3000 gives "第3日02:00". Above 1440 and
     * below 2880, it prints "次日" and subtracts a day, so 2340 gives "次日15:00". Exactly 1440 prints
     * "24:00". firstInRow inserts a line break whenever sb is non-empty, including text the caller
     * put there.
     */
    public static StringBuilder toString(StringBuilder sb, int minutes, boolean firstInRow) {
        if (isInvalid(minutes)) {
            sb.append(_invalid.toString());
            return sb;
        }

        if (minutes >= 2 * DAY_MINUTES) {
            int day = minutes / DAY_MINUTES;
            sb.append("第").append(day + 1).append("日");
            minutes = minutes % DAY_MINUTES;
        } else if (minutes > DAY_MINUTES) {
            minutes = minutes - DAY_MINUTES;
            sb.append("次日");
        }

        if (firstInRow && sb.length() > 0) {
            sb.append("\n");
        }

        // The sign is printed once and the rest is formatted from the absolute value, so -90 gives
        // "-01:30".
        if (minutes < 0) {
            sb.append('-');
            minutes = -minutes;
        }
        int n = minutes / 60;
        if (n <= -10 || n >= 10) {
        } else {
            sb.append('0');
        }
        sb.append(n);

        sb.append(':');

        n = minutes % 60;
        n = Math.abs(n);
        if (n <= -10 || n >= 10) {
        } else {
            sb.append('0');
        }
        sb.append(n);

        return sb;
    }

    /**
     * Local midnight of the given date plus the given minutes.
     */
    public static Date localTime(Date time, int minutes) {
        long l = trimDay(time, TIMEZONE_OFFSET) + minutes * MINUTE_MILLIS;
        return new Date(l);
    }


    /**
     * Prints sample values. -4000 is below MIN_MINUTE, so the first line prints "-".
     */
    public static void main(String[] args) {
        System.out.println(TimeOfMinutes.valueOf(-4000));
        System.out.println(TimeOfMinutes.valueOf(2340));
        System.out.println(TimeOfMinutes.valueOf(61));
        System.out.println(TimeOfMinutes.valueOf(60));
        System.out.println(TimeOfMinutes.valueOf(120));

        Date now = new Date();
        Date d = Misc.parseDate("08:50:00");

        System.out.println(trimMinutes(d.getTime()));

        d.setTime(0);
        System.out.println(fixInDay(d));
        d.setTime(trimDay(d) + 60 * MINUTE_MILLIS * 6);
        System.out.println(fixInDay(d));
        System.out.println(Misc.formatDateTime(d));
        System.out.println(TimeOfMinutes.valueOf(fixMinutes(d)));

    }

    /**
     * Moves the value into the range 0 to 1440 by whole days. The upper bound is inclusive, so
     * 1440 stays as it is. For example, -30 becomes 1410 and 3000 becomes 120.
     */
    public static int fixInDay(int i) {
        if (i < 0) {
            while (true) {
                i += DAY_MINUTES;
                if (i >= 0) break;
            }
        } else if (i > DAY_MINUTES) {
            while (true) {
                i -= DAY_MINUTES;
                if (i <= DAY_MINUTES) break;
            }
        }
        return i;
    }


}
