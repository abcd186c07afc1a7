package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Expiry and production dates from shelf life.
 */
public class ShelfLifeDateUtil {

    private ShelfLifeDateUtil() {
    }

    /** Days added to the computed expiry: "1" (expires the day before) gives -1, other modes 0. */
    public static int getCalculationForEnddateNum(DynamicObject materialInvInfo) {
        return "1".equals(materialInvInfo.getString("calculationforenddate")) ? -1 : 0;
    }

    /**
     * The date shelflife units (day, month, year) after base, moved by offset days; a negative shelflife goes back
     * from an expiry to its production date, undoing the offset.
     */
    public static Date shelflifeDateCal(String shelflifeUnit, int shelflife, Date base, String calculationForEndDate, int offset) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        if (shelflife < 0) {
            c.add(Calendar.DATE, -offset);
        }
        c.add("year".equals(shelflifeUnit) ? Calendar.YEAR : "month".equals(shelflifeUnit) ? Calendar.MONTH : Calendar.DATE, shelflife);
        if (shelflife >= 0) {
            c.add(Calendar.DATE, offset);
        }
        return c.getTime();
    }

    /** As the 5-argument form, the offset following the end-date calculation method ("1": the day before, else none). */
    public static Date shelflifeDateCal(String shelflifeUnit, int shelflife, Date base, String calculationForEndDate) {
        return shelflifeDateCal(shelflifeUnit, shelflife, base, calculationForEndDate, "1".equals(calculationForEndDate) ? -1 : 0);
    }

    /** The first day of the near-expiry warning: the expiry date less the warning lead (in leadTimeUnit). */
    public static Date getDateOfOverdue(String leadTimeUnit, int overdueDays, Date expiryDate) {
        return shelflifeDateCal(leadTimeUnit, -overdueDays, expiryDate, null, 0);
    }
}
