// Stand-in for the host platform: the outcome of a conversion, with the target bills it built (not saved).
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, String message) {
        this.targets = targets;
        this.message = message;
    }

    public boolean isSuccess() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }

    /** Stand-in only: the target bills, as the platform hands them out after a push. */
    public List<DynamicObject> getTargetDataObjects() {
        return targets;
    }
}
