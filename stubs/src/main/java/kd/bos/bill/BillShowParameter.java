// Stand-in for the host platform: opens a bill form, on the stored bill of the given id.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {

    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    /** The bill opens in that status: viewing also sets the form's operation status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus == BillOperationStatus.VIEW) {
            setStatus(OperationStatus.VIEW);
        }
    }
}
