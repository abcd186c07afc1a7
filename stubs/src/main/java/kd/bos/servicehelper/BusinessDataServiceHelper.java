// Stand-in for the host platform: reads whole objects (with entries and base data) from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject o = new DynamicObject(Meta.typeOf(entity));
        if ("bill".equals(Meta.of(entity).kind)) {
            o.set("billstatus", "A");
        }
        return o;
    }

    /**
     * selectProperties is ignored here, so every property is loaded, and the orderBy overload does
     * not sort; the platform loads only the listed properties and sorts by orderBy.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Query.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * Every loadFromCache here reads the store directly and keeps no cache, unlike the platform,
     * which serves these reads from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Query.find(entity, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entity, pk);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
