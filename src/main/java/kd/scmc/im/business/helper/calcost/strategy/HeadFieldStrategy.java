/*
 * Collects the top-level properties of a bill type that pass isAllowed, the test
 * EntryFieldStrategy also applies to entry fields.
 */
package kd.scmc.im.business.helper.calcost.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The header fields of a bill whose property type is one of the allowed ones.
 */
public class HeadFieldStrategy implements FieldStrategy {

    private final IDataEntityProperty[] allowedPropTypes;

    public HeadFieldStrategy(IDataEntityProperty[] allowedPropTypes) {
        this.allowedPropTypes = allowedPropTypes;
    }

    @Override
    public List<IDataEntityProperty> getFields(MainEntityType billType) {
        List<IDataEntityProperty> fields = new ArrayList<>();
        // Top-level properties include the entries themselves, so an entry passes when its class
        // is allowed.
        for (IDataEntityProperty p : billType.getProperties()) {
            if (isAllowed(p, allowedPropTypes)) {
                fields.add(p);
            }
        }
        return fields;
    }

    /**
     * Each array element is a type sample, matched by its runtime class. isInstance also accepts
     * subclasses, so a base-class sample admits all its subtypes. An empty array admits nothing.
     */
    static boolean isAllowed(IDataEntityProperty p, IDataEntityProperty[] allowed) {
        for (IDataEntityProperty type : allowed) {
            if (type.getClass().isInstance(p)) {
                return true;
            }
        }
        return false;
    }
}
