package kd.scmc.im.business.helper;

import java.util.Collections;
import java.util.Map;

import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;

/**
 * Line types of business types.
 */
public class LineTypeHelper {

    private LineTypeHelper() {
    }

    /** The default line type of the business type; null when it has none. */
    public static Long getDefaultLineType(Long bizTypeId) {
        Map<Long, LineTypeParam> params = BillTypeMaterialHelper.getLineTypeByBillType(Collections.singletonList(bizTypeId));
        LineTypeParam param = params.get(bizTypeId);
        return param == null ? null : param.getDeafaultLineType();
    }
}
