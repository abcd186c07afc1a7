/*
 * Runs a wizard's midway enable or unopen job in the background and reports through a page cache
 * opened by page id. run calls updateMaterials and posts progress 50. It then calls either
 * clearBalances for unopen, storing the returned record id as recordId, or adjustBalances for
 * enable. Both build conversion bills through before, fillBefore and fillAfter and finish with
 * saveBills. Subclasses supply the mode name, cache keys, failure message, bill prefix and the
 * five abstract steps.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 中途（反）启用向导的后台处理：先更新物料（进度 50），再按模式调整（启用）或清除（反启用）即时库存；
 * 进度（0..100）写入页面缓存，失败时也到 100，结果 JSON 写入结果缓存。
 * 启用时库存调整分录的每个即时库存按调整后的行更新（同一即时库存的其余行生成新的即时库存），每个库存组织生成一张形态转换单记录调整前后。
 */
abstract class MidwayOpenTask implements Runnable {

    /**
     * These fields are copied onto each new balance split from an existing one, and subclasses
     * load them along with id and quantities when they query balances.
     */
    static final String[] BALANCE_FIELDS = {"org", "material", "warehouse", "location", "ownertype", "owner", "keepertype",
        "keeper", "invstatus", "invtype", "project", "tracknumber", "lotnum", "producedate", "expirydate", "baseunit", "unit", "unit2nd"};

    /** 形态转换单的行（转换后为带后缀 1 的字段）取自即时库存的字段。 */
    static final String[] ROW_FIELDS = {"unit", "baseunit", "location", "owner", "keeper", "invstatus", "invtype"};

    private final Log log = LogFactory.getLog(getClass());
    private final RequestContext ctx;
    protected final DynamicObject formData;
    private final String pageId;
    private final String operateMode;
    private final String unopenMode;
    private final String progressCache;
    private final String resultCache;
    private final String failure;
    private final String billPrefix;

    MidwayOpenTask(RequestContext ctx, DynamicObject formData, String pageId, String operateMode, String unopenMode,
            String progressCache, String resultCache, String failure, String billPrefix) {
        this.ctx = ctx;
        this.formData = formData;
        this.pageId = pageId;
        this.operateMode = operateMode;
        this.unopenMode = unopenMode;
        this.progressCache = progressCache;
        this.resultCache = resultCache;
        this.failure = failure;
        this.billPrefix = billPrefix;
    }

    /** 物料启用（反启用）：更新物料或其库存信息。 */
    protected abstract void updateMaterials(boolean unopen, MidwayOpenLotResultModel result);

    /** 反启用：清除即时库存，记入新的中途修改记录；返回记录 id。 */
    protected abstract Object clearBalances(MidwayOpenLotResultModel result);

    /** 转换前：原即时库存写入形态转换单的一行。 */
    protected abstract void fillBefore(DynamicObject entry, DynamicObject balance);

    /** 启用：库存调整分录的一行写入即时库存（数量之外）。 */
    protected abstract void adjust(DynamicObject balance, DynamicObject row);

    /** 转换后：调整后的即时库存写入形态转换单的行。 */
    protected abstract void fillAfter(DynamicObject entry, DynamicObject balance);

    @Override
    public void run() {
        IPageCache cache = new PageCache(pageId);
        MidwayOpenLotResultModel result = new MidwayOpenLotResultModel();
        // Any operateMode other than unopenMode, null included, runs the enable path.
        boolean unopen = unopenMode.equals(operateMode);
        try {
            updateMaterials(unopen, result);
            // Only 50 and 100 are written here.
            cache.put(progressCache, "50");
            if (unopen) {
                cache.put("recordId", String.valueOf(clearBalances(result)));
            } else {
                adjustBalances(result);
            }
            result.setCreateBillSuccess(true);
        } catch (RuntimeException e) {
            log.error(failure, e);
            result.getCreateBillErrMessages().add(e.getMessage());
        } finally {
            // The result is written before progress 100, so a reader that sees 100 already finds
            // the result, even after a failure.
            cache.put(resultCache, JSON.toJSONString(result));
            cache.put(progressCache, "100");
        }
    }

    private void adjustBalances(MidwayOpenLotResultModel result) {
        // Rows are grouped by real balance id in entry order, and split rows share their source's
        // id.
        Map<Long, List<DynamicObject>> byBalance = new LinkedHashMap<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("realbalentryentity")) {
            byBalance.computeIfAbsent(row.getLong("realbalid"), k -> new ArrayList<>()).add(row);
        }
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> balances = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> group : byBalance.entrySet()) {
            DynamicObject balance = BusinessDataServiceHelper.loadSingle(group.getKey(), "im_inv_realbalance");
            // If a balance is no longer found, its whole group is skipped and gets no bill row.
            if (balance == null) {
                continue;
            }
            // before runs before any change, so the conversion row records the original balance.
            DynamicObject entry = before(bills, balance);
            boolean first = true;
            for (DynamicObject row : group.getValue()) {
                DynamicObject target = balance;
                // The first row updates the loaded balance in place, and each later row gets a new
                // balance with the same BALANCE_FIELDS and auxpty. For example, a balance of 100
                // with rows of 60 and 40 becomes the original at 60 and a new one at 40, both
                // under one before row.
                if (!first) {
                    target = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance");
                    for (String field : BALANCE_FIELDS) {
                        target.set(field, balance.get(field));
                    }
                    target.set("auxpty", balance.get("auxpty"));
                }
                first = false;
                adjust(target, row);
                target.set("qty", row.get("qty"));
                target.set("baseqty", row.get("baseqty"));
                target.set("qty2nd", row.get("qty2nd"));
                balances.add(target);
                fillAfter(entry, target);
            }
        }
        saveBills(bills, balances, result);
    }

    /** 该库存组织的形态转换单（已审核）新增一行，写入该组织的物料库存信息、即时库存的物料、仓库与 id、转换前与即时库存的单位等。 */
    protected DynamicObject before(Map<Long, DynamicObject> bills, DynamicObject balance) {
        // There is one bill per org id, created on first use with the current time and status "C".
        DynamicObject bill = bills.computeIfAbsent(balance.getLong("org"), org -> {
            DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject("im_adjustbill");
            adjustBill.set("org", org);
            adjustBill.set("biztime", new Date());
            adjustBill.set("billstatus", "C");
            return adjustBill;
        });
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        // The material inventory info is looked up by master id under the org's base data filter,
        // and only its id is loaded.
        QFilter info = new QFilter("masterid", "=", balance.getDynamicObject("material").getPkValue())
            .and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", balance.getLong("org")));
        entry.set("material", BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo", "id", info.toArray()));
        entry.set("materialmasterid", balance.get("material"));
        entry.set("warehouse", balance.get("warehouse"));
        entry.set("invid", balance.getPkValue());
        fillBefore(entry, balance);
        copyRowFields(entry, balance, "");
        return entry;
    }

    /** 即时库存的单位、仓位、货主、保管者、库存状态与库存类型写入形态转换单的行（字段名加后缀）。 */
    protected static void copyRowFields(DynamicObject entry, DynamicObject balance, String suffix) {
        for (String field : ROW_FIELDS) {
            entry.set(field + suffix, balance.get(field));
        }
    }

    /** 新的中途修改记录：当前用户、时间与追踪 id。 */
    protected DynamicObject newRecord() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
        record.set("creator", ctx.getCurrUserId());
        record.set("createtime", new Date());
        // The bill number is the current time in milliseconds, as text.
        record.set("billno", String.valueOf(new Date().getTime()));
        record.set("traceid", ctx.getTraceId());
        return record;
    }

    /** 保存各组织的形态转换单（单号为前缀 + id，id 记入结果），再保存调整后的即时库存。 */
    protected void saveBills(Map<Long, DynamicObject> bills, List<DynamicObject> balances, MidwayOpenLotResultModel result) {
        for (DynamicObject bill : bills.values()) {
            // The first save assigns the id that the bill number needs. The second save stores the
            // prefix plus that id, for example "MWLOT-123".
            SaveServiceHelper.save(new DynamicObject[]{bill});
            bill.set("billno", billPrefix + bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
            result.getCreateBillIds().add(bill.getLong("id"));
        }
        // Balances are saved only after every bill, so a failed bill save leaves them unsaved.
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }
}
