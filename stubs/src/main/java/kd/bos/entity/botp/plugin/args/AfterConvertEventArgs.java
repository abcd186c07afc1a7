// Stand-in for the host platform: convert event args with the finished targets before they are saved.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends ConvertPluginEventArgs {

    public AfterConvertEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows, ExtendedDataEntitySet targets) {
        super(fldProperties, sourceRows, targets);
    }
}
