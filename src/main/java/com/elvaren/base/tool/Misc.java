package com.elvaren.base.tool;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常用的静态工具: 空串判断, 类型转换, MD5, 日期解析与格式化。
 */
public final class Misc {

    public static final Logger _Logger = LoggerFactory.getLogger(Misc.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Tried in this order. Server times are "yyyy-MM-dd HH:mm:ss"; "yyyyMMdd" and "HH:mm:ss" are
     * also passed by the code.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd", "HH:mm:ss"};

    private Misc() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 32 lower-case hex characters of the MD5 of the UTF-8 bytes. Used for cache file names and
     * stored keys, so it must stay stable. null is hashed as "".
     */
    public static String md5Hash(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(toString(str).getBytes(UTF8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * null gives "".
     */
    public static String toString(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    /**
     * Decodes the bytes as UTF-8 (push payloads). null gives "".
     */
    public static String toString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, UTF8);
    }

    public static int toInt(String str) {
        return toInt(str, 0);
    }

    /**
     * def when str is null or not an integer.
     */
    public static int toInt(String str, int def) {
        if (str == null) {
            return def;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * def when str is null or not a number.
     */
    public static double toDouble(String str, double def) {
        if (str == null) {
            return def;
        }
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Local time. Returns null for null, "" or a string none of DATE_PATTERNS can read.
     */
    public static Date parseDate(String str) {
        if (isEmpty(str)) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(str);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * yyyyMMddHHmmss in GMT.
     */
    public static String formatCompactGMT(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /**
     * yyyy-MM-dd HH:mm:ss in local time.
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * An empty list gives "".
     */
    public static String componentsJoinedByString(List<String> list, String sep) {
        return Utils.joinList(list, sep);
    }
}
