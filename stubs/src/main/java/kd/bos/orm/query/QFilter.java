// Stand-in for the host platform: a query condition (property, compare operator, value) with and/or parts.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Meta;
import kd.bos.stub.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Whether value names another property of the same object to compare with. */
    private final boolean valueIsField;
    /** The and/or parts, in the order they were joined: each is {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.valueIsField = false;
    }

    /** A compare of two properties of the same object when isField (value is then the other property's name). */
    public QFilter(String property, String cp, Object value, boolean isField) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.valueIsField = isField;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * A condition given as SQL joined to the entity's table (aliased by the entity's name): the objects whose ids the
     * join leaves.
     */
    public static QFilter joinSQL(String entity, String joinSql, Object[] params) {
        String sql = "SELECT " + entity + ".fid FROM " + Meta.typeOf(entity).getTable() + " " + entity + " " + joinSql;
        List<Object> ids = new ArrayList<>();
        for (Row row : DB.queryDataSet(QFilter.class.getName(), new DBRoute("basedata"), sql, params)) {
            ids.add(row.get(0));
        }
        return new QFilter("id", "in", ids);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether an object passes: values gives, for a property path, every value it reaches (several
     * where the path crosses an entry); the condition holds when any of them matches.
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = valueIsField ? values.apply(property).stream().anyMatch(v -> values.apply((String) value).stream()
            .anyMatch(w -> new QFilter(property, cp, w instanceof DynamicObject ? ((DynamicObject) w).getPkValue() : w).matchesOwn(
                java.util.Collections.singletonList(v)))) : matchesOwn(values.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchesOwn(List<Object> found) {
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        for (Object v : found) {
            if (matches(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "<>": case "!=":
                return !same(v, value);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(x -> same(v, x));
            case "not in":
                return values(value).stream().noneMatch(x -> same(v, x));
            case "like":
                return v != null && like(value.toString()).matcher(v.toString()).matches();
            case "not like":
                return v == null || !like(value.toString()).matcher(v.toString()).matches();
            case "match":
                return v != null && java.util.Arrays.asList(v.toString().split(",")).contains(value.toString());
            case "is null":
                return v == null || "".equals(v) || Long.valueOf(0L).equals(v);
            case "is not null":
                return !(v == null || "".equals(v) || Long.valueOf(0L).equals(v));
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a) == flag(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean flag(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date date(Object v) {
        return v instanceof Date ? (Date) v : Values.parseDate(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The filter as a text that can be sent to another form. */
    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        Object shown = value != null && value.getClass().isArray() ? values(value) : value;
        StringBuilder s = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            s.append(' ').append(valueIsField ? shown : shown instanceof String ? "'" + shown + "'" : shown instanceof Collection ? shown : Values.text(shown));
        }
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
