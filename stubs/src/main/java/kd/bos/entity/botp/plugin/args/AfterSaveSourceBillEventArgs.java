// Stand-in for the host platform: write-back event args: the written-back source bills have been saved.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class AfterSaveSourceBillEventArgs extends WriteBackEventArgs {

    public AfterSaveSourceBillEventArgs(BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        super(srcSubMainType, srcDataEntities);
    }
}
