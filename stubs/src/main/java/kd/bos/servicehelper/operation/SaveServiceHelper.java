// Stand-in for the host platform: writes objects, with their entries, to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** A record saved without its create time gets now. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            if (o.containsProperty("createtime") && o.get("createtime") == null) {
                o.set("createtime", new java.util.Date());
            }
            Store.save(o);
        }
        return objects;
    }

    /** Writes the changed objects over their stored versions. */
    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects) {
        return saveOperate(entity, objects, null);
    }

    /** Saves through the save operation: the objects are stored and their ids listed as done. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            Store.save(o);
            result.getSuccessPkIds().add(o.getPkValue());
            if (o.getDataEntityType().getProperties().containsKey("billno")) {
                result.getBillNos().put(o.getPkValue(), o.getString("billno"));
            }
        }
        return result;
    }
}
