// Stand-in for the host platform: a field that refers to base data of the entity named by a type field of the same object.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String fieldType, String typePropName) {
        super(name, fieldType, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
