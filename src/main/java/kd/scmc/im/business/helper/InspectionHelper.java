package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Rows drawn from an inspection.
 */
public class InspectionHelper {

    private InspectionHelper() {
    }

    /** On a drawn bill, the quantity of rows drawn from an inspection bill (im_invinspectbill) is fixed by its result. */
    public static void handleQtyEnable(IDataModel model, IFormView view, Long billId) {
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            boolean inspected = "im_invinspectbill".equals(model.getEntryRowEntity("billentry", row).getString("srcbillentity"));
            view.setEnable(!inspected, row, "qty");
        }
    }
}
