package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Sales-out row values that belong to the row's material: a row whose material changes is no longer part of a kit.
 */
public class MaterialChangeHelper {

    private MaterialChangeHelper() {
    }

    public static void changeMaterial(IDataModel model, DynamicObject material, int row) {
        if (model.getDataEntityType().findProperty("kitproducttype") == null) {
            return;
        }
        DataChangeHelper.setValue(model, "kitproducttype", "", row, false);
        DataChangeHelper.setValue(model, "pricemodel", "", row, false);
        DataChangeHelper.setValue(model, "kitpid", 0L, row, false);
    }
}
