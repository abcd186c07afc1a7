// Stand-in for the host platform: converts selected source rows to target bills by the rule file, without saving them
// (the push runner does the work).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDException;
import kd.bos.stub.Push;

public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    /** Rows with an entry key convert only those entries; a bill selected without one converts all its entries. */
    public static ConvertOperationResult push(PushArgs args) {
        List<Object> pks = new ArrayList<>();
        Set<String> entryIds = new HashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            if (!pks.contains(row.getPrimaryKeyValue())) {
                pks.add(row.getPrimaryKeyValue());
            }
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        try {
            return new ConvertOperationResult(Push.convert("botp", args.getSourceEntityNumber(), args.getTargetEntityNumber(), pks,
                    entryIds.isEmpty() ? null : entryIds, OperateOption.create()), null);
        } catch (KDException e) {
            return new ConvertOperationResult(new ArrayList<>(), e.getMessage());
        }
    }
}
