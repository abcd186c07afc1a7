package kd.scmc.im.business.helper.midwaylot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 中途（反）启用辅助属性的后台处理，由向导在结果页启动。
 * <ul>
 *   <li>启用：物料启用辅助属性并写入其辅助属性分录；库存调整分录的每个即时库存按调整后的辅助属性与数量更新（拆分行生成新的即时库存），
 *   每个库存组织生成一张形态转换单记录调整前后。</li>
 *   <li>反启用：物料取消辅助属性；这些物料带辅助属性的即时库存清除辅助属性，每个库存组织生成一张形态转换单；
 *   新建中途修改记录（含即时库存变更分录），其 id 写入页面缓存 recordId。</li>
 * </ul>
 * 进度（0..100）写入页面缓存 midwayopenauxpty_progress，失败时也到 100；结果 JSON 写入 midwayopenauxpty_result。
 */
public class MidwayOpenAuxptyTask implements Runnable {

    private static final Log log = LogFactory.getLog(MidwayOpenAuxptyTask.class);
    private static final String PROGRESS_CACHE = "midwayopenauxpty_progress";
    private static final String RESULT_CACHE = "midwayopenauxpty_result";
    private static final String MODE_UNOPEN_AUXPTY = "unopenauxpty";

    private final RequestContext ctx;
    private final DynamicObject formData;
    private final String pageId;
    private final String operateMode;

    public MidwayOpenAuxptyTask(RequestContext ctx, DynamicObject formData, String pageId, String operateMode) {
        this.ctx = ctx;
        this.formData = formData;
        this.pageId = pageId;
        this.operateMode = operateMode;
    }

    @Override
    public void run() {
        IPageCache cache = new PageCache(pageId);
        MidwayOpenLotResultModel result = new MidwayOpenLotResultModel();
        boolean unopen = MODE_UNOPEN_AUXPTY.equals(operateMode);
        try {
            updateMaterials(unopen, result);
            cache.put(PROGRESS_CACHE, "50");
            if (result.isUpdateMatInvSuccess()) {
                if (unopen) {
                    cache.put("recordId", String.valueOf(clearBalanceAuxpty(result)));
                } else {
                    adjustBalances(result);
                }
                result.setCreateBillSuccess(true);
            }
        } catch (RuntimeException e) {
            log.error("中途启用辅助属性处理失败", e);
            result.getCreateBillErrMessages().add(e.getMessage());
        } finally {
            cache.put(RESULT_CACHE, JSON.toJSONString(result));
            cache.put(PROGRESS_CACHE, "100");
        }
    }

    /** 物料启用（反启用）辅助属性：启用时写入所选辅助属性，反启用时清空。 */
    private void updateMaterials(boolean unopen, MidwayOpenLotResultModel result) {
        List<DynamicObject> materials = new ArrayList<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("materialentryentity")) {
            DynamicObject material = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("material").getPkValue(), "bd_material");
            material.set("isuseauxpty", !unopen);
            DynamicObjectCollection auxRows = material.getDynamicObjectCollection("auxptyentry");
            auxRows.clear();
            if (!unopen) {
                for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                    if (sub.getDynamicObject("auxpty") != null) {
                        DynamicObject auxRow = auxRows.addNew();
                        auxRow.set("auxpty", sub.getDynamicObject("auxpty"));
                        auxRow.set("isaffectplan", sub.getBoolean("isaffectplan"));
                    }
                }
            }
            materials.add(material);
        }
        SaveServiceHelper.save(materials.toArray(new DynamicObject[0]));
        result.setUpdateMatInvSuccess(true);
    }

    /** 启用：按库存调整分录更新即时库存，每个库存组织一张形态转换单。 */
    private void adjustBalances(MidwayOpenLotResultModel result) {
        Map<Long, List<DynamicObject>> byBalance = new LinkedHashMap<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("realbalentryentity")) {
            byBalance.computeIfAbsent(row.getLong("realbalid"), k -> new ArrayList<>()).add(row);
        }
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> balances = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> group : byBalance.entrySet()) {
            DynamicObject balance = BusinessDataServiceHelper.loadSingle(group.getKey(), "im_inv_realbalance");
            if (balance == null) {
                continue;
            }
            DynamicObject entry = billOf(bills, balance).getDynamicObjectCollection("billentry").addNew();
            fillBefore(entry, balance);
            boolean first = true;
            for (DynamicObject row : group.getValue()) {
                DynamicObject target = balance;
                if (!first) {
                    target = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance");
                    for (String field : BALANCE_FIELDS) {
                        target.set(field, balance.get(field));
                    }
                }
                first = false;
                target.set("auxpty", row.get("realbalauxpty"));
                target.set("qty", row.get("qty"));
                target.set("baseqty", row.get("baseqty"));
                target.set("qty2nd", row.get("qty2nd"));
                balances.add(target);
                DynamicObject after = entry.getDynamicObjectCollection("subentryentity").addNew();
                after.set("afterauxpty", row.get("realbalauxpty"));
                after.set("afterqty", row.get("qty"));
                after.set("afterbaseqty", row.get("baseqty"));
            }
        }
        saveBills(bills, result);
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }

    /** 反启用：这些物料带辅助属性的即时库存清除辅助属性，记入新的中途修改记录；返回记录 id。 */
    private Object clearBalanceAuxpty(MidwayOpenLotResultModel result) {
        List<Object> materialIds = new ArrayList<>();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
        record.set("creator", ctx.getCurrUserId());
        record.set("createtime", new Date());
        record.set("billno", String.valueOf(new Date().getTime()));
        record.set("traceid", ctx.getTraceId());
        for (DynamicObject row : formData.getDynamicObjectCollection("materialentryentity")) {
            materialIds.add(row.getDynamicObject("material").getPkValue());
            DynamicObject recordRow = record.getDynamicObjectCollection("entryentity").addNew();
            recordRow.set("optype", "H");
            recordRow.set("org", row.get("org"));
            recordRow.set("material", row.get("material"));
            recordRow.set("modifydate", new Date());
            recordRow.set("materialstatus", MidwayModifyRecordHelper.MATERIAL_STATUS_SAVED);
        }
        QFilter filter = new QFilter("material", "in", materialIds).and(new QFilter("auxpty", "is not null", null));
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> balances = new ArrayList<>();
        for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance", "id", filter.toArray())) {
            DynamicObject entry = billOf(bills, balance).getDynamicObjectCollection("billentry").addNew();
            fillBefore(entry, balance);
            DynamicObject after = entry.getDynamicObjectCollection("subentryentity").addNew();
            after.set("afterqty", balance.get("qty"));
            after.set("afterbaseqty", balance.get("baseqty"));
            balance.set("auxpty", null);
            balances.add(balance);
            record.getDynamicObjectCollection("chginventry").addNew().set("invid", balance.getPkValue());
        }
        saveBills(bills, result);
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getPkValue();
    }

    static final String[] BALANCE_FIELDS = {"org", "material", "warehouse", "location", "ownertype", "owner", "keepertype",
        "keeper", "invstatus", "invtype", "project", "tracknumber", "lotnum", "producedate", "expirydate", "baseunit", "unit", "unit2nd"};

    /** 该库存组织的形态转换单（已审核）。 */
    static DynamicObject billOf(Map<Long, DynamicObject> bills, DynamicObject balance) {
        return bills.computeIfAbsent(balance.getLong("org"), org -> {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_adjustbill");
            bill.set("org", org);
            bill.set("biztime", new Date());
            bill.set("billstatus", "C");
            return bill;
        });
    }

    /** 转换前：原即时库存的维度、辅助属性与数量。 */
    private static void fillBefore(DynamicObject entry, DynamicObject balance) {
        entry.set("materialmasterid", balance.get("material"));
        entry.set("warehouse", balance.get("warehouse"));
        entry.set("auxpty", balance.get("auxpty"));
        entry.set("invid", balance.getPkValue());
        entry.set("qty", balance.get("qty") == null ? BigDecimal.ZERO : balance.get("qty"));
        entry.set("baseqty", balance.get("baseqty"));
    }

    private static void saveBills(Map<Long, DynamicObject> bills, MidwayOpenLotResultModel result) {
        saveBills(bills, result, "MWAUX-");
    }

    /** 保存各组织的形态转换单，单号为 prefix + id，id 记入结果。 */
    static void saveBills(Map<Long, DynamicObject> bills, MidwayOpenLotResultModel result, String prefix) {
        for (DynamicObject bill : bills.values()) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
            bill.set("billno", prefix + bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
            result.getCreateBillIds().add(bill.getLong("id"));
        }
    }
}
