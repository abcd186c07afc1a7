package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Material (bd_materialinventoryinfo) settings.
 */
public class MaterialHelper {

    private MaterialHelper() {
    }

    /** Whether the expiry date is computed from the produce date (fromProduceDate) or the produce date from the expiry date. */
    public static boolean isCalShelflife(DynamicObject materialInvInfo, boolean fromProduceDate) {
        return materialInvInfo.getBoolean(fromProduceDate ? "calexpirydate" : "calproducedate");
    }
}
