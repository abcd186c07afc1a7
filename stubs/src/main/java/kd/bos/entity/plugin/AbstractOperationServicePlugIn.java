// Stand-in for the host platform: base of an operation's server-side plug-in; it works on the operation's data
// and may hand data back in the operation result.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperationResult operationResult;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
