package kd.scmc.im.formplugin.balanceinv.workbenches;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The balance-inventory workbench's log (im_balanceinv_wblog): which step a workbench run is at and which run log it follows.
 */
public class BalanceInvWorkbenchLog {

    private BalanceInvWorkbenchLog() {
    }

    /** Moves the workbench log to the step and links the run log number. */
    public static void updateLogStatus(Long benchLogId, String logNumber, String step) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(benchLogId, "im_balanceinv_wblog");
        log.set("step", step);
        log.set("lognumber", logNumber);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
