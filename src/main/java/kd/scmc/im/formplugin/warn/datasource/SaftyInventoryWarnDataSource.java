/*
 * Builds safety-stock warning rows for the early-warning framework. getData turns the context's
 * custom condition into a filter on the inventory balance table and reduces the queried ledger to
 * a map from inventory org to material master id and available quantity. For each org it loads
 * material inventory info records that carry the safety-stock alert flag, and buildWarnParam
 * compares each material's available quantity with its safety quantity. A row built on the
 * im_shelflifewarnparam entity is appended whenever available falls below the threshold, and the
 * field-tree methods expose that same entity's properties for filtering.
 */
package kd.scmc.im.formplugin.warn.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * 安全库存预警数据源
 */
public class SaftyInventoryWarnDataSource implements IEarlyWarnDataSource {
	/**
	 * Logger used by getData to record a failure before rethrowing it.
	 */
	private static final Log log = LogFactory.getLog(SaftyInventoryWarnDataSource.class);

	/**
	 * 过滤条件
	 * 
	 * @param dataSource
	 * @param filtercondition
	 * @param earlyWarnContext
	 * @return
	 */
	public List<QFilter> buildFilter(String dataSource, FilterCondition filtercondition,
			EarlyWarnContext earlyWarnContext) {
		// Returns no filters; getData never reads its filters argument and builds its own filter
		// from the context's custom condition data.
		return null;
	}

	/**
	 * 获取安全库存预警参数
	 * 
	 * @param dataSource
	 * @param filters
	 * @param context
	 * @return
	 */
	public DynamicObjectCollection getData(String dataSource, List<QFilter> filters, EarlyWarnContext context) {
		// The result collection is typed by im_shelflifewarnparam, the same entity whose property
		// tree getSingleMessageFieldTree returns, so rows and filter fields share one shape.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		DynamicObjectCollection collection = new DynamicObjectCollection(mainEntityType, null, new ArrayList(16));
		try {
			// The custom condition map is interpreted against the inventory balance table's entity
			// type, so its fields must belong to that entity.
			QFilter customFilter = WarnHelper.buildQFilter(context.getCustomConditionDataMap(),MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb()));
			DataSet invAccs = InvaccDataSetHelper.queryInvAccs(customFilter);		//库存台账
			Map<Long, Map<Long, BigDecimal>> orgToMaterialsMapping;
			// The DataSet is closed in finally so it is released even when building the mapping
			// throws.
			try {
				orgToMaterialsMapping = WarnHelper.getOrgToMaterialsMapping(invAccs);
			} finally {
				invAccs.close();
			}
			// With no ledger rows an empty untyped collection is returned, not the typed one built
			// above.
			if (orgToMaterialsMapping.isEmpty()) {return new DynamicObjectCollection();}
			// Org objects are loaded once for all keys, so buildWarnParam can look each one up
			// without a query per org.
			Map<Object,DynamicObject> orgMap = WarnHelper.getDynamicObjectMap(orgToMaterialsMapping.keySet());														//组织
			Set<Entry<Long, Map<Long, BigDecimal>>> entrySet = orgToMaterialsMapping.entrySet();
			// Each org is handled separately because inventory info is filtered by that org's base
			// data scope.
			for (Entry<Long, Map<Long, BigDecimal>> entry : entrySet) {
				Map<Object,DynamicObject> invInfo =  getInvInfo(entry);						//库存信息主数据
				buildWarnParam(collection,invInfo,entry,orgMap);
			}
		} catch (Exception e) {
			// Logged and rethrown, so the framework still sees the failure.
			log.error(e);
			throw e;
		}
		return collection;
	}

	/**
	 * 构造预警参数
	 * @param collection
	 * @param invInfo
	 * @param entry
	 * @param orgMap
	 */
	private void buildWarnParam(DynamicObjectCollection collection,Map<Object,DynamicObject> invInfo,Entry<Long, Map<Long, BigDecimal>> entry,Map<Object,DynamicObject> orgMap) {
		Long invOrgId = entry.getKey();
		Map<Long, BigDecimal> materialToInvQty = entry.getValue();
		DynamicObject invOrg = orgMap.get(invOrgId);
		Set<Entry<Object, DynamicObject>> entrySet = invInfo.entrySet();
		// One id is reserved per loaded info record, the most rows this org can add; index
		// advances only when a row is added. For example, 3 records with 1 warning generate 3 ids
		// and use only pkIds[0].
		long[] pkIds = DB.genGlobalLongIds(entrySet.size());
		int index = 0;
		for (Entry<Object, DynamicObject> invInfoEntry : entrySet) {
			DynamicObject invInfoDy = invInfoEntry.getValue();
			BigDecimal safeInvQty = invInfoDy.getBigDecimal("saftyinvqty");
			DynamicObject masterId = invInfoDy.getDynamicObject("masterid");	//物料主数据
			DynamicObject createOrg = invInfoDy.getDynamicObject("createorg");
			// The ledger map is keyed by material master id, so the info record's masterid primary
			// key finds its available quantity.
			BigDecimal avbBaseQty = materialToInvQty.get((Long) masterId.getPkValue());//可用基本单位数量
			Boolean isWarning = getIsWarning(safeInvQty,avbBaseQty);
			if (isWarning) {
				DynamicObject shelfLifeWarnDynamicObject = WarnHelper.getShelfLifeWarnDynamicObject(invOrg,createOrg,masterId,avbBaseQty,safeInvQty,pkIds[index]);
				collection.add(shelfLifeWarnDynamicObject);
				index++;
			}
		}
	}
	/**
	 * 获取库存信息主数据
	 * 
	 * @param entry
	 * @return
	 */
	private Map<Object,DynamicObject> getInvInfo(Entry<Long, Map<Long, BigDecimal>> entry) {
		Long orgId = entry.getKey();
		Map<Long, BigDecimal> subMap = entry.getValue();
		Set<Long> materialMasterIds = subMap.keySet();
		List<String> selectorSet = new ArrayList<>();
		selectorSet.add("issaftyinvalert");
		selectorSet.add("saftyinvqty");
		// Only records with status C, the alert flag set to 1, a master id among this org's
		// materials, and inside the org's base data scope are loaded.
		QFilter qFilter = new QFilter("status", "=", "C");
		QFilter warnFilter = new QFilter("issaftyinvalert", "=", "1");
		QFilter masterIdFilter = new QFilter("masterid", "in", materialMasterIds);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
		qFilter.and(warnFilter).and(masterIdFilter).and(baseDataFilter);
		selectorSet.add("id");
		selectorSet.add("masterid.id");
		selectorSet.add("masterid.modelnum");
		selectorSet.add("createorg");
		// Results are keyed by primary key; masterid, createorg and saftyinvqty are selected
		// because buildWarnParam reads them.
		Map<Object,DynamicObject> materialInvInfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",String.join(",", selectorSet), qFilter.toArray());
		return materialInvInfo;
	}

	/**
	 * 点击筛选字段
	 * 
	 * @param dataSource
	 * @return
	 */
	public List<Map<String, Object>> getCommonFilterColumns(String dataSource) {
		return null;
	}

	/**
	 * 获取主表字段集合，用于过滤数据源中的主表字段
	 * 
	 * @param entityNumber
	 * @return
	 */
	public TreeNode getSingleMessageFieldTree(String entityNumber) {
		PropTreeBuildOption option = new PropTreeBuildOption();
		option.setOnlyPhysicsField(false);
		// The entityNumber argument is ignored; the tree always comes from im_shelflifewarnparam.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("im_shelflifewarnparam");
		TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
		root.setIsOpened(true);
		return root;
	}

	/**
	 * 获取分录字段集合，用于过滤数据源中的分录字段
	 * 
	 * @param entityNumber
	 * @return
	 */
	public TreeNode getMergeMessageFieldTree(String entityNumber) {
		// Entry fields use the same tree as main-table fields, rebuilt by that call.
		TreeNode singleMessageFieldTree = getSingleMessageFieldTree(entityNumber);
		return singleMessageFieldTree;
	}
	
	/**
	 * TRUE only when available is strictly below the safety quantity. Example: safety 100 and
	 * available 99 warns, while available 100 does not.
	 */
	private Boolean getIsWarning(BigDecimal warnqty,BigDecimal avbbaseqty) {
		Boolean warn = Boolean.FALSE;
		if (avbbaseqty.compareTo(warnqty) < 0) {
			warn = Boolean.TRUE;
		}
		return warn;
	}
}
