// Stand-in for the host platform: a write-back rule: on which target operation ("Audit" or "Save") the target's amounts count
// for its sources, the source fields written back from target fields, and the write-back plug-ins; read from the "writeback"
// part of botp/<source>-<target>.json.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteBackRuleElement {

    private final String op;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();

    public WriteBackRuleElement(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    /** Source field key -> target field key whose amount is written back to it. */
    public Map<String, String> getFields() {
        return fields;
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
