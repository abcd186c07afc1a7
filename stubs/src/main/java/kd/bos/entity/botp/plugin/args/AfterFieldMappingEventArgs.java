// Stand-in for the host platform: convert event args with the targets after the rule's field map.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends ConvertPluginEventArgs {

    public AfterFieldMappingEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, ExtendedDataEntitySet targets) {
        super(fldProperties, sourceRows, targets);
    }
}
