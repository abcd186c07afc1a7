/*
 * Runs one batch of an asynchronous inventory close-account or un-close job for org and warehouse
 * setup rows, as a scheduled task. execute reads the batch from the task's customParams and
 * rebuilds the working rows through getData. It then takes distributed locks via getLocks and runs
 * handleClose or handleUnclose inside a new transaction, releasing the locks afterwards. Both
 * handlers fill one map from row index to result fields (result status, failreason and three bill
 * tags), which is sent back with the task progress. feedbackProgressing adds each batch's row
 * count to a per-request total kept in the app cache. Indexes in selectRows, successRows and
 * rowIdxToDate are positions in the collection getData builds, so they only line up if the caller
 * indexed rows in the same order as the loaded setups.
 */
package kd.scmc.im.formplugin.acc.close;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 描述: 关账、反关账异步任务
 */
public class CloseAccountTask extends AbstractTask {
    private static Log log = LogFactory.getLog(CloseAccountTask.class);

    /**
     * Returns without any feedback when customParams or pks is missing, or when getData yields no
     * rows; a date parse failure in getData escapes as KDBizException before any lock is taken.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> taskParams) throws KDException {
        // 获取上下文参数
        Map<String, Object> customParams = (Map<String, Object>) taskParams.get("customParams");
        // 如果没有customParams，直接返回
        if (customParams == null) {
            return;
        }

        // 请求id
        String requestId = (String) customParams.get("requestId");
        // 选中行
        String selectRowsStr = (String) customParams.get("selectRows");
        // 需处理的批次总记录数
        int totalRows = (int) customParams.get("totalRows");
        // 关账成功行
        String successRowsStr = (String) customParams.get("successRows");
        // Unlike the other keys, dateEqualLastDateRows is read with toString(), so a missing key
        // throws here instead of being skipped.
        String dateEqualLastDateRowsStr = customParams.get("dateEqualLastDateRows").toString();

        // These three lists arrive as JSON text and are parsed into row indexes into the
        // collection that getData builds.
        List<Integer> rows = (List) SerializationUtils.fromJsonString(selectRowsStr, List.class);
        List<Integer> successRows = (List) SerializationUtils.fromJsonString(successRowsStr, List.class);
        List<Integer> dateEqualLastDateRows = (List) SerializationUtils.fromJsonString(dateEqualLastDateRowsStr, List.class);

        // 行数组
        int[] selectRows;

        // Copies the selected indexes to an int array, the form the lock, handler and progress
        // helpers take; its length is the count this batch reports as completed.
        selectRows = Arrays.stream(rows.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
        log.info("taskid={},选中行下标={}", taskId, Arrays.toString(selectRows));

        // 操作类型
        String itemKey = customParams.get("itemKey") == null ? "" : (String) customParams.get("itemKey");
        // 检查项
        Map<String, Boolean> checkMap = customParams.get("checkMap") == null ? new HashMap<>(4) : (Map<String, Boolean>) customParams.get("checkMap");
        // 主键集合
        List<Object> pks = customParams.get("pks") == null ? new ArrayList<>(4) : (List<Object>) customParams.get("pks");
        // An empty key list ends the task here, before any data load or lock.
        if (pks == null || pks.isEmpty()) {
            return;
        }
        // Maps a row index to a date-time string that overrides that row's close date; rows absent
        // from it close as of today's start (see getData).
        Map<Integer, Object> rowIdxToDate = customParams.get("rowIdxToDate") == null ? new HashMap<>(1) : (Map<Integer, Object>) customParams.get("rowIdxToDate");
        // 准备待关账、反关账数据
        DynamicObjectCollection dataEntity = getData(pks, rowIdxToDate);
        if (dataEntity == null || dataEntity.isEmpty()) {
            return;
        }

        // 最终结果返回
        Map<String, Object> returnData = new HashMap<>(4);

        // 对当前选中的组织仓库加锁
        Map<Boolean, List<DLock>> locksMap = getLocks(dataEntity, selectRows);
        // getLocks puts exactly one key in its map, so element 0 is the verdict from
        // CloseAcctHelper.isAllowOp and the value holds whatever locks were taken.
        Boolean allLocks = (locksMap.keySet().toArray(new Boolean[]{}))[0];
        if (!allLocks) {
            // Locks already obtained are released before reporting, so a partial acquisition is
            // not held.
            unLocks(locksMap.get(allLocks));

            // 锁获取失败
            Map<Integer, Map<String, Object>> result = getLockFailMsg(selectRows, itemKey);
            // Every selected row is reported as busy, and this batch still counts toward the
            // request's progress.
            returnData.put("returndata", result);
            // 调度-回执成功进度
            feedbackProgressing(totalRows, selectRows.length, returnData, requestId);
            // 额外自定义进度
            feedbackCustomdata(returnData);
            return;
        }
        // All writes of either handler run in a new transaction named after the menu key.
        try (TXHandle txHandle = TX.requiresNew(String.format("scm/im/%s", itemKey))) {
            try {

                Map<Integer, Map<String, Object>> result;
                // Only the key asynccloseaccountbtn closes; any other key, including the empty
                // default, runs the un-close path.
                if ("asynccloseaccountbtn".equals(itemKey)) {
                    // 关账
                    result = handleClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, checkMap);
                } else {
                    // 反关账
                    result = handleUnclose(dataEntity, selectRows, checkMap);
                }

                returnData.put("returndata", result);

                // 调度-回执成功进度
                feedbackProgressing(totalRows, selectRows.length, returnData, requestId);
                // 额外自定义进度
                feedbackCustomdata(returnData);
            } catch (Exception e) {
                // Marks the new transaction for rollback before any result is reported.
                txHandle.markRollback();
                log.error("执行出错，操作key=" + itemKey + ",选中行=" + Arrays.toString(selectRows) + ",taskid=" + taskId + ",exception={}", e);
                // 运行异常
                if (e instanceof KDBizException) {
                    String errorMsg = e.getMessage();
                    Map<Integer, Map<String, Object>> errorResult = new HashMap<>(selectRows.length * 2);
                    for (int selectRow : selectRows) {
                        Map<String, Object> propMap = errorResult.computeIfAbsent(selectRow, key -> new HashMap<>(8));
                        propMap.put("failreason", errorMsg);
                        propMap.put("result", EnumBillStatus.B.toString());
                    }
                    returnData.put("returndata", errorResult);
                    // 调度-回执成功进度
                    feedbackProgressing(totalRows, selectRows.length, returnData, requestId);
                    // 额外自定义进度
                    feedbackCustomdata(returnData);
                } else {
                    // Other exceptions propagate; the locks are still released by the outer
                    // finally.
                    throw e;

                }
            }
        } finally {
            // The finally of a try-with-resources runs after the transaction handle is closed,
            // so the locks are released after the transaction ends.
            unLocks(locksMap.get(allLocks));
        }
    }

    /***
     * 获取锁获取失败的提示
     * @param selectRows 选中行
     * @param itemKey 菜单key
     * @return 行号 - 提示
     */
    private Map<Integer, Map<String, Object>> getLockFailMsg(int[] selectRows, String itemKey) {
        // index, 失败原因 map
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(selectRows.length * 2);
        for (int selectRow : selectRows) {
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(selectRow, key -> new HashMap<>(8));
            propKeyToReasonMap.put("failreason", ResManager.loadKDString("正在执行关账/反关账，请稍候。", "imCloseaccount_7", "scmc-im-formplugin"));
            // Result B marks a failed close and D a failed un-close here; the busy text is the
            // same for both.
            if ("asynccloseaccountbtn".equals(itemKey)) {
                propKeyToReasonMap.put("result", EnumBillStatus.B);
            } else {
                propKeyToReasonMap.put("result", EnumBillStatus.D);
            }
        }
        return failIndexToReasonMap;
    }

    /**
     * 反关账
     *
     * @param dataEntity 待操作数据
     * @param selectRows 选中行
     * @param checkMap   校验项
     * @return index, 失败原因
     */
    private Map<Integer, Map<String, Object>> handleUnclose(DynamicObjectCollection dataEntity, int[] selectRows, Map<String, Boolean> checkMap) {
        // index, 失败原因 map
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(dataEntity.size() * 2);
        // Filled by checkLastCloseDate with the close-record ids to delete, while successRows
        // receives the rows allowed to un-close.
        List<Object> deleteIds = new ArrayList<>();
        List<Integer> successRows = new ArrayList<>();

        // 1.检查反关账日期，只验证能否进行反关账操作
        Map<Integer, String> execInfos = CloseAcctHelper.checkLastCloseDate(dataEntity, selectRows, successRows, deleteIds);
        // 检查不通过
        getCloseDateCheckInfo(EnumBillStatus.D.toString(), execInfos, failIndexToReasonMap);
        // Nothing to delete means no row may be un-closed, so the method returns with only the
        // check failures and writes no operation log.
        if (deleteIds.isEmpty()) {
            return failIndexToReasonMap;
        }
        // 2.删除关账记录
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_closeaccountrecord");
        // Removes the close records of every allowed row; the reset below reads the remaining
        // records to find each setup's new last close date.
        DeleteServiceHelper.delete(dataEntityType, deleteIds.toArray(new Object[1]));

        // 3.重置库存组织仓库设置的最后关账日
        // 查询 关账记录 上次关账日期
        Map<String, DynamicObject> lastCloseDateMap = CloseAcctHelper.batchGetCloseDateMap(dataEntity, successRows, true);
        // 重置到关账最后日
        Set<Long> whSetupIds = successRows.stream().map(rowIndex -> dataEntity.get(rowIndex).getDynamicObject("warehousesetup").getLong("id")).collect(Collectors.toSet());
        // Each setup's lastclosedate is set from its remaining record, or null when none is left;
        // a failed save throws KDBizException, which execute turns into a per-row failure.
        updWhSetupLastCloseDate(lastCloseDateMap, whSetupIds);

        // One log entry per selected row; success lines quote lastclosedate as loaded by getData,
        // the date just undone, while failure lines carry no date.
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            Date closeDate = dynamicObject.getDate("lastclosedate");
            String description;
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”反关账成功，关账日期%3$s。", "imCloseaccount_5", "scmc-im-formplugin"), name.toString(), warehouseName.toString(), DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”反关账失败。", "imCloseaccount_6", "scmc-im-formplugin"), name.toString(), warehouseName.toString());
            }
            // true selects the un-close operation name in getAppLogInfo.
            appLogInfoList.add(getAppLogInfo(description, true));
        }
        ILogService service = ServiceFactory.getService(ILogService.class);
        // 添加操作日志内容
        service.addBatchLog(appLogInfoList);
        // 返回给前端处理结果
        getDataAfterClose(dataEntity, successRows, failIndexToReasonMap, lastCloseDateMap);
        // The map holds check failures from getCloseDateCheckInfo plus, through getDataAfterClose,
        // result C and the restored last close date for each successful row.
        return failIndexToReasonMap;
    }

    /**
     * 关账
     *
     * @param dataEntity            待操作数据
     * @param selectRows            选中行
     * @param successRows           成功行
     * @param dateEqualLastDateRows 关账日期等于最后关账日期的行
     * @param checkMap              检查项
     * @return index, 失败原因
     */
    public Map<Integer, Map<String, Object>> handleClose(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows, List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap) {

        // index, 失败原因 map
        Map<Integer, Map<String, Object>> failIndexToReasonMap = new HashMap<>(dataEntity.size() * 2);
        // Collects the close records prepared by updateCloseRecord; they are saved and pushed to
        // the warehouse setups only if some row succeeded.
        List<DynamicObject> updateDycs = new ArrayList<>(16);

        // 按组织仓库过滤,如果组织有仓库未关账，则重置
        // 将数据批量处理
        Map<Long, Date[]> orgCloseDateMap = new HashMap<>(16);
        // Batching state per org: orgCloseDateMap holds the earliest last close date and the start
        // of the day after the close date, orgWarehouseSetupMap the selected setup ids, and
        // orgBatchRows the rows. An org sits either in these maps or in orgSelectRows, whose rows
        // are checked one by one.
        Map<Long, Set<Long>> orgWarehouseSetupMap = new HashMap<>(16);
        Map<Long, List<Integer>> orgSelectRows = new HashMap<>(16);
        Map<Long, List<Integer>> orgBatchRows = new HashMap<>(16);
        // Only rows in the incoming successRows are checked; rows lacking org or warehousesetup
        // are skipped and join no batch.
        for (Integer index : successRows) {
            DynamicObject org = dataEntity.get(index).getDynamicObject("org");
            DynamicObject warehousesetup = dataEntity.get(index).getDynamicObject("warehousesetup");
            if (org == null || warehousesetup == null) {
                continue;
            }
            Long orgId = (Long) org.getPkValue();
            Long warehouseSetupId = (Long) warehousesetup.getPkValue();
            // Once an org has fallen out of batching, its later rows go straight to the per-row
            // list.
            List<Integer> selRows = orgSelectRows.get(orgId);
            if (selRows != null) {
                selRows.add(index);
                continue;
            }
            // 按组织分批次，关账日期不一致的组织不批量检查
            Date lastDate = (Date) dataEntity.get(index).getDate("lastclosedate");
            Date date = (Date) dataEntity.get(index).getDate("closedate");
            // 关账日期次日零点
            Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
            Date[] dates = orgCloseDateMap.get(orgId);
            if (dates == null) {
                dates = new Date[2];
                dates[0] = lastDate;
                dates[1] = closeDate;
                orgCloseDateMap.put(orgId, dates);

                List<Integer> batchRowList = new ArrayList<>(16);
                batchRowList.add(index);
                orgBatchRows.put(orgId, batchRowList);

                orgWarehouseSetupMap.put(orgId, new HashSet<>(16));
            } else {
                Date oldLastDate = dates[0];
                Date oldCloseDate = dates[1];
                List<Integer> rowList = orgBatchRows.getOrDefault(orgId, new ArrayList<>(16));
                rowList.add(index);
                // Example: rows 3 and 5 of org 1 both close on day D, so both map to the start of
                // D+1 and stay batched; if row 7 of org 1 closes on another day, rows 3, 5 and 7
                // all move to orgSelectRows and org 1 leaves the batch maps.
                if (!closeDate.equals(oldCloseDate)) {
                    orgSelectRows.put(orgId, rowList);
                    orgBatchRows.remove(orgId);
                    orgCloseDateMap.remove(orgId);
                    orgWarehouseSetupMap.remove(orgId);
                    continue;
                } else {
                    // Keeps the earlier of the two last close dates; if either row has none, the
                    // batch date becomes null and stays null for later rows of that org.
                    if (lastDate != null && oldLastDate != null) {
                        dates[0] = lastDate.before(oldLastDate) ? lastDate : oldLastDate;
                    } else {
                        dates[0] = null;
                    }
                }
            }
            // Reached only for orgs still batched, so the set exists.
            Set<Long> whIdSet = orgWarehouseSetupMap.get(orgId);
            whIdSet.add(warehouseSetupId);
        }

        // 检查组织下是否存在未被选中的仓库
        if (!orgWarehouseSetupMap.isEmpty()) {
            // Selects the enabled setups of the batched orgs that have start and init status B and
            // an enabled warehouse.
            QFilter qFilter1 = new QFilter("org", "in", orgWarehouseSetupMap.keySet());
            QFilter qFilter2 = new QFilter("enable", "=", true);
            QFilter qFilter3 = new QFilter("startstatus", "=", "B");
            QFilter qFilter4 = new QFilter("initstatus", "=", "B");
            QFilter qFilter5 = new QFilter("warehouse.enable", "=", true);
            Map<Object, DynamicObject> wareSetups = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "id,org", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4, qFilter5});
            for (DynamicObject whSetup : wareSetups.values()) {
                Long whId = (Long) whSetup.getPkValue();
                DynamicObject org = whSetup.getDynamicObject("org");
                if (org == null) {
                    continue;
                }
                Long orgId = (Long) org.getPkValue();
                Set<Long> whIdSet = orgWarehouseSetupMap.get(orgId);
                // A matching setup of a batched org that was not selected means the org is not
                // fully covered, so its rows fall back to per-row checks. Example: org 1 has
                // setups 10, 11 and 12 matching but only 10 and 11 were selected, so org 1 is
                // checked per row.
                if (whIdSet == null || whIdSet.contains(whId)) {
                    continue;
                }
                orgWarehouseSetupMap.remove(orgId);
                // rowList is null when an earlier unselected setup of the same org already moved
                // the rows.
                List<Integer> rowList = orgBatchRows.remove(orgId);
                if (rowList != null) {
                    orgSelectRows.put(orgId, rowList);
                }
            }
        }

        // 结果
        Map<String, Map<String, String>> unAuditCheckMsgMap = new HashMap<>(16);
        Map<String, Map<String, String>> omcToAPBillCheckMsgMap = new HashMap<>(16);
        Map<String, Map<String, String>> settleBillCheckMsgMap = new HashMap<>(16);

        // Org-level checks run only for orgs that passed both filters, using the dates in
        // orgCloseDateMap; both paths merge into the same three maps keyed by org and warehouse,
        // and putAll lets later entries replace earlier ones under the same key.
        if (!orgWarehouseSetupMap.isEmpty()) {
            Set<Long> batchOrgIds = orgWarehouseSetupMap.keySet();
            // 1.按组织批量检查未审核及暂存单据
            unAuditCheckMsgMap.putAll(CloseAcctHelper.checkUnAuditBillByOrg(batchOrgIds, orgCloseDateMap, checkMap));
            // 2.按组织批量检查虚拟出运单未生成应付单
            omcToAPBillCheckMsgMap.putAll(CloseAcctHelper.checkOmcToAPBillByOrg(batchOrgIds, orgCloseDateMap, checkMap));
            // 3.按组织批量检查未结算单据
            settleBillCheckMsgMap.putAll(CloseAcctHelper.checkUnSettleBillByOrg(batchOrgIds, orgCloseDateMap, checkMap));
        }

        // 不能按组织批量检查的行
        List<Integer> selRowList = orgSelectRows.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // 4.检查未审核和暂存单据
        unAuditCheckMsgMap.putAll(CloseAcctHelper.checkUnAuditBill(dataEntity, selRowList, checkMap));
        // 5.检查是否存在虚拟出运单未生成应付单的单据
        omcToAPBillCheckMsgMap.putAll(CloseAcctHelper.checkOmcToAPBill(dataEntity, selRowList, checkMap));
        // 6.检查是否存在未结算状态的单据
        settleBillCheckMsgMap.putAll(CloseAcctHelper.checkUnSettleBill(dataEntity, selRowList, checkMap));

        // 得到失败行
        List<Integer> failRows = CloseAcctHandler.getFailRows(dataEntity, successRows, unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap);
        // 更新关账记录
        CloseAcctHelper.updateCloseRecord(dataEntity, successRows, updateDycs, dateEqualLastDateRows, failRows);

        // Failure reasons are built for the selected rows not in successRows as it stands after
        // updateCloseRecord.
        List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        rows.removeAll(successRows);

        getFailReason(dataEntity, unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap, rows, failIndexToReasonMap);

        // Book dates are changed and the close records saved before updateWhSetup reads
        // updateDycs; getDataAfterClose with a null map marks each success with result A and its
        // close date.
        if (!successRows.isEmpty()) {
            // 调整单据记账日期
            CloseAcctHandler acctHandler = new CloseAcctHandler(null);
            acctHandler.changeBillBookDate(successRows, dataEntity, checkMap);
            SaveServiceHelper.save(updateDycs.toArray(new DynamicObject[0]));
            // 7.更新组织仓库设置中 最后关账日
            acctHandler.updateWhSetup(updateDycs);
            getDataAfterClose(dataEntity, successRows, failIndexToReasonMap, null);
        }

        // Every selected row, success or not, gets a log line quoting its close date; false
        // selects the close operation name.
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            Date closeDate = dynamicObject.getDate("closedate");
            String description;
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”关账成功，关账日期%3$s。", "imCloseaccount_2", "scmc-im-formplugin"), name.toString(), warehouseName.toString(), DateUtils.getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”关账失败，关账日期%3$s。", "imCloseaccount_3", "scmc-im-formplugin"), name.toString(), warehouseName.toString(), DateUtils.getDateString(closeDate));
            }
            appLogInfoList.add(getAppLogInfo(description, false));
        }

        // 使用注册接口ILogService
        ILogService service = ServiceFactory.getService(ILogService.class);
        // 添加操作日志内容
        service.addBatchLog(appLogInfoList);

        return failIndexToReasonMap;
    }

    /**
     * 获取执行结果
     *
     * @param dataEntity            关账数据
     * @param successRows           成功行
     * @param failIndexToReasonMap  提示
     * @param lastCloseDateMap      关账记录
     */
    protected void getDataAfterClose(DynamicObjectCollection dataEntity, List<Integer> successRows, Map<Integer, Map<String, Object>> failIndexToReasonMap, Map<String, DynamicObject> lastCloseDateMap) {
        // 更新成功行结果
        for (Integer rowIndex : successRows) {
            // Clears any failure fields an earlier step left on a successful row.
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(rowIndex, key -> new HashMap<>(8));
            propKeyToReasonMap.put("unauditbill_tag", null);
            propKeyToReasonMap.put("unomcbill_tag", null);
            propKeyToReasonMap.put("unsettlebill_tag", null);
            propKeyToReasonMap.put("failreason", null);
            // 关账时不传关账记录
            if (lastCloseDateMap == null) {
                // On close the new last close date is the row's own close date.
                propKeyToReasonMap.put("lastclosedate", dataEntity.get(rowIndex).get("closedate"));
                propKeyToReasonMap.put("result", EnumBillStatus.A);
                continue;
            }
            // 关账记录最后日
            DynamicObject orgDyc = dataEntity.get(rowIndex).getDynamicObject("org");
            DynamicObject warehouseDyc = dataEntity.get(rowIndex).getDynamicObject("warehouse");
            // Key is the org pk, a comma and the warehouse pk, the same form getData uses for
            // close-record lookups.
            String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
            DynamicObject record = lastCloseDateMap.get(closeDateKey);
            // With no remaining record the last close date becomes null.
            propKeyToReasonMap.put("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"));
            // 反关账结果
            propKeyToReasonMap.put("result", EnumBillStatus.C);
            // After un-close the row's close date is reset to today's start.
            propKeyToReasonMap.put("closedate", DateUtils.getDayStartTime(new Date()));
        }
    }

    /**
     * 反填关账日期检查的提示
     *
     * @param execInfoMap 行号 - 提示
     */
    protected void getCloseDateCheckInfo(String result, Map<Integer, String> execInfoMap, Map<Integer, Map<String, Object>> failIndexToReasonMap) {
        if (execInfoMap.keySet().isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, String> item : execInfoMap.entrySet()) {
            Integer rowIndex = item.getKey();

            // Each message overwrites any failreason already set for that row and clears the three
            // bill tags.
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(rowIndex, key -> new HashMap<>(8));
            propKeyToReasonMap.put("unauditbill_tag", null);
            propKeyToReasonMap.put("unomcbill_tag", null);
            propKeyToReasonMap.put("unsettlebill_tag", null);
            propKeyToReasonMap.put("failreason", item.getValue());
            // result arrives as a String, the D status when called from handleUnclose.
            propKeyToReasonMap.put("result", result);

        }
    }

    /**
     * 获得不能关账的原因
     *
     * @param dataEntity       关账数据
     * @param unAuditBillInfo  未审核和暂存单据
     * @param omcToAPBillInfo  虚拟出运单未转应付单
     * @param settleBillInfo   未结算单据
     * @param failRows         失败行
     * @return failIndexToReasonMap  index, 失败原因 map
     */
    protected Map<Integer, Map<String, Object>> getFailReason(DynamicObjectCollection dataEntity, Map<String, Map<String, String>> unAuditBillInfo, Map<String, Map<String, String>> omcToAPBillInfo, Map<String, Map<String, String>> settleBillInfo, List<Integer> failRows, Map<Integer, Map<String, Object>> failIndexToReasonMap) {
        // The entry is created before the null check, so a row lacking org or warehouse still
        // appears in the result, but with no fields.
        for (Integer failRow : failRows) {
            Map<String, Object> propKeyToReasonMap = failIndexToReasonMap.computeIfAbsent(failRow, key -> new HashMap<>(8));
            DynamicObject org = dataEntity.get(failRow).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(failRow).getDynamicObject("warehouse");
            if (org == null || warehouse == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            Long warehouseId = warehouse.getLong("id");
            // Each check map is read under the key CloseAcctHelper builds from the org and
            // warehouse ids; a row with no entries in any map keeps only result B.
            String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(orgId.toString(), warehouseId.toString());

            Map<String, String> unAuditInfos = unAuditBillInfo.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> omcApInfos = omcToAPBillInfo.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> settleInfos = settleBillInfo.getOrDefault(orgWarehouseKey, new HashMap<>());
            propKeyToReasonMap.put("result", EnumBillStatus.B.toString());
            // The nested branches amount to appending the texts for unaudited, virtual-shipment
            // and unsettled bills in that fixed order, each only when its map is non-empty.
            if (! (unAuditInfos.isEmpty() && omcApInfos.isEmpty() && settleInfos.isEmpty())) {
                StringBuilder failReason = new StringBuilder();
                // 1.有未审核的、暂存的单据
                if (!unAuditInfos.isEmpty()) {
                    // 同时有未转应付单或未结算的单据
                    if (!omcApInfos.isEmpty() && !settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill()).append(CloseAccountConst.getOmcBill())
                                .append(CloseAccountConst.getSettleBill());
                    } else if (!omcApInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill()).append(CloseAccountConst.getOmcBill());
                    } else if (!settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill()).append(CloseAccountConst.getSettleBill());
                    } else {
                        failReason.append(CloseAccountConst.getSubmitOrSaveBill());
                    }
                } else if (!omcApInfos.isEmpty()) {
                    // 2.有未生成应付单的虚拟出运单
                    if (!settleInfos.isEmpty()) {
                        failReason.append(CloseAccountConst.getOmcBill()).append(CloseAccountConst.getSettleBill());
                    } else {
                        failReason.append(CloseAccountConst.getOmcBill());
                    }
                } else if (!settleInfos.isEmpty()) {
                    // 3.有未结算单据（'未结算'或'结算失败'）
                    failReason.append(CloseAccountConst.getSettleBill());
                }
                // Drops only the last semicolon in the joined text; earlier ones stay as
                // separators.
                if (failReason.lastIndexOf(";") != -1) {
                    failReason.deleteCharAt(failReason.lastIndexOf(";"));
                }
                propKeyToReasonMap.put("failreason", failReason);

                // Each check's map is stored as JSON under its own tag field, including empty maps
                // when only other checks failed.
                propKeyToReasonMap.put("unauditbill_tag", SerializationUtils.toJsonString(unAuditInfos));

                propKeyToReasonMap.put("unomcbill_tag", SerializationUtils.toJsonString(omcApInfos));

                propKeyToReasonMap.put("unsettlebill_tag", SerializationUtils.toJsonString(settleInfos));
            }
        }
        return failIndexToReasonMap;
    }

    /**
     * 通过组织和仓库获取检查不通过的单据
     *
     * @param failInfosMap 检查不通过的单据
     * @param checkMsg     检查项
     * @param orgId        组织
     * @param warehouseId  仓库
     * @return 提示 - 单据编号
     */
    private Map<String, String> getFailBillsMapByOrgAndWarehouse(Map<String, DynamicObjectCollection> failInfosMap, String checkMsg, Long orgId, Long warehouseId) {
        // Builds message-to-bill-number entries: for each entity key it filters the bills to this
        // org and warehouse and, if any remain, picks a message template by check type.
        Map<String, String> failBillsMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObjectCollection> entry : failInfosMap.entrySet()) {
            DynamicObjectCollection failBills = getFailBillsByOrgAndWareHouse(orgId, warehouseId, entry.getValue());
            if (!failBills.isEmpty()) {
                String entityName = "";
                String tipMsg = "";
                switch (checkMsg) {
                    case "checkboxsubmit":
                        entityName = entry.getKey();
                        tipMsg = getBillStatus(failBills);
                        break;
                    case "checkomctoap":
                        entityName = entry.getKey();
                        tipMsg = CloseAccountConst.getNotConvertAp();
                        break;
                    case "checksettlestatus":
                        // 获取单据类型
                        String formMsg = entry.getKey();
                        // For the settle check the key has the form entity,status; the part after
                        // the comma selects the text in getSettleMsg.
                        String[] splits = formMsg.split(",");
                        entityName = splits[0];
                        // 结算状态：未结算、结算失败
                        String resultMsg = splits[1];
                        tipMsg = getSettleMsg(resultMsg);
                        break;
                    default:
                        break;
                }
                // The entity key is appended after '#', and the template is then formatted with
                // the entity's localized display name.
                tipMsg = tipMsg + "#" + entityName;
                // 获取单据的单据类型名称
                String localEntityName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                // 单据编号
                Set<Object> numbers = new HashSet<>(16);
                for (DynamicObject failBill : failBills) {
                    String billNo = failBill.getString("billno");
                    numbers.add(billNo);
                }

                // Bill numbers are de-duplicated through a set before joining with commas, so
                // their order is not fixed.
                String billNo = StringUtils.join(numbers.toArray(), ",");
                failBillsMap.put(String.format(tipMsg, localEntityName), billNo);
            }
        }
        return failBillsMap;
    }

    /**
     * 获取提示信息
     *
     * @param dynamicCollection 表头信息
     * @return String 提示
     */
    private String getBillStatus(DynamicObjectCollection dynamicCollection) {
        String billHint = CloseAccountConst.getUNAUDITFORMAT();
        Set<String> billStatus = new HashSet<>();
        // Collects the distinct billstatus values of the bills.
        dynamicCollection.forEach(oneBill -> billStatus.add((String) oneBill.get("billstatus")));
        if (CollectionUtils.isEmpty(billStatus)) {
            return billHint;
        }
        // A and B together pick the combined text, A alone or B alone pick their own text, and any
        // other set keeps the default unaudited text.
        if (billStatus.contains(EnumBillStatus.A.toString()) && billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
        } else if (billStatus.contains(EnumBillStatus.A.toString())) {
            billHint = CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
        } else if (billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getSUBMITFORMAT();
        }
        return billHint;
    }

    /**
     * 获取结算信息（未结算、失败）
     *
     * @param resultMSg 错误信息
     * @return String 错误信息（未结算、失败）
     */
    private String getSettleMsg(String resultMSg) {
        String settleMsg = null;
        // Any value other than these two keys yields null.
        if ("nosettle".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getNotSETTLE();
        } else if ("settlefail".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getSETTLEFAILED();
        }
        return settleMsg;
    }

    /**
     * 根据组织和仓库过滤单据
     *
     * @param orgId        组织
     * @param warehouseId  仓库
     * @param dyc          待过滤单据
     * @return 该组织仓库下的单据
     */
    private DynamicObjectCollection getFailBillsByOrgAndWareHouse(Object orgId, Object warehouseId, DynamicObjectCollection dyc) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject item : dyc) {
            // Matches with equals on the stored field values, so the id arguments must be of the
            // same type as those values.
            if (item.get("org").equals(orgId) && item.get("warehouse").equals(warehouseId)) {
                dynamicObjectCollection.add(item);
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * 构建关账操作日志
     *
     * @param opDescription 操作描述
     * @return 操作日志
     */
    private AppLogInfo getAppLogInfo(String opDescription, boolean unclose) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();

        appLogInfo.setBizObjID("im_closeaccount");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        // The user id comes from the current request context and must be numeric text.
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        appLogInfo.setOpTime(new Date());

        MultiLangEnumBridge langEnumBridge = unclose ? new MultiLangEnumBridge("反关账", "imCloseaccount_4", "scmc-im-formplugin")
                : new MultiLangEnumBridge("关账", "imCloseaccount_1", "scmc-im-formplugin");
        // The unclose flag chooses both the operation key and its multilingual name.
        appLogInfo.setOpName(unclose ? "unclose" : "close", langEnumBridge);
        appLogInfo.setOpDescription(opDescription);

        return appLogInfo;
    }

    /**
     * 构建待操作数据
     *
     * @param pks           仓库组织设置ids
     * @param rowIdxToDate  待处理行及关账日期
     * @return 待操作数据
     */
    private DynamicObjectCollection getData(List<Object> pks, Map<Integer, Object> rowIdxToDate) {
        // 仓库组织设置
        Map<Object, DynamicObject> orgWarehouseMap = BusinessDataServiceHelper.loadFromCache(pks.toArray(), "im_warehousesetup");
        // Row order follows the order of the cache map's values, and row i later matches key i in
        // rowIdxToDate and the selected indexes.
        DynamicObject[] orgWarehouses = orgWarehouseMap.values().toArray(new DynamicObject[]{});
        // execute treats the null return as nothing to do.
        if (CommonUtils.isNull(orgWarehouses)) {
            return null;
        }
        // 获取关账记录
        int size = orgWarehouses.length;
        // 一次查询的集合最大个数
        int MaxNum = 128;

        Map<String, DynamicObject> closeDateMap = new HashMap<>(16);

        Set<DynamicObject> orgWareHouseSet = new HashSet<>(16);

        // Close records are fetched in chunks of at most 128 setups: 300 setups make calls of 128,
        // 128 and 44, while fewer than 128 take a single call.
        if (size >= MaxNum) {
            for (DynamicObject orgWarehouse : orgWarehouses) {
                orgWareHouseSet.add(orgWarehouse);
                if (orgWareHouseSet.size() == MaxNum) {
                    // 得到关账记录
                    closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[]{})));
                    orgWareHouseSet.clear();
                }
            }
            if (!orgWareHouseSet.isEmpty()) {
                // 得到关账记录
                closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWareHouseSet.toArray(new DynamicObject[]{})));
            }
        } else {
            // 得到关账记录
            closeDateMap.putAll(CloseAcctHelper.getCloseDateMap(orgWarehouses));
        }

        // A new im_closeaccount object only supplies the billentry collection whose rows hold the
        // working data.
        DynamicObject closeAccountDy = BusinessDataServiceHelper.newDynamicObject("im_closeaccount");

        DynamicObjectCollection dataEntities = closeAccountDy.getDynamicObjectCollection("billentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        for (int i = 0; i < orgWarehouses.length; i++) {
            DynamicObject orgDyc = orgWarehouses[i].getDynamicObject("org");
            DynamicObject warehouseDyc = orgWarehouses[i].getDynamicObject("warehouse");
            DynamicObject row = dataEntities.addNew();
            row.set("org", orgDyc);
            row.set("warehousesetup", orgWarehouses[i]);
            row.set("warehouse", warehouseDyc);

            // 上次操作的关账日
            if (orgDyc != null && warehouseDyc != null) {
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                DynamicObject record = closeDateMap.get(closeDateKey);
                row.set("lastclosedate", CommonUtils.isNull(record) ? null : record.getDate("closedate"));
            }

            // 本次关账日
            row.set("closedate", DateUtils.getDayStartTime(new Date()));
            // An override must be in yyyy-MM-dd HH:mm:ss form; a parse error becomes
            // KDBizException, which execute does not catch because getData runs before the
            // transaction block.
            if (rowIdxToDate.get(Integer.valueOf(i)) != null) {
                try {
                    row.set("closedate", sdf.parse(rowIdxToDate.get(Integer.valueOf(i)).toString()));
                } catch (ParseException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return dataEntities;
    }


    /**
     * 回执后台任务的正确进度
     *
     * @param total      总记录数
     * @param complete   已完成记录数
     * @param returnData 额外自定义数据，如处理结果、成功提示等
     */
    public void feedbackProgressing(int total, int complete, Map<String, Object> returnData, String requestId) {
        // total and complete travel as strings inside returnData alongside the row results.
        returnData.put("total", String.valueOf(total));

        returnData.put("complete", String.valueOf(complete));
        // The lock is keyed by account id plus requestId. It serialises the read-add-write of the
        // shared completed count across parallel batches of one request. Each batch waits for the
        // lock, so its count is always added and a progress update is sent.
        DLock lock = DLock.create(RequestContext.get().getAccountId() + requestId).fastMode();
        try {

            lock.lock();
                try {
                    IAppCache imAppCache = BalReCalCache.getImAppCache();
                    // Adds the counts of batches already finished for this request. Example: 120
                    // cached, this batch 30 and total 200 give 150, so progress 75.
                    Object completedCount = imAppCache.get(requestId, String.class);
                    if (completedCount != null) {
                        complete += Integer.parseInt(completedCount.toString());
                    }
                    // Stores the running total back so the next batch starts from it.
                    imAppCache.put(requestId, complete);

                    // 进度汇总
                    int progress = 0;
                    if (total != 0) {
                        progress = complete * 100 / total;
                    }
                    // Progress is capped at 99 here, even once every row is done; a total of 0
                    // leaves it at 0.
                    if (progress >= 100) {
                        // 进度不超过99
                        progress = 99;
                    } else if (progress < 0) {
                        progress = 0;
                    }
                    // 任务进度描述
                    final String desc = String.format(ResManager.loadKDString("共%2$s条，已处理%1$s条。", "ClosingAccountPlugin_3", "scmc-im-formplugin"), complete, total);
                    // Writes progress, the text and returnData to this task's record.
                    ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, returnData);


                } finally {
                    lock.unlock();
                }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }


    }

    /**
     * 获取锁，获取锁的同时检查锁的状态
     *
     * @param dataEntity 待加锁的数据
     * @param selectRows 选中行
     * @return 是否都获得锁了（key），锁的集合（value）
     */
    private Map<Boolean, List<DLock>> getLocks(DynamicObjectCollection dataEntity, int[] selectRows) {
        Map<Boolean, List<DLock>> result = new HashMap<>();
        List<DLock> locks = new ArrayList<>();
        // isAllowOp appends each lock it takes to locks, so the list is returned even when not all
        // locks were obtained.
        Map<Boolean, String> allowOp = CloseAcctHelper.isAllowOp(dataEntity, selectRows, locks);
        Boolean allow = allowOp.keySet().toArray(new Boolean[0])[0];
        result.put(allow, locks);
        return result;
    }

    /**
     * 释放锁
     *
     * @param locks 锁
     */
    protected void unLocks(List<DLock> locks) {
        // Only unlocks; the locks are not closed here.
        for (DLock item : locks) {
            item.unlock();
        }
    }

    /**
     * 更新组织仓库设置中 最后关账日
     *
     * @param lastCloseDateMap = 关账记录中的上次关账日
     * @param whSetupIds       = 组织仓库设置id集合
     */
    private void updWhSetupLastCloseDate(Map<String, DynamicObject> lastCloseDateMap, Set<Long> whSetupIds) {
        // 重置到关账最后日
        Map<Long, Date> lastCloseDate = new HashMap<>(lastCloseDateMap.size());
        // Indexes the remaining records by setup id; if two records share a setup, the last one
        // iterated wins.
        for (DynamicObject closeRecord : lastCloseDateMap.values()) {
            lastCloseDate.put(closeRecord.getLong("warehousesetup"), closeRecord.getDate("closedate"));
        }
        DynamicObject[] whSetups = BusinessDataServiceHelper.load(whSetupIds.toArray(), MetadataServiceHelper.getDataEntityType("im_warehousesetup"));
        for (DynamicObject whSetup : whSetups) {
            // Setups with no record left get a null last close date.
            whSetup.set("lastclosedate", lastCloseDate.get(whSetup.getLong("id")));
        }
        OperationResult result = SaveServiceHelper.saveOperate("im_warehousesetup", whSetups);
        // A failed save aborts with the save result's message.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

}
