// Stand-in for the other module's workbench task-complete service: closes the to-do tasks of the given source rows in the store.
package kd.bos.stub.biz;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class WbTaskCompleteService {

    private WbTaskCompleteService() {
    }

    /** Each to-do task (status A) of that type and source entity on a given row ({id, rowid}) gets status C; num = tasks closed. */
    public static Map<String, Object> taskComplete(List<Map<String, String>> rows, String srcEntity, Long taskTypeId) {
        int num = 0;
        for (Map<String, String> row : rows) {
            QFilter f = new QFilter("taskstatus", "=", "A").and("tasktype", "=", taskTypeId).and("srcobj.number", "=", srcEntity)
                    .and("srcid", "=", Long.valueOf(row.get("id"))).and("srcentryid", "=", Long.valueOf(row.get("rowid")));
            for (DynamicObject task : Query.find("msbd_wb_task_manage", f.toArray())) {
                task.set("taskstatus", "C");
                Store.save(task);
                num++;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", "true");
        result.put("num", num);
        return result;
    }
}
