// Stand-in for the host platform: deletes objects, with their entries, from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (pk != null) {
                Store.delete(type.getName(), pk);
                count++;
            }
        }
        return count;
    }
}
