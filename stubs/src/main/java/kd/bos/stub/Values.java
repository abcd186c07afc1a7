// Stand-in internals: converts values to a field's type, refers to base data lazily, and prints values.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.property.EntryProp;

/**
 * Turns raw values into a property's field type. A multi-select base-data value becomes rows that
 * each carry fbasedataid and that base data's id. A base-data value becomes a Ref that loads by id
 * on resolve, or the record found by number for a non-numeric string, with null for id 0. Scalars
 * are parsed from their string form, and a null checkbox gives false. text prints base data by its
 * number, loading the stored record when the object has none, otherwise as "#id". It shows
 * decimals without trailing zeros, drops a midnight time from dates and joins multi-select picks
 * with commas. copy duplicates entry rows but shares base data.
 */
public final class Values {

    private Values() {
    }

    /** A reference to base data by id, loaded from the store when first read. */
    public static final class Ref {
        private final String entity;
        private final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public Object getId() {
            return id;
        }

        public DynamicObject resolve() {
            return Store.load(entity, id);
        }
    }

    /** A base-data value of the entity: kept as is, or a reference by id (none for 0). */
    public static Object ref(String entity, Object v) {
        if (v == null || v instanceof DynamicObject || v instanceof Ref) {
            return v;
        }
        long id = new BigDecimal(v.toString()).longValue();
        return id == 0 ? null : new Ref(entity, id);
    }

    public static Object convert(DynamicProperty p, Object v) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), null);
            // each row's id is its base data's id, so a row also serves as that base data's key
            for (Object one : several(v)) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", one instanceof DynamicObject && ((DynamicObject) one).getDataEntityType() == rows.getDynamicObjectType()
                        ? ((DynamicObject) one).get("fbasedataid") : one);
                Object raw = row.getRaw("fbasedataid");
                row.set("id", raw instanceof Ref ? ((Ref) raw).getId() : raw == null ? null : ((DynamicObject) raw).getPkValue());
            }
            return rows;
        }
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject || v instanceof Ref) {
                return v;
            }
            if (v instanceof String && !((String) v).matches("-?[0-9.]+")) {
                return byNumber(((BasedataProp) p).getBaseEntityId(), (String) v);
            }
            long id = new BigDecimal(v.toString()).longValue();
            return id == 0 ? null : new Ref(((BasedataProp) p).getBaseEntityId(), id);
        }
        if (v == null) {
            return "checkbox".equals(p.getFieldType()) ? Boolean.FALSE : null;
        }
        switch (p.getFieldType()) {
            case "text": case "combo": case "assistant":
                return v instanceof String ? v : text(v);
            case "integer":
                return v instanceof Integer ? v : new BigDecimal(v.toString()).intValue();
            case "long": case "id":
                return v instanceof Long ? v : new BigDecimal(v.toString()).longValue();
            case "decimal": case "qty": case "price": case "amount":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "checkbox":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
            case "date": case "datetime":
                return v instanceof Date ? new Date(((Date) v).getTime()) : v instanceof Long ? new Date((Long) v) : parseDate(v.toString());
            default:
                return v;
        }
    }

    /** Base data set by its number (an entity object by its form id): the record of that number; blank gives none. */
    private static DynamicObject byNumber(String entity, String number) {
        if (number.trim().isEmpty()) {
            return null;
        }
        List<DynamicObject> found = Query.find(entity, new QFilter("number", "=", number).toArray());
        if (found.isEmpty()) {
            throw new KDException("No " + entity + " numbered " + number);
        }
        return found.get(0);
    }

    /** The items of a multi-select field's value: objects, ids, an array or list of them, or "id,id". */
    private static List<Object> several(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) v));
        } else if (v != null && !v.toString().trim().isEmpty()) {
            for (String id : v.toString().split(",")) {
                items.add(id.trim());
            }
        }
        return items;
    }

    public static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }

    /** A copy of an object with its entries (ids kept); base data stays shared. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObject copy = new DynamicObject(o.getDataEntityType());
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    copy.getDynamicObjectCollection(p.getName()).add(copy(row));
                }
            } else {
                copy.set(p.getName(), o.getRaw(p.getName()));
            }
        }
        return copy;
    }

    /** The plain text of a value, as a string field or the console shows it. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType().getProperty("number") != null && !"".equals(o.getString("number"))) {
                return o.getString("number");
            }
            // A reference holding only its id shows the number stored under its own entity.
            DynamicObject stored = o.getDataEntityType().getProperty("number") == null || o.getPkValue() == null ? null
                    : Store.load(o.getDataEntityType().getName(), o.getPkValue());
            if (stored != null && !"".equals(stored.getString("number"))) {
                return stored.getString("number");
            }
            return "#" + o.getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() != null
                && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty("fbasedataid") != null) {
            List<String> picked = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(row -> picked.add(text(row.get("fbasedataid"))));
            return String.join(",", picked);
        }
        if (v instanceof DynamicObjectCollection) {
            return ((Collection<?>) v).size() + " rows";
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(Values::text).collect(Collectors.joining(","));
        }
        return v.toString();
    }
}
