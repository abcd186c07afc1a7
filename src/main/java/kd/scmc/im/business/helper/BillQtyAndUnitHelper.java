package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Unit rates of materials.
 */
public class BillQtyAndUnitHelper {

    private BillQtyAndUnitHelper() {
    }

    /** The rate from one unit of the material to another (box to piece: 12); null when they do not convert. */
    public static BigDecimal getUnitRateConv(Long materialMasterId, Long fromUnitId, Long toUnitId) {
        BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv(materialMasterId, fromUnitId, toUnitId, (Map<String, String>) null);
        return rate.signum() == 0 ? null : rate;
    }
}
