// Stand-in for the host platform: a field that refers to a base-data (or other) entity by id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private String displayProp;
    private DynamicProperty refIdProp;
    private String refIdPropName;

    public BasedataProp(String name, String fieldType, String baseEntityId) {
        super(name, fieldType);
        this.baseEntityId = baseEntityId;
    }

    /** A reference field built at run time; its entity is set afterwards. */
    public BasedataProp() {
        super(null, "basedata");
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Stand-in only: the referenced type comes from the metadata of the base entity. */
    public void setComplexType(MainEntityType complexType) {
    }

    /** Stand-in only: an org field's function is not checked. */
    public void setOrgFunc(String orgFunc) {
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The data-permission filter of the field's list: the stand-in's permission allows all, so no condition. */
    public FilterBuilder buildCoreFilter(IDataModel model) {
        return new FilterBuilder(null);
    }
}
