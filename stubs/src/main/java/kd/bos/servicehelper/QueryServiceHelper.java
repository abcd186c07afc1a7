// Stand-in for the host platform: flat queries (one row per object or entry row) on the store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        Query.Result r = Query.rows(entity, selectFields, filters, orderBy);
        return new DataSet(r.columns, r.rows);
    }

    /** The first top rows (all when top < 0). */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query.Result r = Query.rows(entity, selectFields, filters, orderBy);
        return new DataSet(r.columns, top < 0 || r.rows.size() <= top ? r.rows : r.rows.subList(0, top));
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Query.Result r = Query.rows(entity, selectFields, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String column : r.columns) {
            type.registerSimpleProperty(new DynamicProperty(column, "any"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : r.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(r.columns.get(i), values[i]);
            }
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the objects that pass the filters (at most top of them, unless top is negative). */
    public static java.util.List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        // orderBy is ignored here, so ids come in the store's order; the platform sorts them by
        // orderBy before applying top.
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (DynamicObject o : Query.find(entity, filters)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(o.getPkValue());
        }
        return ids;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }
}
