/*
 * Lot number and shelf life variant of MidwayOpenTask. updateMaterials edits each material
 * inventory info. On enable, the base task calls adjust and the before and after fills for each
 * adjusted balance. On unopen, clearBalances queries each material's balances in its org, clears
 * the lot or dates it was asked to, and writes one modify record listing those balances. Bill rows
 * name before-conversion values plainly and after-conversion values with the suffix 1.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 中途（反）启用批号/保质期的后台处理，由向导在结果页启动。
 * <ul>
 *   <li>启用：物料库存信息写入启用批号、批号规则、保质期与提前期设置；库存调整分录的每个即时库存按调整后的批号、生产日期、到期日期
 *   与数量更新（拆分行生成新的即时库存），每个库存组织生成一张形态转换单记录调整前后。</li>
 *   <li>反启用：物料库存信息取消勾选的批号或保质期管理；这些物料在其组织的即时库存清除批号或生产/到期日期，每个库存组织生成一张
 *   形态转换单；新建中途修改记录（含即时库存变更分录），其 id 写入页面缓存 recordId。</li>
 * </ul>
 * 进度（0..100）写入页面缓存 progress_midwayopenlot，失败时也到 100；结果 JSON 写入 progress_result_midwayopenlot。
 */
public class MidwayOpenLotTask extends MidwayOpenTask {

    /**
     * Shelf life settings that are copied from the wizard row on enable and set to null when shelf
     * life is unopened.
     */
    private static final String[] SHELF_FIELDS = {"shelflifeunit", "caldirection", "calculationforenddate", "daynumber", "leadtimeunit",
        "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime"};

    public MidwayOpenLotTask(RequestContext ctx, DynamicObject formData, String pageId, String operateMode) {
        // Unopen applies when operateMode equals "unopenlot", and created bills are numbered
        // "MWLOT-" plus their id.
        super(ctx, formData, pageId, operateMode, "unopenlot", "progress_midwayopenlot", "progress_result_midwayopenlot",
            "中途启用批号/保质期处理失败", "MWLOT-");
    }

    /** 物料库存信息：启用时写入向导的设置，反启用时清除勾选的管理及其设置。 */
    @Override
    protected void updateMaterials(boolean unopen, MidwayOpenLotResultModel result) {
        List<DynamicObject> infos = new ArrayList<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("materialentryentity")) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("materialinfo").getPkValue(), "bd_materialinventoryinfo");
            if (unopen) {
                // On unopen only the checked management is cleared; an unchecked flag leaves its
                // settings as they are.
                if (row.getBoolean("unenablelot")) {
                    info.set("enablelot", false);
                    info.set("lotcoderule", null);
                }
                if (row.getBoolean("unenableshelf")) {
                    info.set("enableshelflifemgr", false);
                    // Shelf life is set to 0 rather than null.
                    info.set("shelflife", 0);
                    for (String field : SHELF_FIELDS) {
                        info.set(field, null);
                    }
                }
            } else {
                // Enable copies every value from the wizard row whether it is checked or not, so a
                // false flag there turns that management off.
                info.set("enablelot", row.getBoolean("enablelot"));
                info.set("lotcoderule", row.get("lotcoderule"));
                info.set("enableshelflifemgr", row.getBoolean("enableshelf"));
                info.set("shelflife", row.getInt("shelflife"));
                for (String field : SHELF_FIELDS) {
                    info.set(field, row.get(field));
                }
            }
            infos.add(info);
        }
        SaveServiceHelper.save(infos.toArray(new DynamicObject[0]));
        result.setUpdateMatInvSuccess(true);
    }

    /** 启用：即时库存取调整后的批号与生产/到期日期。 */
    @Override
    protected void adjust(DynamicObject balance, DynamicObject row) {
        // The base task sets qty, baseqty and qty2nd after this call.
        balance.set("lotnum", row.getString("realballot"));
        balance.set("producedate", row.get("realbalproducedate"));
        balance.set("expirydate", row.get("realbalexpirydate"));
    }

    /** 反启用：物料在其组织的即时库存清除批号（反启用批号）或生产/到期日期（反启用保质期），记入新的中途修改记录；返回记录 id。 */
    @Override
    protected Object clearBalances(MidwayOpenLotResultModel result) {
        DynamicObject record = newRecord();
        // This record is saved with billstatus "A", which the auxiliary property task leaves
        // unset.
        record.set("billstatus", "A");
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> balances = new ArrayList<>();
        for (DynamicObject row : formData.getDynamicObjectCollection("materialentryentity")) {
            boolean lot = row.getBoolean("unenablelot");
            boolean shelf = row.getBoolean("unenableshelf");
            DynamicObject info = row.getDynamicObject("materialinfo");
            DynamicObject recordRow = record.getDynamicObjectCollection("entryentity").addNew();
            // Both cleared gives "G", lot only gives "E", and every other case gives "F",
            // including a row with neither flag.
            recordRow.set("optype", lot && shelf ? "G" : lot ? "E" : "F");
            recordRow.set("org", row.get("org"));
            recordRow.set("material", info.get("masterid"));
            recordRow.set("materialinvinfo", info);
            recordRow.set("modifydate", new Date());
            // Records what stays enabled: originally enabled and not cleared now. For example, a
            // lot that was on and is now cleared gives false.
            recordRow.set("enablelot", row.getBoolean("ogenablelot") && !lot);
            recordRow.set("enableshelf", row.getBoolean("ogenableshelf") && !shelf);
            recordRow.set("materialstatus", MidwayModifyRecordHelper.MATERIAL_STATUS_SAVED);
            // One query per material row, limited to that material master and org.
            QFilter filter = new QFilter("material", "=", info.getDynamicObject("masterid").getPkValue())
                .and(new QFilter("org", "=", row.getDynamicObject("org").getPkValue()));
            for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance",
                "id,auxpty,qty,baseqty,qty2nd," + String.join(",", BALANCE_FIELDS), filter.toArray())) {
                // A lot number that is empty or only spaces counts as none.
                boolean hasLot = lot && StringUtils.isNotEmpty(balance.getString("lotnum")) && !balance.getString("lotnum").trim().isEmpty();
                boolean hasDates = shelf && (balance.get("producedate") != null || balance.get("expirydate") != null);
                // Balances with nothing to clear are skipped and get no bill row or record entry.
                if (!hasLot && !hasDates) {
                    continue;
                }
                // before runs before clearing, so the conversion row shows the old lot and dates,
                // and fillAfter then shows the cleared values.
                DynamicObject entry = before(bills, balance);
                if (lot) {
                    balance.set("lotnum", null);
                }
                if (shelf) {
                    balance.set("producedate", null);
                    balance.set("expirydate", null);
                }
                fillAfter(entry, balance);
                balances.add(balance);
                record.getDynamicObjectCollection("chginventry").addNew().set("invid", balance.getPkValue());
            }
        }
        saveBills(bills, balances, result);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getPkValue();
    }

    /** 转换前：原即时库存的批号、日期与数量。 */
    @Override
    protected void fillBefore(DynamicObject entry, DynamicObject balance) {
        // The bill row calls the lot field lotnumber, while the balance calls it lotnum.
        entry.set("lotnumber", balance.get("lotnum"));
        entry.set("producedate", balance.get("producedate"));
        entry.set("expirydate", balance.get("expirydate"));
        entry.set("qty", balance.get("qty"));
        entry.set("baseqty", balance.get("baseqty"));
    }

    /** 转换后：即时库存调整后的批号、日期与数量，及其单位等。 */
    @Override
    protected void fillAfter(DynamicObject entry, DynamicObject balance) {
        DynamicObject after = entry.getDynamicObjectCollection("afterentity").addNew();
        // material1 repeats the before row's material inventory info, while materialmasterid1
        // takes the balance's material master.
        after.set("material1", entry.get("material"));
        after.set("materialmasterid1", balance.get("material"));
        after.set("warehouse1", balance.get("warehouse"));
        after.set("lotnumber1", balance.get("lotnum"));
        after.set("producedate1", balance.get("producedate"));
        after.set("expirydate1", balance.get("expirydate"));
        after.set("qty1", balance.get("qty"));
        after.set("baseqty1", balance.get("baseqty"));
        // The suffix "1" writes unit1, baseunit1, location1 and so on.
        copyRowFields(after, balance, "1");
    }
}
