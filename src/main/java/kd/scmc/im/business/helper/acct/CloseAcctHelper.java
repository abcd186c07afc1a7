package kd.scmc.im.business.helper.acct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.DymAccDSMappingBill;
import kd.scmc.im.business.helper.DymAccDataSourceHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.DateUtils;

/**
 * The inventory close of org and warehouse pairs (im_warehousesetup): date checks, locks, the checks of the bills in
 * the period to close, and the close records (im_closeaccountrecord).
 */
public class CloseAcctHelper {

    private static final String RECORD = "im_closeaccountrecord";
    private static final String SETUP = "im_warehousesetup";

    private CloseAcctHelper() {
    }

    /** The key of an org and warehouse pair in the check results: "orgId#warehouseId". */
    public static String getOrgWarehouseKey(String orgId, String warehouseId) {
        return orgId + "#" + warehouseId;
    }

    /** The enabled, started and initialized warehouse set-ups that pass the filter, by id in stored order. */
    public static Map<Object, DynamicObject> getInitWarehouses(QFilter filter) {
        QFilter usable = new QFilter("enable", "=", true).and("startstatus", "=", "B").and("initstatus", "=", "B");
        return BusinessDataServiceHelper.loadFromCache(SETUP, new QFilter[]{filter, usable});
    }

    /**
     * Checks each selected row's close date against its last close date: a missing date or one before the last close
     * fails with a message; the others pass, and those on the day of the last close are also listed as equal.
     */
    public static Map<Integer, String> checkCloseDate(DynamicObjectCollection rows, int[] selectRows, List<Integer> successRows,
                                                      List<Integer> dateEqualLastDateRows, List<Integer> failRows) {
        Map<Integer, String> messages = new LinkedHashMap<>();
        for (int index : selectRows) {
            DynamicObject row = rows.get(index);
            Date closeDate = row.getDate("closedate");
            Date lastCloseDate = row.getDate("lastclosedate");
            if (closeDate == null) {
                messages.put(index, ResManager.loadKDString("请填写关账日期。", "CloseAcctHelper_0", "scmc-im-business"));
            } else if (lastCloseDate != null && DateUtils.getDayStartTime(closeDate).before(DateUtils.getDayStartTime(lastCloseDate))) {
                messages.put(index, String.format(ResManager.loadKDString("关账日期不能早于上次关账日期%s。", "CloseAcctHelper_1",
                        "scmc-im-business"), DateUtils.getDateString(lastCloseDate)));
            } else {
                successRows.add(index);
                if (lastCloseDate != null && DateUtils.getDayStartTime(closeDate).equals(DateUtils.getDayStartTime(lastCloseDate))) {
                    dateEqualLastDateRows.add(index);
                }
                continue;
            }
            failRows.add(index);
        }
        return messages;
    }

    /** A question to confirm when a selected row's close date skips a month after its last close; else blank. */
    public static String checkCloseDateMonth(DynamicObjectCollection rows, int[] selectRows) {
        List<String> pairs = new ArrayList<>();
        for (int index : selectRows) {
            DynamicObject row = rows.get(index);
            Date closeDate = row.getDate("closedate");
            Date lastCloseDate = row.getDate("lastclosedate");
            if (closeDate != null && lastCloseDate != null && monthIndex(closeDate) - monthIndex(lastCloseDate) > 1) {
                pairs.add(pairName(row));
            }
        }
        if (pairs.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("%s的关账日期与上次关账日期相隔超过一个月，是否继续？", "CloseAcctHelper_2",
                "scmc-im-business"), String.join("、", pairs));
    }

    private static int monthIndex(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    private static String pairName(DynamicObject row) {
        return String.format(ResManager.loadKDString("库存组织“%1$s”+仓库“%2$s”", "CloseAcctHelper_3", "scmc-im-business"),
                row.getDynamicObject("org").getString("name"), row.getDynamicObject("warehouse").getString("name"));
    }

    /**
     * Takes the lock of each selected org and warehouse pair, adding each lock taken to locks: {true: null}, or
     * {false: message} at the first pair that another run holds.
     */
    public static Map<Boolean, String> isAllowOp(DynamicObjectCollection rows, int[] selectRows, List<DLock> locks) {
        for (int index : selectRows) {
            DynamicObject row = rows.get(index);
            DLock lock = DLock.create("scm/im/closeaccount/" + getOrgWarehouseKey(String.valueOf(row.getLong("org")),
                    String.valueOf(row.getLong("warehouse")))).fastMode();
            if (!lock.tryLock()) {
                return Collections.singletonMap(false, pairName(row) + ResManager.loadKDString("正在执行关账/反关账，请稍候。",
                        "CloseAcctHelper_4", "scmc-im-business"));
            }
            locks.add(lock);
        }
        return Collections.singletonMap(true, null);
    }

    /** Saved or submitted bills (as checkMap asks) of the orgs in each org's period, by org and warehouse. */
    public static Map<String, Map<String, String>> checkUnAuditBillByOrg(Set<Long> orgIds, Map<Long, Date[]> orgDates,
                                                                           Map<String, Boolean> checkMap) {
        return checkByOrg("unaudit", orgIds, orgDates, checkMap);
    }

    /** Virtual bills without a payable, of the orgs in each org's period, by org and warehouse. */
    public static Map<String, Map<String, String>> checkOmcToAPBillByOrg(Set<Long> orgIds, Map<Long, Date[]> orgDates,
                                                                           Map<String, Boolean> checkMap) {
        return checkByOrg("omc", orgIds, orgDates, checkMap);
    }

    /** Bills not settled or failed to settle, of the orgs in each org's period, by org and warehouse. */
    public static Map<String, Map<String, String>> checkUnSettleBillByOrg(Set<Long> orgIds, Map<Long, Date[]> orgDates,
                                                                            Map<String, Boolean> checkMap) {
        return checkByOrg("settle", orgIds, orgDates, checkMap);
    }

    /** As checkUnAuditBillByOrg, for the rows' own org and warehouse after their last close up to their close date. */
    public static Map<String, Map<String, String>> checkUnAuditBill(DynamicObjectCollection rows, List<Integer> rowIdx,
                                                                      Map<String, Boolean> checkMap) {
        return checkByRow("unaudit", rows, rowIdx, checkMap);
    }

    public static Map<String, Map<String, String>> checkOmcToAPBill(DynamicObjectCollection rows, List<Integer> rowIdx,
                                                                      Map<String, Boolean> checkMap) {
        return checkByRow("omc", rows, rowIdx, checkMap);
    }

    public static Map<String, Map<String, String>> checkUnSettleBill(DynamicObjectCollection rows, List<Integer> rowIdx,
                                                                       Map<String, Boolean> checkMap) {
        return checkByRow("settle", rows, rowIdx, checkMap);
    }

    private static Map<String, Map<String, String>> checkByOrg(String check, Set<Long> orgIds, Map<Long, Date[]> orgDates,
                                                               Map<String, Boolean> checkMap) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (Long orgId : orgIds) {
            Date[] dates = orgDates.get(orgId);
            merge(result, checkBills(check, orgId, null, dates[0], dates[1], checkMap));
        }
        return result;
    }

    private static Map<String, Map<String, String>> checkByRow(String check, DynamicObjectCollection rows, List<Integer> rowIdx,
                                                               Map<String, Boolean> checkMap) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (Integer index : rowIdx) {
            DynamicObject row = rows.get(index);
            Date closeDate = row.getDate("closedate");
            Date end = closeDate == null ? null : DateUtils.getDayStartTime(DateUtils.addOneDay(closeDate));
            merge(result, checkBills(check, row.getLong("org"), row.getLong("warehouse"), row.getDate("lastclosedate"), end, checkMap));
        }
        return result;
    }

    private static void merge(Map<String, Map<String, String>> into, Map<String, Map<String, String>> found) {
        found.forEach((key, bills) -> into.computeIfAbsent(key, k -> new HashMap<>(4)).putAll(bills));
    }

    /**
     * The balance bills of the org (and warehouse) with a book date after from and before end that fail the check:
     * orgWarehouseKey -> {"message#entity" -> "billno1,billno2"}.
     */
    private static Map<String, Map<String, String>> checkBills(String check, Long orgId, Long warehouseId, Date from, Date end,
                                                               Map<String, Boolean> checkMap) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        List<String> statuses = new ArrayList<>(2);
        if (Boolean.TRUE.equals(checkMap.get("checkboxsave"))) {
            statuses.add(EnumBillStatus.A.toString());
        }
        if (Boolean.TRUE.equals(checkMap.get("checkboxsubmit"))) {
            statuses.add(EnumBillStatus.B.toString());
        }
        boolean active = "unaudit".equals(check) ? !statuses.isEmpty()
                : Boolean.TRUE.equals(checkMap.get("omc".equals(check) ? "checkomctoap" : "checksettlestatus"));
        if (!active) {
            return result;
        }
        Map<String, String> billTypes = InvBalanceConst.getMdcBillTypeMap();
        for (DymAccDSMappingBill bill : DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false)) {
            String entity = bill.getSrcbill();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            String orgField = bill.getMapping().get("org");
            String warehouseField = bill.getMapping().get("warehouse");
            QFilter filter = new QFilter(orgField, "=", orgId);
            if (warehouseId != null) {
                filter.and(warehouseField, "=", warehouseId);
            }
            if (from != null) {
                filter.and("bookdate", ">", from);
            }
            if (end != null) {
                filter.and("bookdate", "<", end);
            }
            if (billTypes.get(entity) != null) {
                filter.and("billtype.number", "=", billTypes.get(entity));
            }
            String kind = "billstatus";
            if ("unaudit".equals(check)) {
                filter.and("billstatus", "in", statuses);
            } else if ("omc".equals(check)) {
                if (type.findProperty("isvirtualbill") == null || type.findProperty("isgenap") == null) {
                    continue;
                }
                filter.and("isvirtualbill", "=", true).and("isgenap", "=", false);
            } else {
                if (type.findProperty("settlestatus") == null) {
                    continue;
                }
                filter.and("settlestatus", "in", new String[]{"nosettle", "settlefail"});
                kind = "settlestatus";
            }
            DataSet found = QueryServiceHelper.queryDataSet(CloseAcctHelper.class.getName(), entity,
                    "billno, " + kind + " as kind, " + orgField + " as org, " + warehouseField + " as warehouse", filter.toArray(), null);
            // key -> message kind -> bill numbers
            Map<String, Map<String, Set<String>>> byPair = new LinkedHashMap<>();
            for (Row row : found) {
                String key = getOrgWarehouseKey(String.valueOf(row.getLong("org")), String.valueOf(row.getLong("warehouse")));
                byPair.computeIfAbsent(key, k -> new LinkedHashMap<>()).computeIfAbsent(row.getString("kind"), k -> new LinkedHashSet<>())
                        .add(row.getString("billno"));
            }
            found.close();
            String name = type.getDisplayName().getLocaleValue();
            byPair.forEach((key, kinds) -> {
                Map<String, String> bills = result.computeIfAbsent(key, k -> new HashMap<>(4));
                if ("settle".equals(check)) {
                    kinds.forEach((k, numbers) -> bills.put(String.format(("nosettle".equals(k) ? CloseAccountConst.getNotSETTLE()
                            : CloseAccountConst.getSETTLEFAILED()) + "#" + entity, name), StringUtils.join(numbers.toArray(), ",")));
                    return;
                }
                Set<String> numbers = new LinkedHashSet<>();
                kinds.values().forEach(numbers::addAll);
                String format = "omc".equals(check) ? CloseAccountConst.getNotConvertAp() : statusFormat(kinds.keySet());
                bills.put(String.format(format + "#" + entity, name), StringUtils.join(numbers.toArray(), ","));
            });
        }
        return result;
    }

    private static String statusFormat(Collection<String> statuses) {
        boolean saved = statuses.contains(EnumBillStatus.A.toString());
        boolean submitted = statuses.contains(EnumBillStatus.B.toString());
        if (saved && submitted) {
            return CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
        }
        if (saved) {
            return CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
        }
        return submitted ? CloseAccountConst.getSUBMITFORMAT() : CloseAccountConst.getUNAUDITFORMAT();
    }

    /**
     * Drops the failed rows from successRows and adds a close record (org, warehouse, set-up, close date) for each row
     * left, except those closing on the day of their last close, whose record stands.
     */
    public static void updateCloseRecord(DynamicObjectCollection rows, List<Integer> successRows, List<DynamicObject> out,
                                         List<Integer> dateEqualLastDateRows, List<Integer> failRows) {
        successRows.removeAll(failRows);
        for (Integer index : successRows) {
            if (dateEqualLastDateRows.contains(index)) {
                continue;
            }
            DynamicObject row = rows.get(index);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("org", row.get("org"));
            record.set("warehouse", row.get("warehouse"));
            record.set("warehousesetup", row.get("warehousesetup"));
            record.set("closedate", DateUtils.getDayStartTime(row.getDate("closedate")));
            out.add(record);
        }
    }

    /** The latest close record of each set-up, keyed "orgPk,warehousePk". */
    public static Map<String, DynamicObject> getCloseDateMap(DynamicObject[] warehouseSetups) {
        List<Object> ids = new ArrayList<>(warehouseSetups.length);
        for (DynamicObject setup : warehouseSetups) {
            ids.add(setup.getPkValue());
        }
        return latestRecords(new QFilter("warehousesetup", "in", ids));
    }

    /** The latest close record left for the org and warehouse of each row, keyed "orgPk,warehousePk". */
    public static Map<String, DynamicObject> batchGetCloseDateMap(DynamicObjectCollection rows, List<Integer> rowIdx, boolean flag) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        for (Integer index : rowIdx) {
            DynamicObject row = rows.get(index);
            result.putAll(latestRecords(new QFilter("org", "=", row.getLong("org")).and("warehouse", "=", row.getLong("warehouse"))));
        }
        return result;
    }

    private static Map<String, DynamicObject> latestRecords(QFilter filter) {
        Map<String, DynamicObject> latest = new HashMap<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD, "id,org,warehouse,warehousesetup,closedate", filter.toArray())) {
            String key = record.getLong("org") + "," + record.getLong("warehouse");
            DynamicObject known = latest.get(key);
            if (known == null || known.getDate("closedate").before(record.getDate("closedate"))) {
                latest.put(key, record);
            }
        }
        return latest;
    }

    /**
     * For each selected row, the latest close record of its org and warehouse: a row whose last close date is that
     * record's date may be reopened (the record id goes to deleteIds); others get a message.
     */
    public static Map<Integer, String> checkLastCloseDate(DynamicObjectCollection rows, int[] selectRows, List<Integer> successRows,
                                                          List<Object> deleteIds) {
        Map<Integer, String> messages = new LinkedHashMap<>();
        for (int index : selectRows) {
            DynamicObject row = rows.get(index);
            DynamicObject record = latestRecords(new QFilter("org", "=", row.getLong("org"))
                    .and("warehouse", "=", row.getLong("warehouse"))).get(row.getLong("org") + "," + row.getLong("warehouse"));
            Date lastCloseDate = row.getDate("lastclosedate");
            if (record == null) {
                messages.put(index, pairName(row) + ResManager.loadKDString("没有关账记录，不能反关账。", "CloseAcctHelper_5", "scmc-im-business"));
            } else if (lastCloseDate == null || !DateUtils.getDayStartTime(lastCloseDate).equals(record.getDate("closedate"))) {
                messages.put(index, String.format(ResManager.loadKDString("%1$s最后关账日期为%2$s，请刷新后再反关账。", "CloseAcctHelper_6",
                        "scmc-im-business"), pairName(row), DateUtils.getDateString(record.getDate("closedate"))));
            } else {
                successRows.add(index);
                deleteIds.add(record.getPkValue());
            }
        }
        return messages;
    }

    /**
     * Upgrades the close data once: every warehouse set-up takes its latest close record's date as last close date,
     * and the parameter updclosedate=1 records that the upgrade is done.
     */
    public static void upgradleCloseDate() {
        DynamicObject[] setups = BusinessDataServiceHelper.load(SETUP, "id,org,warehouse,lastclosedate", null);
        Map<String, DynamicObject> latest = getCloseDateMap(setups);
        for (DynamicObject setup : setups) {
            DynamicObject record = latest.get(setup.getLong("org") + "," + setup.getLong("warehouse"));
            setup.set("lastclosedate", record == null ? null : record.getDate("closedate"));
        }
        SaveServiceHelper.save(setups);
        DynamicObject done = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        done.set("key", "updclosedate");
        done.set("value", "1");
        SaveServiceHelper.save(new DynamicObject[]{done});
    }
}
