package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * Rounds a quantity to the precision of its unit, the way the unit's precisionaccount says.
 */
public class PrecisionAccountHelper {

    private PrecisionAccountHelper() {
    }

    /** The quantity at the unit's precision; unchanged when there is no unit or quantity. */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        String account = unit.getString("precisionaccount");
        return qty.setScale(unit.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(account == null || account.isEmpty() ? 0 : Integer.parseInt(account)));
    }

    /** The same with the unit read from that field of the row. */
    public static BigDecimal dealWithprecision(IDataModel model, String unitKey, int row, BigDecimal qty) {
        return dealWithprecision((DynamicObject) model.getValue(unitKey, row), qty);
    }
}
