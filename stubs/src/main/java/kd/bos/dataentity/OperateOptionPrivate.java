// Stand-in for the host platform: the option object the platform actually hands out, which also lists its variables.
package kd.bos.dataentity;

import java.util.Map;

public class OperateOptionPrivate extends OperateOption {

    public Map<String, String> getVariables() {
        return variables;
    }
}
