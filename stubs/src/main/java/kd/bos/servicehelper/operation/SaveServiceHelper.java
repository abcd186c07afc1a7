// Stand-in for the host platform: writes objects, with their entries, to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }
}
