package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Material master data and shelf life of inventory info.
 */
public class MaterialHelper {

    private MaterialHelper() {
    }

    /** The material master (bd_material) of an inventory-info record; null for none. */
    public static DynamicObject getMaterialByMatBiz(DynamicObject materialInvInfo) {
        return materialInvInfo == null ? null : materialInvInfo.getDynamicObject("masterid");
    }

    /** The dates are computed from each other: shelf life is managed and set with its unit. */
    public static boolean isCalShelflife(DynamicObject materialInvInfo, boolean fromProduceDate) {
        return materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr") && materialInvInfo.getInt("shelflife") > 0
                && !materialInvInfo.getString("shelflifeunit").isEmpty();
    }
}
