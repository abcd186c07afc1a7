// Stand-in for the host platform: the result of an operation: success, the ids it worked on and its message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private final Map<String, String> customData = new HashMap<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Data an operation's service hands back to the form. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    /** The bill number of each object saved, by id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The operation's own errors (validators' messages aside). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> list = new ArrayList<>();
        for (IOperateInfo info : errors) {
            if (info instanceof OperateErrorInfo && validateResult.getValidateErrors().stream().noneMatch(v -> v.getAllErrorInfo().contains(info))) {
                list.add((OperateErrorInfo) info);
            }
        }
        return list;
    }
}
