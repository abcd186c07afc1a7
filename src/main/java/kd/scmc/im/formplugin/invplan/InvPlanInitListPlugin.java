/*
 * Runs the list page for plan initialization records. It narrows the organization filter to
 * organizations that are in the plan view configuration, are enabled and that the current user may
 * access. It also runs initialization for the selected rows. After a successful init_config
 * operation, configuration data is initialized for the first selected main organization. After a
 * successful init operation with exactly one main organization, processInit checks each selected
 * record and then either initializes at once or asks the user to confirm. The page cache carries
 * the calculation plan id and the record ids from processInit to invokeInitOp, which runs either
 * directly or from confirmCallBack.
 */
package kd.scmc.im.formplugin.invplan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.invplan.InvPlanInitHelper;
import kd.scmc.im.business.helper.invplan.PlanViewOrgHelper;
import kd.scmc.im.enums.InitContextEnum;

/**
 * 计划初始化
 */
public class InvPlanInitListPlugin extends AbstractListPlugin {

	private static final String INIT_CONFIG = "init_config";
	private static final String INIT = "init";
	private static final String REFRESH = "refresh";
	/**
	 * Entity that processInit queries and whose permission the organization filter checks.
	 */
	private static final String IM_INITDATA = "im_invplaninit";
	/**
	 * Page cache keys that processInit writes and invokeInitOp reads, so the values survive until
	 * the user answers the confirmation box.
	 */
	private static final String CALC_PLAN_ID = "calcPlanId";
	private static final String INIT_IDS = "init_ids";

	/**
	 * 组织过滤框只需要配置范围内的组织，有权限的
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Read after the combo items are built to choose the default value; it holds only the
		// organizations of the one column that is rebuilt.
		List<Object> orgPks = new ArrayList<>(16);
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn columnFilter = (CommonFilterColumn) (Object) filterColumn;
			// Only the first common filter column whose field name starts with org is rebuilt; the
			// break at the end of the loop body stops after that column.
			if (!columnFilter.getFieldName().startsWith("org"))
				continue;
			
			//加载配置范围内的组织
			Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
			
			Long uid = RequestContext.get().getCurrUserId();
			HasPermOrgResult result = 
					PermissionServiceHelper.getAllPermOrgs(uid, 
							BizAppServiceHelp.getAppIdByAppNumber("im"), 
							IM_INITDATA, 
							"47150e89000000ac");
			columnFilter.getComboItems().clear();
			List<ComboItem> comboItems = new ArrayList<>(16);
			List<QFilter> qFilters = new ArrayList<>(3);
			// When the user has permission for all organizations, no id restriction is added and
			// only the enable and plan view scope filters apply.
			if (!result.hasAllOrgPerm()) {
				QFilter permFilter = new QFilter("id", "in", result.getHasPermOrgs());
				qFilters.add(permFilter);
			}
			QFilter enableFilter = new QFilter("enable", "=", true);
			QFilter pkFilter = new QFilter("id", "in", orgIds);
			qFilters.add(enableFilter);
			qFilters.add(pkFilter);
			// Each filter in the array is applied, so an organization is loaded only if it is
			// enabled, in the plan view scope and, where required, permitted.
			Map<Object, DynamicObject> orgMap = 
					BusinessDataServiceHelper.loadFromCache("bos_org", 
							qFilters.toArray(new QFilter[0]));
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_org");
			DynamicObjectCollection orgColl = new DynamicObjectCollection(mainEntityType, null);
			if (null != orgMap) {
				orgColl.addAll(orgMap.values());
			}
			for (DynamicObject org : orgColl) {
				Object orgPk = org.getPkValue();
				orgPks.add(orgPk);
				// Each combo item shows the localized organization name, and its value is the
				// primary key as a string.
				comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name")
						.getLocaleValue()), orgPk.toString()));
			}
			columnFilter.setComboItems(comboItems);
			
			List<Object> defaultOrg = new ArrayList<>();
			// 默认为当前组织；判断是否在组织内；如果不在组织内，则取组织第一个；
			long currentOrgId = RequestContext.get().getOrgId();
			
			// Primary keys are held as Object, so each is converted to Long before comparing. For
			// example, with loaded organizations 100 and 200 and a current organization of 300,
			// match is false and 100, the first loaded, becomes the default.
			boolean match = orgPks.stream().map(org -> Long.valueOf(org.toString()))
					.anyMatch( x -> x.equals(currentOrgId));
			// If no organization was loaded, the current organization is still used as the default
			// even though it has no combo item.
			if (!match && !ObjectUtils.isEmpty(orgColl)) {
				defaultOrg.add(String.valueOf(orgColl.get(0).getPkValue()));
			} else {
				defaultOrg.add(String.valueOf(currentOrgId));
			}
			
			columnFilter.setDefaultValues(defaultOrg);
			break;
		}
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		// Any field whose name contains org gets the plan view scope added to its F7 lookup, which
		// is wider than the starts-with check in filterContainerInit; no permission restriction is
		// added here.
		if (field != null && field.contains("org")) {
			// 只加载配置的组织
			Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
			QFilter orgFilter = new QFilter("id", "in", orgIds);
			args.addCustomQFilter(orgFilter);
		}
	}
	
	private void processInit() {
		IListView listView = (IListView) getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		// 计划初始化使用组织
		Long useOrgId = selectedMainOrgIds.get(0);
		StringBuilder msg = new StringBuilder();
		StringBuilder grassMsg = new StringBuilder();
		StringBuilder calcMsg = new StringBuilder();
		List<Long> ids = getPkValues(selectedRows);
		QFilter qFilter = new QFilter("id", "in", ids);
		// Remains 0 unless an algorithm model row matches; if several rows match, the id of the
		// last row read is kept.
		Long calcId = 0L;
		QFilter otherFilter = new QFilter("entryentity.runtype", "=", "im_inventoryplan");
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), IM_INITDATA,
				"id,inittype,initstatus", new QFilter[] { qFilter }, null);
		// The finally block closes the DataSet even when reading a row throws.
		try {
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			String initType = row.getString("inittype");
			String initStatus = row.getString("initstatus");
			Long id = row.getLong("id");
			// Algorithm model rows are tested against audited (status C), enabled calculation plan
			// configurations whose run type is inventory plan and whose creating organization is
			// useOrgId. Other rows whose initstatus is 1 only add their type to msg.
			InitContextEnum initContextEnum = InitContextEnum.fromName(initType);

			// 算法模型且已存在运行方式为库存计划的计算方案配置时，需确认是否继续初始化
			if (initContextEnum == InitContextEnum.AlgoModule
					&& checkIsExist("mrp_calplanconfig", useOrgId, true, otherFilter)) {
				calcMsg.append(ResManager.loadKDString(
						"计算方案配置存在运行方式为“库存计划”，且已审核、可用的数据，不进行初始化操作。"
						+ "算法模型中业务方案配置、算法注册配置已初始化，是否继续进行初始化？如选择是，则覆盖已有数据。",
						"InvPlanInitListPlugin_1",
						"scmc-im-formplugin", new Object[0]));
				calcId = id;
			} else if (StringUtils.equals(initStatus, "1")) {
				if (msg.length() > 0) {
					// Types are joined with a full-width comma, so types A and B produce "A，B"
					// before the trailing question is appended.
					msg.append('，');
				}
				msg.append(initType);
			}
		}
		} finally {
			dataSet.close();
		}
		if (ids.isEmpty()) {
			getView().showMessage(grassMsg.toString());
			return;
		}
		// 保存待初始化的数据及计算方案的id
		getPageCache().put(CALC_PLAN_ID, calcId.toString());
		getPageCache().put(INIT_IDS, SerializationUtils.toJsonString(ids));

		// If no message was collected, initialization runs with no prompt; otherwise each
		// non-empty message gets its own line in one Yes/No box with callback id init.
		if (msg.length() <= 0 && grassMsg.length() <= 0 && calcMsg.length() <= 0) {
			invokeInitOp();
		} else {
			if (msg.length() > 0) {
				msg.append(ResManager
						.loadKDString("已初始化，是否继续进行初始化？如选择是，则覆盖已有数据。", "InvPlanInitListPlugin_2",
								"scmc-im-formplugin", new Object[0]));
			}
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(INIT, this);
			confirmCallBack.setView(getView());
			StringBuilder tip = new StringBuilder();
			if (grassMsg.length() > 0) {
				tip.append(grassMsg).append("\r\n");
			}
			if (calcMsg.length() > 0) {
				tip.append(calcMsg).append("\r\n");
			}
			if (msg.length() > 0) {
				tip.append(msg).append("\r\n");
			}
			getView().showConfirm(tip.toString(), MessageBoxOptions.YesNo, confirmCallBack);
		}
	}

	private boolean checkUseOrg(List<Long> selectedMainOrgIds) {
		// Zero or several selected main organizations both show the tip and return false.
		if (selectedMainOrgIds.size() != 1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择计划组织。", "InvPlanInitListPlugin_3", "scmc-im-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private List<Long> getPkValues(ListSelectedRowCollection selectedRows) {
		List<Long> ids = new ArrayList<>(selectedRows.size());
		Long id;
		for (ListSelectedRow selectedRow : selectedRows) {
			// The cast assumes the list's primary keys are Long values.
			id = (Long) selectedRow.getPrimaryKeyValue();
			ids.add(id);
		}
		return ids;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		IListView listView = (IListView) this.getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		// 配置按钮触发的事件
		if (StringUtils.equalsIgnoreCase(key, INIT_CONFIG)
				&& e.getOperationResult().isSuccess()) {
			invokeInitConfigOp();
		}
		// 校验及初始化按钮触发的事件
		else if (StringUtils.equalsIgnoreCase(key, INIT)
				&& e.getOperationResult().isSuccess()
				&& checkUseOrg(selectedMainOrgIds)) {
			processInit();
		}
	}
	
	/**
	 * 调用初始化配置数据
	 */
	private void invokeInitConfigOp() {
		IListView listView = (IListView) getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		// With no main organization selected, nothing is initialized and the list is not
		// refreshed.
		if (!selectedMainOrgIds.isEmpty()) {
			Long useOrgId = selectedMainOrgIds.get(0);
			InvPlanInitHelper.initConfigData(useOrgId);
			// 刷新列表
			getView().invokeOperation(REFRESH);
		}
	}
	
	/**
	 * 调用初始化按钮
	 */
	private void invokeInitOp() {
		IListView listView = (IListView) this.getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		List<Long> ids = null;
		if (!selectedMainOrgIds.isEmpty()) {
			Long useOrgId = selectedMainOrgIds.get(0);
			// 获取方案id
			String calcStr = getPageCache().get(CALC_PLAN_ID);
			// Stays 0 when processInit found no algorithm model match, and that 0 is passed on to
			// initMrpData.
			long calcId = 0L;
			if (StringUtils.isNotBlank(calcStr)) {
				calcId = Long.parseLong(calcStr);
			}
			String jsonStr = getPageCache().get(INIT_IDS);
			if (StringUtils.isNotBlank(jsonStr)) {
				ids = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
			}
			// If the cache holds no ids, the method returns before the refresh and the success
			// message.
			if (ids == null || ids.isEmpty()) {
				return;
			}
			InvPlanInitHelper.initMrpData(useOrgId, ids, calcId);
		}
		// 刷新列表
		getView().invokeOperation(REFRESH);
		getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "InvPlanInitListPlugin_4",
				"scmc-im-formplugin", new Object[0]));
	}
	
	/**
	 * 是否存在数据
	 *
	 * @param entity
	 *            实体
	 * @param org
	 *            创建组织内码
	 * @param isCheckStatus
	 *            是否校验状态
	 * @param otherFilter
	 *            其他过滤条件
	 * @return 是否存在
	 */
	private boolean checkIsExist(String entity, long org, boolean isCheckStatus, QFilter otherFilter) {
		// The query conditions are createorg equal to org and enable equal to 1, plus status C
		// when isCheckStatus is set, plus otherFilter when it is not null; the result says whether
		// any row of the entity matches.
		QFilter qFilter = new QFilter("createorg", "=", org);
		if (isCheckStatus)
			qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		if (otherFilter != null) {
			qFilter.and(otherFilter);
		}
		return QueryServiceHelper.exists(entity, new QFilter[] { qFilter });
	}
	
	
	/**
	 * 弹出框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Initialization starts only for a Yes answer to the box opened with callback id init; a
		// No answer does nothing.
		if (e.getResult() == MessageBoxResult.Yes && INIT.equals(e.getCallBackId())) {
			invokeInitOp();
		}
	}
}
