package kd.scmc.im.business.helper.directTran;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Direct transfers between orgs.
 */
public class InvDirectTranHelper {

    private InvDirectTranHelper() {
    }

    /** A transfer out of one org into another (outorg and org both set and different). */
    public static boolean isSupplyTrans(DynamicObject bill) {
        if (bill.getDataEntityType().getProperty("outorg") == null) {
            return false;
        }
        Object out = bill.get("outorg_id");
        Object in = bill.get("org_id");
        return out != null && in != null && !out.equals(in);
    }

    /** The entry's buttons of a cross-org transfer (add and delete row). */
    public static void setEntryButtonEnable(IFormView view, boolean enable) {
        view.setEnable(enable, "addrow", "deleterow");
    }
}
