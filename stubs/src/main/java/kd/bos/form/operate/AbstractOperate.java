// Stand-in for the host platform: the base of an operation run from a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public abstract String getOperateKey();
}
