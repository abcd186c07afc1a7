/*
 * Raises maximum-stock warnings. It reads inventory-accounting balance rows that match the
 * warning's custom conditions and groups them per organization into a map from material master id
 * to quantity. For each organization it loads the approved material inventory info records that
 * have the max alert flag on. Any material whose quantity is strictly above maxinvqty becomes a
 * warning object built by WarnHelper, with a pre-generated global id. getData drives the flow and
 * calls getInvInfo then buildWarnParam once per organization, all adding to one shared collection.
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
 * 最高库存量预警 预警数据源
 *
 */
public class MaxInventoryWarnDataSource implements IEarlyWarnDataSource {

    /**
     * Used only in getData, to record an exception just before it is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(MaxInventoryWarnDataSource.class);

    /**
     * Returns null because getData builds its own filter from the context's custom condition data
     * and never reads the filterList it is given.
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    /**
     * 获取预警数据
     * 1.查询存货核算余额，并以组织分组，物料为维度。
     * 2.去查找配置参数是否开启组织下的最高库存预警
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
            // Custom conditions are resolved against the metadata of the balance table named by
            // InvAccConst.getBalTb(), so they must use that entity's field names.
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
                return collection;
            }
            // 将组织转换成 DynamicObject 的Map
            Map<Object, DynamicObject> orgMap = WarnHelper.getDynamicObjectMap(orgToMaterialsMapping.keySet());
            // 循环判断是否需要预警
            for (Map.Entry<Long, Map<Long, BigDecimal>> entry : orgToMaterialsMapping.entrySet()) {
                // One query per organization, limited to the material master ids found in that
                // organization's balances, so a material with an alert set but no balance row
                // never warns.
                Map<Object, DynamicObject> invInfo = getInvInfo(entry);
                // 判断是否需要预警并填充预警数据
                buildWarnParam(collection, invInfo, entry, orgMap);
            }
            return collection;
        }catch (Exception e){
            // The exception is logged and rethrown unchanged, so the early-warning caller still
            // sees the failure. The bare rethrow compiles without a throws clause because the try
            // body throws only unchecked exceptions.
            LOG.error(e);
            throw e;
        }
    }

    /**
     * Returns null for every id, so this data source supplies no common filter columns.
     */
    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    /**
     * Builds the message field tree from the im_shelflifewarnparam entity.
     * setOnlyPhysicsField(false) keeps non-stored fields in the tree, and the root starts
     * expanded.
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
     * Merged messages offer exactly the fields of single messages; the tree is rebuilt on each
     * call.
     */
    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return getSingleMessageFieldTree(s);
    }


    /**
     * 计算实际物料的可用基本单位数量是否大于数据库中的最高库存。
     * @param warnqty       库存最高值
     * @param avbbaseqty    可用基本单位数量
     * @return              true or false
     */
    private Boolean getIsWarning(BigDecimal warnqty, BigDecimal avbbaseqty){
        // Only a strictly greater quantity triggers a warning. With maxinvqty 100, a quantity of
        // 120 warns but 100 does not, and because BigDecimal.compareTo ignores scale, 100.00
        // counts as equal to 100.
        Boolean warn = Boolean.FALSE;
        // 如果 可用基本单位数量的比最高库存量要大则触发预警
        if (avbbaseqty.compareTo(warnqty)>0){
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
        // 查询物料最高库存信息
        List<String> selectorSet = new ArrayList<>(16);
        // buildWarnParam reads maxinvqty as the threshold. masterid.id is the key into the balance
        // quantities, and createorg is passed on to the warning object.
        selectorSet.add("ismaxinvalert");
        selectorSet.add("maxinvqty");
        selectorSet.add("id");
        selectorSet.add("masterid.id");
        selectorSet.add("masterid.modelnum");
        selectorSet.add("createorg");
        // 已审核, 开启预警， 物料主数据id in 当前物料， 当前组织可用的基础资料
        QFilter qFilter =new  QFilter("status", "=", "C")
                .and(new QFilter("ismaxinvalert", "=", "1"))
                .and(new QFilter("masterid", "in", materialMasterIds))
                .and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId));

        // getBaseDataFilter limits the records to those orgId may use, so the same material can
        // match different info records in different organizations. The selectors are joined into
        // one comma-separated field list.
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
        // invOrg comes from the map that getData resolved once for all organizations, keyed by the
        // same org id as the entry.
        Long invOrgId = entry.getKey();
        Map<Long, BigDecimal> materialToInvQty = entry.getValue();
        DynamicObject invOrg = orgMap.get(invOrgId);
        Set<Map.Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
        // One global id is reserved per loaded record, which is the most warnings possible. index
        // advances only when a warning is added, so ids are taken in order: for example, 3 records
        // with 2 over the limit use pkIds[0] and pkIds[1], and pkIds[2] is never assigned.
        long[] pkIds = DB.genGlobalLongIds(entrySet.size());
        int index = 0;
        for (Map.Entry<Object, DynamicObject> invInfoEntry : entrySet) {
            DynamicObject invInfoDy = invInfoEntry.getValue();
            BigDecimal maxInvQty = invInfoDy.getBigDecimal("maxinvqty");
            // masterid is a reference object, and its id matches the inner-map keys of the balance
            // mapping built in getData.
            DynamicObject masterId = invInfoDy.getDynamicObject("masterid");
            DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
            // 检查存货核算
            BigDecimal avbBaseQty = materialToInvQty.get(masterId.getLong("id"));
            // 计算是否需要预警
            Boolean isWarning = getIsWarning(maxInvQty, avbBaseQty);
            if (isWarning){
                DynamicObject shelfLifeWarnDynamicObject = WarnHelper.getShelfLifeWarnDynamicObject(invOrg, createOrg, masterId, avbBaseQty, maxInvQty, pkIds[index]);
                collection.add(shelfLifeWarnDynamicObject);
                index++;
            }
        }
    }
}
