// Stand-in for the host platform: convert event args with the source rows read for the push.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterGetSourceDataEventArgs extends ConvertPluginEventArgs {

    public AfterGetSourceDataEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, ExtendedDataEntitySet targets) {
        super(fldProperties, sourceRows, targets);
    }
}
