// Stand-in for the host platform: copies data objects (entries included); with clearPrimaryKeyValue the copies get no ids.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.utils.OrmUtils;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return OrmUtils.clone(source, onlyDbProperty, clearPrimaryKeyValue);
    }
}
