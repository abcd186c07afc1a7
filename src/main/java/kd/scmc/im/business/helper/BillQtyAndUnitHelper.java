package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Unit rates of materials.
 */
public class BillQtyAndUnitHelper {

    private BillQtyAndUnitHelper() {
    }

    /**
     * The rate from one unit of the material to another (box to piece: 12), through the material's base unit when the
     * two do not convert directly (box to kg: box to piece times piece to kg); zero when they do not convert (a row without
     * a second unit has no second-unit quantity).
     */
    public static BigDecimal getUnitRateConv(Long materialMasterId, Long fromUnitId, Long toUnitId) {
        BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv(materialMasterId, fromUnitId, toUnitId, (Map<String, String>) null);
        if (rate.signum() == 0 && materialMasterId != null && fromUnitId != null && toUnitId != null) {
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialMasterId, "bd_material");
            Object baseUnitId = material == null ? null : material.get("baseunit_id");
            if (baseUnitId instanceof Long) {
                rate = BillUnitAndQtytHelper.getUnitRateConv(materialMasterId, fromUnitId, (Long) baseUnitId, (Map<String, String>) null)
                        .multiply(BillUnitAndQtytHelper.getUnitRateConv(materialMasterId, (Long) baseUnitId, toUnitId, (Map<String, String>) null));
            }
        }
        return rate;
    }
}
