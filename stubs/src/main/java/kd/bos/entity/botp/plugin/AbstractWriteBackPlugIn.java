// Stand-in for the host platform: base of a write-back plug-in; every event does nothing by default.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public abstract class AbstractWriteBackPlugIn {

    private BillEntityType targetSubMainType;
    private String opType;

    /** Called by the write-back runner before the first event: the target's type and the operation ("Audit", "UnAudit", "Cancel"). */
    public void initialize(BillEntityType targetSubMainType, String opType) {
        this.targetSubMainType = targetSubMainType;
        this.opType = opType;
    }

    public BillEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public String getOpType() {
        return opType;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }

    public void finishWriteBack(FinishWriteBackEventArgs e) {
    }
}
