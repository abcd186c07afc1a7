// Stand-in internals: the links between pushed rows and their source rows (entity botp_link), and the entry table ids they use.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Links {

    public static final String ENTITY = "botp_link";

    private Links() {
    }

    private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();

    /** The table id of a bill's entry: fixed for the entity and entry, so ids agree across runs. */
    public static TableDefine tableDefine(String entity, String entry) {
        Meta.of(entity);
        TableDefine table = new TableDefine((long) ((entity + "." + entry).hashCode() & 0x7fffffff), entity, entry);
        TABLES.putIfAbsent(table.getTableId(), table);
        return table;
    }

    /** The entry whose table id this is, among those asked for before (every link's tables are). */
    public static TableDefine tableDefine(Long tableId) {
        return TABLES.get(tableId);
    }

    /** Records that the target row came from the source row. */
    public static void save(Long sTableId, long sBillId, long sId, String target, String targetEntry, long tBillId, long tId) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        link.set("stableid", sTableId);
        link.set("sbillid", sBillId);
        link.set("sid", sId);
        link.set("ttableid", tableDefine(target, targetEntry).getTableId());
        link.set("tbillid", tBillId);
        link.set("tid", tId);
        Store.save(link);
    }
}
