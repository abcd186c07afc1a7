// Stand-in for the host platform: a flex field (auxiliary properties) referring to a flex entity.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    public FlexProp(String name, String fieldType, String baseEntityId) {
        super(name, fieldType, baseEntityId);
    }
}
