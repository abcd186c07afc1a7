package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;

/**
 * Builds the balance-inventory advices of requirement-apply rows to be bought or outsourced (advice type A or F).
 */
public class BalanceInvWbGenUnMatchAdvice {

    public void reqGenUnMatchBalanceAdvise(List<DynamicObject> rows, BalanceInventoryScheme scheme, BalanceInvGenResult result) {
        BalanceInvWbGenMatchAdvice.genAdvices(rows, scheme, result, true);
    }
}
