package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * Rounding of quantities to the precision of their unit.
 */
public class PrecisionAccountHelper {

    private PrecisionAccountHelper() {
    }

    /** The quantity rounded to the precision of the unit in unitField on that row, by its precisionaccount; unchanged without a unit. */
    public static BigDecimal dealWithprecision(IDataModel model, String unitField, int row, BigDecimal qty) {
        return dealWithprecision((DynamicObject) model.getValue(unitField, row), qty);
    }

    /** The quantity rounded to the unit's precision, by its precisionaccount; unchanged without a unit. */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        return qty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
    }
}
