// Stand-in for the host platform: write-back event args: the source bills have been read.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class AfterReadSourceBillEventArgs extends WriteBackEventArgs {

    public AfterReadSourceBillEventArgs(BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        super(srcSubMainType, srcDataEntities);
    }
}
