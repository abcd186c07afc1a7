package kd.scmc.im.utils;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Field checks.
 */
public class FieldUtils {

    private FieldUtils() {
    }

    /** The form's entity defines the field on its head or an entry. */
    public static boolean isExistField(IDataModel model, String fieldKey) {
        return model.getDataEntityType().findProperty(fieldKey) != null;
    }
}
