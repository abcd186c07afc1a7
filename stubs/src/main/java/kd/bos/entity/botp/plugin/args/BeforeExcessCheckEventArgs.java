// Stand-in for the host platform: before the source row written back is checked for excess.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class BeforeExcessCheckEventArgs extends RowEventArgs {

    public BeforeExcessCheckEventArgs(BillEntityType srcSubMainType, DynamicObject srcActiveRow, DynamicObject targetActiveRow) {
        super(srcSubMainType, srcActiveRow, targetActiveRow);
    }
}
