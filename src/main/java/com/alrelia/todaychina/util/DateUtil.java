/*
 * Converts between epoch milliseconds and date strings in several fixed patterns. Three formatters
 * are shared static instances reused on every call; the other methods build a fresh formatter each
 * time. On a parse failure, toTime throws an unchecked exception, while toLong and
 * discoveryTimeStringToLong return 0.
 */
package com.alrelia.todaychina.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static int ONE_DAY_IN_MILLIS = (24 * 60 * 60 * 1000);
    static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    static SimpleDateFormat discoveryFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    static SimpleDateFormat commonFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static long addDay(long time, int dayNum) {
        // Subtracts, so a positive dayNum moves earlier: addDay(t, 2) gives t − 172800000. The
        // cast to long happens before the multiply, which keeps large day counts from overflowing
        // int.
        return time - (long) ONE_DAY_IN_MILLIS * dayNum;
    }

    public static long toTime(String dateString){
        try {
            return format.parse(dateString).getTime();
        } catch (ParseException e) {
            // The ParseException is wrapped in an unchecked exception, so callers are not forced
            // to catch it.
            throw new RuntimeException("format wrong");
        }
    }

    public static long toLong(String dateString){
        long longTime = 0;
        try {
            longTime=commonFormat.parse(dateString).getTime();
        }catch (Exception e){

        }
        // Stays 0 when parsing fails, so 0 is the failure value.
        return longTime;
    }

    public static long toTime(int year, int month, int day){
        String time = null;
        // Pads the month and day to two digits, so (2020, 3, 7) builds "2020-03-07"; the month is
        // 1-based because the pattern uses MM.
        time = (month > 9 ? "-" + month : "-0" + month);
        time += (day > 9 ? "-" +day : "-0" + day);

        return toTime(year + time);
    }

    public static String toString(long time){
        return  format.format(new Date(time));
    }

    public static String toSlashedString(long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return  format.format(new Date(time));
    }
    public static String toSlashedDay(long time){
        SimpleDateFormat format = new SimpleDateFormat("MM/dd");
        return format.format(new Date(time));
    }
    public static String toDiscoveryTimeString(long time){
        // Formatting a Long treats it as epoch milliseconds.
        return discoveryFormat.format(time);
    }

    public static long discoveryTimeStringToLong(String discoveryTime){
        long longTime = 0;
        try {
            longTime=discoveryFormat.parse(discoveryTime).getTime();
        }catch (Exception e){

        }
        // Returns 0 for text that does not match "yyyy/MM/dd HH:mm".
        return longTime;
    }

    public static String toCollectDateString(long time){
        SimpleDateFormat collectTime= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return collectTime.format(new Date(time));
    }
}
