<<<<<<< HEAD
// Stand-in for the host platform: the options an operation runs with (named variables).
=======
// Stand-in for the host platform: the options (named text variables) an operation or a push runs with.
>>>>>>> main
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

<<<<<<< HEAD
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();
=======
import kd.bos.exception.KDException;

public class OperateOption {

    protected final Map<String, String> variables = new LinkedHashMap<>();

    protected OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOptionPrivate();
    }
>>>>>>> main

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

<<<<<<< HEAD
    public String getVariableValue(String name) {
        return variables.get(name);
    }

=======
>>>>>>> main
    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

<<<<<<< HEAD
    public Map<String, String> getVariables() {
        return variables;
=======
    /** The variable's value; a variable that was never set is an error. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new KDException("No option variable " + name);
        }
        return variables.get(name);
>>>>>>> main
    }
}
