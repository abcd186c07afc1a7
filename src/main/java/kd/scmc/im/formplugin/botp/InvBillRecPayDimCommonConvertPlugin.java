/*
 * After a conversion whose target is one of three purchase-side inventory bills or the sales
 * outbound bill, this code copies the payment or receipt dimension from an upstream order or
 * contract onto each target entry. afterConvert groups the target entries by the source entry id
 * taken from their first link row. It then takes one of two paths. If the source bill is itself an
 * order or contract, fillDirectly reads the dimension straight from it. Otherwise the link-up
 * trees from BFTrackerServiceHelper are walked to find an order, and source entries with no order
 * on their trace are then tried against contracts. Every value set is a bd_recpaydimension object
 * that carries only its id.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 采购/销售库存单据下推时，携带上游订单或合同上的付款/收款维度（paydimension/recdimension）。
 *
 * <p>处理流程：
 * <ol>
 *   <li>从目标单分录的 billentry_lk[0] 中提取直接源单分录ID（sid）和源单头ID（sbillid）</li>
 *   <li>源单本身是订单/合同实体时，直接查询源单上的维度并赋值</li>
 *   <li>否则批量查询单据追溯链（loadLinkUpNodes），根据rowId中的tableId定位上游订单，
 *       按上游单据头ID读取维度并赋值</li>
 *   <li>追溯链上找不到订单的源单分录，再到合同实体上按同样方式查找</li>
 * </ol>
 *
 */
public class InvBillRecPayDimCommonConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(InvBillRecPayDimCommonConvertPlugin.class);

    // 采购订单类实体编码
    private static final String PUR_ORDER_ENTITY = "pm_purorderbill";
    private static final String OW_ORDER_ENTITY = "sctm_scpo";
    private static final String OM_PUR_ORDER_ENTITY = "pm_om_purorderbill";
    private static final String PUR_CONTRACT_ENTITY = "conm_purcontract";
    private static final String SAL_ORDER_ENTITY = "sm_salorder";
    private static final String SAL_CONTRACT_ENTITY = "conm_salcontract";

    /**
     * Purchase-line order candidates; in the order pass each one's billentry table id is mapped
     * back to its entity number, so any of them can match a trace node.
     */
    private static final List<String> PUR_ORDER_ENTITIES = Arrays.asList(PUR_ORDER_ENTITY, OW_ORDER_ENTITY,
        OM_PUR_ORDER_ENTITY);
    /**
     * These are matched against the target type, not the source type: the target bill decides the
     * purchase line.
     */
    private static final Set<String> PUR_SRC_ENTITIES = new HashSet<>(
        Arrays.asList("im_purinbill", "im_purreceivebill", "im_ospurinbill"));

    /**
     * The target type that selects the sales line; any target outside these four entities leaves
     * afterConvert at once.
     */
    private static final String SAL_SRC_ENTITY = "im_saloutbill";

    /**
     * Entry key on the upstream order or contract side, used both to look up its table definition
     * and as the entry id field in the direct query.
     */
    private static final String UPSTREAM_ENTRY_KEY = "billentry";

    /** 目标单分录标识，用于从原始DO提取直接源单分录ID */
    private static final String TARGET_ENTRY_KEY = "billentry";

    // 采购侧付款维度字段
    private static final String PUR_DIM_FIELD = "paydimension";
    // 销售侧收款维度字段
    private static final String SAL_DIM_FIELD = "recdimension";

    /** 单据追溯树最大递归深度 */
    private static final int MAX_RECURSION_DEPTH = 10;

    /**
     * Runs once per conversion, after the target bills are built, and only overwrites the
     * dimension on target entries whose upstream value resolves to a non-zero id; all other
     * entries keep what the conversion rules gave them.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetEntitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().getName();
        String srcMainType = getSrcMainType().getName();

        // The two flags never both hold, since the sets are disjoint; the chosen line fixes both
        // the candidate entities and the dimension field.
        boolean isPurLine = PUR_SRC_ENTITIES.contains(tgtMainType);
        boolean isSalLine = SAL_SRC_ENTITY.equals(tgtMainType);

        if (!isPurLine && !isSalLine) {
            return;
        }

        ExtendedDataEntity[] targetEntities = targetEntitySet.FindByEntityKey(tgtMainType);
        if (targetEntities == null || targetEntities.length == 0) {
            return;
        }

        // 阶段1: 提取直接源单分录 srcEntryId，并收集源单头 srcHeadId
        Set<Long> srcHeadIds = new HashSet<>(16);
        // Several target entries can come from one source entry, so each key keeps a list and
        // every entry in it receives the same dimension.
        Map<Long, List<DynamicObject>> srcEntryIdToTargetEntries = new HashMap<>(32);

        for (ExtendedDataEntity entity : targetEntities) {
            DynamicObjectCollection entries = entity.getDataEntity().getDynamicObjectCollection(TARGET_ENTRY_KEY);
            for (DynamicObject entry : entries) {
                DynamicObjectCollection tarBillEntryLks = entry.getDynamicObjectCollection("billentry_lk");
                if (tarBillEntryLks == null || tarBillEntryLks.isEmpty()) {
                    continue;
                }
                // Only the first link row is read, so a target entry linked to several source rows
                // is resolved through the first one alone.
                DynamicObject linkEntryInfo = tarBillEntryLks.get(0);
                // srcHeadIds 来源 billentry_lk_sbillid 
                Long srcHeadId = linkEntryInfo.getLong("billentry_lk_sbillid");
                // sid 对应源单据分录 ID，通过追溯关联的 billentry_lk 子表的原始键 sid 存储源单的分录 ID
                Long srcEntryId = linkEntryInfo.getLong("billentry_lk_sid");
                // Entries with a missing or zero source id are dropped here and their dimension is
                // left untouched.
                if (srcEntryId == null || srcEntryId == 0L || srcHeadId == null || srcHeadId == 0L) {
                    continue;
                }
                srcHeadIds.add(srcHeadId);
                srcEntryIdToTargetEntries.computeIfAbsent(srcEntryId, k -> new ArrayList<>()).add(entry);
            }
        }
        if (srcEntryIdToTargetEntries.isEmpty()) {
            logger.info("InvBillRecPayDimCommonConvertPlugin: 未找到直接源单分录，跳过维度携带");
            return;
        }

        // Both arrays feed the single batch trace query, and srcEntryIds also feeds the direct
        // query.
        Long[] srcEntryIds = srcEntryIdToTargetEntries.keySet().toArray(new Long[0]);
        Long[] srcHeadIdArray = srcHeadIds.toArray(new Long[0]);

        // 根据业务线确定候选实体和维度字段
        List<String> orderEntities = isPurLine ? PUR_ORDER_ENTITIES : Collections.singletonList(SAL_ORDER_ENTITY);
        List<String> contractEntities = isPurLine ? Collections.singletonList(PUR_CONTRACT_ENTITY)
            : Collections.singletonList(SAL_CONTRACT_ENTITY);
        String dimFieldKey = isPurLine ? PUR_DIM_FIELD : SAL_DIM_FIELD;

        // 阶段2: 按源单头ID和源单分录ID批量查单据追溯链
        List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(srcMainType, TARGET_ENTRY_KEY,
            srcHeadIdArray, srcEntryIds, null);

        // 阶段3: 源单本身就是订单或合同实体时，直接从源单读取维度
        if (orderEntities.contains(srcMainType) || contractEntities.contains(srcMainType)) {
            // The direct path returns here, so contracts are never tried in this case, even for
            // source entries whose own dimension is empty.
            fillDirectly(srcEntryIdToTargetEntries, srcEntryIds, srcMainType, dimFieldKey);
            return;
        }

        // 否则沿单据追溯链先找订单，找不到的再找合同
        if (upNodes == null || upNodes.isEmpty()) {
            // With no trace nodes there is nothing to resolve, and the target entries keep their
            // current values.
            return;
        }

        // The returned set holds the source entry ids whose trace had no order node at all.
        Set<Long> unmatchedByOrder = tryFillFromUpstream(upNodes, srcEntryIdToTargetEntries, orderEntities,
            dimFieldKey);
        // An order that was found but has an empty head dimension is not counted as unmatched, so
        // that entry is not retried against contracts.
        if (!unmatchedByOrder.isEmpty()) {
            Map<Long, List<DynamicObject>> unmatchedEntries = new HashMap<>(unmatchedByOrder.size());
            for (Long id : unmatchedByOrder) {
                unmatchedEntries.put(id, srcEntryIdToTargetEntries.get(id));
            }
            tryFillFromUpstream(upNodes, unmatchedEntries, contractEntities, dimFieldKey);
        }
    }

    /**
     * 从追溯树中根据 tableId 定位指定上游实体的单据，按上游单据头ID加载维度并赋值到目标分录。
     *
     * @return 追溯树中未找到指定上游实体的源单分录ID集合
     */
    private Set<Long> tryFillFromUpstream(List<BFRowLinkUpNode> upNodes,
        Map<Long, List<DynamicObject>> srcEntryIdToTargetEntries, List<String> upstreamEntities,
        String dimFieldKey) {
        // Ids leave this set only when a node of a candidate table is found on their trace,
        // whether or not a dimension is later read for it.
        Set<Long> unmatched = new HashSet<>(srcEntryIdToTargetEntries.keySet());

        Map<Long, String> tableIdToEntity = new HashMap<>(upstreamEntities.size());
        for (String entity : upstreamEntities) {
            // A table definition that fails to load gives null and that entity is left out; the
            // others are still tried.
            TableDefine td = loadTableDefine(entity, UPSTREAM_ENTRY_KEY);
            if (td != null) {
                tableIdToEntity.put(td.getTableId(), entity);
            }
        }
        // If no table id could be loaded, every id comes back unmatched, so in the order pass all
        // entries go on to the contract pass.
        if (tableIdToEntity.isEmpty()) {
            logger.info("InvBillRecPayDimCommonConvertPlugin: 无法加载任何分录表定义，跳过收付款维度携带, entities={}",
                upstreamEntities);
            return unmatched;
        }

        // The trace covers every source entry, so in the contract pass this map can also hold
        // entries already settled by orders.
        Map<Long, EntryRef> srcEntryIdToRef = extractUpstreamEntryRefs(upNodes, tableIdToEntity);
        if (srcEntryIdToRef.isEmpty()) {
            return unmatched;
        }

        unmatched.removeAll(srcEntryIdToRef.keySet());

        // Bill ids are grouped per entity so loadDimFromHead runs one query for each entity.
        Map<String, Set<Long>> entityToBillIds = new HashMap<>(upstreamEntities.size());
        for (EntryRef ref : srcEntryIdToRef.values()) {
            entityToBillIds.computeIfAbsent(ref.entityNumber, k -> new HashSet<>()).add(ref.billId);
        }
        Map<Long, DynamicObject> dimMap = new HashMap<>(srcEntryIdToRef.size());
        for (Map.Entry<String, Set<Long>> eg : entityToBillIds.entrySet()) {
            dimMap.putAll(loadDimFromHead(eg.getKey(), eg.getValue(), dimFieldKey));
        }

        List<Long> skipped = new ArrayList<>(16);
        for (Map.Entry<Long, EntryRef> mapping : srcEntryIdToRef.entrySet()) {
            Long srcEntryId = mapping.getKey();
            Long upstreamBillId = mapping.getValue().billId;
            List<DynamicObject> targetEntries = srcEntryIdToTargetEntries.get(srcEntryId);
            // This check skips source entries that are not in the passed map, such as entries
            // already handled in the order pass, so their values are not overwritten.
            if (targetEntries == null || targetEntries.isEmpty()) {
                continue;
            }
            // Null means either that no row came back for that bill or that its dimension id was
            // zero.
            DynamicObject dim = dimMap.get(upstreamBillId);
            if (dim == null) {
                skipped.add(srcEntryId);
                continue;
            }
            for (DynamicObject targetEntry : targetEntries) {
                targetEntry.set(dimFieldKey, dim);
            }
        }

        if (!skipped.isEmpty()) {
            logger.info("InvBillRecPayDimCommonConvertPlugin: 以下源单分录对应的上游单头维度为空，跳过赋值: {}", skipped);
        }

        return unmatched;
    }

    // ========== 阶段3: 源单本身就是订单/合同实体，直接读维度 ==========

    /**
     * 上游（srcMainType）本身就是订单/合同实体时，
     * 直接按源单分录ID批量查询维度并赋值，无需单据追溯。
     */
    private void fillDirectly(Map<Long, List<DynamicObject>> srcEntryIdToTargetEntries, Long[] srcEntryIds,
        String upstreamEntity, String dimFieldKey) {
        // 实体上不存在维度字段时直接跳过
        if (!EntityMetadataCache.getDataEntityType(upstreamEntity).getProperties()
            .containsKey(dimFieldKey)) {
            logger.info("InvBillRecPayDimCommonConvertPlugin: 实体 {} 不存在字段 {}，跳过维度查询",
                upstreamEntity, dimFieldKey);
            return;
        }

        // 一次性批量拉回所有上游分录的维度ID，避免N次单查
        QFilter entryFilter = new QFilter(UPSTREAM_ENTRY_KEY + ".id", "in", srcEntryIds);
        // The query filters on upstream entry ids and returns one row per entry, holding the head
        // dimension id next to that entry's id.
        DynamicObjectCollection entryRows = QueryServiceHelper.query(upstreamEntity,
            "id," + dimFieldKey + "," + UPSTREAM_ENTRY_KEY + ".id", new QFilter[]{entryFilter});

        Map<Long, DynamicObject> entryIdToDim = new HashMap<>(srcEntryIds.length);
        for (DynamicObject row : entryRows) {
            Long entryId = row.getLong(UPSTREAM_ENTRY_KEY + ".id");
            Long dimId = row.getLong(dimFieldKey);
            // For example, a row for entry 101 with dimension id 5 maps 101 to a dimension object
            // with id 5, and a row with dimension id 0 maps its entry to null, which is counted as
            // skipped below.
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bd_recpaydimension");
            dim.set("id", dimId);
            entryIdToDim.put(entryId, dimId == 0L ? null : dim);
        }

        // No rows means none of the source entries was found, so nothing is set and nothing is
        // logged.
        if (entryIdToDim.isEmpty()) {
            return;
        }

        List<Long> skipped = new ArrayList<>(16);
        // Source entries absent from the query result also give null here and are logged as
        // skipped.
        for (Map.Entry<Long, List<DynamicObject>> entry : srcEntryIdToTargetEntries.entrySet()) {
            Long srcEntryId = entry.getKey();
            DynamicObject dim = entryIdToDim.get(srcEntryId);
            if (dim == null) {
                skipped.add(srcEntryId);
                continue;
            }
            for (DynamicObject targetEntry : entry.getValue()) {
                targetEntry.set(dimFieldKey, dim);
            }
        }

        if (!skipped.isEmpty()) {
            logger.info("InvBillRecPayDimCommonConvertPlugin: 以下源单分录对应的上游单头维度为空，跳过赋值: {}", skipped);
        }
    }
    // ========== 阶段4: 追溯树提取 ==========

    /**
     * 从追溯树中根据 tableId 定位上游分录，提取上游实体编码和单据ID。
     */
    private Map<Long, EntryRef> extractUpstreamEntryRefs(List<BFRowLinkUpNode> upNodes,
        Map<Long, String> tableIdToEntity) {
        // Results are keyed by the root node's entry id, which is the direct source entry id; if
        // two roots share an entry id, the later one wins.
        Map<Long, EntryRef> result = new HashMap<>(upNodes.size());
        for (BFRowLinkUpNode rootNode : upNodes) {
            BFRowId rootRowId = rootNode.getRowId();
            if (rootRowId == null) {
                continue;
            }
            Long srcEntryId = rootRowId.getEntryId();
            if (srcEntryId == null) {
                continue;
            }
            // The search starts at the root itself at depth 0, so a source row whose own table is
            // a candidate matches at once.
            EntryRef ref = findEntryRefByTableIds(rootNode, tableIdToEntity, 0);
            if (ref != null) {
                result.put(srcEntryId, ref);
            }
        }
        return result;
    }

    /**
     * 递归查找追溯树中第一个 tableId 在目标集合中的节点，返回其实体编码和单据ID。
     *
     * @param depth 当前递归深度
     */
    private EntryRef findEntryRefByTableIds(BFRowLinkUpNode node, Map<Long, String> tableIdToEntity, int depth) {
        // With a limit of 10, nodes at depths 0 to 10 (eleven levels) are examined, and a node at
        // depth 11 returns null and logs the cut.
        if (node == null || depth > MAX_RECURSION_DEPTH) {
            if (depth > MAX_RECURSION_DEPTH) {
                logger.info("InvBillRecPayDimCommonConvertPlugin: 追溯树递归深度超过{}层，终止递归", MAX_RECURSION_DEPTH);
            }
            return null;
        }
        BFRowId rowId = node.getRowId();
        if (rowId != null) {
            String entityNumber = tableIdToEntity.get(rowId.getTableId());
            if (entityNumber != null) {
                return new EntryRef(entityNumber, rowId.getBillId());
            }
        }
        // Children are searched depth-first in the map's iteration order, so the first match found
        // is returned even when another branch holds a shallower one.
        Map<BFRowId, BFRowLinkUpNode> sNodes = node.getSNodes();
        if (sNodes != null) {
            for (BFRowLinkUpNode child : sNodes.values()) {
                EntryRef found = findEntryRefByTableIds(child, tableIdToEntity, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ========== 阶段5: 维度加载与匹配 ==========

    /**
     * 从指定实体的单据头加载维度字段值。
     *
     * @param billIds 源单分录对应的上游单据头ID集合
     * @return key=上游单据头id, value=维度值
     */
    private Map<Long, DynamicObject> loadDimFromHead(String entityNumber, Collection<Long> billIds,
        String dimFieldKey) {
        // An empty map is returned when the entity has no such field, so every bill of that entity
        // ends up as skipped in the caller.
        Map<Long, DynamicObject> result = new HashMap<>(billIds.size());
        if (!EntityMetadataCache.getDataEntityType(entityNumber).getProperties()
            .containsKey(dimFieldKey)) {
            logger.info("InvBillRecPayDimCommonConvertPlugin: 实体 {} 不存在字段 {}，跳过维度查询",
                entityNumber, dimFieldKey);
            return result;
        }
        // The filter is on head id, so each upstream bill yields one row, whatever its number of
        // entries.
        QFilter filter = new QFilter("id", "in", billIds.toArray(new Long[0]));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id," + dimFieldKey,
            new QFilter[]{filter});
        for (DynamicObject row : rows) {
            Long billId = row.getLong("id");
            Long dimId = row.getLong(dimFieldKey);
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bd_recpaydimension");
            dim.set("id", dimId);
            // A zero dimension id is stored as null so the caller treats it the same as a missing
            // bill.
            result.put(billId, dimId == 0L ? null : dim);
        }
        return result;
    }

    // ========== 阶段6: 工具方法 ==========

    private TableDefine loadTableDefine(String entityNumber, String entryKey) {
        try {
            // Any exception is caught and becomes null, so one entity whose entry table can't be
            // resolved does not stop the others.
            return new ConvertDataService().loadTableDefine(entityNumber, entryKey);
        }
        catch (Exception ex) {
            logger.error("InvBillRecPayDimCommonConvertPlugin: 加载表定义失败 entity={}, entry={}, msg={}",
                entityNumber, entryKey, ex.getMessage());
            return null;
        }
    }

    /** 上游分录引用：实体编码 + 单据ID */
    private static class EntryRef {
        /**
         * Entity number of the first trace node whose table id matched a candidate.
         */
        final String entityNumber;
        /**
         * Head id taken from that node's row id; it is the key into the map returned by
         * loadDimFromHead.
         */
        final Long billId;

        EntryRef(String entityNumber, Long billId) {
            this.entityNumber = entityNumber;
            this.billId = billId;
        }
    }
}
