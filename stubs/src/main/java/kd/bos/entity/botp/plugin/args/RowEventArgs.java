// Stand-in for the host platform: a write-back event on one source row and the target row linked to it.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class RowEventArgs {

    private final BillEntityType srcSubMainType;
    private final DynamicObject srcActiveRow;
    private final DynamicObject targetActiveRow;

    public RowEventArgs(BillEntityType srcSubMainType, DynamicObject srcActiveRow, DynamicObject targetActiveRow) {
        this.srcSubMainType = srcSubMainType;
        this.srcActiveRow = srcActiveRow;
        this.targetActiveRow = targetActiveRow;
    }

    public BillEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }
}
