/*
 * Shared list plugin for inventory bills that adjusts list loading, toolbar clicks, the filter
 * panel and the submit operation. When all rows are selected, the data provider loads only primary
 * keys, and beforePackageData then skips filling material names. Copy is blocked for charge-off
 * bills, and New is blocked when the one selected main organization is disabled. The filter panel
 * is filled with the inventory organizations the user may use. setFilter adds operator group and
 * warehouse filters from the selected main organizations, except for transfer-out lists opened
 * under a page flagged drawfromstepin.
 */
package kd.scmc.im.formplugin.tpl;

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

public class BillTplListPlugin extends AbstractListPlugin{
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		// Initial bills and select-all loads skip material names, since select-all loads carry
		// only primary keys (see beforeCreateListDataProvider).
		if (!"im_initbill".equals(formId) && !billList.getEntryState().isSelectAllRows()) {
		    MaterialNameProvider.setMaterialName(e.getPageData());
		}
	}


	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] pks = selectedRows.getPrimaryKeyValues();
		// The charge-off check runs only when exactly one row is selected; with none or several,
		// the copy goes on unchecked.
		if ("tblcopy".equals(itemKey) && pks.length == 1) {
			// 获取列表上看到的单据
			String entityName = billList.getEntityType().getName();
			// Only ischargeoff is loaded, which is all the check needs.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks[0], entityName, "ischargeoff");
			boolean isCaBill = bill.getBoolean("ischargeoff");
			if (isCaBill) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33",
								"scmc-im-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		} else if ("tblnew".equals(itemKey)) {
			List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
			// The check applies only when exactly one main organization is selected.
			if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
				Long mainOrgId = selectedMainOrgIds.get(0);

				DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable",
						new QFilter[] { new QFilter("id", "=", mainOrgId ) });

				if (!mainOrg.getBoolean("enable")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。",
							"ImBillListPlugin_1", "scmc-im-formplugin", new Object[] { }));
					evt.setCancel(true);
				}
			}
		}
	}

	/**
	 * 全选行时只取主键.
	 * @param args BeforeCreateListDataProviderArgs
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Anonymous provider whose override makes a select-all fetch only primary keys instead of
		// full rows.
		args.setListDataProvider(new ListDataProvider() {
			
			@Override
			protected boolean isOnlyPK4SelectedAllRows() {
				return true;
			}
		});
		super.beforeCreateListDataProvider(args);
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 查询区
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		InvBillHelper.setBookDateMustByListPlugin(args, formId);
		// 获取有权限的库存组织
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formId,
				this.getView().getFormShowParameter().getAppId());
		// 没有可用库存组织（无权限或尚未启用库存组织）
		if (permissionOrgs == null || permissionOrgs.isEmpty()) {
			// Returning here leaves the organization filter columns with their configured items
			// and defaults.
			this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
			return;
		}
		// 设置默认库存组织过滤字段
		List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
		if(orgItem != null && !orgItem.isEmpty()) {
            // 遍历通用过滤字段，设置组织下拉项及默认值
            for (FilterColumn filterColumn : filterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("org.name".equals(fieldName) || "outorg.name".equals(fieldName)) {
                    List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(orgItem);
                    // A list opened by link query gets no default organization, so the linked
                    // bills are not narrowed by it. Otherwise the first permitted organization
                    // becomes the default.
                    if(!((ListShowParameter)this.getView().getFormShowParameter()).getLinkQueryPkIdCollection().isEmpty()) {
                        commonFilterColumn.setDefaultValue(null);
                    }else if (!CommonUtils.isNull(orgItem)) {
                        commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
                    }
                } else if (isFilterCloseAcctBizTime(commonFilterColumn.getFieldName())) {
                    commonFilterColumn.setDefaultValue(null);
                }
                // 直接调拨单的库存组织、调入单的调出组织不带默认值
                if (("im_transdirbill".equals(formId) && "org.name".equals(fieldName)) ||
                        ("im_transinbill".equals(formId) && "outorg.name".equals(fieldName))) {
                    // Runs after the defaults set above, so it overrides the first-organization
                    // default for these columns.
                    commonFilterColumn.setDefaultValue(null);
                }
            }
        }else{
			// Permitted organizations exist but no filter items came back, so this error differs
			// from the one shown above.
			this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
        }
	}
	
	/**
	 * <p>
	 * 是否为从关账界面打开时的业务日期过滤字段
	 *
	 * </p>
	 * 
	 * @param fieldName
	 *            字段名
	 * @return boolean
	 */
	protected boolean isFilterCloseAcctBizTime(String fieldName) {
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		// Null-safe: true only when the list's parent form is im_closeaccount and the field is
		// biztime.
		return parentFormId != null && fieldName != null && parentFormId.equals("im_closeaccount") && fieldName.equals("biztime");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		BillList billList = (BillList) this.getControl("billlistap");
		String entityName = billList.getEntityType().getName();
		if("im_transoutbill".equals(entityName)){
			//获取上级表单视图
	    	IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
	    	if(parentView != null){
		    	parentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
	    		if(parentView != null && parentView.getPageCache() != null && "true".equals(parentView.getPageCache().get("drawfromstepin"))){
	    			return;
	    		}
			}
		}
		String appId = this.getView().getFormShowParameter().getAppId();
		// Reached for every list except the skipped transfer-out case, and each helper reads the
		// selected main organization ids again.
		OperatorGroupHelper.setOperatorGroupFilter(appId, e, this.getSelectedMainOrgIds(), entityName);
		WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId, e, this.getSelectedMainOrgIds(), entityName);
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Limits the organization picker to organizations with an im_invstart record whose
		// startstatus is B. If no such record exists, no filter is added and the picker stays
		// unrestricted.
		if (args.getFieldName().equals("org.id")) {
			QFilter qFilter  = new QFilter("startstatus", "=", "B");
			
			Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart",
					"id,org,startdate", new QFilter[] { qFilter });
			
			if (null != tempInvAcc && !tempInvAcc.isEmpty()) {

				List<Long> orgDOs = new ArrayList<>(tempInvAcc.size());
				for (DynamicObject orgObj : tempInvAcc.values()) {
					// Each start record holds its org, so org.id gives the organization id
					// collected for the in filter.
					orgDOs.add(orgObj.getLong("org.id"));
				}
				QFilter orgIdFilter = new QFilter("id", "in", orgDOs);
				args.addCustomQFilter(orgIdFilter);
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = FormUtils.getOpKey(args);
		
		// Only submit is changed, and only for other-in and other-out bills.
		if("submit".equals(opKey)){
			BillList billList = (BillList) this.getControl("billlistap");
			String formId = billList.getEntityType().getName();
			FormOperate operate = (FormOperate) args.getSource();
			if("im_otherinbill".equals(formId)){
				// Two fixed business type ids are passed as a JSON list under
				// notcheck_others_biztype, with biztype given as the field name in
				// notcheck_others_biztypename.
				List<Long> list = Arrays.asList(688865344802319360L, 1037687972641726464L);
				operate.getOption().setVariableValue("notcheck_others_biztype", SerializationUtils.toJsonString(list));
				operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
			}
			if("im_otheroutbill".equals(formId)){
				// Same option variables as above, with the out bill's own pair of business type
				// ids.
				List<Long> list = Arrays.asList(688865858117916672L, 1037688326724870144L);
				operate.getOption().setVariableValue("notcheck_others_biztype", SerializationUtils.toJsonString(list));
				operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
			}
		}
		
	}
}
