// Stand-in for the host platform: the submit operation run from a form.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {

    public Submit(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
