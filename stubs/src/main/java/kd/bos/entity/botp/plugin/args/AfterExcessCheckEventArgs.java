// Stand-in for the host platform: the excess check of a source row; a plug-in may flag excess with a message, which stops the operation.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class AfterExcessCheckEventArgs extends RowEventArgs {

    private boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(BillEntityType srcSubMainType, DynamicObject srcActiveRow, DynamicObject targetActiveRow) {
        super(srcSubMainType, srcActiveRow, targetActiveRow);
    }

    public boolean isExcess() {
        return excess;
    }

    public void setExcess(boolean excess) {
        this.excess = excess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
