// Stand-in for the host platform: a property (field or entry) of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();

    /** Stand-in only: the field's name stands for its display name. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
