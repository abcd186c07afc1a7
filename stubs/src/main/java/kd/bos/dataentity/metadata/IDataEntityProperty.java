// Stand-in for the host platform: a property (field or entry) of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();
}
