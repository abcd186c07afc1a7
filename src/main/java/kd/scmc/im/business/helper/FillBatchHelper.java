package kd.scmc.im.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Batch fill of an entry column: the focused cell's value goes into the rows below it (operation batchfillentry).
 */
public class FillBatchHelper {

    private FillBatchHelper() {
    }

    /** The fill button works only on a bill that is still being edited (status A). */
    public static void checkCancelBeforeBatchFill(IFormView view, BeforeItemClickEvent evt) {
        if (!"fillbatch".equals(view.getPageCache().get("batchBtn"))) {
            return;
        }
        if (!"A".equals(view.getModel().getValue("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("单据已提交，不能批量填充。", "FillBatchHelper_0", "scmc-im-business"));
            evt.setCancel(true);
        }
    }

    public static void batchFill(IFormView view) {
        view.invokeOperation("batchfillentry");
    }

    /** Rows without a material take no value, unless the material itself is filled. */
    public static void batchSetPredicate(IFormView view, BeforeBatchFillEntryArgs e) {
        if (!"material".equals(e.getProperty().getName())) {
            e.setBatchSetPredicate(row -> row.get("material") != null);
        }
    }

    /** The fill is over: the fill button is forgotten, so a later operation is not taken for a batch fill. */
    public static void afterBatchFillEntry(IFormView view, AbstractFormPlugin plugin) {
        view.getPageCache().remove("batchBtn");
    }

    /** Fills those fields of the sub-entry's rows below its current row with the current row's values. */
    public static void batchFill(IFormView view, String entryKey, String[] fields) {
        IDataModel model = view.getModel();
        int current = model.getEntryCurrentRowIndex(entryKey);
        for (int row = current + 1; current >= 0 && row < model.getEntryRowCount(entryKey); row++) {
            for (String field : fields) {
                model.setValue(field, model.getValue(field, current), row);
            }
        }
        view.updateView(entryKey);
    }
}
