/*
 * Limits what each F7 base-data picker on a transfer-type bill may offer, just before the picker
 * opens. beforeF7Select reads the name of the property that raised the event and passes the event
 * to one handler per field. Each handler reads header values or the current billentry row from the
 * view's model. It then does one of three things: puts a QFilter or custom parameter on the
 * ListShowParameter, cancels the event when a field it depends on is empty, or throws a
 * KDBizException with a localized message. Pickers therefore depend on fields being filled first:
 * org and owner or keeper type before owners and keepers, org before warehouses, warehouse before
 * locations, and bill type, biz type and line type before materials.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state but the view, and every handler calls view.getModel() when it runs, so a single
 * instance always sees the bill's current values, whichever field it is attached to.
 */
@SdkDeprecated
public class TransBillCommonBeforeF7SelectListener implements BeforeF7SelectListener {

	private IFormView view = null;

	/**
	 * Property path on the material list, used only by beforeSelectMaterial to keep materials
	 * whose master has enablevmi set to true.
	 */
	private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";

	public TransBillCommonBeforeF7SelectListener(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IFormView getView() {
		return view;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Dispatch goes by property name, so header and entry fields with the same name share one
		// handler; any name not in the switch reaches default and the picker opens with no filter
		// added here.
		String fieldKey = e.getProperty().getName();
		// The cast expects a list picker; any other kind of show parameter throws
		// ClassCastException before the switch is reached.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		switch (fieldKey) {

		case "owner":
		// transitowner goes through the same path as owner, so it gets the same org-based filter.
		case "transitowner":
			beforeSelectOwner(e);
			break;
		case "inowner":
			beforeSelectInOwner(e);
			break;
		case "outowner":
			beforeSelectOutOwner(e);
			break;
		case "keeper":
			beforeSelectKeeper(e);
			break;
		case "inkeeper":
			beforeSelectInKeeper(e);
			break;
		case "outkeeper":
			beforeSelectOutKeeper(e);
			break;
		case "org":
			beforeSelectOrg(e);
			break;
		case "outorg":
			beforeSelectOutOrg(e);
			break;
		case "inorg":
			beforeSelectInOrg(e);
			break;
		case "applydept":
			// The department filter is built by ImBillEditHelper from the whole bill entity and
			// the field key.
			ImBillEditHelper.beforeDept(showParameter, getModel().getDataEntity(), fieldKey);
			break;
		case "warehouse":
			beforeSelectWarehouse(e);
			break;
		case "inwarehouse":
			beforeSelectInWarehouse(e);
			break;
		case "outwarehouse":
			beforeSelectOutWarehouse(e);
			break;
		case "location":
			beforeSelectLocation(e);
			break;
		case "inlocation":
			beforeSelectInLocation(e);
			break;
		case "outlocation":
			beforeSelectOutlocation(e);
			break;
		case "unit":
			beforeSelectUnit(e);
			break;
		case "material":
			beforeSelectMaterial(e);
			break;
		case "lot":
			beforeSelectLot(e, fieldKey);
			break;
		case "biztype":
			beforeSelectBiztype(e);
			break;
		case "linetype":
			// The entity type name is passed as the form id, although beforeLineType builds its
			// filter only from the bill's biz type.
			beforeLineType(e, getModel().getDataEntityType().getName());
			break;
		case "configuredcode":
		case "tracknumber":
			// e.getRow() is the row of the clicked entry cell, which the configured-code branch
			// needs in order to read that row's material.
			beforeTrackNumOrConfigCode(showParameter, e.getRow(), fieldKey);
			break;
		case "wbs":
			// The WBS pickers use the current billentry row, not e.getRow(), and name the project
			// field the helper reads: "project" here and "inproject" for inwbs.
			ImWBSHelper.beforeF7WBS(showParameter, getModel().getEntryCurrentRowIndex("billentry"), getModel(),
					"project");
			break;
		case "inwbs":
			ImWBSHelper.beforeF7WBS(showParameter, getModel().getEntryCurrentRowIndex("billentry"), getModel(),
					"inproject");
			break;
		default:
			break;
		}

	}

	/**
	 * 跟踪号/配置编码弹框过滤
	 */
	private void beforeTrackNumOrConfigCode(ListShowParameter showParameter,int rowIndex,String field) {
		// For configuredcode the filter comes from the row material's master id. With no material
		// on that row, qFilter stays null and that null is what reaches setFilter. Track numbers
		// use one filter that does not depend on the row.
		QFilter qFilter = null;
		if(field.equalsIgnoreCase("configuredcode"))
		{
			Object value = getModel().getValue("material", rowIndex);
			if(value!=null)
			{
				DynamicObject material = (DynamicObject)value;
				qFilter = InvBillHelper.getConfigureCodeFilter(material.get("masterid.id"));
			}
		}
		else
		{
			qFilter = InvBillHelper.getTrackNumberFilter();
		}
		showParameter.getListFilterParameter().setFilter(qFilter);

	}

	/**
	 * 货主
	 * 
	 * @param e
	 */
	public void beforeSelectOwner(BeforeF7SelectEvent e) {
		// The owner type comes from the event row, while the org comes from the header.
		int rowIndex = e.getRow();
		// 货主类型
		String type = (String) getModel().getValue("ownertype", rowIndex);
		DynamicObject org = null;
		// 调拨申请单取调出库存组织，其余取调入库存组织
		String entityId = ((ItemClassEdit) e.getSource()).getView().getEntityId();
		boolean isTransApplyBill = "im_transapply".equals(entityId);
		String billEntryOrg = isTransApplyBill ? "outorg" : "inorg";

		// When the form has no such field, the header org is used instead. billEntryOrg is still
		// passed on, so commonOnwerFilter finds no property to name in its tip and cancels without
		// a message.
		if (MetaDataHelper.isExistField(getModel(), billEntryOrg)) {
			org = (DynamicObject) getModel().getValue(billEntryOrg);
		} else {
			org = (DynamicObject) getModel().getValue("org");
		}

		commonOnwerFilter(e, org, type, "owner", billEntryOrg);
	}

	/**
	 * 调入货主
	 * 
	 * @param e
	 */
	public void beforeSelectInOwner(BeforeF7SelectEvent e) {
		// Same pattern as beforeSelectOwner: inownertype from the clicked row, then inorg if the
		// form defines it, otherwise org.
		int rowIndex = e.getRow();
		// 货主类型
		String type = (String) getModel().getValue("inownertype", rowIndex);
		DynamicObject org = null;
		if (MetaDataHelper.isExistField(getModel(), "inorg")) {
			org = (DynamicObject) getModel().getValue("inorg");
		} else {
			org = (DynamicObject) getModel().getValue("org");
		}

		commonOnwerFilter(e, org, type, "inowner","inorg");
	}

	/**
	 * 调出货主
	 * 
	 * @param e
	 */
	public void beforeSelectOutOwner(BeforeF7SelectEvent e) {
		// Mirror of the in-owner handler: outownertype from the clicked row, then outorg if
		// present, otherwise org.
		int rowIndex = e.getRow();
		// 货主类型
		String type = (String) getModel().getValue("outownertype", rowIndex);
		DynamicObject org = null;
		if (MetaDataHelper.isExistField(getModel(), "outorg")) {
			org = (DynamicObject) getModel().getValue("outorg");
		} else {
			org = (DynamicObject) getModel().getValue("org");
		}

		commonOnwerFilter(e, org, type, "outowner","outorg");
	}

	/**
	 * 保管者
	 * 
	 * @param e
	 */
	public void beforeSelectKeeper(BeforeF7SelectEvent e) {
		// Unlike the owner handlers, the plain keeper always uses the header org and has no in or
		// out org fallback.
		int rowIndex = e.getRow();
		// 保管者类型
		String type = (String) getModel().getValue("keepertype", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");

		commonKeeperFilter(e, org, type, "keeper");
	}

	/**
	 * 调入保管者
	 * 
	 * @param e
	 */
	public void beforeSelectInKeeper(BeforeF7SelectEvent e) {
		// Reads inkeepertype from the event row and takes inorg, or org when inorg is absent,
		// before handing off to commonKeeperFilter.
		int rowIndex = e.getRow();
		// 保管者类型
		String type = (String) getModel().getValue("inkeepertype", rowIndex);
		DynamicObject org = null;
		if (MetaDataHelper.isExistField(getModel(), "inorg")) {
			org = (DynamicObject) getModel().getValue("inorg");
		} else {
			org = (DynamicObject) getModel().getValue("org");
		}

		commonKeeperFilter(e, org, type, "keeper");
	}

	/**
	 * 调出保管者
	 * 
	 * @param e
	 */
	public void beforeSelectOutKeeper(BeforeF7SelectEvent e) {
		// Reads outkeepertype from the event row and takes outorg when the form has it, otherwise
		// the header org.
		int rowIndex = e.getRow();
		// 保管者类型
		String type = (String) getModel().getValue("outkeepertype", rowIndex);
		DynamicObject org = null;
		if (MetaDataHelper.isExistField(getModel(), "outorg")) {
			org = (DynamicObject) getModel().getValue("outorg");
		} else {
			org = (DynamicObject) getModel().getValue("org");
		}

		commonKeeperFilter(e, org, type, "outkeeper");
	}

	/**
	 * 货主、调出货主、调入货主数据过滤
	 * 
	 * @param e
	 * @param org 库存组织
	 * @param type 货主类型
	 * @param owner 货主字段
	 * @param billEntryOrg 单据体字段 调出库存组织/调入库存组织
	 */
	private void commonOnwerFilter(BeforeF7SelectEvent e, DynamicObject org, String type, String owner,
			String billEntryOrg) {

		// Both an org and an owner type are required; if either is missing the picker is
		// cancelled. A tip carrying the org field's display name is shown only when that field
		// exists on the entity.
		if (org == null || StringUtils.isEmpty(type)) {
			IDataEntityProperty orgProp = getModel().getDataEntityType().findProperty(billEntryOrg);
			if (orgProp != null) {
				view.showTipNotification(ResManager.loadKDString("请选择{0}。", "IM-W-068466", "scmc-im-business",
						new Object[] { orgProp.getDisplayName() }));
			}
			e.setCancel(true);
			return;
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject bizType = getModel().getDataEntity().getDynamicObject("biztype");
		switch (type) {
		// Owner type bos_org is limited to getOwnerList for the org, which returns its configured
		// owners plus its company. When both are empty, the in-filter receives an empty list.
		case "bos_org":
			QFilter ownerFilter = null;
			List<Object> ownerList = getOwnerList(org);
			ownerFilter = new QFilter("id", "in", ownerList);
			showParameter.getListFilterParameter().setFilter(ownerFilter);
			break;
		// Suppliers are limited to those with enablevmi only when the bill's biz type has domain
		// "6". Otherwise, and for any owner type not listed, no filter is set here.
		case "bd_supplier":
			if (bizType != null && "6".equals(bizType.get("domain"))) {
				QFilter f = new QFilter("enablevmi", "=", Boolean.TRUE);
				showParameter.getListFilterParameter().setFilter(f);
			}
			break;
		default:
			break;
		}
	}

	private List<Object> getTransitOwnerList(String owner, String formId) {
		// Stays null for any other form, transit value or owner field. In the two matching cases
		// the in-side org's owners come first and the out-side org's owners are appended, with no
		// de-duplication.
		List<Object> ownerList = null;
		switch (formId) {
		case "im_transoutbill":
			if ("A".equals(getModel().getValue("transit")) && "owner".equals(owner)) {// 内交易调拨调出单 取得 调入组织-货主+调出组织-货主
				DynamicObject outOrg = (DynamicObject) getModel().getValue("org");
				DynamicObject inOrg = (DynamicObject) getModel().getValue("inorg");
				//调出调入库存组织+公司
				ArrayList<Object> outOrgIds = getOwnerList(outOrg);
				ownerList = getOwnerList(inOrg);
				ownerList.addAll(outOrgIds);
			}
			break;
		case "im_transinbill":
			if ("B".equals(getModel().getValue("transit")) && "outowner".equals(owner)) {// 内交易调拨调入单 取得 调入组织-货主+调出组织-货主 
				DynamicObject outOrg = (DynamicObject) getModel().getValue("outorg");
				DynamicObject inOrg = (DynamicObject) getModel().getValue("org");
				//调出调入库存组织+公司
				ArrayList<Object> outOrgIds = getOwnerList(outOrg);
				ownerList = getOwnerList(inOrg);
				ownerList.addAll(outOrgIds);
			}
			break;
		default:
			break;
		}
		return ownerList;
	}

	/**
	 * 保管者、调出保管者、调入保管者数据过滤
	 * 
	 * @param e
	 * @param org
	 * @param type
	 * @param keeper
	 */
	private void commonKeeperFilter(BeforeF7SelectEvent e, DynamicObject org, String type, String keeper) {

		// Unlike the owner path, a missing org or keeper type cancels the picker without showing
		// any tip.
		if (org == null || StringUtils.isEmpty(type)) {
			e.setCancel(true);
			return;
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String formId = getModel().getDataEntityType().getName();
		switch (type) {
		// Only keeper type bos_org is filtered, to the bill's out and in orgs chosen by
		// getFilterByFormId; other keeper types open with no filter.
		case "bos_org":
			QFilter orgFilter = getFilterByFormId(formId);
			showParameter.getListFilterParameter().setFilter(orgFilter);
			break;

		default:
			break;
		}

	}

	private QFilter getFilterByFormId(String formId) {
		// Collects at most two org ids, out side first, then the in side only when it is a
		// different object, so a transfer within one org yields one id. For im_transoutbill the
		// header org is the out side; for im_transinbill and im_transdirbill it is the in side.
		// Any other form leaves the list empty.
		ArrayList<Long> orgIds = new ArrayList<Long>(10);
		if ("im_transoutbill".equals(formId)) {
			DynamicObject outOrg = (DynamicObject) getModel().getValue("org");
			DynamicObject inOrg = (DynamicObject) getModel().getValue("inorg");
			if (outOrg != null) {
				// The cast requires the org primary key to be a Long.
				orgIds.add((Long) outOrg.getPkValue());
			}
			if (inOrg != null && !inOrg.equals(outOrg)) {
				orgIds.add((Long) inOrg.getPkValue());
			}
		} else if ("im_transinbill".equals(formId) || "im_transdirbill".equals(formId)) {
			DynamicObject outOrg = (DynamicObject) getModel().getValue("outorg");
			DynamicObject inOrg = (DynamicObject) getModel().getValue("org");
			if (outOrg != null) {
				orgIds.add((Long) outOrg.getPkValue());
			}
			if (inOrg != null && !inOrg.equals(outOrg)) {
				orgIds.add((Long) inOrg.getPkValue());
			}
		}
		return new QFilter("id", "in", orgIds);
	}

	/**
	 * 库存组织
	 * 
	 * @param e
	 */
	public void beforeSelectOrg(BeforeF7SelectEvent e) {
		// Allows only the inventory orgs that NewInvOrgHelper reports as permitted and started for
		// this form and app id, and passes orgFuncId "05" to the list as a custom parameter.
		String formid = getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
				getView().getFormShowParameter().getAppId());
		QFilter filter = new QFilter("id", "in", orgIdList);
		showParameter.getListFilterParameter().setFilter(filter);
		showParameter.setCustomParam("orgFuncId", "05");
	}

	/**
	 * 调出库存组织
	 * 
	 * @param e
	 */
	public void beforeSelectOutOrg(BeforeF7SelectEvent e) {
		// The branch depends on whether this field is the entity's main org. The main-org picker
		// gets the permitted, started org list. Any other picker gets every org with an
		// im_invstart record whose startstatus is "B".
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String orgKey = e.getProperty().getName();
		String formid = getModel().getDataEntityType().getName();
		// 不同库存组织 才显示不同信息
		String mainOrg = getModel().getDataEntityType().getMainOrg();
		QFilter filter = null;
		// 调出库存组织
		if (orgKey.equals(mainOrg)) {
			Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
					getView().getFormShowParameter().getAppId());
			filter = new QFilter("id", "in", orgIdList);
		} else {
			// 调入库存组织
			QFilter qFilter = new QFilter("startstatus", "=", "B");// 启用状态
			// 查询是否启用库存的组织信息
			Map<Object,DynamicObject> tempInvAccs = BusinessDataServiceHelper.loadFromCache("im_invstart",
					"id,org,startdate",new QFilter[] {qFilter});
			List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
			DynamicObject org;
			// Records with no org are skipped. If no record qualifies, filter stays null and only
			// the exclusion below can apply.
			for(DynamicObject tempInvAcc:tempInvAccs.values())
			{
				org = tempInvAcc.getDynamicObject("org");
				if(org != null)
				{
					orgIds.add(org.getPkValue());
				}
			}
			if(!orgIds.isEmpty()) {
				filter = new QFilter("id", "in", orgIds);
			}
		}
		// The header org is always excluded, either ANDed onto the filter or as its only
		// condition. Example: header org 100 and started orgs {100, 200} give id in (100, 200) and
		// id != 100, so only 200 is listed.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			if(filter != null)
			{
				filter.and("id", "!=", org.getPkValue());
			} else {
				filter=new QFilter("id", "!=", org.getPkValue());
			}
		}
		// Unlike beforeSelectInOrg, this handler sets no orgFuncId custom parameter.
		showParameter.getListFilterParameter().setFilter(filter);
	}

	/**
	 * 调入库存组织
	 * 
	 * @param e
	 */
	public void beforeSelectInOrg(BeforeF7SelectEvent e) {
		// Builds the same main-org or started-org filter and the same header-org exclusion as
		// beforeSelectOutOrg.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String orgKey = e.getProperty().getName();
		String formid = getModel().getDataEntityType().getName();
		// 不同库存组织 才显示不同信息
		String mainOrg = getModel().getDataEntityType().getMainOrg();
		QFilter filter = null;
		// 调出库存组织
		if (orgKey.equals(mainOrg)) {
			Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid,
					getView().getFormShowParameter().getAppId());
			filter = new QFilter("id", "in", orgIdList);
		} else {
			// 调入库存组织
			QFilter qFilter = new QFilter("startstatus", "=", "B");// 启用状态
			// 查询是否启用库存的组织信息
			Map<Object,DynamicObject> tempInvAccs = BusinessDataServiceHelper.loadFromCache("im_invstart",
					"id,org,startdate",new QFilter[] {qFilter});
			List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
			DynamicObject org;
			for(DynamicObject tempInvAcc:tempInvAccs.values())
			{
				org = tempInvAcc.getDynamicObject("org");
				if(org != null)
				{
					orgIds.add(org.getPkValue());
				}
			}
			if(!orgIds.isEmpty()) {
				filter = new QFilter("id", "in", orgIds);
			}
		}
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			if(filter != null)
			{
				filter.and("id", "!=", org.getPkValue());
			} else {
				filter=new QFilter("id", "!=", org.getPkValue());
			}
		}
		// The filter is applied only when one was built, and orgFuncId "05" is set in every case.
		if(filter!=null) {
			showParameter.getListFilterParameter().setFilter(filter);
		}
		showParameter.setCustomParam("orgFuncId", "05");
	}

	/**
	 * 获取当前行仓库
	 * 
	 * @param e
	 */
	public void beforeSelectWarehouse(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		// The plain warehouse picker uses the header org; the in and out variants below read inorg
		// and outorg.
		DynamicObject inOrg = (DynamicObject) model.getValue("org");
		commonWareHouseFilter(inOrg, e);
	}

	/**
	 * 获取当前行仓库
	 * 
	 * @param e
	 */
	public void beforeSelectInWarehouse(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		DynamicObject inOrg = (DynamicObject) model.getValue("inorg");
		commonWareHouseFilter(inOrg, e);
	}

	/**
	 * 获取当前行仓库
	 * 
	 * @param e
	 */
	public void beforeSelectOutWarehouse(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		DynamicObject outOrg = (DynamicObject) model.getValue("outorg");
		commonWareHouseFilter(outOrg, e);
	}

	private void commonWareHouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Without an org the picker is cancelled. Otherwise WareHouseIsolateHelper builds the
		// warehouse filter from the org id, the form, the current billentry row and the name of
		// the field being picked.
		if (CommonUtils.isNull(org)) {
			e.setCancel(true);
		} else {
			String formId = getModel().getDataEntityType().getName();
			// 按数据控制设置仓库过滤（仓库隔离）
			IDataModel bill = getModel();
			// Uses the entry's current row index rather than the event row, so the row passed on
			// is the focused billentry row.
			int rowIdx = bill.getEntryCurrentRowIndex("billentry");
			DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
			WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"),
					showParameter, formId, row, e.getProperty().getName());
		}

	}

	/**
	 * 获取仓库货位
	 * 
	 * @param e
	 */
	public void beforeSelectLocation(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		// A location depends on the warehouse in the current billentry row, and each variant reads
		// its own warehouse field.
		int rowindex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", rowindex);
		commonLocationFilter(warehouse, e);
	}

	/**
	 * 获取仓库货位
	 * 
	 * @param e
	 */
	public void beforeSelectInLocation(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		int rowindex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject warehouse = (DynamicObject) model.getValue("inwarehouse", rowindex);
		commonLocationFilter(warehouse, e);
	}

	/**
	 * 获取仓库货位
	 * 
	 * @param e
	 */
	public void beforeSelectOutlocation(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		int rowindex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject outWh = (DynamicObject) model.getValue("outwarehouse", rowindex);
		commonLocationFilter(outWh, e);
	}

	private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// With no warehouse the picker is cancelled; otherwise WarehouseHelper builds the location
		// filter from that warehouse.
		if (CommonUtils.isNull(warehouse)) {
			e.setCancel(true);
		} else {
			QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	private List<Long> getLoactionIds(DynamicObjectCollection locationCol, String locationkey) {
		// Returns an empty list for a null or empty collection. Otherwise each element must hold a
		// non-null locationkey value, whose primary key is turned into a Long through its string
		// form.
		List<Long> ids = new ArrayList<>();
		if (CommonUtils.isNull(locationCol) || locationCol.size() == 0) {
			return ids;
		}
		for (DynamicObject locDym : locationCol) {
			DynamicObject location = locDym.getDynamicObject(locationkey);
			ids.add(Long.valueOf(location.getPkValue().toString()));
		}

		return ids;
	}

	/**
	 * 获取辅计量单位
	 * 
	 * @param e
	 */
	public void beforeSelectUnit(BeforeF7SelectEvent e) {
		IDataModel bill = getModel();
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		Long masterMaterialId = 0L;
		Object material = bill.getValue("material", rowIndex);
		Object masterMaterial = material;
		// When the entry has a materialmasterid field, its value replaces material. The value may
		// be a DynamicObject or a bare id, and both are reduced to a Long.
		if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
			masterMaterial = bill.getValue("materialmasterid", rowIndex);
		}
		if (masterMaterial instanceof DynamicObject) {
			masterMaterialId =  (Long) ((DynamicObject) masterMaterial).getPkValue();

		} else {
			masterMaterialId = (Long) masterMaterial;
		}
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
		// A missing base unit is sent as 0. The allowed units are the ids
		// BaseDataServiceHelper.getAssistMUListResult returns for this master and base unit, with
		// "1" and true passed as given.
		Long srcmuId = baseUnit == null ? Long.valueOf(0L) : Long.valueOf(baseUnit.getPkValue().toString());
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", true);
		QFilter qFilter = new QFilter("id", "in", unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);

	}

	/**
	 * 获取物料信息
	 * 
	 * @param e
	 */
	public void beforeSelectMaterial(BeforeF7SelectEvent e) {
		IDataModel bill = getModel();
		DynamicObject org = (DynamicObject)bill.getValue("org");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 因为后续要根据行类型来过滤物料，所以单据类型、业务类型、行类型 为必录项
		DynamicObject billType = (DynamicObject) bill.getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入单据类型。",
					"TransBillCommonBeforeF7SelectListener_0", "scmc-im-formplugin", new Object[0]));
		}

		if (!CommonUtils.isNull(org)) {
			// Base condition is master status "C" and enable "1"; every later condition is ANDed
			// onto it.
			QFilter qFilter = new QFilter("masterid.status", "=", "C");
			qFilter.and("masterid.enable", "=", "1");
			if (MetaDataHelper.isExistField(bill, "biztype")) {
				DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
				if (bizType == null) {
					throw new KDBizException(ResManager.loadKDString("请录入业务类型。",
					                                                 "TransBillCommonBeforeF7SelectListener_1",
							"scmc-im-formplugin", new Object[0]));
				}
				if (!CommonUtils.isNull(bizType)) {
					// 行类型为必填项
					DynamicObject lineType = (DynamicObject) bill.getValue("linetype");
					if (lineType == null) {
						throw new KDBizException(ResManager.loadKDString("请录入行类型。",
						                                                 "TransBillCommonBeforeF7SelectListener_2",
								"scmc-im-formplugin", new Object[0]));
					}
					QFilter[] qFilterByLineType = BillTypeMaterialHelper
							.getQFilterByLineType((Long) billType.getPkValue(), (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), true);
					if (qFilterByLineType != null) {
						// Only the first QFilter from the line-type lookup is inspected. When its
						// value is non-null and not equal to 1, it is bound as the parameter of an
						// inner join on t_bd_mtsserviceattribute, keeping only materials whose
						// master has that service attribute.
						Object value = qFilterByLineType[0].getValue();
						if (!(value == null) && !value.equals(1)) {
							String leftJoinStr = "INNER JOIN t_bd_mtsserviceattribute mst ON mst.fid = bd_materialinventoryinfo.fmasterid AND mst.fbasedataid = ? ";
							qFilter.and(QFilter.joinSQL("bd_materialinventoryinfo", leftJoinStr, new Object[] { value }));
						}
					}
					String bizCategory = bizType.getString("bizcategory");
					String domain = bizType.getString("domain");
					// 业务领域为6时只显示启用VMI的物料
					if ("6".equals(domain)) {
						qFilter.and(MASTERID_ENABLEVMI, "=", Boolean.TRUE);
					} else { // 业务类别过滤物料
						// For any other domain, the biz category is mapped to material types. An
						// empty list adds no material-type condition.
						List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
						if (materialTypes.size() != 0) {
							qFilter.and("masterid.materialtype", "in", materialTypes);
						}
					}
				}
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * 批号特殊过滤
	 * 
	 * @param e
	 * @param fieldKey
	 */
	public void beforeSelectLot(BeforeF7SelectEvent e, String fieldKey) {
		IDataModel model = getModel();
		DynamicObject bill = model.getDataEntity();
		// Passes the bill, the current billentry row and the path "billentry." plus the field key
		// to LotMainFileHelper, together with the event.
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);

		String lotidField = "billentry." + fieldKey;
		LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
	}

	public void beforeSelectBiztype(BeforeF7SelectEvent e) {
		// A missing bill type throws before the picker opens. Otherwise biz types are limited to
		// those BizTypeHelper links to the bill type for this form, and a null result leaves the
		// list unfiltered.
		DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入单据类型。",
					"TransBillCommonBeforeF7SelectListener_0", "scmc-im-formplugin", new Object[0]));
		}

		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String formid = getModel().getDataEntityType().getName();
		List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formid);
		if (bizTypeIds != null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
		}
	}

	/**
	 * 根据业务类型过滤出服务属性为物料的行类型
	 */
	private void beforeLineType(BeforeF7SelectEvent e, String formId) {
		// Starts from the line types mapped to the bill's biz type. It then drops any id missing
		// from the bd_linetype cache and any whose service attribute entity number is not
		// bd_material.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject bizType = (DynamicObject) (DynamicObject) getModel().getValue("biztype");

		List<Long> bizTypes = new ArrayList<>(16);
		List<Long> lineTypes = new ArrayList<>(16);
		if (bizType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入业务类型。",
					"ApplyBillBeforeF7SelectListener_2", "scmc-im-formplugin", new Object[0]));
		}
		bizTypes.add(bizType.getLong("id"));
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);

		// If the helper returns no mapping, lineTypes stays the empty list created above and the
		// final in-filter receives no ids.
		if (lineTypeByBillType.size() != 0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
			// The id list is the value of the first QFilter in the biz type's LineTypeParam, cast
			// to a List of Long.
			lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
			if(lineTypes != null) {
				Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
						"bd_linetype",
						new QFilter("id", "in", lineTypes).toArray());
				DynamicObject lineType;
				DynamicObject entity;
				String entityNum;
				// Iterator.remove lets ids be dropped during the walk without a
				// ConcurrentModificationException.
				for (Iterator<Long> iterator = lineTypes.iterator();iterator.hasNext();) {
					lineType = dynamicObjectMap.get(iterator.next());
					if(lineType == null) {
						iterator.remove();
						continue;
					}
					entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
					entityNum = entity.getString("number");
					if (!"bd_material".equals(entityNum)) {
						iterator.remove();
					}
				}
			}

		}

		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
	}

	/**
	 * 获取库存组织包含的货主
	 * 
	 * @param org
	 */
	public ArrayList<Object> getOwnerList(DynamicObject org) {
		// Always returns a new list, empty for a null org. Otherwise it holds the OwnerHelper
		// owners followed by the company id from OrgHelper when a company map comes back. Example:
		// owners [11, 12] and company 10 give [11, 12, 10].
		ArrayList<Object> array = new ArrayList<>();
		if (!CommonUtils.isNull(org)) {
			Long orgId = (Long) org.getPkValue();
			ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
			array.addAll(ownerArray);
			Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(orgId, false, true);
			Object settleOrgId = null;
			if (companyByOrg != null) {
				settleOrgId = companyByOrg.get("id");
				array.add(settleOrgId);
			}
		}
		return array;
	}

}
