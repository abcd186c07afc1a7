// Stand-in for the host platform: the target fields the write-back reads; plug-ins add theirs.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class PreparePropertysEventArgs {

    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
