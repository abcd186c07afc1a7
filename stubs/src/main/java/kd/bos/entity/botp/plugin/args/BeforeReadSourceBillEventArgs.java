// Stand-in for the host platform: before the source bills are read: their type and the fields to read, to which plug-ins add.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.BillEntityType;

public class BeforeReadSourceBillEventArgs {

    private final BillEntityType srcMainType;
    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public BeforeReadSourceBillEventArgs(BillEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
