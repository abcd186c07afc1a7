// Stand-in for the host platform: the audit operation run from a form.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {

    public Audit(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
