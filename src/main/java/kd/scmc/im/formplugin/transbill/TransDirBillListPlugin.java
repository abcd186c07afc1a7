/*
 * A list plugin for the stock-bill list control billlistap, which changes its behaviour by the
 * entity name of the bound list, so one class serves several bill types. It blocks copying a
 * write-off bill and creating a bill under a disabled main org. It limits organization filter
 * choices and F7 lookups to permitted, started inventory orgs and adds operator-group and
 * warehouse data-control filters. It also fills material names into page data and passes
 * business-type skip lists to submit. Every hook reads the entity name again from the list
 * control, so no state is kept between calls.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.MaterialNameProvider;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 直接调拨单列表插件
 *
 */
public class TransDirBillListPlugin extends AbstractListPlugin {
	/**
	 * Cancels a toolbar item through evt.setCancel. Copy (tblcopy) is checked only when exactly
	 * one row is selected, and only the ischargeoff field of that bill is loaded; with zero or
	 * several rows no check is made. New (tblnew) is checked only when exactly one main org is
	 * selected, since with several orgs there is no single org to test.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] pks = selectedRows.getPrimaryKeyValues();
		if("tblcopy".equals(itemKey) && pks.length == 1){
			String entityName = billList.getEntityType().getName();
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks[0], entityName, "ischargeoff");
			boolean isCaBill = bill.getBoolean("ischargeoff");
			if(isCaBill){//冲销单据不允许复制
				this.getView().showTipNotification(ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}else if ("tblnew".equals(itemKey)) {
			List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
			if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
				Long mainOrgId = selectedMainOrgIds.get(0);
				// Reads only the org's enable flag from the cache; a false value shows a tip and
				// stops creation.
				DynamicObject  mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable", new QFilter[] {new QFilter("id", "=", mainOrgId)});
				if(!mainOrg.getBoolean("enable")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin", new Object[0]));
					evt.setCancel(true);
				}
			}
		}
	}
	/**
	 * For im_initbill lists, puts in a data provider whose isOnlyPK4SelectedAllRows returns true;
	 * other bill types keep the default provider. The replacement is set before the super call
	 * runs.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		if("im_initbill".equals(formId)){
			args.setListDataProvider(new ListDataProvider() {
			    @Override
			    protected boolean isOnlyPK4SelectedAllRows() {
			        return true;
			    }
			}); 
		}
		super.beforeCreateListDataProvider(args);
	}

	/**
	 * Material names are filled into the page data for every bill type except im_initbill, and
	 * only when the user has not chosen select-all rows.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		if(!"im_initbill".equals(formId)){
			if(!billList.getEntryState().isSelectAllRows()){
				MaterialNameProvider.setMaterialName(e.getPageData());
				return;
			}
		}
	}

	/**
	 * Builds the org filter columns from the orgs the user has permission for in this app. When
	 * there are no permitted orgs, or none of them is a started inventory org, an error
	 * notification is shown and the columns stay unchanged.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		InvBillHelper.setBookDateMustByListPlugin(args, formId);
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formId,this.getView().getFormShowParameter().getAppId());
		if (permissionOrgs != null && !permissionOrgs.isEmpty()) {
			List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
			if (orgItem != null && !orgItem.isEmpty()) {
				// Each common column is cast to CommonFilterColumn; the in-org and out-org name
				// columns both get the same item list.
				for (FilterColumn filterColumn : filterColumns) {
					CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
					String fieldName = commonFilterColumn.getFieldName();
					if ("org.name".equals(fieldName) || "outorg.name".equals(fieldName)) {
						List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
						listcomitem.clear();
						commonFilterColumn.setComboItems(orgItem);
						// When the list is opened by a linked query with given primary keys, no
						// default org is set, so the filter does not hide the linked bills;
						// otherwise the first permitted org becomes the default.
						if (!((ListShowParameter) this.getView().getFormShowParameter()).getLinkQueryPkIdCollection()
								.isEmpty()) {
							commonFilterColumn.setDefaultValue(null);
						} else if (!CommonUtils.isNull(orgItem)) {
							commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
						}
					} else if (isFilterCloseAcctBizTime(commonFilterColumn.getFieldName())) {
						commonFilterColumn.setDefaultValue(null);
					}
					if ("org.name".equals(fieldName)) {
						commonFilterColumn.setDefaultValue(null);
					}
				}
			} else {
				this.getView().showErrorNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			}
		} else {
			this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
		}
	}

	/**
	 * True only when the parent form is im_closeaccount and the field is biztime; a null parent
	 * form id or field name gives false.
	 */
	protected boolean isFilterCloseAcctBizTime(String fieldName) {
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		return parentFormId != null && fieldName != null && parentFormId.equals("im_closeaccount") == true
				&& fieldName.equals("biztime") == true;
	}
	/**
	 * Adds the operator-group filter for every list, then the warehouse data-control filter unless
	 * the check below returns early.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		BillList billList = (BillList) this.getControl("billlistap");
		String entityName = billList.getEntityType().getName();
		
		//操作员组过滤
		String appId = this.getView().getFormShowParameter().getAppId();
		OperatorGroupHelper.setOperatorGroupFilter(appId,e,this.getSelectedMainOrgIds(),entityName);
		// For im_transoutbill lists, the view two levels up (the parent of the parent page) is
		// fetched without plugins. If its page cache holds drawfromstepin equal to "true", the
		// method returns before the warehouse filter is added. A missing view at either level
		// means the filter is still applied.
		if("im_transoutbill".equals(entityName)) {
			IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			if(parentView != null) {
				parentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
				if(parentView!= null && parentView.getPageCache() != null && "true".equals(parentView.getPageCache().get("drawfromstepin"))) {//单据有分步引单
					return;
				}
			}
		}
		//数据控制  仓库
		WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId,e,this.getSelectedMainOrgIds(),entityName);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		// The org.id picker is limited to permitted, started inventory orgs for this form and app;
		// a null or empty result adds no filter, so the picker stays unrestricted.
		if (args.getFieldName().equals("org.id")) {
			Object[] orgIds = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId, this.getView().getFormShowParameter().getAppId());
			if (null != orgIds && orgIds.length > 0) {
				QFilter orgIdFilter = new QFilter("id", "in", orgIds);
				args.addCustomQFilter(orgIdFilter);
			}
		} else if (args.getFieldName().equals("outorg.id")) {
			// The out-org picker is limited to the orgs of im_invstart records whose startstatus
			// is "B", across all orgs and not only permitted ones. The same org id may be
			// collected more than once, which the in filter accepts.
			QFilter qFilter = new QFilter("startstatus", "=", "B");
			Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart","id,org,startdate",new QFilter[] { qFilter });
			if (null != tempInvAcc && !tempInvAcc.isEmpty()) {
				List<Long> orgDOs = new ArrayList<>(tempInvAcc.size());
				for (DynamicObject orgObj : tempInvAcc.values()) {
					orgDOs.add(orgObj.getLong("org.id"));
				}
				QFilter orgIdFilter = new QFilter("id", "in", orgDOs);
				args.addCustomQFilter(orgIdFilter);
			}
		}
	}
	/**
	 * Only submit is handled. For im_otherinbill and im_otheroutbill lists, the listed business
	 * type ids are serialized to a JSON array and set as option variables together with the field
	 * name biztype, which the code's own comment marks as types not to be checked.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = FormUtils.getOpKey(args);
		if ("submit".equals(opKey)) {
			BillList billList = (BillList) this.getControl("billlistap");
			String formId = billList.getEntityType().getName();
			FormOperate operate = (FormOperate)args.getSource();
			if ("im_otherinbill".equals(formId)) {// 这些业务类型不做校验
				List<Long> list = Arrays.asList(688865344802319360L,1037687972641726464L);
				operate.getOption().setVariableValue("notcheck_others_biztype",SerializationUtils.toJsonString(list));
				operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
			}
			
			if ("im_otheroutbill".equals(formId)) {// 这些业务类型不做校验
				List<Long> list = Arrays.asList(688865858117916672L,1037688326724870144L);
				operate.getOption().setVariableValue("notcheck_others_biztype",SerializationUtils.toJsonString(list));
				operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
			}
		}
	}
}
