/*
 * Static maintenance operations on the inventory balance tables. Every table argument is resolved
 * through entityOf, so any name outside the registered tables throws. Checking, rebuilding and key
 * resets all use one key format, org#warehouse#material with #period for period tables, built from
 * bill entries by sumBills and from stored rows by keyOf, so the two builders must agree. reCal
 * writes a log row, deletes the affected balance rows, recreates them from the bill sums in
 * batches of BalReCalCache.getBatchCount(), and then stores the outcome. Every operation except
 * the two engine-flag methods ends by reporting 100 percent with a result text; reCal also reports
 * per table. The engine flag lives in an im_invdbparam row written by periodChangeEngine and read
 * by reLoadPeriodBalFlag.
 */
package kd.scmc.im.business.balance;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.consts.InvBalanceConst;

/**
 * Maintenance of the balance tables (the tool's buttons). A real-time balance table holds one row per org, warehouse and
 * material master with its quantity; a period balance table one row per period (yyyyMM of the book date) as well. The
 * quantities are rebuilt from the audited balance bills: in-bills add, out-bills subtract. Each run reports its progress
 * and result text through BalReCalCache; the recalculations are logged in im_bal_recal_log under their start.
 */
public class BalanceUpdateHandle {

    /**
     * Resource group of the localized result texts.
     */
    private static final String RES = "scmc-im-business";

    /** Real-time balance tables: table -> entity. */
    private static final Map<String, String> REAL_TABLES = new LinkedHashMap<>();

    /** Period balance tables: table -> entity. */
    private static final Map<String, String> PERIOD_TABLES = new LinkedHashMap<>();

    /**
     * Quantity columns that are zeroed or checked; each one is used only when the entity has it.
     */
    private static final String[] QTY_COLS = {"qty", "baseqty", "qty2nd", "avbbaseqty"};

    /** im_invdbparam key of the period balance engine flag ("1": the high-performance engine). */
    private static final String PERIOD_ENGINE_KEY = "periodbalnewengine";

    static {
        // Only one table of each kind is registered, so entityOf rejects every other name.
        REAL_TABLES.put("t_im_inv_realbalance", "im_inv_realbalance");
        PERIOD_TABLES.put("t_im_inv_periodbalance", "im_inv_periodbalance");
    }

    private BalanceUpdateHandle() {
    }

    /** Compares the table with the balance the bills give and reports the rows that differ. */
    public static void realCheckBal(String table) {
        String entity = entityOf(table);
        // The expected quantity of each key is the net base quantity of all audited bills, with a
        // yyyyMM period in the key for period tables.
        Map<String, BigDecimal> expected = sumBills(null, null, isPeriod(table));
        Map<String, BigDecimal> stored = new LinkedHashMap<>();
        for (DynamicObject row : loadRows(entity, null)) {
            // Stored rows that share a key are added together and compared as one total; a null
            // baseqty counts as zero.
            stored.merge(keyOf(row, isPeriod(table)), nz(row.getBigDecimal("baseqty")), BigDecimal::add);
        }
        List<String> diffs = new ArrayList<>();
        // The keys of both sides are united, so a key found only in the bills or only in the table
        // is compared against zero.
        Set<String> keys = new HashSet<>(expected.keySet());
        keys.addAll(stored.keySet());
        for (String key : keys) {
            BigDecimal want = expected.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal have = stored.getOrDefault(key, BigDecimal.ZERO);
            if (want.compareTo(have) != 0) {
                // Each difference reads as "key: stored <> expected", for example "1#2#3: 5 <> 7";
                // stripTrailingZeros prints 5.000 as 5.
                diffs.add(key + ": " + have.stripTrailingZeros().toPlainString() + " <> " + want.stripTrailingZeros().toPlainString());
            }
        }
        java.util.Collections.sort(diffs);
        done(table + ResManager.loadKDString("校验完成，不一致的余额行：", "BalanceUpdateHandle_0", RES) + diffs.size()
                + (diffs.isEmpty() ? "" : " " + String.join("; ", diffs)));
    }

    /** Deletes the rows whose quantities are all zero. */
    public static void realClearZero(String[] tables) {
        int count = 0;
        for (String table : tables) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : loadRows(entityOf(table), null)) {
                // A row is deleted only when every quantity column the entity has is zero or null.
                if (allZero(row)) {
                    ids.add(row.getPkValue());
                }
            }
            count += delete(entityOf(table), ids);
        }
        done(ResManager.loadKDString("已清理无效余额行：", "BalanceUpdateHandle_1", RES) + count);
    }

    /** Deletes every row of the tables. */
    public static void clearBals(String[] tables) {
        int count = 0;
        for (String table : tables) {
            // The ids are queried without a filter, so every row is deleted; the count is the
            // number delete reports.
            count += delete(entityOf(table), ids(entityOf(table), null));
        }
        done(ResManager.loadKDString("已清空余额行：", "BalanceUpdateHandle_2", RES) + count);
    }

    /** Sets every quantity of every row to zero. */
    public static void setAll0(String[] tables) {
        int count = 0;
        for (String table : tables) {
            count += setZero(entityOf(table), null);
        }
        done(ResManager.loadKDString("已置0余额行：", "BalanceUpdateHandle_3", RES) + count);
    }

    /** Rebuilds the real-time balance tables from all audited bills. */
    public static void realReCal(Date start, String[] tables) {
        reCal(start, "realReCal", tables, null, null);
    }

    /** Rebuilds the period balance tables from all audited bills. */
    public static void periodReCal(Date start, String[] tables) {
        reCal(start, "periodReCal", tables, null, null);
    }

    /**
     * Rebuilds, in the tables, the balance rows of the dimensions (org, warehouse, material) that the bills passing the
     * filter touch: of that bill entity, or of every balance bill when it is null.
     */
    public static void reCalByBillFs(Date start, String[] tables, QFilter billFilter, String billEntity) {
        reCal(start, "reCalByBillFs", tables, billFilter, billEntity);
    }

    /** Fills the key column (org#warehouse#material[#period]) of every row. */
    public static void reSetKeyCol(String[] tables) {
        int count = 0;
        for (String table : tables) {
            DynamicObject[] rows = loadRows(entityOf(table), null);
            for (DynamicObject row : rows) {
                // The key is rebuilt from the row's own references, so a row with an empty
                // reference gets 0 in that position.
                row.set("keycol", keyOf(row, isPeriod(table)));
            }
            SaveServiceHelper.save(rows);
            count += rows.length;
        }
        done(ResManager.loadKDString("已重设关键维度的余额行：", "BalanceUpdateHandle_4", RES) + count);
    }

    /** Deletes the validity snapshots (im_inv_balsnapshot) taken of the tables. */
    public static void clearSnapData(String[] tables) {
        for (String table : tables) {
            // Every name is checked before anything is deleted, so one bad name throws and nothing
            // is removed.
            entityOf(table);
        }
        // Snapshots are matched on baltable against the names exactly as they were passed in.
        int count = delete("im_inv_balsnapshot", ids("im_inv_balsnapshot", new QFilter("baltable", "in", tables)));
        done(ResManager.loadKDString("已清除余额快照：", "BalanceUpdateHandle_5", RES) + count);
    }

    /** Sets to zero the period rows from that period on, of the org (all orgs when null). */
    public static void periodSet0ByBalFs(String[] tables, Long orgId, int period) {
        int count = 0;
        for (String table : tables) {
            // periodEntityOf throws for a real-time table. The filter uses period >= that period,
            // so all later periods are zeroed too.
            count += setZero(periodEntityOf(table), periodFilter(orgId, period));
        }
        done(ResManager.loadKDString("已置0余额行：", "BalanceUpdateHandle_3", RES) + count);
    }

    /** Deletes the period rows from that period on, of the org (all orgs when null). */
    public static void periodClearByBalFs(String[] tables, Long orgId, int period) {
        int count = 0;
        for (String table : tables) {
            String entity = periodEntityOf(table);
            count += delete(entity, ids(entity, periodFilter(orgId, period)));
        }
        done(ResManager.loadKDString("已清空余额行：", "BalanceUpdateHandle_2", RES) + count);
    }

    /** Stores which period balance engine is used. */
    public static void periodChangeEngine(boolean useNew) {
        // The one flag row is loaded, or created if missing, and its value is stored as "1" or
        // "0".
        DynamicObject param = BusinessDataServiceHelper.loadSingle("im_invdbparam", "key, value",
                new QFilter("key", "=", PERIOD_ENGINE_KEY).toArray());
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
            param.set("key", PERIOD_ENGINE_KEY);
        }
        param.set("value", useNew ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /** Whether the high-performance period balance engine is stored as in use. */
    public static boolean reLoadPeriodBalFlag() {
        DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter("key", "=", PERIOD_ENGINE_KEY).toArray());
        // A missing row or any value other than "1" reads as the old engine.
        return param != null && "1".equals(param.getString("value"));
    }

    private static void reCal(Date start, String op, String[] tables, QFilter billFilter, String billEntity) {
        // The log row is saved with status A before any work, and ends with B on success or C on
        // failure.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("im_bal_recal_log");
        log.set("start", start);
        log.set("op", op);
        log.set("baltables", String.join(",", tables));
        log.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{log});
        try {
            int done = 0;
            int rows = 0;
            for (String table : tables) {
                String entity = entityOf(table);
                boolean period = isPeriod(table);
                Set<String> dims = null;
                if ("reCalByBillFs".equals(op)) {
                    // For reCalByBillFs the affected dimensions are the three-part keys of the
                    // bills passing the filter; other operations leave dims null, which selects
                    // every row.
                    dims = new HashSet<>(sumBills(billFilter, billEntity, false).keySet());
                }
                List<Object> old = new ArrayList<>();
                for (DynamicObject row : loadRows(entity, null)) {
                    // Stored rows are matched on the three-part key even in period tables, so
                    // every period of an affected dimension is deleted.
                    if (dims == null || dims.contains(keyOf(row, false))) {
                        old.add(row.getPkValue());
                    }
                }
                delete(entity, old);
                List<DynamicObject> fresh = new ArrayList<>();
                // The rebuild sums all audited bills without the filter and keeps only the
                // affected dimensions, so each recreated row reflects its full history.
                for (Map.Entry<String, BigDecimal> e : sumBills(null, null, period).entrySet()) {
                    String[] dim = e.getKey().split("#");
                    if (dims != null && !dims.contains(dim[0] + "#" + dim[1] + "#" + dim[2])) {
                        continue;
                    }
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                    row.set("org", Long.valueOf(dim[0]));
                    row.set("warehouse", Long.valueOf(dim[1]));
                    row.set("material", Long.valueOf(dim[2]));
                    if (period) {
                        // The period is the yyyyMM text as an integer, for example "202403"
                        // becomes 202403, which periodFilter compares numerically.
                        row.set("period", Integer.valueOf(dim[3]));
                    }
                    // qty is filled with the base quantity; avbbaseqty is written only on
                    // real-time tables.
                    row.set("baseqty", e.getValue());
                    row.set("qty", e.getValue());
                    if (!period) {
                        row.set("avbbaseqty", e.getValue());
                    }
                    // The stored key is the sum's key, including the period on period tables, so
                    // reSetKeyCol and this path write the same format.
                    row.set("keycol", e.getKey());
                    fresh.add(row);
                }
                int batch = BalReCalCache.getBatchCount();
                // Example: 4500 rows with a batch size of 2000 are saved as 2000, 2000 and 500.
                for (int i = 0; i < fresh.size(); i += batch) {
                    List<DynamicObject> part = fresh.subList(i, Math.min(fresh.size(), i + batch));
                    SaveServiceHelper.save(part.toArray(new DynamicObject[0]));
                    rows += part.size();
                }
                done++;
                // Integer division: after 1 of 3 tables the progress is 33.
                BalReCalCache.setReCalPercent(done * 100 / tables.length, table);
            }
            log.set("status", "B");
            log.set("info", String.format(ResManager.loadKDString("已重算余额行：%s，每批保存 %s 行", "BalanceUpdateHandle_6", RES), rows,
                    BalReCalCache.getBatchCount()));
        } catch (RuntimeException e) {
            log.set("status", "C");
            log.set("info", e.getMessage());
            ReCalMonitorLog.error(e);
        }
        log.set("end", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The result text starts with the run's start time and the operation name.
        done(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + " " + op + ": " + log.getString("info"));
    }

    /**
     * The net base quantity of the audited bills' entries by org#warehouse#material (#period when asked): of the bill
     * entity or of every balance bill, of the bills passing the filter.
     */
    private static Map<String, BigDecimal> sumBills(QFilter filter, String billEntity, boolean period) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (String bill : billEntity == null ? InvBalanceConst.getBalBillList() : java.util.Collections.singletonList(billEntity)) {
            // Only bills with billstatus C count; a given filter is added to that condition, never
            // replacing it.
            QFilter f = new QFilter("billstatus", "=", "C");
            if (filter != null) {
                f.and(filter);
            }
            // Any bill entity whose name ends in "outbill" subtracts its quantity; every other
            // bill adds it.
            int sign = bill.endsWith("outbill") ? -1 : 1;
            for (DynamicObject e : QueryServiceHelper.query(bill, "org, bookdate, billentry.warehouse wh, billentry.material.masterid mat, billentry.baseqty qty",
                    f.toArray())) {
                // Entries with no material are skipped, so they never form a key.
                if (e.get("mat") == null) {
                    continue;
                }
                String key = e.getLong("org") + "#" + e.getLong("wh") + "#" + e.getLong("mat")
                        + (period ? "#" + new SimpleDateFormat("yyyyMM").format(e.getDate("bookdate")) : "");
                sums.merge(key, nz(e.getBigDecimal("qty")).multiply(BigDecimal.valueOf(sign)), BigDecimal::add);
            }
        }
        return sums;
    }

    private static String keyOf(DynamicObject row, boolean period) {
        return id(row, "org") + "#" + id(row, "warehouse") + "#" + id(row, "material") + (period ? "#" + row.getInt("period") : "");
    }

    private static long id(DynamicObject row, String field) {
        DynamicObject ref = row.getDynamicObject(field);
        // An empty reference counts as id 0 in the key.
        return ref == null ? 0L : ref.getLong("id");
    }

    private static boolean isPeriod(String table) {
        // entityOf runs first so that an unknown name throws instead of reading as a real-time
        // table.
        entityOf(table);
        return PERIOD_TABLES.containsKey(table) || PERIOD_TABLES.containsValue(table);
    }

    /** The entity of a balance table, given by table or entity name; another name throws. */
    private static String entityOf(String table) {
        // Each map is checked for a table name first, which returns its entity, and then for an
        // entity name, which is returned as is.
        for (Map<String, String> tables : java.util.Arrays.asList(REAL_TABLES, PERIOD_TABLES)) {
            if (tables.containsKey(table)) {
                return tables.get(table);
            }
            if (tables.containsValue(table)) {
                return table;
            }
        }
        throw new IllegalArgumentException(ResManager.loadKDString("不是余额表：", "BalanceUpdateHandle_7", RES) + table);
    }

    private static String periodEntityOf(String table) {
        if (!isPeriod(table)) {
            throw new IllegalArgumentException(ResManager.loadKDString("不是期间余额表：", "BalanceUpdateHandle_8", RES) + table);
        }
        return entityOf(table);
    }

    private static QFilter periodFilter(Long orgId, int period) {
        QFilter f = new QFilter("period", ">=", period);
        // The org condition is added only when an org is given.
        return orgId == null ? f : f.and("org", "=", orgId);
    }

    private static DynamicObject[] loadRows(String entity, QFilter filter) {
        StringBuilder fields = new StringBuilder("org, warehouse, material");
        // Only the columns the entity has are selected, so one loader serves both kinds of table.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entity).getProperties();
        for (String col : new String[]{"period", "keycol", "qty", "baseqty", "qty2nd", "avbbaseqty"}) {
            if (properties.containsKey(col)) {
                fields.append(", ").append(col);
            }
        }
        return BusinessDataServiceHelper.load(entity, fields.toString(),
                filter == null ? new QFilter[0] : filter.toArray());
    }

    private static List<Object> ids(String entity, QFilter filter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter == null ? new QFilter[0] : filter.toArray())) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    private static int delete(String entity, List<Object> ids) {
        // Returns the number of rows the platform reports as deleted.
        return DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), ids.toArray());
    }

    private static int setZero(String entity, QFilter filter) {
        DynamicObject[] rows = loadRows(entity, filter);
        for (DynamicObject row : rows) {
            for (String col : QTY_COLS) {
                if (row.getDataEntityType().getProperties().containsKey(col)) {
                    row.set(col, BigDecimal.ZERO);
                }
            }
        }
        SaveServiceHelper.save(rows);
        // The count is every row loaded, including rows that were already zero.
        return rows.length;
    }

    private static boolean allZero(DynamicObject row) {
        for (String col : QTY_COLS) {
            if (row.getDataEntityType().getProperties().containsKey(col) && nz(row.getBigDecimal(col)).signum() != 0) {
                return false;
            }
        }
        return true;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static void done(String text) {
        // Results are stored as 100 percent progress with the text, so a reader of the cache sees
        // that the run has finished.
        BalReCalCache.setReCalPercent(100, text);
    }
}
