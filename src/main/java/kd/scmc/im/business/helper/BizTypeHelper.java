package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Business types (bd_biztype) of bill types (bos_billtype, entry biztypeentry) and business categories.
 */
public class BizTypeHelper {

    private BizTypeHelper() {
    }

    /** The business types of every bill type of the form. */
    public static List<DynamicObject> getBizTypeByEntityID(String formId) {
        List<DynamicObject> bizTypes = new ArrayList<>();
        for (DynamicObject billType : BusinessDataServiceHelper.load("bos_billtype", "id,biztypeentry.biztype", new QFilter("billformid", "=", formId).toArray())) {
            for (DynamicObject row : billType.getDynamicObjectCollection("biztypeentry")) {
                if (row.getDynamicObject("biztype") != null) {
                    bizTypes.add(row.getDynamicObject("biztype"));
                }
            }
        }
        return bizTypes;
    }

    /** The bill type's default business type when it is among bizTypes; else null. */
    public static DynamicObject getBillType(String formId, List<DynamicObject> bizTypes, DynamicObject billType) {
        DynamicObject bizType = getBizTypeByBillType(formId, billType);
        for (DynamicObject candidate : bizTypes) {
            if (bizType != null && candidate.getPkValue().equals(bizType.getPkValue())) {
                return candidate;
            }
        }
        return null;
    }

    /** The business type the bill type sets by default (its row marked isdefault, else its first); null when it links none. */
    public static DynamicObject getBizTypeByBillType(String formId, DynamicObject billType) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(billType.getPkValue(), "bos_billtype");
        DynamicObject first = null;
        for (DynamicObject row : stored == null ? new ArrayList<DynamicObject>() : stored.getDynamicObjectCollection("biztypeentry")) {
            DynamicObject bizType = row.getDynamicObject("biztype");
            if (bizType != null && row.getBoolean("isdefault")) {
                return bizType;
            }
            first = first == null ? bizType : first;
        }
        return first;
    }

    /** The ids of the business types linked to the bill type; null when it links none (no limit). */
    public static List<Object> getBizTypeIds(Object billTypePk, String formId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypePk, "bos_billtype");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : billType == null ? new ArrayList<DynamicObject>() : billType.getDynamicObjectCollection("biztypeentry")) {
            if (row.getLong("biztype") != 0L) {
                ids.add(row.getLong("biztype"));
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    /** The material types (bd_material.materialtype) a business category (bd_bizcategory) allows; empty for no limit. */
    public static List<String> getMaterialQFilterByBizCategory(String bizCategory) {
        List<String> types = new ArrayList<>();
        DynamicObject category = BusinessDataServiceHelper.loadSingle("bd_bizcategory", new QFilter("number", "=", bizCategory).toArray());
        if (category != null) {
            for (DynamicObject row : category.getDynamicObjectCollection("materialtypeentry")) {
                types.add(row.getString("materialtype"));
            }
        }
        return types;
    }
}
