// Stand-in for the host platform: an amount of the target row has been written back to a field of the source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

public class AfterCommitAmountEventArgs extends RowEventArgs {

    private final WriteBackRuleElement rule;
    private final String srcFieldKey;

    public AfterCommitAmountEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, String srcFieldKey,
            DynamicObject srcActiveRow, DynamicObject targetActiveRow) {
        super(srcSubMainType, srcActiveRow, targetActiveRow);
        this.rule = rule;
        this.srcFieldKey = srcFieldKey;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }
}
