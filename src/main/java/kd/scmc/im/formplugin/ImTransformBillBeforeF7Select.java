/*
 * Narrows the pick lists ("F7" selectors) on a stock transformation bill so that each lookup shows
 * only values that fit what is already entered. The owning form passes its view into the
 * constructor, then calls beforeF7Select for each lookup. That method reads the field key and the
 * inventory organisation and routes to a per-field helper. Each helper reads the bill model at the
 * current row of "billentry" or of its child "afterentity" and either sets a filter on the list's
 * show parameter or cancels the event with a tip. The operator and operator group helpers share
 * the organisation-based group lookup and the fixed inventory group type.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ImTransformBillBeforeF7Select {

	private IDataModel getModel() {
		return getView().getModel();
	}

	/**
	 * Holds the form this helper filters for. Every model read goes through it, so it must be set
	 * by the constructor before beforeF7Select is called.
	 */
	private IFormView view = null;

	private IFormView getView() {
		return this.view;
	}

	private static final Log logger = LogFactory.getLog(ImTransformBillBeforeF7Select.class);

	public ImTransformBillBeforeF7Select(IFormView view) {
		this.view = view;
	}

	/**
	 * 过滤条件
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The property name identifies the lookup. The entity type name serves as the form id for
		// organisation permission, warehouse isolation, business type and app parameter lookups.
		String fieldKey = e.getProperty().getName();
		String formid = getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel bill = getModel();
		DynamicObject org = (DynamicObject) bill.getValue("org");
		// The organisation lookup is handled before the organisation check, because choosing the
		// organisation must not depend on one already being chosen.
		if ("org".equals(fieldKey)) {
			// 库存组织过滤
			beforeOrgSelectF7(formid, showParameter);
			return;
		}
		// Every other lookup depends on the inventory organisation. Without one, the event is
		// cancelled and the list never opens.
		if (org == null) {
			getView()
					.showTipNotification(ResManager.loadKDString("请选择库存组织。", "AssembBillEdit_1", "scmc-im-formplugin"));

			e.setCancel(true);
			return;
		}

		// "billentry" is the source entry. "afterentity" is its child entry holding the converted
		// rows. Fields ending in "1" read the child's current row, and the rest read the source
		// row.
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");// 获取分录变量
		int subentryRowIndex = getModel().getEntryCurrentRowIndex("afterentity");// 获取分录变量
		switch (fieldKey) {
		case "biztype":
			// 业务类型过滤
			beforeBiztypeSelectF7(formid, showParameter);
			break;
		case "location": // 货位
			beforeLocationSelectF7(bill, rowIndex, e, showParameter);
			break;
		case "location1":// 目标货位
			beforeAfterLocationSelectF7(bill, subentryRowIndex, e, showParameter);
			break;
		case "warehouse":
			// Warehouse visibility for the source row is delegated to the isolation helper, keyed
			// by organisation id and the "billentry.warehouse" field path.
			DynamicObject row = bill.getEntryRowEntity("billentry", rowIndex);
			WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formid, row,
					"billentry.warehouse");
			break;
		case "unit": // 基本单位
			beforeUnitSelectF7(bill, rowIndex, e, showParameter);
			break;
		case "unit1": // 基本单位
			beforeAfterUnitSelectF7(bill, subentryRowIndex, e, showParameter);
			break;
		case "dept":
			ImBillEditHelper.beforeDept(showParameter, bill.getDataEntity(), fieldKey);
			break;
		case "operator":
		case "outoperator": // 操作员
			beforeOperatorSelectF7(bill, showParameter, org);
			break;
		case "operatorgroup":
		case "outoperatorgroup":
			beforeOperatorGroupSelectF7(bill, showParameter);
			break;
		case "mversion":
			// Unlike the location and organisation checks, a missing material here throws a
			// business exception instead of cancelling quietly.
			DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowIndex);// 物料
			if (materialInvInfo == null)
				throw new KDBizException(ResManager.loadKDString("请先选择物料", "ImTransformBillEditPlugin_0", "scmc-im-formplugin"));

			// This adds to the existing filter list rather than replacing it, so any filters
			// already on the list stay in force. Versions are matched on the material's master id.
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("material", "=", materialInvInfo.getLong("masterid_id")));
			break;
		case "mversion1":
			DynamicObject afterMaterialInvInfo = (DynamicObject) bill.getValue("material1", subentryRowIndex);// 转换后物料物料
			if (afterMaterialInvInfo == null)
				throw new KDBizException(ResManager.loadKDString("请先选择物料", "ImTransformBillEditPlugin_0", "scmc-im-formplugin"));

			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("material", "=", afterMaterialInvInfo.getLong("masterid_id")));
			break;
		case "lot":// 批号
			beforeLotSelectF7(bill, rowIndex, e, fieldKey);
			break;
		case "lot1":// 批号
			beforeAfterLotSelectF7(bill, subentryRowIndex, e, fieldKey);
			break;
		case "owner":// 货主
			beforeOwnerSelect(e);
			break;
		case "keeper":// 保管者
			beforeKeeperSelect(e);
			break;
		case "warehouse1":
			beforeAfterWarehouseSelect(e, formid);
			break;
		case "configuredcode":// 特征码
			this.beforeConfigCodeF7(showParameter, rowIndex, fieldKey);
			break;
		case "configuredcode1":// 特征码
			this.beforeConfigCodeF7(showParameter, subentryRowIndex, fieldKey);
			break;
		case "tracknumber":
		case "tracknumber1": // 跟踪号
			// Both tracking number fields share one filter and replace any filter already set.
			showParameter.getListFilterParameter().setFilter(InvBillHelper.getTrackNumberFilter());
			break;
		case "material1": // 物料（转换后）
			// The converted material is checked against the target warehouse "warehouse1", while
			// the source material below uses "warehouse".
			MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, bill, "warehouse1"); // 配合表头仓库过滤
			break;
		case "material":
			MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, bill, "warehouse"); // 配合表头仓库过滤
			break;
		case "wbs":// WBS
			ImWBSHelper.beforeF7WBS(showParameter, rowIndex, this.getModel(), "project");
			break;
		case "wbs1":// 转换后WBS
			ImWBSHelper.beforeF7WBS(showParameter, subentryRowIndex, this.getModel(), "project1");
			break;
		// Other fields open their list with no extra filter.
		default:
			break;
		}
	}

	/**
	 * 特征
	 * 
	 * @param showParameter
	 * @param rowIndex
	 * @param field
	 */
	private void beforeConfigCodeF7(ListShowParameter showParameter, int rowIndex, String field) {

		QFilter qFilter = null;
		Object masterId = null;

		// Only "configuredcode" (any case) reads the source material. Every other key, meaning
		// "configuredcode1", reads the converted material "material1".
		if (field.equalsIgnoreCase("configuredcode")) {
			Object value = getModel().getValue("material", rowIndex);
			if (value != null) {
				DynamicObject dy = (DynamicObject) value;
				masterId = dy.get("masterid.id");
			}
		} else {
			Object value = getModel().getValue("material1", rowIndex);
			if (value != null) {
				DynamicObject dy = (DynamicObject) value;
				masterId = dy.get("masterid.id");
			}
		}

		// When no material is chosen, masterId is still null here and is passed on as null.
		qFilter = InvBillHelper.getConfigureCodeFilter(masterId);

		showParameter.getListFilterParameter().setFilter(qFilter);

	}

	/**
	 * 业务类型
	 * 
	 * @param formId
	 * @param showParameter
	 */
	private void beforeBiztypeSelectF7(String formId, ListShowParameter showParameter) {
		// Business types are tied to the bill type, so the bill type must be entered first.
		// Otherwise a business exception stops the selection.
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin"));
		}
		// 获取 对应的业务类型
		List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formId);
		// The list is limited to the business type ids mapped to this bill type and form.
		QFilter qFilter = new QFilter("id", QCP.in, bizTypeIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 库存组织
	 * 
	 * @param formId
	 * @param showParameter
	 */
	private void beforeOrgSelectF7(String formId, ListShowParameter showParameter) {
		// 开启的库存组织id列表
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId, showParameter.getAppId());
		// Only organisations that the user has permission for and that have been started are
		// offered, scoped by form id and the list's app id.
		showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, orgIdList));

	}

	/**
	 * 源物料货位
	 * 
	 * @param bill
	 * @param rowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeLocationSelectF7(IDataModel bill, int rowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse", rowIndex);
		// A location can only be chosen inside a warehouse. With no warehouse on the source row, a
		// coded "select warehouse" tip is shown and the lookup is cancelled.
		if (CommonUtils.isNull(warehouse)) {
			getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE(), new Object[0]));
			e.setCancel(true);
			return;
		}
		QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
		showParameter.getListFilterParameter().setFilter(qFilter1);
	}

	/**
	 * 源物料基本单位
	 * 
	 * @param bill
	 * @param rowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeUnitSelectF7(IDataModel bill, int rowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		// The master id field may hold a loaded object or a raw id. Both shapes are reduced to a
		// Long. A null value stays null because casting null yields null.
		Long masterMaterialId = 0L;
		Object masterMaterial = bill.getValue("materialmasterid", rowIndex);// 物料物料id
		if (masterMaterial instanceof DynamicObject)
			masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
		else
			masterMaterialId = (Long) masterMaterial;

		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);// 基本单位

		// A missing base unit is passed on as 0. The material and base unit pair picks the allowed
		// assist units, and the list is limited to those ids.
		Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue(); // 系统单位
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);
		QFilter qFilter = new QFilter("id", QCP.in, unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 目标物料货位
	 * 
	 * @param bill
	 * @param subentryRowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeAfterLocationSelectF7(IDataModel bill, int subentryRowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		// Same rule as the source location, but it reads "warehouse1" from the current
		// "afterentity" row.
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse1", subentryRowIndex);
		if (CommonUtils.isNull(warehouse)) {
			getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
			e.setCancel(true);
			return;
		}
		QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
		showParameter.getListFilterParameter().setFilter(qFilter1);
	}

	/**
	 * 目标物料基本单位
	 * 
	 * @param bill
	 * @param subentryRowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeAfterUnitSelectF7(IDataModel bill, int subentryRowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		Long masterMaterialId = 0L;
		// Mirrors beforeUnitSelectF7 for the converted material, reading "materialmasterid1" and
		// "baseunit1" from the child row.
		Object masterMaterial = bill.getValue("materialmasterid1", subentryRowIndex);// 物料主档id
		if (masterMaterial instanceof DynamicObject)
			masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
		else
			masterMaterialId = (Long) masterMaterial;

		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1", subentryRowIndex);// 基本单位

		Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue(); // 系统单位
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);
		QFilter qFilter = new QFilter("id", QCP.in, unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);

	}

	/**
	 * Filters operators by the organisation parameter "foperatorgroupisolate". Isolation on limits
	 * the list to the current user's groups. Isolation off limits it to the organisation's groups.
	 * Both branches also require the inventory group type and a non-invalid operator.
	 */
	private void beforeOperatorSelectF7(IDataModel bill, ListShowParameter showParameter, DynamicObject org) {
		long userId = UserServiceHelper.getCurrentUserId();

		String formId = getModel().getDataEntityType().getName();

		try {
			// 参数“操作员与库存组织操作员组隔离”为是
			Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId,
					(Long) org.getPkValue(), "foperatorgroupisolate");
			// Isolation applies only when the parameter is exactly a Boolean true. Null or any
			// other type falls to the organisation-group branch.
			if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
				// 筛选操作员隔离
				QFilter qFilter1 = OperatorGroupHelper.getOperatorGroupByUserForAll(userId, org);
				QFilter qFilter2 = new QFilter("opergrptype", "=", this.getOperatorGroupType(formId, getOrgViewType()));
				QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue()); // 未失效
				// In this branch the three conditions are joined with "and" into one filter, which
				// replaces any existing filter.
				showParameter.getListFilterParameter().setFilter(qFilter2.and(qFilter3).and(qFilter1));
			} else {
				// 操作员过滤通过此组织的操作员组
				QFilter qFilter1 = new QFilter("operatorgrpid", QCP.in,
						this.getOperatorGroupByOrg((Long) org.getPkValue()));
				QFilter qFilter2 = new QFilter("opergrptype", "=", this.getOperatorGroupType(formId, getOrgViewType()));
				QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue()); // 未失效

				// In this branch the three filters are set as a list, replacing any filters
				// already on the list parameter.
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));

			}
		} catch (Exception ee) {
			// 仅按操作员组类型过滤
			showParameter.getListFilterParameter()
					.setFilter(new QFilter("opergrptype", "=", this.getOperatorGroupType(formId, getOrgViewType())));
			logger.error(ee);
		}

	}

	private void beforeOperatorGroupSelectF7(IDataModel bill, ListShowParameter showParameter) {
		// Group choices depend on the header "operator". With none chosen, the list is restricted
		// to id 0.
		DynamicObject operator = (DynamicObject) bill.getValue("operator");
		if (CommonUtils.isNull(operator))
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		else {
			// The operator is reloaded from the "bd_operator" cache so that its "operatorid"
			// reference can be read. That reference supplies the user id passed to
			// getOperatorGroupByUser.
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			// 通过操作员获取操作员所属操作员组
			QFilter qFilter = new QFilter("id", QCP.in,
					this.getOperatorGroupByUser(((Long) operator.getDynamicObject("operatorid").getPkValue())));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * 批号
	 * 
	 * @param bill
	 * @param rowIndex
	 * @param e
	 * @param fieldKey
	 */
	private void beforeLotSelectF7(IDataModel bill, int rowIndex, BeforeF7SelectEvent e, String fieldKey) {
		DynamicObject dynamicObject = bill.getDataEntity();
		DynamicObject selectEntry = bill.getEntryRowEntity("billentry", rowIndex);
		// The lot helper receives the whole bill, the current source row, and the field path
		// "billentry.lot", and sets the filter on the event itself.
		String lotidField = "billentry." + fieldKey;

		LotMainFileHelper.setLotMainfFileF7Filter(e, dynamicObject, selectEntry, lotidField);
	}

	/**
	 * 批号
	 * 
	 * @param bill
	 * @param subentryRowIndex
	 * @param e
	 * @param fieldKey
	 */
	private void beforeAfterLotSelectF7(IDataModel bill, int subentryRowIndex, BeforeF7SelectEvent e, String fieldKey) {
		DynamicObject dynamicObject = bill.getDataEntity();
		DynamicObject selectEntry = bill.getEntryRowEntity("afterentity", subentryRowIndex);
		// For the converted lot the path runs through the child entry, giving
		// "billentry.afterentity.lot1", and the row comes from "afterentity".
		String lotidField = "billentry.afterentity." + fieldKey;
		LotMainFileHelper.setLotMainfFileF7Filter(e, dynamicObject, selectEntry, lotidField);
	}

	/**
	 * 货主
	 * 
	 * @param e
	 */
	private void beforeOwnerSelect(BeforeF7SelectEvent e) {

		IDataModel model = this.getModel();
		// 行
		int row = e.getRow();
		// 表单显示参数
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter f = null;
		String type = (String) model.getValue("ownertype", row);
		// The owner type on the event's row decides which base data list applies. With no type
		// chosen, the method returns before any filter is set.
		if (StringUtils.isEmpty(type)) {
			return; // 没有选择类型，则不做过滤
		}

		DynamicObject org1 = (DynamicObject) model.getValue("org");

		switch (type) {
		case "bos_org":
			// 组织
			if (org1 == null) {
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			// For organisation owners, the list is limited to getOwnerList, which returns the
			// organisation's owners plus its settlement company.
			f = new QFilter("id", QCP.in, this.getOwnerList());
			break;
		case "bd_customer":
			// 客户
			if (org1 == null) {
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			// Customer and supplier owners only require an organisation. f stays null, so the
			// setFilter call below passes null.
			break;
		case "bd_supplier":
			// 供应商
			if (org1 == null) {
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}

		// This runs for every type that was not cancelled. For example, type "bd_customer" with an
		// organisation reaches here with f still null.
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * 保管者
	 * 
	 * @param e
	 */
	private void beforeKeeperSelect(BeforeF7SelectEvent e) {

		IDataModel model = this.getModel();
		// 行
		int row = e.getRow();
		// 表单显示参数
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter f = null;
		// Uses the same pattern as the owner lookup, but reads "keepertype" on the event's row.
		String type = (String) model.getValue("keepertype", row);

		if (StringUtils.isEmpty(type)) {
			return; // 没有选择类型，则不做过滤
		}

		DynamicObject org1 = (DynamicObject) model.getValue("org");

		switch (type) {
		case "bos_org":
			// 组织
			f = new QFilter("id", "=", org1 == null ? null : org1.getPkValue());
			break;
		case "bd_customer":
			// 客户
			if (org1 == null) {
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			// 供应商
			if (org1 == null) {
				getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	private void beforeAfterWarehouseSelect(BeforeF7SelectEvent e, String formId) {
		IDataModel model = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
			e.setCancel(true);
			return;
		}
		// The row is taken from the current "afterentity" row, not from the event, and the
		// isolation helper gets the field path "billentry.afterentity.warehouse1".
		int rowIdx = model.getEntryCurrentRowIndex("afterentity");
		DynamicObject row = model.getEntryRowEntity("afterentity", rowIdx);
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formId, row,
				"billentry.afterentity.warehouse1");
	}

	/**
	 * 库存组织的货主及其结算组织
	 * 
	 * @return
	 */
	public ArrayList<Object> getOwnerList() {
		// With no organisation the result is empty. Otherwise it lists the owners of the
		// organisation and then the company id from getCompanyByOrgAndCorporation. If that map has
		// no "id", a null entry is added.
		DynamicObject org1 = (DynamicObject) getModel().getValue("org");
		ArrayList<Object> array = new ArrayList<Object>();
		if (!CommonUtils.isNull(org1)) {
			Long orgId = (Long) org1.getPkValue();
			ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
			array.addAll(ownerArray);
			// 获取结算组织
			Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(orgId, Boolean.FALSE,
					Boolean.TRUE);
			Object settleOrgId = null;
			if (companyByOrg != null) {
				settleOrgId = companyByOrg.get("id");
				array.add(settleOrgId);

			}
		}
		return array;
	}

	/**
	 * @param locationCol 获取货位的id
	 * @return
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
		List<Long> ids = new ArrayList<Long>();
		// A null or empty collection gives an empty list. Each row must carry a non-null
		// "location", whose primary key is parsed into a Long.
		if (CommonUtils.isNull(locationCol) || locationCol.size() == 0) {
			return ids;
		}
		for (DynamicObject locDym : locationCol) {
			DynamicObject location = locDym.getDynamicObject("location");
			ids.add(Long.valueOf(location.getPkValue().toString()));
		}
		return ids;
	}

	/**
	 * 获取操作员组
	 * 
	 * 根据当前操作员过滤有效、未失效，库存组织操作员组
	 * 
	 * @return
	 */
	private ArrayList<Long> getOperatorGroupByUser(long userId) {
		String formId = this.getModel().getDataEntityType().getName();
		DynamicObject org = (DynamicObject) getModel().getValue("org");

		Map<String, Object> customParas = getView().getFormShowParameter().getCustomParams();
		// The source form id replaces the bill's own id only when both "sourceformid" and
		// "orgViewType" are present in the view's custom parameters.
		if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
			formId = (String) customParas.get("sourceformid");
		}

		ArrayList<Long> operatorGroupList = new ArrayList<Long>();
		QFilter qFilter1 = new QFilter("operatorid", QCP.equals, userId);
		QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, this.getOperatorGroupType(formId, getOrgViewType()));
		qFilter2.and("invalid", QCP.equals, InvalidEnum.NO.getValue());
		// This reads the header organisation without a null check. Callers reach it only after
		// beforeF7Select has confirmed an organisation.
		QFilter qFilter3 = new QFilter("operatorgrpid", QCP.in,
				this.getOperatorGroupByOrg((Long) org.getPkValue()));
		// Operator rows are matched on user, inventory group type, non-invalid status, and
		// membership in one of the organisation's groups. Each matching row adds its
		// "operatorgrpid", so several rows in one group give repeated ids in the list.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] { qFilter1, qFilter2, qFilter3 });
		if (CommonUtils.isNull(map)) {
			return operatorGroupList;
		} else {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			int i;
			for (i = 0; i < list.size(); ++i) {
				operatorGroupList.add(((DynamicObject) list.get(i)).getLong("operatorgrpid"));
			}
		}
		return operatorGroupList;
	}

	/**
	 * 根据库存组织过滤，有效，未失效，库存组织操作员组
	 * 
	 * @param orgId
	 * @return
	 */
	private ArrayList<Long> getOperatorGroupByOrg(long orgId) {
		String formId = this.getModel().getDataEntityType().getName();
		Map<String, Object> customParas = getView().getFormShowParameter().getCustomParams();
		if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
			formId = (String) customParas.get("sourceformid");
		}

		ArrayList<Long> operatorGroupList = new ArrayList<Long>();
		// The base data filter limits "bd_operatorgroup" to groups visible to the organisation.
		// The list is further limited to enabled groups of the inventory type, and their primary
		// keys are returned.
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter2 = new QFilter("operatorgrouptype", QCP.equals, this.getOperatorGroupType(formId, getOrgViewType()));
		qFilter2.and("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue());

		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] { qFilter1, qFilter2});
		if (CommonUtils.isNull(map)) {
			return operatorGroupList;
		} else {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			int i;

			for (i = 0; i < list.size(); i++) {
				operatorGroupList.add((Long) list.get(i).getPkValue());
			}
		}
		return operatorGroupList;
	}

	/**
	 * 库存组织视图类型
	 * 
	 * @return
	 */
	private String getOrgViewType() {
		// A fixed view type code, passed as the orgType argument of getOperatorGroupType.
		return "05";
	}

	/**
	 * 操作员组类型
	 * 
	 * @param formId
	 * @param orgType
	 * @return
	 */
	private String getOperatorGroupType(String formId, String orgType) {
		// Always returns the inventory operator group type, whatever form id or view type is
		// passed, so every operator and group filter in this class uses the same type.
		return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
	}

}
