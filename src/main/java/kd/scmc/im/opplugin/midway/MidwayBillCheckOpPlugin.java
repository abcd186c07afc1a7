/*
 * Runs the midway-enable bill check as an operation step. For each data entity it first collects
 * the material masters of its material entries, then runs only the ticked checks and stores each
 * result as JSON text in the operation result's custom data. openBills scans four inventory bill
 * entities for entries on those masters in one bill status and tags each row with a check type.
 * holdsSn narrows that scan to serial-numbered entries, and negativeBalances reads real-time
 * balances below zero. With several data entities, a later one overwrites the keys an earlier one
 * stored.
 */
package kd.scmc.im.opplugin.midway;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 中途启用向导的单据检查（操作 querybill）：查出所选物料未完结的库存单据和负库存，以 JSON 数组放入操作结果的 customData：
 * updateinvbill（已提交、已更新库存未审核的单据，检查类型 S）、unverifybill（暂存未提交的单据，检查类型 F）、
 * billsnoccupy（这两种单据中分录带序列号的：序列号字段或单据序列号关系）、
 * negativecheck（负数即时库存，billId 为即时库存 id）。只查勾选了的检查项。
 */
public class MidwayBillCheckOpPlugin extends AbstractOperationServicePlugIn {

    /** 检查的库存单据 */
    private static final String[] INV_BILLS = {"im_purinbill", "im_saloutbill", "im_materialreqoutbill", "im_transdirbill"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            // Master ids collected here are the only key the later queries use. A row without a
            // material is skipped, and the same master may appear more than once in the list.
            List<Object> materialIds = new ArrayList<>();
            for (DynamicObject row : data.getDynamicObjectCollection("materialentryentity")) {
                DynamicObject material = row.getDynamicObject("material");
                if (material != null) {
                    // 物料库存信息（批号向导）按其物料主数据查
                    DynamicObject master = "bd_materialinventoryinfo".equals(material.getDataEntityType().getName()) ? material.getDynamicObject("masterid") : material;
                    materialIds.add(master.getPkValue());
                }
            }
            if (data.getBoolean("cb_updateinvbill")) {
                // Submitted rows are read in status B and reported with check type S.
                getOperationResult().getCustomData().put("updateinvbill", openBills(materialIds, "B", "S", false).toJSONString());
            }
            if (data.getBoolean("cb_billsnoccupy")) {
                JSONArray snBills = openBills(materialIds, "B", "S", true);
                // Serial-number rows from both statuses go into one array: status B rows with type
                // S first, then status A rows with type F.
                snBills.addAll(openBills(materialIds, "A", "F", true));
                getOperationResult().getCustomData().put("billsnoccupy", snBills.toJSONString());
            }
            if (data.getBoolean("cb_notverifycheck")) {
                getOperationResult().getCustomData().put("unverifybill", openBills(materialIds, "A", "F", false).toJSONString());
            }
            if (data.getBoolean("cb_negativecheck")) {
                getOperationResult().getCustomData().put("negativecheck", negativeBalances(materialIds).toJSONString());
            }
        }
    }

    /** 所选物料在该状态的库存单据，每个分录一行；snOnly 时只取带序列号的分录。 */
    private static JSONArray openBills(List<Object> materialIds, String billStatus, String checkType, boolean snOnly) {
        JSONArray rows = new JSONArray();
        // The filter matches on the entries' material masters, so a bill is loaded when any of its
        // entries matches. Entries of that bill for other materials are dropped in the loop below.
        QFilter filter = new QFilter("billstatus", "=", billStatus).and(new QFilter("billentry.material.masterid", "in", materialIds));
        for (String entity : INV_BILLS) {
            // Only the listed properties are loaded, so a new JSON field needs its property added
            // to this list.
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,org,billno,billentry.seq,billentry.material,billentry.serialnumber", filter.toArray())) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
                    // Each entry is checked again because a loaded bill carries all its entries.
                    // Since && binds before ||, holdsSn runs only when snOnly is set and the
                    // entry's master is one of the selected ones.
                    if (master == null || !materialIds.contains(master.getPkValue()) || snOnly && !holdsSn(entity, bill, entry)) {
                        continue;
                    }
                    JSONObject row = new JSONObject();
                    row.put("billId", bill.getPkValue());
                    row.put("bizOrgId", bill.getLong("org"));
                    row.put("billEntity", entity);
                    row.put("billNo", bill.getString("billno"));
                    row.put("billStatus", billStatus);
                    row.put("checkType", checkType);
                    // seq is the entry's row number. A bill with three matching entries therefore
                    // gives three rows that share billId and billNo.
                    row.put("seq", entry.getInt("seq"));
                    row.put("materialId", master.getPkValue());
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** 分录带序列号：序列号字段有值，或有记了序列号的单据序列号关系。 */
    private static boolean holdsSn(String entity, DynamicObject bill, DynamicObject entry) {
        // The entry's own serial number field is checked first. The relation query runs only when
        // that field is blank; it matches on bill entity name, bill id and entry id, and needs a
        // non-null serial number in the relation's entries.
        return StringUtils.isNotBlank(entry.getString("serialnumber")) || QueryServiceHelper.exists("sbs_billsnrelation",
                new QFilter("billtype", "=", entity).and("billid", "=", bill.getPkValue()).and("entryid", "=", entry.getPkValue())
                        .and("entryentity.snnumber", "is not null", null).toArray());
    }

    /** 所选物料的负数即时库存。 */
    private static JSONArray negativeBalances(List<Object> materialIds) {
        JSONArray rows = new JSONArray();
        // Only balances whose base-unit quantity is below zero are selected; the quantities in the
        // other units are passed on as stored.
        QFilter filter = new QFilter("material", "in", materialIds).and(new QFilter("baseqty", "<", 0));
        for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance", "id,org,material,warehouse,location,baseunit,baseqty,unit,qty,unit2nd,qty2nd", filter.toArray())) {
            JSONObject row = new JSONObject();
            // billId carries the balance record's own id, so these rows use the same key name as
            // the bill rows.
            row.put("billId", balance.getPkValue());
            row.put("bizOrgId", balance.getLong("org"));
            row.put("materialId", balance.getLong("material"));
            row.put("warehouseId", balance.getLong("warehouse"));
            row.put("locationId", balance.getLong("location"));
            row.put("baseUnitId", balance.getLong("baseunit"));
            row.put("baseQty", balance.getBigDecimal("baseqty"));
            row.put("unitId", balance.getLong("unit"));
            row.put("qty", balance.getBigDecimal("qty"));
            row.put("unit2ndId", balance.getLong("unit2nd"));
            row.put("qty2nd", balance.getBigDecimal("qty2nd"));
            rows.add(row);
        }
        return rows;
    }
}
