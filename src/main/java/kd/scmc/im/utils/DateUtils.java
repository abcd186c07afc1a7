/*
 * Date helpers in the JVM's default time zone: truncate to midnight, add a calendar day, format as
 * a date text.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic.
 * Date utilities.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** 00:00:00.000 of the day. */
    public static Date getDayStartTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Adds one calendar day and keeps the time of day. Across a daylight-saving change the result
     * may be 23 or 25 hours later.
     */
    public static Date addOneDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The date as yyyy-MM-dd; blank for none. */
    public static String getDateString(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
