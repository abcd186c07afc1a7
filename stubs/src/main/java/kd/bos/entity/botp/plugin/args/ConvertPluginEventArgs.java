// Stand-in for the host platform: what every convert event carries: the source field properties and the converted bills.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public abstract class ConvertPluginEventArgs {

    private final Map<String, DynamicProperty> fldProperties;
    private final List<DynamicObject> sourceRows;
    private ExtendedDataEntitySet targetExtDataEntitySet;

    protected ConvertPluginEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows,
            ExtendedDataEntitySet targetExtDataEntitySet) {
        this.fldProperties = fldProperties;
        this.sourceRows = sourceRows;
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    /** The source row's property for each source field key ("id", "billentry.id", "qty", ...). */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }
}
