// Stand-in for the host platform: an operation run from a form; the source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey) {
        this(operateKey, OperateOption.create());
    }

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
