package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Shelf-life dates of a material (bd_materialinventoryinfo): shelflifeunit and leadtimeunit "1" day, "2" month,
 * "3" year; calculationforenddate "1" produce date plus shelf life, "2" that date moved to its month's end;
 * enddatenum days added after the shelf life.
 */
public class ShelfLifeDateUtil {

    private ShelfLifeDateUtil() {
    }

    /** Days added to the end of the shelf life (e.g. -1: the last day is the day before). */
    public static int getCalculationForEnddateNum(DynamicObject materialInvInfo) {
        return materialInvInfo.getInt("enddatenum");
    }

    /**
     * The expiry date from a produce date, or with a negative shelf life the produce date from an expiry date.
     */
    public static Date shelflifeDateCal(String unit, int shelfLife, Date from, String calcForEndDate, int calcNum) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        if (shelfLife < 0) {
            c.add(Calendar.DAY_OF_MONTH, -calcNum);
            add(c, unit, shelfLife);
            return c.getTime();
        }
        add(c, unit, shelfLife);
        c.add(Calendar.DAY_OF_MONTH, calcNum);
        if ("2".equals(calcForEndDate)) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return c.getTime();
    }

    /** The first day of the near-expiry warning: the expiry date less the warning lead. */
    public static Date getDateOfOverdue(String leadTimeUnit, int warnDays, Date expiry) {
        Calendar c = Calendar.getInstance();
        c.setTime(expiry);
        add(c, leadTimeUnit, -warnDays);
        return c.getTime();
    }

    private static void add(Calendar c, String unit, int amount) {
        c.add("3".equals(unit) ? Calendar.YEAR : "2".equals(unit) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, amount);
    }
}
