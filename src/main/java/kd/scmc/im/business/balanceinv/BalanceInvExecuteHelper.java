/*
 * Static helpers for balance inventory runs: they load a scheme record by id, mark advices as
 * released when the scheme enables automatic output, and turn an exception into message text.
 * autoOutPut returns nothing and reports its outcome only through the StepResult passed to it.
 */
package kd.scmc.im.business.balanceinv;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;

/**
 * Runs of balance inventory: the scheme, and the release (output) of saved advices.
 */
public class BalanceInvExecuteHelper {

    private BalanceInvExecuteHelper() {
    }

    public static DynamicObject getBalanceSchemeInfo(Long schemeId) {
        return BusinessDataServiceHelper.loadSingle(schemeId, "im_balanceinv_scheme");
    }

    /** Releases the advices (outputstatus B) when the scheme says so; the step result tells whether it ran. */
    public static void autoOutPut(Set<Long> adviceIds, BalanceInventoryScheme scheme, StepResult result) {
        // A scheme without automatic output sets a false result with a message, and no advices are
        // loaded or changed.
        if (!scheme.isAutoOutPut()) {
            result.setStepResult(Boolean.FALSE);
            result.setDetailMsg(ResManager.loadKDString("方案未启用自动投放。", "BalanceInvExecuteHelper_0", "scmc-im-business"));
            return;
        }
        // Only outputstatus is loaded. Ids that match no advice are skipped, so the count in the
        // message covers only the advices actually loaded.
        DynamicObject[] advices = BusinessDataServiceHelper.load("im_balanceinv_advice", "outputstatus",
                new QFilter("id", "in", adviceIds).toArray());
        for (DynamicObject advice : advices) {
            advice.set("outputstatus", "B");
        }
        SaveServiceHelper.save(advices);
        result.setStepResult(Boolean.TRUE);
        result.setDetailMsg(ResManager.loadKDString("已投放利库建议：", "BalanceInvExecuteHelper_1", "scmc-im-business") + advices.length);
    }

    public static String getExceptionMessage(Exception e) {
        // An exception with no message is described by its class name instead.
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
}
