/*
 * Auxiliary property variant of MidwayOpenTask: it supplies the mode name, cache keys, failure
 * message and bill prefix, plus the steps the base run calls. updateMaterials rewrites each
 * material's auxiliary property flag and entries. On enable, the base task applies adjust and the
 * before and after fills to each adjusted balance. On unopen, clearBalances removes auxpty from
 * matching balances and lists them on a new modify record.
 */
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
public class MidwayOpenAuxptyTask extends MidwayOpenTask {

    public MidwayOpenAuxptyTask(RequestContext ctx, DynamicObject formData, String pageId, String operateMode) {
        // Unopen applies when operateMode equals "unopenauxpty", and created bills are numbered
        // "MWAUX-" plus their id.
        super(ctx, formData, pageId, operateMode, "unopenauxpty", "midwayopenauxpty_progress", "midwayopenauxpty_result",
            "中途启用辅助属性处理失败", "MWAUX-");
    }

    /** 物料启用（反启用）辅助属性：启用时写入所选辅助属性，反启用时清空。 */
    @Override
    protected void updateMaterials(boolean unopen, MidwayOpenLotResultModel result) {
        List<DynamicObject> materials = new ArrayList<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("materialentryentity")) {
            // Each wizard row loads the full material, one query per row.
            DynamicObject material = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("material").getPkValue(), "bd_material");
            material.set("isuseauxpty", !unopen);
            DynamicObjectCollection auxRows = material.getDynamicObjectCollection("auxptyentry");
            // Entries are cleared before refilling so the saved list matches the wizard's sub
            // rows; on unopen the material ends with no entries.
            auxRows.clear();
            if (!unopen) {
                for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                    // Sub rows without an auxiliary property are skipped.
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
        // This is set only after the save returns; a failed save leaves it false and ends in the
        // base run's catch.
        result.setUpdateMatInvSuccess(true);
    }

    /** 启用：即时库存取调整后的辅助属性。 */
    @Override
    protected void adjust(DynamicObject balance, DynamicObject row) {
        // Only auxpty changes here; the base task sets the three quantities after this call.
        balance.set("auxpty", row.get("realbalauxpty"));
    }

    /** 转换后：调整后的辅助属性与数量。 */
    @Override
    protected void fillAfter(DynamicObject entry, DynamicObject balance) {
        // Each adjusted balance adds one after row to the entry's subentryentity.
        DynamicObject after = entry.getDynamicObjectCollection("subentryentity").addNew();
        after.set("afterauxpty", balance.get("auxpty"));
        after.set("afterqty", balance.get("qty"));
        after.set("afterbaseqty", balance.get("baseqty"));
    }

    /** 反启用：这些物料带辅助属性的即时库存清除辅助属性，记入新的中途修改记录；返回记录 id。 */
    @Override
    protected Object clearBalances(MidwayOpenLotResultModel result) {
        List<Object> materialIds = new ArrayList<>();
        DynamicObject record = newRecord();
        for (DynamicObject row : formData.getDynamicObjectCollection("materialentryentity")) {
            materialIds.add(row.getDynamicObject("material").getPkValue());
            DynamicObject recordRow = record.getDynamicObjectCollection("entryentity").addNew();
            // Every material row gets one record row with optype "H" and the saved status.
            recordRow.set("optype", "H");
            recordRow.set("org", row.get("org"));
            recordRow.set("material", row.get("material"));
            recordRow.set("modifydate", new Date());
            recordRow.set("materialstatus", MidwayModifyRecordHelper.MATERIAL_STATUS_SAVED);
        }
        // The query covers every org holding these materials and matches only balances that still
        // have an auxiliary property.
        QFilter filter = new QFilter("material", "in", materialIds).and(new QFilter("auxpty", "is not null", null));
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> balances = new ArrayList<>();
        for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance",
                "id,auxpty,qty,baseqty,qty2nd," + String.join(",", BALANCE_FIELDS), filter.toArray())) {
            // before runs while auxpty is still set, so the conversion row keeps the old value.
            // The after row is filled here directly and carries quantities only.
            DynamicObject entry = before(bills, balance);
            DynamicObject after = entry.getDynamicObjectCollection("subentryentity").addNew();
            after.set("afterqty", balance.get("qty"));
            after.set("afterbaseqty", balance.get("baseqty"));
            balance.set("auxpty", null);
            balances.add(balance);
            // Each cleared balance id is listed in the record's chginventry.
            record.getDynamicObjectCollection("chginventry").addNew().set("invid", balance.getPkValue());
        }
        // Bills and balances are saved before the record, so an exception there leaves the record
        // unsaved and no id is returned.
        saveBills(bills, balances, result);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getPkValue();
    }

    /** 转换前：原即时库存的辅助属性与数量。 */
    @Override
    protected void fillBefore(DynamicObject entry, DynamicObject balance) {
        entry.set("auxpty", balance.get("auxpty"));
        // A null qty becomes zero on the bill row, while baseqty is copied as it is, null
        // included.
        entry.set("qty", balance.get("qty") == null ? BigDecimal.ZERO : balance.get("qty"));
        entry.set("baseqty", balance.get("baseqty"));
    }
}
