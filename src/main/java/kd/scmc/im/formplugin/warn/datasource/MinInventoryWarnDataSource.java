/*
 * Raises minimum-stock warnings. Balance rows filtered by the warning's custom conditions are
 * grouped per organization into a map from material master id to quantity. Each organization's
 * approved material inventory info records with the min alert flag on are then loaded. Any
 * material whose quantity is strictly below mininvqty yields a WarnHelper warning object with a
 * reserved global id. getData runs getInvInfo and then buildWarnParam for each organization, and
 * both work on the same org entry and fill one collection that is returned at the end.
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
 * 最低库存量预警 预警数据源
 *      1.查询存货核算的余额，根据组织进行分组统计
 *      2.查询当前组织可用的物料库存配置参数
 *      3.判断是否触发预警
 *
 */
public class MinInventoryWarnDataSource implements IEarlyWarnDataSource {

    /**
     * Written to only in getData's catch block, right before the exception propagates.
     */
    private static final Log LOG = LogFactory.getLog(MinInventoryWarnDataSource.class);

    /**
     * Returns null because getData takes its conditions from the context's custom condition data
     * map and never reads the filterList argument.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    /**
     * 获取预警数据
     * 1.查询存货核算余额，并以组织分组，物料为维度。
     * 2.去查找配置参数是否开启组织下的最低库存预警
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
            // The balance table's entity type, named by InvAccConst.getBalTb(), is what the custom
            // conditions are translated against.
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
                // An empty result skips the organization lookup and all per-organization queries.
                return collection;
            }
            // 将组织转换成 DynamicObject 的Map
            Map<Object, DynamicObject> orgMap = WarnHelper.getDynamicObjectMap(orgToMaterialsMapping.keySet());
            // 循环判断是否需要预警
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : orgToMaterialsMapping.entrySet()) {
                // The query is scoped to this organization's material master ids, so only
                // materials present in the balances can produce warnings.
                Map<Object, DynamicObject> invInfo = getInvInfo(entry);
                // 判断是否需要预警并填充预警数据
                buildWarnParam(collection, invInfo, entry, orgMap);
            }
            return collection;
        }catch (Exception e){
            // The exception is logged and then rethrown as is. No throws clause is needed because
            // only unchecked exceptions can leave the try body.
            LOG.error(e);
            throw e;
        }
    }

    /**
     * Returns null whatever the id, so no common filter columns are defined here.
     */
    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    /**
     * The field tree comes from im_shelflifewarnparam with non-physical fields included and the
     * root node opened.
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
     * Reuses the single-message tree, so merged and single messages list the same fields.
     */
    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return getSingleMessageFieldTree(s);
    }


    /**
     * 计算数据库中最低库存是否大于实际物料的可用基本单位数量。
     * @param warnqty       库存最小值
     * @param avbbaseqty    可用基本单位数量
     * @return              true or false
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty){
        // Only a strictly lower quantity warns. With mininvqty 50, a quantity of 30 warns but 50
        // or 50.0 does not, since compareTo treats equal values of different scale as equal.
        Boolean warn = Boolean.FALSE;
        // 如果 可用基本单位数量的比最小库存量要小则触发预警
        if (avbbaseqty.compareTo(warnqty)<0){
            warn = Boolean.TRUE;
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
        // 查询物料最小库存信息
        List<String> selectorSet = new ArrayList<>(16);
        // mininvqty is the threshold compared in buildWarnParam, and masterid.id links each record
        // back to a balance quantity.
        selectorSet.add("ismininvalert");
        selectorSet.add("mininvqty");
        selectorSet.add("id");
        selectorSet.add("masterid.id");
        selectorSet.add("masterid.modelnum");
        selectorSet.add("createorg");
        // 已审核, 开启预警， 物料主数据id in 当前物料， 当前组织可用的基础资料
        QFilter qFilter =new  QFilter("status", "=", "C")
                .and(new QFilter("ismininvalert", "=", "1"))
                .and(new QFilter("masterid", "in", materialMasterIds))
                .and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId));

        // The base-data filter for orgId decides which inventory info records this organization
        // can see. The selector list becomes one comma-separated field string.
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
        // Looked up by the same org id that keys the balance entry, from the map getData built
        // once.
        DynamicObject invOrg = orgMap.get(invOrgId);
        Set<Map.Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
        // Ids are reserved for every loaded record but used only when a warning is added. With 4
        // records and 1 below minimum, only pkIds[0] is used, because index counts warnings, not
        // records.
        long[] pkIds = DB.genGlobalLongIds(entrySet.size());
        int index = 0;
        for (Map.Entry<Object, DynamicObject> invInfoEntry : entrySet) {
            DynamicObject invInfoDy = invInfoEntry.getValue();
            BigDecimal minInvQty = invInfoDy.getBigDecimal("mininvqty");
            // The id of this reference is the key into materialToInvQty.
            DynamicObject masterId = invInfoDy.getDynamicObject("masterid");
            DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
            // 检查存货核算
            BigDecimal avbBaseQty = materialToInvQty.get(masterId.getLong("id"));
            // 计算是否需要预警
            Boolean isWarning = getIsWarning(minInvQty, avbBaseQty);
            if (isWarning){
                DynamicObject shelfLifeWarnDynamicObject = WarnHelper.getShelfLifeWarnDynamicObject(invOrg, createOrg, masterId, avbBaseQty, minInvQty, pkIds[index]);
                collection.add(shelfLifeWarnDynamicObject);
                index++;
            }
        }
    }
}
