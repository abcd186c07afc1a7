package kd.scmc.im.business.helper.linetype;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Relations of bill types, business types (bd_biztype, entry linetypeentry) and line types.
 */
public class BillTypeMaterialHelper {

    private BillTypeMaterialHelper() {
    }

    /** Per business type id with line types: the line types it relates to and its default one. */
    public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypeIds) {
        Map<Long, LineTypeParam> params = new HashMap<>();
        for (DynamicObject bizType : BusinessDataServiceHelper.load("bd_biztype", "id,linetypeentry.linetype,linetypeentry.isdefault", new QFilter("id", "in", bizTypeIds).toArray())) {
            LineTypeParam param = new LineTypeParam();
            for (DynamicObject row : bizType.getDynamicObjectCollection("linetypeentry")) {
                param.getLineTypeIds().add(row.getLong("linetype"));
                if (row.getBoolean("isdefault")) {
                    param.setDeafaultLineType(row.getLong("linetype"));
                }
            }
            if (!param.getLineTypeIds().isEmpty()) {
                params.put(bizType.getLong("id"), param);
            }
        }
        return params;
    }

    /**
     * The material filters of the line type: [0] holds the id of its service attribute (bd_linetype.serviceattribute),
     * which materials must carry; null when the line type asks for none.
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean onInventoryInfo) {
        DynamicObject lineType = lineTypeId == null ? null : BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
        if (lineType == null || lineType.getLong("serviceattribute") == 0L) {
            return null;
        }
        return new QFilter[] {new QFilter("serviceattribute", "=", lineType.getLong("serviceattribute"))};
    }

    /** {billTypeId: {"biztypeids": Set of the business types related to the bill type}}; empty when it has none. */
    public static Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
        Map<Long, JSONObject> result = new HashMap<>();
        DynamicObject billType = billTypeId == null ? null : BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
        if (billType == null) {
            return result;
        }
        Set<Long> bizTypeIds = new LinkedHashSet<>();
        for (DynamicObject row : billType.getDynamicObjectCollection("biztypeentry")) {
            bizTypeIds.add(row.getLong("biztype"));
        }
        if (!bizTypeIds.isEmpty()) {
            JSONObject json = new JSONObject();
            json.put("biztypeids", bizTypeIds);
            result.put(billTypeId, json);
        }
        return result;
    }
}
