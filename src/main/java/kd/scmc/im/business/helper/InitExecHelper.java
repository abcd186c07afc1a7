/*
 * Finishes or undoes the initialization one warehouse set-up at a time and reports a result for
 * each; callers then build a log record with getAppLogInfo and write it with saveApplogInfo. An
 * execId of "init" finishes and checks the initial bills first; any other execId undoes, skips
 * that check and sets status A.
 */
package kd.scmc.im.business.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.ServiceFactory;

/**
 * Finishing (init) and undoing (uninit) the inventory initialization of warehouse set-ups (im_warehousesetup): a
 * finished set-up has initstatus B. A warehouse finishes only when all its initial bills (im_initbill) are audited.
 */
public class InitExecHelper {

    private InitExecHelper() {
    }

    /** One result per warehouse of each org: {isSuccess, errorMessage, warehousename}. */
    public static JSONArray batchInitExecute(Map<String, List<String>> orgIdToWarehouseIds, String execId, String type) {
        JSONArray results = new JSONArray();
        for (Map.Entry<String, List<String>> org : orgIdToWarehouseIds.entrySet()) {
            for (String warehouseId : org.getValue()) {
                // Parsed again for each warehouse; a key or id that is not a number throws
                // NumberFormatException and stops the whole batch.
                Long orgId = Long.valueOf(org.getKey());
                Long whId = Long.valueOf(warehouseId);
                DynamicObject setup = BusinessDataServiceHelper.loadSingle("im_warehousesetup",
                        new QFilter("org", "=", orgId).and("warehouse", "=", whId).toArray());
                JSONObject result = new JSONObject();
                result.put("warehousename", setup.getDynamicObject("warehouse").getString("name"));
                // Only a finish checks the bills, and only status C counts as audited. One bill of
                // that org and warehouse in status A makes the result false and leaves the set-up
                // unsaved.
                boolean unaudited = "init".equals(execId) && QueryServiceHelper.exists("im_initbill",
                        new QFilter("org", "=", orgId).and("billentry.warehouse", "=", whId).and("billstatus", "<>", "C").toArray());
                result.put("isSuccess", !unaudited);
                if (unaudited) {
                    result.put("errorMessage", ResManager.loadKDString("存在未审核的初始库存单。", "FinishInitListPlugin_5", "scmc-im-formplugin"));
                } else {
                    // Each set-up is saved in its own call, so warehouses handled earlier keep
                    // their new status whatever happens to later ones.
                    setup.set("initstatus", "init".equals(execId) ? "B" : "A");
                    SaveServiceHelper.save(new DynamicObject[] {setup});
                }
                results.add(result);
            }
        }
        return results;
    }

    /** A log record of the finish or undo operation of the current user. */
    public static OpLogAppInfo getAppLogInfo(String execId) {
        OpLogAppInfo info = new OpLogAppInfo();
        info.setBizAppID("im");
        info.setBizObjID("im_init_exe");
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(new Date());
        // Any execId other than "init" is labelled as undoing, which matches the status that
        // batchInitExecute sets.
        info.setOpName(execId, "init".equals(execId) ? ResManager.loadKDString("结束初始化", "InitExecHelper_0", "scmc-im-business")
                : ResManager.loadKDString("反初始化", "InitExecHelper_1", "scmc-im-business"));
        return info;
    }

    /** Writes the record to the operation log. */
    public static void saveApplogInfo(OpLogAppInfo info) {
        // The single record is wrapped in a list because the log service takes records in batches.
        ServiceFactory.getService(ILogService.class).addBatchLog(Collections.singletonList(info));
    }
}
