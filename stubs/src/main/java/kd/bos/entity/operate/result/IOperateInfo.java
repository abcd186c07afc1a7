// Stand-in for the host platform: one error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    /** The id of the object the message is about. */
    Object getPkValue();
}
