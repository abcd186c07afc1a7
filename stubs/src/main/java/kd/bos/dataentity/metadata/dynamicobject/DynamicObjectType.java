// Stand-in for the host platform: the type of a DynamicObject, with its named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Lookup tries an exact, then a case-blind name; registering sets the property's parent.
 */
public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void registerSimpleProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }
}
