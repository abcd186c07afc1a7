// Stand-in for the host platform: the view of an open bill.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;

public interface BillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
