package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Business types (bd_biztype, entry billentity: billform) and the bill types that use them (bos_billtype, entry
 * biztypeentry: biztype, isdefault).
 */
public class BizTypeHelper {

    private BizTypeHelper() {
    }

    private static DynamicObject load(Object billTypeId) {
        return billTypeId == null ? null : BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
    }

    /** The bill type's default business type (its first one when none is marked default); null when it has none. */
    public static DynamicObject getBizTypeByBillType(String formId, DynamicObject billType) {
        DynamicObject type = billType == null ? null : load(billType.getPkValue());
        DynamicObject first = null;
        for (DynamicObject row : type == null ? new ArrayList<DynamicObject>() : type.getDynamicObjectCollection("biztypeentry")) {
            if (row.getBoolean("isdefault")) {
                return row.getDynamicObject("biztype");
            }
            first = first == null ? row.getDynamicObject("biztype") : first;
        }
        return first;
    }

    /** The business types bound to the entity. */
    public static List<DynamicObject> getBizTypeByEntityID(String formId) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bd_biztype", "id",
                new QFilter("billentity.billform", "=", formId).toArray())));
    }

    /** The business type of the list that the bill type uses (its default first); null when none. */
    public static DynamicObject getBillType(String formId, List<DynamicObject> bizTypes, DynamicObject billType) {
        DynamicObject preferred = getBizTypeByBillType(formId, billType);
        List<Object> ids = getBizTypeIds(billType == null ? null : billType.getPkValue(), formId);
        DynamicObject found = null;
        for (DynamicObject bizType : bizTypes) {
            if (preferred != null && preferred.getPkValue().equals(bizType.getPkValue())) {
                return bizType;
            }
            found = found == null && ids.contains(bizType.getPkValue()) ? bizType : found;
        }
        return found;
    }

    /** The ids of the bill type's business types, in a list the caller may change. */
    public static List<Object> getBizTypeIds(Object billTypeId, String formId) {
        List<Object> ids = new ArrayList<>();
        DynamicObject type = load(billTypeId);
        for (DynamicObject row : type == null ? new ArrayList<DynamicObject>() : type.getDynamicObjectCollection("biztypeentry")) {
            ids.add(row.get("biztype_id"));
        }
        return ids;
    }

    /** The material types (bd_material.materialtype) of the business category (bd_bizcategory, entry materialtypeentry). */
    public static List<String> getMaterialQFilterByBizCategory(String bizCategory) {
        List<String> types = new ArrayList<>();
        for (DynamicObject category : BusinessDataServiceHelper.load("bd_bizcategory", "id", new QFilter("number", "=", bizCategory).toArray())) {
            for (DynamicObject row : category.getDynamicObjectCollection("materialtypeentry")) {
                types.add(row.getString("materialtype"));
            }
        }
        return types;
    }
}
