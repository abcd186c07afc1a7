// Stand-in internals: the conversion (push) runner. Reads the rule botp/<source>-<target>.json, turns each source bill's
// rows into a target bill, fires the rule's convert plug-ins in the platform's order, then saves the targets with links.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Reads a JSON conversion rule from the classpath at dir/source-target.json, or
 * dir/source-target-ruleId.json when a ruleId is given. From it, builds a ConvertRuleElement whose
 * field maps are source fields or, for values starting with "=", constants, plus plug-in class
 * names. convert flattens each loaded source bill's entry rows, optionally only those whose ids
 * are in entryIds, into rows keyed by head field name and by entry.field. It then builds one
 * target bill per source bill, with one row per source row, or several when rowSplit divides that
 * row's qty and amount fields (25 by size 10 gives shares 10, 10 and 5), and records link rows in
 * the target entry's _lk collection when that collection exists. Convert plug-ins hear
 * afterBuildQueryParemeter, afterGetSourceData, afterFieldMapping and afterConvert in that order.
 * push then hands the bills to newly created save plug-ins' beforeSave, numbers any bill whose
 * billno is empty, and stores each bill and its links.
 */
public final class Push {

    private Push() {
    }

    /** The rule of a source-target pair: {source, target, sourceEntry, targetEntry, fields {target: source | =constant}, plugins}. */
    public static ConvertRuleElement rule(String source, String target) {
        return rule("botp", source, target);
    }

    /** The rule file dir/<source>-<target>.json: botp for conversions, ctbotp for the cross-org save. */
    public static JSONObject json(String dir, String source, String target) {
        String file = dir + "/" + source + "-" + target + ".json";
        try (InputStream in = Push.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new KDException("No convert rule " + file);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private static ConvertRuleElement rule(String dir, String source, String target) {
        return rule(json(dir, source, target), source, target);
    }

    private static ConvertRuleElement rule(JSONObject json, String source, String target) {
        ConvertRuleElement rule = new ConvertRuleElement(source, target, new LinkEntityPolicy(
                json.getString("sourceEntry") == null ? "billentry" : json.getString("sourceEntry"),
                json.getString("targetEntry") == null ? "billentry" : json.getString("targetEntry")));
        JSONObject fields = json.getJSONObject("fields");
        for (String key : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            String from = fields.getString(key);
            boolean constant = from.startsWith("=");
            rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem(key, constant ? from.substring(1) : from,
                    constant ? FieldConvertType.CONSTANT : FieldConvertType.SourceField));
        }
        for (Object plugin : json.containsKey("plugins") ? json.getJSONArray("plugins") : Collections.emptyList()) {
            rule.getPlugInPolicy().getPlugins().add(new CRPlugin(plugin.toString()));
        }
        return rule;
    }

    /** Pushes the source bills to new target bills, saves them with their links and returns them. */
    public static List<DynamicObject> push(String source, String target, List<Object> pks, OperateOption option) {
        return push("botp", source, target, pks, option);
    }

    /**
     * Pushes by the rule in dir (botp or ctbotp): the rule's cross-org save plug-ins (ICtSavePlugIn) hear beforeSave with the
     * generated bills before they are saved; one that throws stops the save.
     */
    public static List<DynamicObject> push(String dir, String source, String target, List<Object> pks, OperateOption option) {
        return push(dir, source, target, null, pks, option);
    }

    /** As above by another rule of the pair, dir/<source>-<target>-<ruleId>.json, when ruleId is given. */
    public static List<DynamicObject> push(String dir, String source, String target, String ruleId, List<Object> pks,
            OperateOption option) {
        JSONObject json = json(dir, source, ruleId == null ? target : target + "-" + ruleId);
        return save(rule(json, source, target), target, convert(json, source, target, pks, null, option));
    }

    /**
     * The target bills built from the source bills' rows (only the rows whose id is in entryIds, when given), not saved:
     * the rule's convert plug-ins have run, its save plug-ins not.
     */
    public static List<DynamicObject> convert(String dir, String source, String target, List<Object> pks, java.util.Set<String> entryIds,
            OperateOption option) {
        return convert(json(dir, source, target), source, target, pks, entryIds, option);
    }

    /** As above by another rule of the pair, dir/<source>-<target>-<ruleId>.json, when ruleId is given. */
    public static List<DynamicObject> convert(String dir, String source, String target, String ruleId, List<Object> pks,
            OperateOption option) {
        return convert(json(dir, source, ruleId == null ? target : target + "-" + ruleId), source, target, pks, null, option);
    }

    /** As above by the rule json; its "rowSplit" {field, size} splits each target row whose field exceeds size into rows of size. */
    private static List<DynamicObject> convert(JSONObject json, String source, String target, List<Object> pks,
            java.util.Set<String> entryIds, OperateOption option) {
        ConvertRuleElement rule = rule(json, source, target);
        String srcEntry = rule.getLinkEntityPolicy().getSourceEntryKey();
        String tgtEntry = rule.getLinkEntityPolicy().getTargetEntryKey();
        MainEntityType srcType = Meta.typeOf(source);
        MainEntityType tgtType = Meta.typeOf(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object plugin : plugins(rule)) {
            if (plugin instanceof AbstractConvertPlugIn) {
                ((AbstractConvertPlugIn) plugin).initialize(srcType, tgtType, rule, option);
                plugins.add((AbstractConvertPlugIn) plugin);
            }
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));

        // The source rows: one flat row per source entry row, head fields by name, entry fields as <entry>.<field>.
        DynamicObjectType rowType = new DynamicObjectType(source);
        Map<String, DynamicProperty> fld = new LinkedHashMap<>();
        EntityType entryType = ((EntryProp) srcType.getProperty(srcEntry)).getItemType();
        for (EntityType t : new EntityType[] {srcType, entryType}) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    String name = (t == srcType ? "" : srcEntry + ".") + p.getName();
                    DynamicProperty copy = p instanceof BasedataProp ? new BasedataProp(name, ((DynamicProperty) p).getFieldType(),
                            ((BasedataProp) p).getBaseEntityId()) : new DynamicProperty(name, ((DynamicProperty) p).getFieldType());
                    rowType.registerSimpleProperty(copy);
                    fld.put(name, copy);
                    fld.putIfAbsent(p.getName(), copy);
                }
            }
        }
        Map<Object, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(source, pk);
            if (bill == null) {
                throw new KDException("No " + source + " #" + pk);
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection(srcEntry)) {
                if (entryIds != null && !entryIds.contains(String.valueOf(entry.getPkValue()))) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (IDataEntityProperty p : srcType.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        row.set(p.getName(), bill.getRaw(p.getName()));
                    }
                }
                for (IDataEntityProperty p : entryType.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        row.set(srcEntry + "." + p.getName(), entry.getRaw(p.getName()));
                    }
                }
                rowsByBill.computeIfAbsent(bill.getPkValue(), k -> new ArrayList<>()).add(row);
                sourceRows.add(row);
            }
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(fld, sourceRows, null);
        plugins.forEach(p -> p.afterGetSourceData(got));

        // One target bill per source bill, one target row per source row (or several, by the rule's rowSplit), each row linked
        // to its source row.
        Long srcTableId = Links.tableDefine(source, srcEntry).getTableId();
        String lk = tgtEntry + "_lk";
        EntityType tgtEntryType = ((EntryProp) tgtType.getProperty(tgtEntry)).getItemType();
        for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
            if (tgtType.getProperty(item.getTargetFieldKey()) == null && tgtEntryType.getProperty(item.getTargetFieldKey()) == null) {
                throw new KDException("Convert rule maps unknown target field " + item.getTargetFieldKey());
            }
        }
        List<ExtendedDataEntity> bills = new ArrayList<>();
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (List<DynamicObject> billRows : rowsByBill.values()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
            Meta.of(target).fillDefaults(bill);
            bill.set("id", Store.newId());
            ExtendedDataEntity billData = new ExtendedDataEntity(bill, bills.size(), 0);
            billData.setValue("ConvertSource", billRows);
            map(rule, fld, tgtType, bill, billRows.get(0));
            for (IDataEntityProperty p : tgtType.getProperties()) {
                // a bill type that the rule leaves empty is the target form's default bill type
                if (p instanceof BasedataProp && "bos_billtype".equals(((BasedataProp) p).getBaseEntityId()) && bill.get(p.getName()) == null) {
                    bill.set(p.getName(), Meta.of(target).defaultBillType());
                }
            }
            int seq = 0;
            for (DynamicObject srcRow : billRows) {
                for (DynamicObject row : split(json.getJSONObject("rowSplit"), bill.getDynamicObjectCollection(tgtEntry), rule, fld,
                        tgtEntryType, srcRow)) {
                    if (tgtEntryType.getProperty(lk) != null) {
                        DynamicObject link = row.getDynamicObjectCollection(lk).addNew();
                        link.set(lk + "_stableid", srcTableId);
                        link.set(lk + "_sbillid", srcRow.get("id"));
                        link.set(lk + "_sid", srcRow.get(srcEntry + ".id"));
                    }
                    row.set("seq", ++seq);
                    ExtendedDataEntity rowData = new ExtendedDataEntity(row, bills.size(), rows.size());
                    rowData.setValue("ConvertSource", Collections.singletonList(srcRow));
                    rows.add(rowData);
                }
            }
            bills.add(billData);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, bills);
        set.AddExtendedDataEntities(tgtEntry, rows);
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(fld, sourceRows, set);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(fld, sourceRows, mapped.getTargetExtDataEntitySet());
        plugins.forEach(p -> p.afterConvert(converted));

        List<DynamicObject> generated = new ArrayList<>();
        for (ExtendedDataEntity data : converted.getTargetExtDataEntitySet().FindByEntityKey(target)) {
            generated.add(data.getDataEntity());
        }
        return generated;
    }

    private static List<DynamicObject> save(ConvertRuleElement rule, String target, List<DynamicObject> generated) {
        String tgtEntry = rule.getLinkEntityPolicy().getTargetEntryKey();
        EntityType tgtEntryType = ((EntryProp) Meta.typeOf(target).getProperty(tgtEntry)).getItemType();
        String lk = tgtEntry + "_lk";
        List<ICtSavePlugIn> savePlugins = new ArrayList<>();
        for (Object plugin : plugins(rule)) {
            if (plugin instanceof ICtSavePlugIn) {
                savePlugins.add((ICtSavePlugIn) plugin);
            }
        }
        BeforeSaveEventArgs beforeSave = new BeforeSaveEventArgs(generated);
        savePlugins.forEach(p -> p.beforeSave(beforeSave));
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject bill : generated) {
            if (bill.getString("billno").isEmpty()) {
                bill.set("billno", CodeRuleServiceHelper.getNumber(target, bill, null));
            }
            Store.save(bill);
            for (DynamicObject row : bill.getDynamicObjectCollection(tgtEntry)) {
                if (tgtEntryType.getProperty(lk) != null) {
                    for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                        Links.save(link.getLong(lk + "_stableid"), link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"),
                                target, tgtEntry, bill.getLong("id"), row.getLong("id"));
                    }
                }
            }
            saved.add(bill);
        }
        return saved;
    }

    private static List<Object> plugins(ConvertRuleElement rule) {
        List<Object> plugins = new ArrayList<>();
        for (CRPlugin p : rule.getPlugInPolicy().getPlugins()) {
            try {
                plugins.add(Class.forName(p.getClassName()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create convert plug-in " + p.getClassName() + ": " + e);
            }
        }
        return plugins;
    }

    /**
     * The target rows of a source row: one, or by the rule's rowSplit as many as its field holds sizes, each with its share
     * of the row's qty and amount fields (amounts rounded to 2 places, so a rest may stay).
     */
    private static List<DynamicObject> split(JSONObject split, DynamicObjectCollection entry, ConvertRuleElement rule,
            Map<String, DynamicProperty> fld, EntityType type, DynamicObject srcRow) {
        List<DynamicObject> parts = new ArrayList<>();
        List<BigDecimal> shares = new ArrayList<>();
        DynamicObject first = entry.addNew();
        map(rule, fld, type, first, srcRow);
        parts.add(first);
        BigDecimal total = split == null ? null : first.getBigDecimal(split.getString("field"));
        BigDecimal size = split == null ? null : split.getBigDecimal("size");
        if (total == null || total.compareTo(size) <= 0) {
            return parts;
        }
        for (BigDecimal rest = total; rest.signum() > 0; rest = rest.subtract(size)) {
            shares.add(rest.min(size));
        }
        while (parts.size() < shares.size()) {
            DynamicObject row = entry.addNew();
            map(rule, fld, type, row, srcRow);
            parts.add(row);
        }
        for (int i = 0; i < shares.size(); i++) {
            for (IDataEntityProperty p : type.getProperties()) {
                String t = p instanceof DynamicProperty ? ((DynamicProperty) p).getFieldType() : null;
                BigDecimal v = ("qty".equals(t) || "amount".equals(t)) ? parts.get(i).getBigDecimal(p.getName()) : null;
                if (v != null) {
                    parts.get(i).set(p.getName(), v.multiply(shares.get(i)).divide(total, "amount".equals(t) ? 2 : 10, RoundingMode.HALF_UP));
                }
            }
        }
        return parts;
    }

    /** Fills the fields of the rule that the object's type holds from the source row. */
    private static void map(ConvertRuleElement rule, Map<String, DynamicProperty> fld, EntityType type, DynamicObject to, DynamicObject from) {
        for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
            IDataEntityProperty p = type.getProperty(item.getTargetFieldKey());
            if (p == null) {
                continue;
            }
            if (item.getFieldConvertType() == FieldConvertType.CONSTANT) {
                to.set(p.getName(), item.getConstant().getExpression());
            } else {
                // a dotted source key past a source field (billentry.material.masterid) reads that field's base data
                String key = item.getSourceFieldKey();
                DynamicProperty src = fld.get(key);
                String path = null;
                for (int dot = key.lastIndexOf('.'); src == null && dot > 0; dot = key.lastIndexOf('.', dot - 1)) {
                    src = fld.get(key.substring(0, dot));
                    path = key.substring(dot + 1);
                }
                if (src == null) {
                    throw new KDException("Convert rule maps unknown source field " + key);
                }
                Object value = p instanceof BasedataProp && path == null ? from.getRaw(src.getName()) : from.get(src.getName());
                to.set(p.getName(), path == null || value == null ? value : ((DynamicObject) value).get(path));
            }
        }
    }
}
