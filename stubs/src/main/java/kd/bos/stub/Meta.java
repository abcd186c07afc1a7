// Stand-in internals: reads a form's or entity's metadata from metadata/<id>.json on the class path.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Meta {

    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    /** The default "today": the current date at the time a new object takes it, as a date field's default on the platform. */
    private static final Object TODAY = new Object() {
        @Override
        public String toString() {
            return String.format("%tF", new java.util.Date());
        }
    };

    public final String id;
    /** bill | basedata | form | parameter | report */
    public final String kind;
    public final MainEntityType type;
    public final List<String> plugins;
    public final List<String> listPlugins;
    /** Tab containers and their pages (the first is current at open), toolbars and their items, other controls by kind. */
    public final Map<String, List<String>> tabs = new LinkedHashMap<>();
    public final Map<String, List<String>> toolbars = new LinkedHashMap<>();
    /** The rows a new object's entry starts with, by entry name (none where not named). */
    public final Map<String, Integer> defaultRows = new LinkedHashMap<>();
    /** The server-side plug-in (an AbstractOperationServicePlugIn) of each operation that has one. */
    public final Map<String, String> operations = new LinkedHashMap<>();
    /** Controls that are no field, by key: their kind (label). */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** Default values of a new object's head fields: a text ("today" for the current date), or base data by its number (left empty when there is none). */
    public final Map<String, Object> defaults = new LinkedHashMap<>();
    /** The columns a list of this entity shows (dotted paths); billno and billstatus when none are named. */
    public final List<String> listColumns;
    /** The field of an org that a list's filter panel shows (name by default). */
    public final String orgFilterField;
    /** The entry-row-op plug-ins called after an entry row is split. */
    public final List<String> entryRowOpPlugins;
    /** A report's query plug-in (an AbstractReportListDataPlugin). */
    public final String query;
    /** The drop-down items of bar items, with their titles: {"bar item": {"drop-down item": "title"}}; null when none. */
    public final JSONObject dropdowns;
    /** Every stored type of this entity: the head first, then its entries and sub-entries. */
    public final List<EntityType> types = new ArrayList<>();
    /** Each entry property by entry name; its parent is the type that holds the entry. */
    public final Map<String, EntryProp> entries = new LinkedHashMap<>();
    /** The fields a bill must hold to be submitted: "field" on the head, "entry.field" on each row. */
    public final List<String> mustInput;
    /** A control the form neither declares nor holds as a field is missing (null), as on the platform; others get a plain one. */
    public final boolean strictControls;
    /** The entry whose rows the form hands back when it closes (returned JSON rows become data objects of it); null when none. */
    public final String returnRows;
    /** Operations' metadata beyond their service: {"key": {"type": ..., "permission": ..., "parameter": {"parameter": "json"}}}. */
    public final JSONObject operationMeta;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.kind = json.getString("kind");
        this.type = "bill".equals(kind) ? new BillEntityType(id, json.getString("table")) : new MainEntityType(id, json.getString("table"));
        type.setDisplayName(json.getString("name"));
        type.setMainOrg(json.getString("mainOrg"));
        this.plugins = strings(json, "plugins");
        this.listPlugins = strings(json, "listPlugins");
        if (json.containsKey("controls")) {
            json.getJSONObject("controls").forEach((k, v) -> controls.put(k, v.toString()));
        }
        if (json.containsKey("defaults")) {
            defaults.putAll(json.getJSONObject("defaults"));
            defaults.replaceAll((field, value) -> "today".equals(value) ? TODAY : value);
        }
        this.listColumns = strings(json, "listColumns");
        this.orgFilterField = json.containsKey("orgFilterField") ? json.getString("orgFilterField") : "name";
        this.entryRowOpPlugins = strings(json, "entryRowOpPlugins");
        this.query = json.getString("query");
        this.mustInput = strings(json, "mustInput");
        this.strictControls = json.getBooleanValue("strictControls");
        this.returnRows = json.getString("returnRows");
        this.operationMeta = json.containsKey("operationMeta") ? json.getJSONObject("operationMeta") : new JSONObject();
        for (String kind : new String[]{"tabs", "toolbars"}) {
            JSONObject groups = json.getJSONObject(kind);
            if (groups != null) {
                for (String key : groups.keySet()) {
                    ("tabs".equals(kind) ? tabs : toolbars).put(key, groups.getJSONArray(key).toJavaList(String.class));
                }
            }
        }
        if (json.containsKey("operations")) {
            json.getJSONObject("operations").forEach((k, v) -> operations.put(k, v.toString()));
        }
        this.dropdowns = json.getJSONObject("dropdowns");
        types.add(type);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", "id");
        if ("bill".equals(kind)) {
            fields.put("billno", "text");
            fields.put("billstatus", "combo");
        } else if ("basedata".equals(kind)) {
            fields.put("number", "text");
            fields.put("name", "text");
            fields.put("status", "combo");
            fields.put("enable", "checkbox");
        }
        addFields(type, fields, json);
    }

    private static List<String> strings(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
    }

    private void addFields(EntityType owner, Map<String, Object> fields, JSONObject json) {
        if (json.containsKey("fields")) {
            fields.putAll(json.getJSONObject("fields"));
        }
        List<String> noBatchFill = strings(json, "noBatchFill");
        // Field captions {"field": "caption"} and combo items {"field": {"value": "caption"}}, where the code reads them.
        JSONObject names = json.getJSONObject("names");
        JSONObject combos = json.getJSONObject("combos");
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String type = f.getValue().toString();
            if (type.startsWith("mulbasedata:")) {
                EntryType rows = new EntryType(f.getKey(), owner.getTable() + "_" + f.getKey(), "fpkid", owner.getKeyColumn());
                rows.registerSimpleProperty(property("id", "id"));
                rows.registerSimpleProperty(property("fbasedataid", "basedata:" + type.substring(type.indexOf(':') + 1)));
                rows.registerSimpleProperty(property("seq", "integer"));
                types.add(rows);
                owner.registerSimpleProperty(new MulBasedataProp(f.getKey(), rows, type.substring(type.indexOf(':') + 1)));
                continue;
            }
            DynamicProperty p = property(f.getKey(), type);
            p.setMultiFillable(!noBatchFill.contains(f.getKey()));
            if (names != null && names.containsKey(f.getKey())) {
                p.setDisplayName(new LocaleString(names.getString(f.getKey())));
            }
            if (p instanceof ComboProp && combos != null && combos.containsKey(f.getKey())) {
                combos.getJSONObject(f.getKey()).forEach((v, c) -> ((ComboProp) p).getComboItems().add(new ComboProp.ValueMapItem(v, c.toString())));
            }
            owner.registerSimpleProperty(p);
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        boolean sub = owner instanceof EntryType;
        for (String name : entries.keySet()) {
            JSONObject e = entries.getJSONObject(name);
            String table = e.containsKey("table") ? e.getString("table") : owner.getTable() + "_" + name;
            String key = !sub ? "fentryid" : "fentryid".equals(owner.getKeyColumn()) ? "fdetailid" : "f" + name + "id";
            EntryType entry = name.endsWith("_lk") ? new kd.bos.entity.LinkEntryType(name, table, key, owner.getKeyColumn())
                    : new EntryType(name, table, key, owner.getKeyColumn());
            entry.setParent(owner);
            types.add(entry);
            Map<String, Object> own = new LinkedHashMap<>();
            own.put("id", "id");
            own.put("seq", "integer");
            addFields(entry, own, e);
            EntryProp prop = sub ? new SubEntryProp(name, entry) : new EntryProp(name, entry);
            owner.registerSimpleProperty(prop);
            this.entries.put(name, prop);
            if (e.containsKey("defaultRows")) {
                defaultRows.put(name, e.getInteger("defaultRows"));
            }
        }
    }

    private static DynamicProperty property(String name, String type) {
        switch (type) {
            case "org":
                return new BasedataProp(name, type, "bos_org");
            case "user":
                return new BasedataProp(name, type, "bos_user");
            case "text":
                return new kd.bos.entity.property.TextProp(name);
            case "bigint":
                return new kd.bos.entity.property.BigIntProp(name);
            case "price":
                return new kd.bos.entity.property.PriceProp(name, null);
            case "amount":
                return new kd.bos.entity.property.AmountProp(name, null);
            case "date":
            case "datetime":
                return new kd.bos.entity.property.DateTimeProp(name, type);
            default:
                if (type.startsWith("itemclass:")) {
                    return new ItemClassProp(name, type, type.substring(type.indexOf(':') + 1));
                }
                if (type.startsWith("amount:")) {
                    return new kd.bos.entity.property.AmountProp(name, type.substring(7));
                }
                if (type.startsWith("price:")) {
                    return new kd.bos.entity.property.PriceProp(name, type.substring(6));
                }
                if (type.startsWith("flex:")) {
                    return new kd.bos.entity.property.FlexProp(name, type, type.substring(type.indexOf(':') + 1));
                }
                if ("itemclasstype".equals(type)) {
                    return new kd.bos.entity.property.ItemClassTypeProp(name);
                }
                if ("combo".equals(type)) {
                    return new kd.bos.entity.property.ComboProp(name, type);
                }
                if (type.startsWith("basedata:")) {
                    return new BasedataProp(name, type, type.substring(type.indexOf(':') + 1));
                }
                if (type.startsWith("combo:")) {
                    // combo:<value>: a combo field whose new objects hold that value
                    DynamicProperty combo = new DynamicProperty(name, "combo");
                    combo.setDefaultValue(type.substring(6));
                    return combo;
                }
                return new DynamicProperty(name, type);
        }
    }

    public boolean isStored() {
        return !"form".equals(kind) && !"report".equals(kind);
    }

    /** The form's default bill type: its bos_billtype marked isdefault; null when it has none. */
    public DynamicObject defaultBillType() {
        return BusinessDataServiceHelper.loadSingle("bos_billtype",
                new QFilter[]{new QFilter("billformid", "=", id), new QFilter("isdefault", "=", Boolean.TRUE)});
    }

    /** Sets the default values on a new object of this entity (base data by number; left empty when there is none). */
    public void fillDefaults(DynamicObject data) {
        defaults.forEach((field, value) -> {
            IDataEntityProperty p = type.findProperty(field);
            if (p == null) {
                throw new KDException("Entity " + id + " has no field " + field);
            }
            if (p instanceof BasedataProp) {
                List<DynamicObject> found = Query.find(((BasedataProp) p).getBaseEntityId(), new QFilter("number", "=", value).toArray());
                value = found.isEmpty() ? null : found.get(0).getPkValue();
            }
            data.set(field, value);
        });
    }

    /** The column that stores a field: f<name>, or f<name>id for a reference not named ...id; the key column for id. */
    public static String column(EntityType owner, DynamicProperty p) {
        if ("id".equals(p.getName())) {
            return owner.getKeyColumn();
        }
        return "f" + p.getName() + (p instanceof BasedataProp && !p.getName().endsWith("id") ? "id" : "");
    }

    public static Meta of(String id) {
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                if (in == null) {
                    throw new KDException("No metadata for entity " + key);
                }
                return new Meta(key, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new KDException("Cannot read metadata of " + key + ": " + e.getMessage());
            }
        });
    }

    public static MainEntityType typeOf(String id) {
        return of(id).type;
    }

    /** The ids of every metadata file on the class path. */
    public static List<String> allIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> all = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (all.hasMoreElements()) {
                        String n = all.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            ids.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        ids.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException("Cannot list metadata: " + e.getMessage());
        }
        return new ArrayList<>(ids);
    }
}
