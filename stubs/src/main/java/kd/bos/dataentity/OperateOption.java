// Stand-in for the host platform: the options (named text variables) an operation or a push runs with.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDException;

public class OperateOption {

    protected final Map<String, String> variables = new LinkedHashMap<>();

    protected OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOptionPrivate();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    /** The variable's value; a variable that was never set is an error. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new KDException("No option variable " + name);
        }
        return variables.get(name);
    }
}
