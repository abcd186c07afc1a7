package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Metadata checks.
 */
public class MetaDataHelper {

    private MetaDataHelper() {
    }

    public static boolean isExistField(MainEntityType type, String field) {
        return type.findProperty(field) != null;
    }

    /** Whether the entry holds the field. */
    public static boolean isExistField(IDataModel model, String entryKey, String field) {
        IDataEntityProperty p = model.getDataEntityType().findProperty(field);
        return p != null && p.getParent() != null && entryKey.equals(p.getParent().getName());
    }
}
