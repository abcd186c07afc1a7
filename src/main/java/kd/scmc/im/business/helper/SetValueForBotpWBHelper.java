package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values of converted or written-back bills that an import would derive.
 */
public class SetValueForBotpWBHelper {

    private static final String[] REMAIN_FIELDS = {"remainreturn", "remainjoinprice", "unverify"};

    private SetValueForBotpWBHelper() {
    }

    /** On each purchase-in row the open quantities start at the row's quantity: remain*qty := qty, remain*baseqty := baseqty. */
    public static void purInSetValueByImport(DynamicObject purInBill) {
        for (DynamicObject row : purInBill.getDynamicObjectCollection("billentry")) {
            for (String field : REMAIN_FIELDS) {
                if (row.getDataEntityType().getProperty(field + "qty") != null) {
                    row.set(field + "qty", row.get("qty"));
                    row.set(field + "baseqty", row.get("baseqty"));
                }
            }
        }
    }
}
