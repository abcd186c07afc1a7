package kd.scmc.im.business.helper;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * Batch fill of a bill's entry (billentry): the edited cell's value copied into the other rows.
 */
public class FillBatchHelper {

    private FillBatchHelper() {
    }

    /** Batch fill needs a bill being edited (status A) with at least two rows. */
    public static void checkCancelBeforeBatchFill(IFormView view, BeforeItemClickEvent evt) {
        IDataModel model = view.getModel();
        if (!"A".equals(model.getValue("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("单据不是暂存状态，不能批量填充。", "FillBatchHelper_0", "scmc-im-business"));
            evt.setCancel(true);
        } else if (model.getEntryRowCount("billentry") < 2) {
            view.showTipNotification(ResManager.loadKDString("至少需要两行分录才能批量填充。", "FillBatchHelper_1", "scmc-im-business"));
            evt.setCancel(true);
        }
    }

    public static void batchFill(IFormView view) {
        view.invokeOperation("batchfillentry");
    }

    /** Rows without a material get no value, except the material and line type themselves. */
    public static void batchSetPredicate(IFormView view, BeforeBatchFillEntryArgs e) {
        String field = e.getProperty().getName();
        if (!"material".equals(field) && !"linetype".equals(field)) {
            e.setBatchSetPredicate(row -> row.get("material") != null);
        }
    }

    /** Ends the batch fill started from the button: forgets the button and redraws the entry. */
    public static void afterBatchFillEntry(IFormView view, AbstractBillPlugIn plugin) {
        view.getPageCache().remove("batchBtn");
        view.updateView("billentry");
    }
}
