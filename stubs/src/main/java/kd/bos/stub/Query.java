// Stand-in internals: evaluates QFilters on stored objects and flattens them into query rows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class Query {

    /** Column names and the rows of a flat query. */
    public static final class Result {
        public final List<String> columns;
        public final List<Object[]> rows = new ArrayList<>();

        Result(List<String> columns) {
            this.columns = columns;
        }
    }

    private Query() {
    }

    /** Every value a dotted path reaches from the object; an entry crossed gives its bound row, else all rows. */
    public static List<Object> resolve(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        String literal = path.trim();
        if (literal.startsWith("'") && literal.endsWith("'") && literal.length() > 1) {
            return Collections.singletonList(literal.substring(1, literal.length() - 1));
        }
        if (literal.matches("-?\\d+")) {
            return Collections.singletonList(Long.valueOf(literal));
        }
        List<Object> current = Collections.singletonList(root);
        for (String segment : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) o;
                Object v = obj.get(segment);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = bound.get(segment);
                    next.addAll(row != null ? Collections.singletonList(row) : (DynamicObjectCollection) v);
                } else if (v != null) {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    public static boolean test(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(o, path, bound))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The stored objects of the entity that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        // Each filter is checked in Java against every stored object loaded from the store, unlike
        // the platform, which turns QFilters into an SQL query run in its database.
        return Store.loadAll(entity).stream().filter(o -> test(o, filters, Collections.emptyMap())).collect(Collectors.toList());
    }

    /**
     * The flat rows of a query: one row per object or, where the fields or filters reach into an entry
     * (and its sub-entry), one per entry row that passes the filters.
     */
    public static Result rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?i:as\\s+)?");
            paths.add(parts[0]);
            columns.add(parts[parts.length - 1]);
        }
        int shown = columns.size();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String field = part.trim().split("\\s+")[0];
            if (!field.isEmpty() && !columns.contains(field)) {
                paths.add(field);
                columns.add(field);
            }
        }
        Result result = new Result(columns);
        List<String> used = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.test(path -> {
                        used.add(path);
                        return Collections.emptyList();
                    });
                }
            }
        }
        List<String> chain = entryChain(Meta.typeOf(entity), used);
        for (DynamicObject o : Store.loadAll(entity)) {
            for (Map<String, DynamicObject> bound : bindings(o, chain)) {
                if (test(o, filters, bound)) {
                    Object[] row = new Object[paths.size()];
                    for (int i = 0; i < row.length; i++) {
                        List<Object> vs = resolve(o, paths.get(i), bound);
                        Object v = vs.isEmpty() ? null : vs.get(0);
                        row[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                    }
                    result.rows.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(result.columns, result.rows, orderBy);
        }
        if (shown < columns.size()) {
            // the fields only ordered by are not returned
            Result trimmed = new Result(new ArrayList<>(columns.subList(0, shown)));
            result.rows.forEach(r -> trimmed.rows.add(Arrays.copyOf(r, shown)));
            return trimmed;
        }
        return result;
    }

    /** The entry and sub-entry names that the paths cross, head first. */
    private static List<String> entryChain(kd.bos.entity.EntityType head, List<String> paths) {
        List<String> chain = new ArrayList<>();
        kd.bos.entity.EntityType type = head;
        for (int depth = 0; depth < 2; depth++) {
            Set<String> names = new LinkedHashSet<>();
            for (String p : paths) {
                String[] seg = p.trim().split("\\.");
                if (seg.length > depth + 1 && (depth == 0 || chain.get(0).equals(seg[0]))) {
                    IDataEntityProperty prop = type.getProperty(seg[depth]);
                    if (prop instanceof EntryProp) {
                        names.add(seg[depth]);
                    }
                }
            }
            if (names.isEmpty()) {
                break;
            }
            String name = names.iterator().next();
            chain.add(name);
            type = ((EntryProp) type.getProperty(name)).getItemType();
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, List<String> chain) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        collect(o, chain, 0, new HashMap<>(), out);
        return out;
    }

    private static void collect(DynamicObject owner, List<String> chain, int depth, Map<String, DynamicObject> bound,
            List<Map<String, DynamicObject>> out) {
        if (depth == chain.size() || owner.getDynamicObjectCollection(chain.get(depth)).isEmpty()) {
            out.add(bound);
            return;
        }
        for (DynamicObject row : owner.getDynamicObjectCollection(chain.get(depth))) {
            Map<String, DynamicObject> next = new HashMap<>(bound);
            next.put(chain.get(depth), row);
            collect(row, chain, depth + 1, next, out);
        }
    }

    /** Sorts rows by "col [asc|desc], ..." on the named columns. */
    public static void sort(List<String> columns, List<Object[]> rows, String orderBy) {
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            int index = columns.indexOf(words[0]);
            if (index < 0) {
                throw new KDException("Cannot order by " + words[0] + ": not among " + columns);
            }
            Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) comparable(r[index]), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    @SuppressWarnings("rawtypes")
    private static Comparable comparable(Object v) {
        return v instanceof Comparable ? (Comparable) v : v == null ? null : v.toString();
    }
}
