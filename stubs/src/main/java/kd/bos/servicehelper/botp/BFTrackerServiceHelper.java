// Stand-in for the host platform: the link tracker: which rows were pushed from which, read from the links a push saves.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Links;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** The target rows pushed from the given source entry rows (of those bills). */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        return rows(new QFilter("stableid", "=", Links.tableDefine(entityNumber, entryKey).getTableId())
                .and(new QFilter("sbillid", "in", Arrays.asList(billIds))).and(new QFilter("sid", "in", Arrays.asList(entryIds))));
    }

    /** The target rows pushed from any entry row of the given source bills. */
    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (String entry : Meta.of(entityNumber).entries.keySet()) {
            rows.addAll(rows(new QFilter("stableid", "=", Links.tableDefine(entityNumber, entry).getTableId())
                    .and(new QFilter("sbillid", "in", Arrays.asList(billIds)))));
        }
        return rows;
    }

    /** For each given entry row, the tree of rows it was pushed from, up to the first bill. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        Long tableId = Links.tableDefine(entityNumber, entryKey).getTableId();
        List<Long> bills = Arrays.asList(billIds);
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (DynamicObject row : Query.find(entityNumber, new QFilter("id", "in", bills).toArray())) {
            for (DynamicObject entry : row.getDynamicObjectCollection(entryKey)) {
                if (Arrays.asList(entryIds).contains(entry.getLong("id"))) {
                    nodes.add(linkUp(new BFRowId(tableId, row.getLong("id"), entry.getLong("id"))));
                }
            }
        }
        return nodes;
    }

    private static List<BFRow> rows(QFilter f) {
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : Query.find(Links.ENTITY, f.toArray())) {
            rows.add(new BFRow(new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"), link.getLong("tid")),
                    new BFRowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sid"))));
        }
        return rows;
    }

    private static BFRowLinkUpNode linkUp(BFRowId rowId) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
        QFilter f = new QFilter("ttableid", "=", rowId.getTableId()).and(new QFilter("tid", "=", rowId.getEntryId()));
        for (DynamicObject link : Query.find(Links.ENTITY, f.toArray())) {
            BFRowId source = new BFRowId(link.getLong("stableid"), link.getLong("sbillid"), link.getLong("sid"));
            node.getSNodes().put(source, linkUp(source));
        }
        return node;
    }
}
