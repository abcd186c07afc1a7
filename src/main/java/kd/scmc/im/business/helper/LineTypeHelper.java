package kd.scmc.im.business.helper;

import java.util.Collections;

import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;

/**
 * Line types of business types.
 */
public class LineTypeHelper {

    private LineTypeHelper() {
    }

    /** The business type's default line type; null when it has none. */
    public static Long getDefaultLineType(Long bizTypeId) {
        LineTypeParam param = BillTypeMaterialHelper.getLineTypeByBillType(Collections.singletonList(bizTypeId)).get(bizTypeId);
        return param == null ? null : param.getDeafaultLineType();
    }
}
