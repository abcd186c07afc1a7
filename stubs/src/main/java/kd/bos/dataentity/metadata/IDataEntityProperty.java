// Stand-in for the host platform: a property (field or entry) of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();

    /** The name shown for the field; the stand-in shows its key. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
