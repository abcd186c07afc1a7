/*
 * Guards decimal input: a value whose magnitude exceeds the shared maximum raises a business error
 * naming the field.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * Decimal checks.
 */
public class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    /** Refuses a value beyond the range a decimal field can store. */
    public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String key) {
        // The absolute value applies the limit to negative values too; a value equal to the
        // maximum passes.
        if (value.abs().compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”的值超出了允许的范围。", "BigDecimalUtils_0",
                    "scmc-im-business"), model.getProperty(key).getDisplayName()));
        }
    }
}
