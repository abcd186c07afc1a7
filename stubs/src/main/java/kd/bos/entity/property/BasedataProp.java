// Stand-in for the host platform: a field that refers to a base-data (or other) entity by id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String fieldType, String baseEntityId) {
        super(name, fieldType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The data-permission filter of the field's list: the stand-in's permission allows all, so no condition. */
    public FilterBuilder buildCoreFilter(IDataModel model) {
        return new FilterBuilder(null);
    }
}
