package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

/**
 * Whether an entity defines a field.
 */
public class MetaDataHelper {

    private MetaDataHelper() {
    }

    /** The entry of the form's entity defines the field. */
    public static boolean isExistField(IDataModel model, String entryKey, String fieldKey) {
        IDataEntityProperty entry = model.getDataEntityType().getProperty(entryKey);
        return entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(fieldKey) != null;
    }

    /** The bill's entry defines the field. */
    public static boolean isExistField(DynamicObject bill, String entryKey, String fieldKey) {
        return isExistField((EntityType) bill.getDataEntityType(), entryKey, fieldKey);
    }

    private static boolean isExistField(EntityType type, String entryKey, String fieldKey) {
        IDataEntityProperty entry = type.getProperty(entryKey);
        return entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(fieldKey) != null;
    }

    /** The form's entity defines the field on its head or an entry. */
    public static boolean isExistField(IDataModel model, String fieldKey) {
        return isExistField(model.getDataEntityType(), fieldKey);
    }

    /** The bill's entity defines the field on its head or an entry. */
    public static boolean isExistField(DynamicObject bill, String fieldKey) {
        return ((EntityType) bill.getDataEntityType()).findProperty(fieldKey) != null;
    }

    public static boolean isExistField(MainEntityType type, String fieldKey) {
        return type.findProperty(fieldKey) != null;
    }
}
