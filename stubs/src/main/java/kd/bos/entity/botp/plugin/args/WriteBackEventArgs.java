// Stand-in for the host platform: a write-back event on source bills of one type.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class WriteBackEventArgs {

    private final BillEntityType srcSubMainType;
    private final DynamicObject[] srcDataEntities;

    public WriteBackEventArgs(BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        this.srcSubMainType = srcSubMainType;
        this.srcDataEntities = srcDataEntities;
    }

    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
