/*
 * Lists the fields of one named entry of a bill type that pass the same allowed-type test
 * HeadFieldStrategy uses. The entry is looked up again on each call, so one strategy serves any
 * bill type that has an entry with that key.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * The fields of one entry of a bill whose property type is one of the allowed ones.
 */
public class EntryFieldStrategy implements FieldStrategy {

    private final String entryKey;

    private final IDataEntityProperty[] allowedPropTypes;

    public EntryFieldStrategy(String entryKey, IDataEntityProperty[] allowedPropTypes) {
        this.entryKey = entryKey;
        this.allowedPropTypes = allowedPropTypes;
    }

    @Override
    public List<IDataEntityProperty> getFields(MainEntityType billType) {
        List<IDataEntityProperty> fields = new ArrayList<>();
        // A key that is missing, or that names a property that is not an entry, gives an empty
        // list rather than an error.
        IDataEntityProperty entry = billType.findProperty(entryKey);
        if (entry instanceof EntryProp) {
            // Only the properties of the entry's row type are tested, not header fields.
            for (IDataEntityProperty p : ((EntryProp)entry).getItemType().getProperties()) {
                if (HeadFieldStrategy.isAllowed(p, allowedPropTypes)) {
                    fields.add(p);
                }
            }
        }
        return fields;
    }
}
