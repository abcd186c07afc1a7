package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Farm products: materials whose input tax is deducted at a set rate.
 */
public class FarmProductsHelper {

    private FarmProductsHelper() {
    }

    /** Each row of a farm-product material (masterid.isfarmproduct) takes the material's deductible rate. */
    public static void setDeductibleRate(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (row.getDataEntityType().getProperty("deductiblerate") == null) {
                return;
            }
            DynamicObject material = row.getDynamicObject("material");
            if (material != null && Boolean.TRUE.equals(material.get("masterid.isfarmproduct"))) {
                row.set("deductiblerate", material.get("masterid.deductiblerate"));
            }
        }
    }
}
