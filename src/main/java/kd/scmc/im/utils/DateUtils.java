package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Date addOneDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }
}
