// Stand-in for the host platform: an operation run from a form; the source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        this(operateKey, OperateOption.create());
    }

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
