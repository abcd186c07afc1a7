package kd.scmc.im.helper;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Day counts between dates.
 */
public class DaysCalcHelper {

    private DaysCalcHelper() {
    }

    /** Calendar days from one date to the other, as seen in the zone (negative when to is earlier). */
    public static int differentDays(Date from, Date to, ZoneId zone) {
        return (int) ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(), to.toInstant().atZone(zone).toLocalDate());
    }
}
