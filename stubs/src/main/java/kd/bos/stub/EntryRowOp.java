// Stand-in internals: the entry-row split of a bill form. It copies the source row into new rows right below it and
// calls the entry-row-op plug-ins named in the metadata ("entryRowOpPlugins") with the source and new rows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;

public final class EntryRowOp {

    private EntryRowOp() {
    }

    /** Splits the row into itself and count new rows; when a plug-in fails, the new rows are taken out again. */
    public static void split(View view, String entryKey, int srcRow, int count) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        DynamicObject src = rows.get(srcRow);
        List<Integer> newRows = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            DynamicObject copy = Values.copy(src);
            copy.set("id", null);
            rows.add(srcRow + i, copy);
            newRows.add(srcRow + i);
        }
        try {
            for (String name : view.meta.entryRowOpPlugins) {
                IEntryRowOpFormPlugin plugin = (IEntryRowOpFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.calQtyTypeFields(new EntryRowOpArgs(view, entryKey, srcRow, newRows));
            }
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create entry-row-op plug-in: " + e);
        } catch (RuntimeException e) {
            rows.subList(srcRow + 1, srcRow + 1 + count).clear();
            throw e;
        }
        view.out.add(entryKey + " row " + srcRow + " split into rows " + newRows);
    }
}
