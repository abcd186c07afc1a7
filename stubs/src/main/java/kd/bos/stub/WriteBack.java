// Stand-in internals: the write-back runner. When a bill pushed from sources is audited, unaudited or cancelled, it finds the
// source rows linked to its rows (botp_link), writes the target amounts back by the "writeback" part of the rule
// botp/<source>-<target>.json ({op: "Audit" | "Save", fields {sourceField: targetField}, plugins [...]}), fires the write-back
// plug-ins in the platform's order and saves the sources. An excess flagged by a plug-in stops the operation with its message.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class WriteBack {

    private WriteBack() {
    }

    /** The write-back rule of a source-target pair; null when there is no rule file or it has no write-back part. */
    public static WriteBackRuleElement rule(String source, String target) {
        if (WriteBack.class.getClassLoader().getResource("botp/" + source + "-" + target + ".json") == null) {
            return null;
        }
        JSONObject json = Push.json("botp", source, target).getJSONObject("writeback");
        if (json == null) {
            return null;
        }
        WriteBackRuleElement rule = new WriteBackRuleElement(json.getString("op"));
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> rule.getFields().put(k, v.toString()));
        }
        if (json.containsKey("plugins")) {
            json.getJSONArray("plugins").forEach(p -> rule.getPlugins().add(p.toString()));
        }
        return rule;
    }

    /**
     * Writes the target bill back to its sources after the operation (audit, unaudit, cancel) has set its status; oldStatus is
     * its status before. Nothing happens for other operations or a bill with no links.
     */
    public static void run(DynamicObject target, String operateKey, String oldStatus) {
        String opType = "audit".equals(operateKey) ? "Audit" : "unaudit".equals(operateKey) ? "UnAudit" : "cancel".equals(operateKey) ? "Cancel" : null;
        String entity = target.getDataEntityType().getName();
        if (opType == null || target.getPkValue() == null) {
            return;
        }
        // The links of this bill's rows, by the source entry table they come from.
        Map<Long, List<DynamicObject>> linksBySource = new LinkedHashMap<>();
        for (String entry : Meta.of(entity).entries.keySet()) {
            QFilter f = new QFilter("ttableid", "=", Links.tableDefine(entity, entry).getTableId()).and(new QFilter("tbillid", "=", target.getPkValue()));
            for (DynamicObject link : Query.find(Links.ENTITY, f.toArray())) {
                linksBySource.computeIfAbsent(link.getLong("stableid"), k -> new ArrayList<>()).add(link);
            }
        }
        List<AbstractWriteBackPlugIn> all = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> group : linksBySource.entrySet()) {
            TableDefine source = Links.tableDefine(group.getKey());
            WriteBackRuleElement rule = source == null ? null : rule(source.getEntityNumber(), entity);
            if (rule != null) {
                all.addAll(writeBack(rule, source, target, group.getValue(), opType, oldStatus));
            }
        }
        FinishWriteBackEventArgs finish = new FinishWriteBackEventArgs();
        all.forEach(p -> p.finishWriteBack(finish));
    }

    private static List<AbstractWriteBackPlugIn> writeBack(WriteBackRuleElement rule, TableDefine source, DynamicObject target,
            List<DynamicObject> links, String opType, String oldStatus) {
        BillEntityType tgtType = (BillEntityType) Meta.typeOf(target.getDataEntityType().getName());
        BillEntityType srcType = (BillEntityType) Meta.typeOf(source.getEntityNumber());
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        for (String name : rule.getPlugins()) {
            try {
                AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.initialize(tgtType, opType);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create write-back plug-in " + name + ": " + e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.preparePropertys(prepare));
        BeforeReadSourceBillEventArgs beforeRead = new BeforeReadSourceBillEventArgs(srcType);
        plugins.forEach(p -> p.beforeReadSourceBill(beforeRead));
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject link : links) {
            bills.computeIfAbsent(link.getLong("sbillid"), id -> Store.load(source.getEntityNumber(), id));
        }
        DynamicObject[] sources = bills.values().toArray(new DynamicObject[0]);
        AfterReadSourceBillEventArgs afterRead = new AfterReadSourceBillEventArgs(srcType, sources);
        plugins.forEach(p -> p.afterReadSourceBill(afterRead));

        // The target's amounts count for the sources while it is audited (rule op Audit) or saved (Save) and not cancelled.
        boolean counted = "Save".equals(rule.getOp()) || "C".equals(oldStatus);
        boolean counts = !"Cancel".equals(opType) && ("Save".equals(rule.getOp()) || "C".equals(target.getString("billstatus")));
        BigDecimal sign = BigDecimal.valueOf((counts ? 1 : 0) - (counted ? 1 : 0));
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject link : links) {
            DynamicObject srcRow = row(bills.get(link.getLong("sbillid")), source.getEntityKey(), link.getLong("sid"));
            DynamicObject tgtRow = row(target, Links.tableDefine(link.getLong("ttableid")).getEntityKey(), link.getLong("tid"));
            if (srcRow == null || tgtRow == null) {
                continue;
            }
            rows.add(new DynamicObject[] {srcRow, tgtRow});
            for (Map.Entry<String, String> field : sign.signum() == 0 ? new ArrayList<Map.Entry<String, String>>() : rule.getFields().entrySet()) {
                BigDecimal amount = tgtRow.getBigDecimal(field.getValue()).multiply(sign);
                srcRow.set(field.getKey(), srcRow.getBigDecimal(field.getKey()).add(amount));
                AfterCommitAmountEventArgs committed = new AfterCommitAmountEventArgs(rule, srcType, field.getKey(), srcRow, tgtRow);
                plugins.forEach(p -> p.afterCommitAmount(committed));
            }
        }
        StringBuilder excess = new StringBuilder();
        for (DynamicObject[] row : rows) {
            BeforeExcessCheckEventArgs before = new BeforeExcessCheckEventArgs(srcType, row[0], row[1]);
            plugins.forEach(p -> p.beforeExcessCheck(before));
            AfterExcessCheckEventArgs after = new AfterExcessCheckEventArgs(srcType, row[0], row[1]);
            plugins.forEach(p -> p.afterExcessCheck(after));
            if (after.isExcess()) {
                excess.append(after.getMessage());
            }
        }
        if (excess.length() > 0) {
            throw new KDBizException(excess.toString());
        }
        for (DynamicObject bill : sources) {
            Store.save(bill);
        }
        AfterSaveSourceBillEventArgs saved = new AfterSaveSourceBillEventArgs(srcType, sources);
        plugins.forEach(p -> p.afterSaveSourceBill(saved));
        return plugins;
    }

    /** The row of that id in the bill's entry (an entry of the head, or a sub-entry of one). */
    private static DynamicObject row(DynamicObject bill, String entry, long id) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }
}
