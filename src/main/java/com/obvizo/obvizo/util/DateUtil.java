/*
 * Parses timestamps given as millisecond strings, and formats or compares them. Every method goes
 * through toLong, so bad input acts like the epoch instead of throwing.
 */
package com.obvizo.obvizo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Every input is a millisecond string (the server's seconds + "000"); an unparsable
 * one such as "null000" counts as 0.
 */
public class DateUtil {

    public static long toLong(String ms) {
        try {
            return Long.parseLong(ms.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String format(String ms) {
        return format(ms, "yyyy-MM-dd");
    }

    public static String format(String ms, String pattern) {
        // Formats in the device's time zone, with Chinese locale symbols.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(toLong(ms)));
    }

    /** The local day number (days since 1970-01-01 in this time zone): the one day key. */
    public static long getDay(String ms) {
        long t = toLong(ms);
        // Adds the zone offset at that instant before dividing by the ms in a day, so each day
        // starts at local midnight. In UTC+8, t = 57,600,000 (16:00 UTC on day 0) becomes
        // 86,400,000, which is day 1.
        return (t + TimeZone.getDefault().getOffset(t)) / 86400000L;
    }

    public static boolean isSameDay(String ms1, String ms2) {
        return getDay(ms1) == getDay(ms2);
    }

    public static boolean isAfter(String ms1, String ms2) {
        return toLong(ms1) > toLong(ms2);
    }
}
