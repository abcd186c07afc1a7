// Stand-in for the host platform: deletes objects, with their entries, from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the entity's stored objects that the filters find; returns how many. */
    public static int delete(String entity, kd.bos.orm.query.QFilter[] filters) {
        int count = 0;
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.stub.Query.find(entity, filters)) {
            Store.delete(entity, o.getPkValue());
            count++;
        }
        return count;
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
