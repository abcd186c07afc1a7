/*
 * Closes inventory accounts for the selected organization and warehouse rows of the close-account
 * form, then moves the book date of still-open bills past the new close date. handle drives the
 * flow: it groups the passed rows by organization and checks unaudited, outsourcing-to-payable and
 * unsettled bills per organization where possible, otherwise per row, through CloseAcctHelper. It
 * then marks failures, updates the close records and has the plugin show the reasons. For rows
 * still successful it calls changeBillBookDate, saves the records, copies close dates to warehouse
 * setups and writes one operation log per selected row. changeBillBookDate finds matching bills
 * through balance data-source mappings, gives each bill the latest close date of its organization
 * and warehouse pairs, and updates them in chunks of up to 1024 ids on a thread pool, with up to
 * three rounds of retries.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.DymAccDSMappingBill;
import kd.scmc.im.business.helper.DymAccDataSourceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 关账处理类
 */
@SdkDeprecated
public class CloseAcctHandler implements ICloseAcctHandler {

    /**
     * Form plugin that receives the fail-reason display and the refresh after a successful close.
     */
    private final CloseAccountPlugin closeAccountPlugin;

    /**
     * Largest number of bill ids in one chunk built by getSplitBillIdMap, which bounds each id
     * list in the update SQL.
     */
    private static final int SPLIT_NUMS = 1024;

    /**
     * Most chunks submitted to the pool at once by updateBookDate; elsewhere only used as an
     * initial map or list capacity.
     */
    private static final int THREAD_NUMS = 16;

    /**
     * Number of rounds updateBookDate runs before it gives up on chunks that keep failing.
     */
    private static final int MAX_EXEC_NUMS = 3;

    private static final Log logger = LogFactory.getLog(CloseAcctHandler.class);

    /**
     * The plugin is held for the whole close and called back from handle.
     */
    public CloseAcctHandler(CloseAccountPlugin closeAccountPlugin) {
        this.closeAccountPlugin = closeAccountPlugin;
    }

    /**
     * 获取关账日志应用消息
     * @param opDescription 操作描述
     */
    private AppLogInfo getAppLogInfo(String opDescription) {
        // Builds one log entry for the im_closeaccount object with the current user and time and
        // the localized close operation name; Long.parseLong needs the request user id to be
        // numeric.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizObjID("im_closeaccount");
        appLogInfo.setBizAppID("=9Q86DR2P+Q");
        appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName("close", ResManager.loadKDString("关账", "imCloseaccount_1", "scmc-im-formplugin"));
        appLogInfo.setOpDescription(opDescription);
        return appLogInfo;
    }

    /**
     * Runs the whole close for successRows, the rows that passed earlier checks, while selectRows
     * is every row the user picked; checkMap holds the checkboxsave and checkboxsubmit flags that
     * decide which bill statuses count as open. Rows go either into a per-organization batch check
     * or a per-row check, the results of both are merged by org#warehouse key, and the book-date
     * update and saves run only if some row is still successful.
     */
    @Override
    public void handle(DynamicObjectCollection dataEntity, int[] selectRows,
                       List<Integer> successRows, List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap) {

        // Filled by CloseAcctHelper.updateCloseRecord and saved later, after the book-date update.
        List<DynamicObject> updateDycs = new ArrayList<>(THREAD_NUMS);
        /* 以组织为单位需批量处理的集合 */
        Map<Long, Date[]> orgCloseDateMap = new HashMap<>(THREAD_NUMS);
        // Organizations still eligible for the batch check, each mapped to the warehouse setups
        // selected for it; its key set is what the batch checks receive.
        Map<Long, Set<Long>> orgWarehouseSetupMap = new HashMap<>(THREAD_NUMS);
        // Organizations that must be checked row by row, with the row indexes collected for them.
        Map<Long, List<Integer>> orgSelectRows = new HashMap<>(THREAD_NUMS);
        // Row indexes of each organization that is still in the batch group; moved to
        // orgSelectRows if the organization is demoted.
        Map<Long, List<Integer>> orgBatchRows = new HashMap<>(THREAD_NUMS);

        /* 组织维度校验 */
        for(Integer integer : successRows) {
            // Rows without an organization or warehouse setup take part in neither the batch nor
            // the per-row check.
            int index = integer;
            DynamicObject org = dataEntity.get(index).getDynamicObject("org");
            DynamicObject warehousesetup = dataEntity.get(index).getDynamicObject("warehousesetup");
            if (org != null && warehousesetup != null) {
                Long orgId = (Long) org.getPkValue();
                Long warehouseSetupId = (Long) warehousesetup.getPkValue();
                // Once an organization has been demoted to per-row checking, its later rows are
                // simply added there.
                List<Integer> selRows = orgSelectRows.get(orgId);
                if (selRows != null) {
                    selRows.add(index);
                } else {
                    /* 相同组织下关账日期不一致的记录，改为单独按记录执行 */
                    Date lastDate = dataEntity.get(index).getDate("lastclosedate");
                    Date date = dataEntity.get(index).getDate("closedate");
                    // The batch window ends at the start of the day after the close date, so
                    // closing on day D gives an end of 00:00 on D+1.
                    Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
                    Date[] dates = orgCloseDateMap.get(orgId);
                    // The first row of an organization seeds its window with its own last and new
                    // close dates.
                    if (dates == null) {
                        dates = new Date[2];
                        dates[0] = lastDate;
                        dates[1] = closeDate;
                        orgCloseDateMap.put(orgId, dates);
                        List<Integer> batchRowList = new ArrayList<>(THREAD_NUMS);
                        batchRowList.add(index);
                        orgBatchRows.put(orgId, batchRowList);
                        orgWarehouseSetupMap.put(orgId, new HashSet<>(THREAD_NUMS));
                    } else {
                        Date oldLastDate = dates[0];
                        Date oldCloseDate = dates[1];
                        List<Integer> rowList = orgBatchRows.getOrDefault(orgId, new ArrayList<>(THREAD_NUMS));
                        rowList.add(index);

                        // Rows with the same close date stay batched and the window start becomes
                        // the earliest last close date; if either last date is null, the start
                        // becomes null.
                        if (closeDate.equals(oldCloseDate)) {
                            if (lastDate != null && oldLastDate != null) {
                                /* 最早的上次关账日期,用于单据判断的开始时间 */
                                dates[0] = lastDate.before(oldLastDate) ? lastDate : oldLastDate;
                            } else {
                                dates[0] = null;
                            }
                        } else {
                            // A differing close date demotes the organization: all its rows so
                            // far, including this one, move to per-row checking and every batch
                            // entry for it is dropped.
                            orgSelectRows.put(orgId, rowList);
                            orgBatchRows.remove(orgId);
                            orgCloseDateMap.remove(orgId);
                            orgWarehouseSetupMap.remove(orgId);
                            /* 直接单记录处理,不纳入批量关账流程 */
                            continue;
                        }
                    }
                    // Only rows that stay in the batch group reach this point.
                    orgWarehouseSetupMap.get(orgId).add(warehouseSetupId);
                }
            }
        }

        // Queries enabled setups with status B for startstatus and initstatus and an enabled
        // warehouse for the batch organizations; one such setup that was not selected demotes its
        // organization. For example, if an organization has usable setups 1, 2 and 3 and only 1
        // and 2 were selected, setup 3 moves its rows to per-row checking.
        if(!orgWarehouseSetupMap.isEmpty()) {
            /* 组织下存在未选中的可用仓库设置时，该组织改为按记录校验 */
            DataSet wareSetupDatas = QueryServiceHelper.queryDataSet(getClass().getName() + ".handle", "im_warehousesetup", "id,org",
                    new QFilter[] {new QFilter("org", "in", orgWarehouseSetupMap.keySet()),
                            new QFilter("enable", "=", true),
                            new QFilter("startstatus", "=", "B"),
                            new QFilter("initstatus", "=", "B"),
                            new QFilter("warehouse.enable", "=", true)}, null);
            for (Row whSetup : wareSetupDatas) {
                Long whId = whSetup.getLong("id");
                Long orgId = whSetup.getLong("org");
                Set<Long> whIdSet = orgWarehouseSetupMap.get(orgId);
                // After an organization is demoted its set is gone, so its remaining setups are
                // skipped here.
                if(whIdSet == null || whIdSet.contains(whId)) {
                    continue;
                }
                orgWarehouseSetupMap.remove(orgId);
                List<Integer> rowList = orgBatchRows.remove(orgId);
                if(rowList != null) {
                    orgSelectRows.put(orgId, rowList);
                }
            }
            // The query result is closed once the loop has read every row.
            wareSetupDatas.close();
        }

        /* 组织维度校验等失败信息 */
        Map<String, Map<String, String>> unAuditCheckMsgMap = new HashMap<>(THREAD_NUMS);
        Map<String, Map<String, String>> omcToAPBillCheckMsgMap = new HashMap<>(16);
        Map<String, Map<String, String>> settleBillCheckMsgMap = new HashMap<>(THREAD_NUMS);
        // Batch checks use each organization's window from orgCloseDateMap instead of the dates of
        // single rows.
        if (!orgWarehouseSetupMap.isEmpty()) {
            /* 按组织作为纬度快速 */
            Set<Long> batchOrgIds = orgWarehouseSetupMap.keySet();
            unAuditCheckMsgMap.putAll(CloseAcctHelper.checkUnAuditBillByOrg(batchOrgIds, orgCloseDateMap, checkMap));
            omcToAPBillCheckMsgMap.putAll(CloseAcctHelper.checkOmcToAPBillByOrg(batchOrgIds, orgCloseDateMap, checkMap));
            settleBillCheckMsgMap.putAll(CloseAcctHelper.checkUnSettleBillByOrg(batchOrgIds, orgCloseDateMap, checkMap));
        }

        /* 不满足批量条件的纬度，单独按记录校验 */
        List<Integer> selRowList = orgSelectRows.values()
                .stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Per-row results are merged into the same maps, so a key from either path counts as a
        // failure.
        unAuditCheckMsgMap.putAll(CloseAcctHelper.checkUnAuditBill(dataEntity, selRowList, checkMap));
        omcToAPBillCheckMsgMap.putAll(CloseAcctHelper.checkOmcToAPBill(dataEntity, selRowList, checkMap));
        settleBillCheckMsgMap.putAll(CloseAcctHelper.checkUnSettleBill(dataEntity, selRowList, checkMap));

        // Rows are marked failed when their org#warehouse key appears in any of the three message
        // maps.
        List<Integer> failRows = getFailRows(dataEntity, successRows, unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap);
        /* 更新关账记录 */
        CloseAcctHelper.updateCloseRecord(dataEntity, successRows, updateDycs, dateEqualLastDateRows, failRows);

        // Computed after updateCloseRecord, so it holds the selected rows not in successRows at
        // that point and is passed to the fail-reason display.
        List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        rows.removeAll(successRows);
        /* 展示校验结果 */
        closeAccountPlugin.showFailReason(unAuditCheckMsgMap, omcToAPBillCheckMsgMap, settleBillCheckMsgMap, rows);

        // Book dates change before the records are saved, so a KDBizException from the book-date
        // update stops the saves and the warehouse setup update.
        if (!successRows.isEmpty()) {
            changeBillBookDate(successRows, dataEntity, checkMap);
            SaveServiceHelper.save(updateDycs.toArray(new DynamicObject[0]));
            updateWhSetup(updateDycs);
            closeAccountPlugin.updateDataAfterClose(successRows);
        }

        // One log entry per selected row, success or failure, sent in one batch; every selected
        // row needs an organization and a warehouse.
        List<AppLogInfo> appLogInfoList = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = dataEntity.get(rowIndex);
            Object name = dynamicObject.getDynamicObject("org").get("name");
            Object warehouseName = dynamicObject.getDynamicObject("warehouse").get("name");
            Date closeDate = dynamicObject.getDate("closedate");
            String description;
            if (successRows.contains(rowIndex)) {
                description = String.format(ResManager.loadKDString(
                        "库存组织“%1$s”+仓库“%2$s”关账成功，关账日期%3$s。", "imCloseaccount_2",
                        "scmc-im-formplugin"), name.toString(), warehouseName.toString(), DateUtils
                        .getDateString(closeDate));
            } else {
                description = String.format(ResManager.loadKDString(
                        "库存组织“%1$s”+仓库“%2$s”关账失败，关账日期%3$s。", "imCloseaccount_3",
                        "scmc-im-formplugin"), name.toString(), warehouseName.toString(), DateUtils
                        .getDateString(closeDate));
            }
            appLogInfoList.add(getAppLogInfo(description));
        }
        ILogService service = (ILogService) ServiceFactory.getService(ILogService.class);
        service.addBatchLog(appLogInfoList);
    }

    /**
     * Copies each saved record's close date into lastclosedate of its warehouse setup; if two
     * records share a setup, the later one in the list wins. A failed save operation is raised as
     * a KDBizException with the operation message.
     */
    public void updateWhSetup(List<DynamicObject> updateDycs) {
        Map<Long, Date> closeDateMap = new HashMap<>(16);
        for (DynamicObject closeDate : updateDycs) {
            DynamicObject whSetup = closeDate.getDynamicObject("warehousesetup");
            if (whSetup != null) {
                closeDateMap.put((Long) whSetup.getPkValue(), closeDate.getDate("closedate"));
            }
        }
        if(!closeDateMap.isEmpty()) {
            DynamicObject[] whSetups = BusinessDataServiceHelper.load(closeDateMap.keySet().toArray(),
                    MetadataServiceHelper.getDataEntityType("im_warehousesetup"));
            for (DynamicObject whSetup : whSetups) {
                whSetup.set("lastclosedate", closeDateMap.get(whSetup.getPkValue()));
            }
            OperationResult result = SaveServiceHelper.saveOperate("im_warehousesetup", whSetups);
            if(!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }

    /**
     * 获取校验不通过的记录行索引index集合
     */
    static List<Integer> getFailRows(DynamicObjectCollection dataEntity, List<Integer> successRows, Map<String, Map<String, String>> unAuditCheckMsgMap, Map<String, Map<String, String>> omcToAPBillCheckMsgMap, Map<String, Map<String, String>> settleBillCheckMsgMap) {
        // Only rows in successRows are tested; each needs an organization and a warehouse to build
        // its key.
        List<Integer> failRows = new ArrayList<>();
        for (Integer rowIndex : successRows) {
            DynamicObject org = dataEntity.get(rowIndex).getDynamicObject("org");
            DynamicObject warehouse = dataEntity.get(rowIndex).getDynamicObject("warehouse");
            String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(org.getPkValue().toString(),
                    warehouse.getPkValue().toString());
            if (unAuditCheckMsgMap.containsKey(orgWarehouseKey) || omcToAPBillCheckMsgMap.containsKey(orgWarehouseKey) ||
                    settleBillCheckMsgMap.containsKey(orgWarehouseKey)) {
                failRows.add(rowIndex);
            }
        }
        return failRows;
    }

    /**
     * 修改单据记账日期
     * @param successRows 校验通过的行索引
     * @param dataEntity 关账界面明细行数据
     */
    public void changeBillBookDate(List<Integer> successRows, DynamicObjectCollection dataEntity, Map<String, Boolean> checkMap) {

        /* 用于根据组织与仓库取关账日期 */
        Map<String, Date> closeDateMap = new HashMap<>(THREAD_NUMS);
        /*所有已提交单据*/
        Set<Long> allSubmitBills = new HashSet<>(THREAD_NUMS);
        /* 单据对应的组织与仓库 */
        Map<Long, Set<String>> billWareHouseMap = new HashMap<>(THREAD_NUMS);
        /* 不同的修改日期对应的单据id集合 */
        Map<Date, Set<Long>> billCloseDateMap = new HashMap<>(THREAD_NUMS);

        // Runs only when at least one of the two checkboxes is unchecked; both keys must be
        // present in checkMap, because the Boolean values are unboxed.
        if (!checkMap.get("checkboxsubmit") || !checkMap.get("checkboxsave")) {
            Set<String> dymMappings = getDymMappings();
            /* 唯一标识：组织id#仓库id */
            for (Integer successRow : successRows) {
                /* 明细行 */
                DynamicObject dynamicObjectRow = dataEntity.get(successRow);
                DynamicObject warehouse = dynamicObjectRow.getDynamicObject("warehouse");
                Date closeDate = dynamicObjectRow.getDate("closedate");
                Date lastCloseDate = dynamicObjectRow.getDate("lastclosedate");
                DynamicObject org = dynamicObjectRow.getDynamicObject("org");
                if (org != null && warehouse != null) {
                    Long orgId = org.getLong("id");
                    Long warehouseId = warehouse.getLong("id");
                    /* key:orgId#warehouseId */
                    String orgWareHouseKey = orgId + "#" + warehouseId;
                    closeDateMap.put(orgWareHouseKey, closeDate);
                    // Each successful row queries its own bills in the window after its last close
                    // date up to its close date.
                    Set<Long> rowSubmitBills = getSubmitBills(orgId, warehouseId, lastCloseDate, closeDate, dymMappings, checkMap);
                    allSubmitBills.addAll(rowSubmitBills);
                }
            }
            if(allSubmitBills.isEmpty()){
                return;
            }
            // Ids are chunked first, so each org and warehouse lookup query has an id list of at
            // most SPLIT_NUMS.
            Map<Integer, Set<Long>> splitBills = getSplitBillIdMap(allSubmitBills);
            for(Set<Long> submitBillIds : splitBills.values()){
                Map<Long, Set<String>> whMap = getBillWareHouseMap(submitBillIds, dymMappings);
                billWareHouseMap.putAll(whMap);
            }

            // A bill can touch several org and warehouse pairs; it gets the latest close date
            // among the pairs that were closed. For example, pairs closed on day 10 and day 20
            // give day 20.
            for(Map.Entry<Long, Set<String>> billWareHouse : billWareHouseMap.entrySet()){
                Long billId = billWareHouse.getKey();
                Set<String> orgWareHouseKeys = billWareHouse.getValue();
                /* 取最大的关账日期（日期晚） */
                List<Date> dateList = new ArrayList<>(2);
                if(orgWareHouseKeys.isEmpty()){
                    return;
                }
                for(String orgWareHouseKey : orgWareHouseKeys){
                    if(closeDateMap.containsKey(orgWareHouseKey)){
                        Date date = closeDateMap.get(orgWareHouseKey);
                        /* 取最大关账日期 */
                        if(dateList.isEmpty()){
                            dateList.add(date);
                        } else if(dateList.get(0).before(date)){
                            dateList.remove(0);
                            dateList.add(date);
                        }
                    }
                }
                Date closeDate = dateList.get(0);
                // Groups bills by their chosen close date so each date needs one set of update
                // statements per chunk.
                Set<Long> billIdSet = billCloseDateMap.get(closeDate);
                if(billIdSet == null){
                    billIdSet = new HashSet<>(16);
                    billIdSet.add(billId);
                    billCloseDateMap.put(closeDate, billIdSet);
                } else {
                    billIdSet.add(billId);
                }
            }

            // Each close date group is chunked again and updated on the shared default pool.
            SCMCThread threadPool = SCMCThread.getDefault();
            for(Map.Entry<Date, Set<Long>> item : billCloseDateMap.entrySet()){
                Date closeDate = item.getKey();
                Set<Long> billIdSet = item.getValue();
                if(billIdSet == null || billIdSet.isEmpty()){
                    continue;
                }
                /* 切分单据id */
                Map<Integer, Set<Long>> splitBillIdMap = getSplitBillIdMap(billIdSet);
                /* 根据关账日期修改记账日期 */
                if (closeDate != null) {
                    updateBookDate(threadPool, closeDate, splitBillIdMap, checkMap);
                }
            }
        }
    }

    /**
     * 修改记账日期
     * @param threadPool 线程池
     * @param closeDate 关账日期
     * @param splitBillIdMap 需要修改记账日期的单据id集合（切分）
     */
    private void updateBookDate(SCMCThread threadPool, Date closeDate, Map<Integer, Set<Long>> splitBillIdMap, Map<String, Boolean> checkMap) {
        /* 执行失败的批次最多重试MAX_EXEC_NUMS轮 */
        int size = splitBillIdMap.size();
        // Indexes of the chunks in the current group; cleared after each group is submitted.
        Set<Integer> execIndexes = new HashSet<>(16);
        int execNum = 0;
        String msg = ResManager.loadKDString("更新记账日期失败。", "CloseAcctHandler_0", "scmc-im-formplugin");
        // Each round submits the remaining chunks in groups of at most THREAD_NUMS and waits for
        // each group. Successful chunks are removed, so only failed ones run again. After
        // MAX_EXEC_NUMS rounds the leftover ids are logged and the close stops with the failure
        // message. For example, 40 chunks run as groups of 16, 16 and 8.
        while (!splitBillIdMap.isEmpty()) {
            if (execNum >= MAX_EXEC_NUMS) {
                StringBuilder errLog = new StringBuilder();
                for(Set<Long> value : splitBillIdMap.values()){
                    errLog.append(value);
                }
                errLog.append(msg);
                logger.error(errLog.toString());
                throw new KDBizException(msg);
            }
            execIndexes.clear();
            // Chunk keys run from 1 up to the original count because getSplitBillIdMap numbers
            // them from 1; keys removed after success are skipped in later rounds.
            for (int i = 1; i <= size; i++) {
                if (splitBillIdMap.containsKey(i)) {
                    execIndexes.add(i);
                    /* 达到最大线程数，执行线程任务，开始下一轮 */
                    if (execIndexes.size() == THREAD_NUMS) {
                        splitUpdateBookDate(threadPool, splitBillIdMap, execIndexes, closeDate, checkMap);
                        execIndexes.clear();
                    }
                }
            }
            if (!execIndexes.isEmpty()) {
                splitUpdateBookDate(threadPool, splitBillIdMap, execIndexes, closeDate, checkMap);
            }
            execNum += 1;
        }
    }

    /**
     * 切分单据执行修改记账日期
     * @param threadPool 线程池
     * @param splitBillIdMap 切分单据id集合
     * @param execIndexes 单轮由线程执行的索引下标组合
     * @param closeDate 关账日期
     */
    private void splitUpdateBookDate(SCMCThread threadPool, Map<Integer, Set<Long>> splitBillIdMap, Set<Integer> execIndexes, Date closeDate, Map<String, Boolean> checkMap) {
        // Each chunk runs as its own task; any exception inside it is logged and turns into false,
        // so the chunk stays in the map for the next round.
        Map<Integer, Future<Boolean>> execFutureMap = new HashMap<>(16);
        for (Integer execIndex : execIndexes) {
            Set<Long> fidSet = splitBillIdMap.get(execIndex);
            Future<Boolean> future = threadPool.submit(() -> {
                try {
                    executeSplitSql(fidSet, closeDate, checkMap);
                    return true;
                } catch (Exception e1) {
                    CloseAcctHandler.logger.error(e1.getMessage());
                    return false;
                }
            });
            execFutureMap.put(execIndex, future);
        }
        /* 获取所有线程的执行结果，执行成功的下标从剩余集合中移除 */
        for(Map.Entry<Integer, Future<Boolean>> futureEntry : execFutureMap.entrySet()){
            int index = futureEntry.getKey();
            Future<Boolean> future = futureEntry.getValue();
            try {
                if(future.get()){
                    splitBillIdMap.remove(index);
                }
            } catch (InterruptedException | ExecutionException e) {
                CloseAcctHandler.logger.error(e.getMessage());
            }
        }
    }

    /**
     * 对不同修改日期的单据id，切分为最多1024的集合
     * @param billIdSet 单据id集合
     */
    private Map<Integer, Set<Long>> getSplitBillIdMap(Set<Long> billIdSet) {
        // Fewer than SPLIT_NUMS ids are returned as the same set under key 1; otherwise ids fill
        // sets of SPLIT_NUMS in iteration order. For example, 2500 ids give chunk 1 and chunk 2
        // with 1024 each and chunk 3 with 452.
        Map<Integer, Set<Long>> splitBillIdMap = new HashMap<>(16);
        int size = billIdSet.size();
        int i = 1;
        if (size >= SPLIT_NUMS) {
            for (Long fid : billIdSet) {
                Set<Long> idSet = splitBillIdMap.get(i);
                if (idSet == null) {
                    idSet = new HashSet<>(SPLIT_NUMS);
                    idSet.add(fid);
                    splitBillIdMap.put(i, idSet);
                } else {
                    idSet.add(fid);
                    if (idSet.size() == SPLIT_NUMS) {
                        i += 1;
                    }
                }
            }
        } else {
            splitBillIdMap.put(i, billIdSet);
        }
        return splitBillIdMap;
    }

    /**
     * 余额表数据源映射的单据集合（单据标识#组织字段#仓库字段）
     */
    private Set<String> getDymMappings() {
        //查询自动更新的余额表数据源单据映射
        List<DymAccDSMappingBill> updateBillFromDymAccDS = DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);

        // Keeps only balance-table bills whose mapping names both an organization and a warehouse
        // field, keyed as bill#orgField#warehouseField; later methods split this key on '#'.
        Set<String> dymMappings = new HashSet<>(updateBillFromDymAccDS.size());
        for (DymAccDSMappingBill dymAccDSMappingBill : updateBillFromDymAccDS) {
            String srcBill = dymAccDSMappingBill.getSrcbill();
            // 跳过非余额表单据
            if (!InvBalanceConst.getBalBillList().contains(srcBill)) {
                continue;
            }
            Map<String, String> mapping = dymAccDSMappingBill.getMapping();
            String org = mapping.get("org");
            if (StringUtils.isEmpty(org)) {
                continue;
            }
            String warehouse = mapping.get("warehouse");
            if (StringUtils.isEmpty(warehouse)) {
                continue;
            }
            String billKey = srcBill + "#" + org + "#" + warehouse;
            dymMappings.add(billKey);
        }
        return dymMappings;
    }

    /**
     * 获取已提交单据的id集合
     * @param orgId 库存组织
     * @param wareHouseId 仓库
     * @param lastCloseDate 上次关账日期
     * @param closeDate 关账日期
     * @param dymMappings 单据与组织、仓库字段映射
     * @return 需要修改记账日期的单据id集合
     */
    private Set<Long> getSubmitBills(Long orgId, Long wareHouseId, Date lastCloseDate, Date closeDate, Set<String> dymMappings, Map<String, Boolean> checkMap) {

        // Finds bills of one organization and warehouse with an open status whose book date is
        // after the last close date and before the close date plus one day, across every mapped
        // bill type, and returns their ids.
        Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
        /* 需要修改记账日期的单据id集合 */
        Set<Long> fidSet = new HashSet<>(16);

        // Starts from the status filter chosen by the checkboxes; a missing last close date leaves
        // the window open at the start.
        QFilter filter = CloseAcctHandler.getUnAuditFilter(checkMap);
        if (lastCloseDate != null) {
            filter.and("bookdate", ">", lastCloseDate);
        }
        if (closeDate != null) {
            Date newCloseDate = DateUtils.addOneDay(closeDate);
            filter.and("bookdate", "<", newCloseDate);
        }

        Set<OrmInput> allBillOrmInputs = new HashSet<>(dymMappings.size());
        for (String billOwnerKey : dymMappings) {
            String[] split = billOwnerKey.split("#");
            String srcBill = split[0];
            /* 组织字段id */
            String org = split[1];
            /* 仓库字段id */
            String wareHouse = split[2];
            // The organization and warehouse field names come from the mapping key, so each bill
            // type is filtered on its own fields.
            QFilter billFilter = new QFilter(org, "=", orgId);
            billFilter.and(wareHouse, "=", wareHouseId);
            // Bill entities listed in the bill type map are limited to the configured bill type
            // number.
            if (mdcBillTypeMap.get(srcBill) != null) {
                billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
            }
            /* 有库存事务字段的单据，排除事务为不更新库存的单据 */
            MainEntityType dataType = MetadataServiceHelper.getDataEntityType(srcBill);
            // Bill types with an inventory scheme field drop bills whose scheme is marked as not
            // updating stock.
            IDataEntityProperty invSchemeType = dataType.findProperty("invscheme");
            if (invSchemeType != null) {
                billFilter.and("invscheme.isnotupdate", "=", false);
            }
            /* 不同的单据使用union all，使用列别名加上billkey字段区分开 */
            OrmInput billOrmInput = new OrmInput(CloseAcctHandler.class.getName() + "getSubmitBills", srcBill, "id, '" + srcBill + "' as billkey",
                    (QFilter[]) ArrayUtils.concatAll(filter.toArray(), billFilter.toArray()));
            allBillOrmInputs.add(billOrmInput);
        }

        Algo algo = Algo.create(CloseAcctHandler.class.getName());
        DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
        for (Row row : unionDataSet) {
            Long billId = row.getLong("id");
            fidSet.add(billId);
        }
        unionDataSet.close();
        return fidSet;
    }

    /**
     * 获取不同单据id对应的组织与仓库
     * @param fidSet 单据id集合
     * @param dymMappings 单据与组织、仓库字段映射
     * @return 单据id对应的组织#仓库集合
     */
    private Map<Long, Set<String>> getBillWareHouseMap(Set<Long> fidSet, Set<String> dymMappings){
        // For one chunk of ids, reads the organization and warehouse values of every mapped bill
        // type and returns id to a set of orgId#warehouseId keys; a bill with several entries can
        // map to several keys.
        Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
        /* 单据对应的仓库 */
        Map<Long, Set<String>> wareHouseMap = new HashMap<>(16);

        Set<OrmInput> allBillOrmInputs = new HashSet<>(dymMappings.size());
        for(String billOwnerKey : dymMappings){
            String[] split = billOwnerKey.split("#");
            /* 单据标识 */
            String srcBill = split[0];
            /* 组织字段id */
            String org = split[1];
            /* 仓库字段id */
            String warehouse = split[2];
            // The same id chunk is applied to every mapped bill type, with the bill type number
            // added where one is configured.
            QFilter billFilter = new QFilter("id", "in", fidSet);
            if(mdcBillTypeMap.get(srcBill) != null){
                billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
            }
            /* 获取单据id、单据标识、组织id、与仓库id */
            String selectFields = "id, '" + srcBill +"' as billkey, " + org + " as  org, " + warehouse + " as warehouse";
            OrmInput billOrmInput = new OrmInput(CloseAcctHandler.class.getName() + "getWareHouseMap", srcBill, selectFields, billFilter.toArray());
            allBillOrmInputs.add(billOrmInput);
        }
        Algo algo = Algo.create(CloseAcctHandler.class.getName());
        DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
        for(Row row : unionDataSet){
            /* 单据id */
            Long fid = row.getLong("id");
            Long orgId = row.getLong("org");
            Long wareHouSeId = row.getLong("warehouse");
            String orgWareHouseKey = orgId + "#" + wareHouSeId;
            Set<String> wareHouseSet = wareHouseMap.get(fid);
            if(wareHouseSet == null){
                wareHouseSet = new HashSet<>(16);
                wareHouseSet.add(orgWareHouseKey);
                wareHouseMap.put(fid, wareHouseSet);
            } else {
                wareHouseSet.add(orgWareHouseKey);
            }
        }
        unionDataSet.close();
        return wareHouseMap;
    }

    /**
     * 执行修改单据记账日期的sql
     * @param fidSet 单据id集合
     * @param closeDate 关账日期
     */
    private void executeSplitSql(Set<Long> fidSet, Date closeDate, Map<String, Boolean> checkMap) {
        // Sets fbookdate to the close date plus one day for the chunk in every bill table from the
        // table map, inside one transaction, and on failure rolls it back and rethrows.
        Map<String, String> IMBillTableMap = InvBalanceConst.getIMBillTableMap();
        StringBuilder sqlBuilder = new StringBuilder();
        DBRoute scmRoute = new DBRoute("scm");
        if (fidSet != null && !fidSet.isEmpty()) {
            // Builds the id list in the form (id1,id2,...) by appending each id with a comma and
            // removing the last comma.
            sqlBuilder.append("(");
            for (Long fid : fidSet) {
                sqlBuilder.append(fid);
                sqlBuilder.append(",");
            }
            sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(","));
            sqlBuilder.append(")");
        }
        // 系统参数的设置(INV0004)影响各单据的业务日期（fbiztime和fbiztimes）
        boolean enableBookEqualsBiz = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
        //关账日期+1天
        Date newBookDate = DateUtils.addOneDay(closeDate);

        // 单据记账日期批量更新
        TXHandle dtx = TX.required("updateBookDate");
        try {
            for (Map.Entry<String, String> item : IMBillTableMap.entrySet()) {
                String tableName = item.getValue();
                String billName = item.getKey();
                List<Date> params = new ArrayList<>(2);
                String sql = "update " + tableName + " set fbookdate = ? ";
                //启用INV0004时，业务日期字段需要同步更新
                if (enableBookEqualsBiz) {
                    // Three bill types keep their business date in fbiztimes; every other table
                    // uses fbiztime.
                    switch (billName) {
                        // 以下单据更新fbiztimes字段
                        case "im_productinbill":
                        case "im_mdc_mftmanuinbill":
                        case "im_mdc_mftreturnbill":
                            sql = sql + ", fbiztimes = ? ";
                            break;
                        //其他单据更新fbiztime
                        default:
                            sql = sql + ", fbiztime = ? ";
                            break;
                    }
                    // Both placeholders get the same new book date, so the order of the parameters
                    // does not matter.
                    params.add(newBookDate);
                }
                sql = sql + "where fid in " + sqlBuilder;
                /* 采购入库单、销售出库单、委外入库单,过滤初始化业务单据 */
                if ("im_purinbill".equals(billName) || "im_saloutbill".equals(billName) || "im_ospurinbill".equals(billName)) {
                    sql = sql + " and fisinitbill = '0'";
                }
                params.add(newBookDate);
                executeMethod(scmRoute, params, sql);
            }
            /* 未勾选提交状态时，同步更新核算记录的记账日期 */
            if (!checkMap.get("checkboxsubmit")) {
                DispatchServiceHelper.invokeBizService("fi", "cal",
                        "CalBookDateUpdateService", "updateRecordBookDate",
                        new Object[]{fidSet, closeDate});
            }
        } catch (Exception e1) {
                /* 事务标记回滚 */
                dtx.markRollback();
                throw e1;
        } finally {
            if (dtx != null) {
                dtx.close();
            }
        }
    }

    /**
     * Runs one parameterized update on the scm database route.
     */
    private void executeMethod(DBRoute scmRoute, List<Date> params, String sql) {
        DB.update(scmRoute, sql, params.toArray());
    }

    private static QFilter getUnAuditFilter(Map<String, Boolean> checkMap) {
        // Maps the two checkboxes to a status filter: only save checked gives status B, only
        // submit checked gives status A, neither gives A or B, and both checked gives the
        // always-true 1=1 filter. A new filter is built on every call, so getSubmitBills can add
        // conditions to it.
        QFilter unAuditFilter = new QFilter("1", "=", 1);
        if (!checkMap.get("checkboxsave") && checkMap.get("checkboxsubmit")) {
            unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.A);
        } else if (checkMap.get("checkboxsave") && !checkMap.get("checkboxsubmit")) {
            unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.B);
        } else if (!checkMap.get("checkboxsave") && !checkMap.get("checkboxsubmit")) {
            List<String> billstatus = new ArrayList<>(2);
            billstatus.add(EnumBillStatus.A.toString());
            billstatus.add(EnumBillStatus.B.toString());
            unAuditFilter = new QFilter("billstatus", "in", billstatus);
        }
        return unAuditFilter;
    }
}
