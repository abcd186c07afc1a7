/*
 * Raises reorder-point warnings. Balance rows that satisfy the warning's custom conditions are
 * grouped per organization into a map from material master id to quantity. For each organization,
 * the approved material inventory info records with the reorder-point alert on are loaded. Any
 * material whose quantity is strictly below reorderpointqty becomes a WarnHelper warning object
 * carrying a pre-generated global id. getData calls getInvInfo and then buildWarnParam per
 * organization, and every warning is appended to one collection that getData returns.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.InvaccDataSetHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.formplugin.warn.WarnHelper;

/**
 * 再订货点预警 预警数据源
 */
public class ReorderPointInventoryWarnDataSource implements IEarlyWarnDataSource {

    /**
     * Only getData's catch block uses this logger, to record the exception before rethrowing it.
     */
    private static final Log LOG = LogFactory.getLog(ReorderPointInventoryWarnDataSource.class);

    /**
     * Returns null because getData builds its filter from the context's custom condition data and
     * does not consult filterList.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    /**
     * 获取预警数据
     * 1.查询存货核算余额，并以组织分组，物料为维度。
     * 2.去查找配置参数是否开启组织下的再订货点预警
     * 3.如果开启了预警，比较可用基本单位数量,判断是否触发预警
     *
     * @param dataSource    数据源id
     * @param filterList    查询条件
     * @param context       上下文参数
     * @return 需要放预警信息的实体
     */
    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        try {
            // Conditions are mapped onto the entity type of the balance table from
            // InvAccConst.getBalTb(), so they refer to that table's fields.
            QFilter qFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap(), MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
            DataSet invAccs = InvaccDataSetHelper.queryInvAccs(qFilter);
            // 根据组织对参与的物料进行统计
            Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping;
            try {
                orgToMaterialsMapping = WarnHelper.getOrgToMaterialsMapping(invAccs);
            } finally {
                invAccs.close();
            }
            // 数据为空就直接返回
            if (orgToMaterialsMapping.isEmpty()){
                // With no balances at all, the result is an empty collection and no further
                // queries run.
                return collection;
            }
            // 将组织转换成 DynamicObject 的Map
            Map<Object, DynamicObject> orgMap = WarnHelper.getDynamicObjectMap( orgToMaterialsMapping.keySet());
            // 循环判断是否需要预警
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : orgToMaterialsMapping.entrySet()) {
                // Each organization gets its own query restricted to its material master ids, so a
                // reorder point set on a material without a balance row is never checked.
                Map<Object, DynamicObject> invInfo = getInvInfo(entry);
                // 判断是否需要预警并填充预警数据
                buildWarnParam(collection, invInfo, entry, orgMap);
            }
            return collection;
        }catch (Exception e){
            // Logged, then rethrown unchanged to the early-warning caller. The rethrow compiles
            // without a throws clause since the try body raises only unchecked exceptions.
            LOG.error(e);
            throw e;
        }
    }

    /**
     * Returns null for any id, so no common filter columns come from this data source.
     */
    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    /**
     * Message fields are taken from im_shelflifewarnparam, including non-physical fields, and the
     * tree opens at the root.
     */
    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(false);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        root.setIsOpened(true);
        return root;
    }

    /**
     * Delegates to the single-message tree, so both kinds of message list identical fields.
     */
    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return getSingleMessageFieldTree(s);
    }

    /**
     * 计算数据库中再订货点是否大于实际物料的可用基本单位数量。
     * @param warnqty       再订货点
     * @param avbbaseqty    可用基本单位数量
     * @return              true or false
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty){
        // The boolean literals are autoboxed to Boolean. A warning needs a strictly lower
        // quantity: with reorderpointqty 200, a quantity of 199.5 warns but 200.00 does not,
        // because compareTo ignores scale.
        Boolean warn = false;
        // 如果 可用基本单位数量的比再订货点要小则触发预警
        if (avbbaseqty.compareTo(warnqty) < 0){
            warn = true;
        }
        return warn;
    }

    /**
     * 查询物料库存信息，判断是否需要预警
     * @param entry         循环map里的一个值
     * @return              查询出来的物料库存信息
     */
    private Map<Object, DynamicObject> getInvInfo(Map.Entry<Long, Map<Long, BigDecimal>> entry){
        Long orgId = entry.getKey();
        Map<Long, BigDecimal> subMap = entry.getValue();
        Set<Long> materialMasterIds = subMap.keySet();
        // 查询物料再订货点信息
        List<String> selectorSet = new ArrayList<>(16);
        // reorderpointqty is the threshold used in buildWarnParam, and masterid.id matches the
        // keys of the per-organization balance map.
        selectorSet.add("isreorderpointalert");
        selectorSet.add("reorderpointqty");
        selectorSet.add("id");
        selectorSet.add("masterid.id");
        selectorSet.add("masterid.modelnum");
        selectorSet.add("createorg");
        // 已审核, 开启预警， 物料主数据id in 当前物料， 当前组织可用的基础资料
        QFilter qFilter =new  QFilter("status", "=", "C")
                .and(new QFilter("isreorderpointalert", "=", "1"))
                .and(new QFilter("masterid", "in", materialMasterIds))
                .and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId));

        // getBaseDataFilter keeps only the records that orgId is allowed to use. The selectors are
        // passed as a single comma-separated field list.
        return BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", String.join(",", selectorSet), qFilter.toArray());
    }

    /**
     * 填充需要预警的数据
     * @param collection        需要预警的集合
     * @param invInfo           预警配置参数
     * @param entry             库存核算数据
     * @param orgMap            当前库存组织
     */
    private void buildWarnParam(DynamicObjectCollection collection, Map<Object, DynamicObject> invInfo, Map.Entry<Long, Map<Long, BigDecimal>> entry, Map<Object, DynamicObject> orgMap) {
        Long invOrgId = entry.getKey();
        Map<Long, BigDecimal> materialToInvQty = entry.getValue();
        // The organization object comes from the map that getData resolved once for every org id
        // in the mapping.
        DynamicObject invOrg = orgMap.get(invOrgId);
        Set<Map.Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
        // A global id is reserved for each loaded record, but index moves only after a warning is
        // added. For example, 5 records with 3 under the reorder point use pkIds[0] to pkIds[2].
        long[] pkIds = DB.genGlobalLongIds(entrySet.size());
        int index = 0;
        for (Map.Entry<Object, DynamicObject> invInfoEntry : entrySet) {
            DynamicObject invInfoDy = invInfoEntry.getValue();
            BigDecimal reorderPointQty = invInfoDy.getBigDecimal("reorderpointqty");
            // This reference's id is the key used to read the material's quantity from
            // materialToInvQty.
            DynamicObject masterId = invInfoDy.getDynamicObject("masterid");
            DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
            // 检查存货核算
            BigDecimal avbBaseQty = materialToInvQty.get(masterId.getLong("id"));
            // 计算是否需要预警
            Boolean isWarning = getIsWarning(reorderPointQty, avbBaseQty);
            if (isWarning){
                DynamicObject shelfLifeWarnDynamicObject = WarnHelper.getShelfLifeWarnDynamicObject(invOrg, createOrg, masterId, avbBaseQty, reorderPointQty, pkIds[index]);
                collection.add(shelfLifeWarnDynamicObject);
                index++;
            }
        }
    }
}
