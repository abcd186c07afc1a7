// Stand-in for the host platform: the metadata of a base-data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public BasedataField() {
        super("basedata");
    }

    protected BasedataField(String type) {
        super(type);
    }

    public void setBaseEntityId(String baseEntityId) {
        props.put("baseEntityId", baseEntityId);
    }

    public void setDisplayProp(String displayProp) {
        props.put("displayProp", displayProp);
    }
}
