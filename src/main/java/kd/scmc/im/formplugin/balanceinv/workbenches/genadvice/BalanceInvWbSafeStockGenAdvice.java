package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;

/**
 * Builds the balance-inventory advices of safe-stock record rows (advice type A or F).
 */
public class BalanceInvWbSafeStockGenAdvice {

    public void safeStockGenBalanceAdvise(List<DynamicObject> rows, BalanceInventoryScheme scheme, BalanceInvGenResult result) {
        BalanceInvWbGenMatchAdvice.genAdvices(rows, scheme, result, false);
    }
}
