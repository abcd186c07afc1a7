/*
 * Drives the inventory bill list page by guarding toolbar actions, trimming what the list loads,
 * and shaping the filter panel and query conditions. Before a toolbar click it blocks copying a
 * charge-off bill, and blocks creating a bill when the one selected main organization is disabled.
 * When the list loads, select-all fetches only primary keys, and material names are filled in for
 * ordinary page loads. Filter setup limits organization choices to permitted, started inventory
 * organizations, and each query gets operator-group, warehouse-isolation and optional VMI
 * conditions.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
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
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ImBillListPlugin extends AbstractListPlugin {

    @SdkDeprecated
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // The charge-off check runs only when exactly one row is selected, so with zero or several
        // rows the copy goes ahead unchecked; only the "ischargeoff" field is loaded for the
        // decision.
        if ("tblcopy".equals(itemKey) && pks.length == 1) {
            //复制按钮，判断是否是冲销单
            String entityName = billList.getEntityType().getName();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks[0], entityName, "ischargeoff");
            boolean isCaBill = bill.getBoolean("ischargeoff");
            if (isCaBill) {
                // 提示不允许复制
                this.getView().showTipNotification(ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin"));
                // Cancelling the event stops the platform's copy action after the tip is shown.
                evt.setCancel(true);
            }
        } else if ("tblnew".equals(itemKey)) {
            // The disabled-organization check applies only when exactly one main organization is
            // selected; with none or several, creation is not blocked here.
            List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
            if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
                Long mainOrgId = selectedMainOrgIds.get(0);
                DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable", new QFilter[]{new QFilter("id", "=", mainOrgId)});
                if (!mainOrg.getBoolean("enable")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin"));
                    evt.setCancel(true);
                }
            }
        }

    }

    /**
     * Returning true from isOnlyPK4SelectedAllRows makes select-all collect just primary keys
     * instead of full rows; the provider is placed on the args before the base handler runs.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //设置点击全选时，只返回主键数据到listDataProvider中
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        BillList billList = this.getControl("billlistap");
        String formId = (billList.getEntityType()).getName();
        // Adjustment, assembly and disassembly bills never get material names filled here.
        if (!("im_adjustbill".equals(formId) || "im_assembbill".equals(formId) || "im_disassemblebill".equals(formId))) {
            // Select-all state is skipped, which matches the provider above returning keys only
            // for that case.
            if (!billList.getEntryState().isSelectAllRows()) {
                MaterialNameProvider.setMaterialName(e.getPageData());
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //设置业务日期必填
        BillList billList = this.getControl("billlistap");
        String entityName = (billList.getEntityType()).getName();
        // The book date filter is made mandatory before the organization choices are built.
        InvBillHelper.setBookDateMustByListPlugin(args, entityName);

        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(entityName, this.getView().getFormShowParameter().getAppId());
        // An empty permission list only raises an error; setup still continues, and the else
        // branch then empties the organization choices.
        if (permissionOrgs.isEmpty()) {
            this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_USE_INVORG()));
        }
        List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
        if (orgItem != null && orgItem.size() != 0) {
            List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                if (commonFilterColumn.getFieldName().equals("org.name")) {
                    // When the list was opened by a link query carrying bill ids, the organization
                    // default is cleared instead, so the linked bills are not narrowed by a
                    // default organization, and that column's choices are left untouched.
                    if (!((ListShowParameter) this.getView().getFormShowParameter()).getLinkQueryPkIdCollection().isEmpty()) {
                        commonFilterColumn.setDefaultValue((Object) null);
                        continue;
                    }

                    List<ComboItem> listComItem = commonFilterColumn.getComboItems();
                    listComItem.clear();
                    commonFilterColumn.setComboItems(orgItem);
                    // The first started organization becomes the default, so the list opens
                    // already filtered to it.
                    commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
                }
            }
        } else {
            // Reached when no started organization item exists; the error appears only if some
            // permitted organizations were found, since the empty case was already reported above.
            if (permissionOrgs.size() > 0) {
                this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage((new InvBillErrorCode()).getNO_ENABLED_INV()));
            }

            List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                if (commonFilterColumn.getFieldName().equals("org.name")) {
                    List<ComboItem> listComItem = commonFilterColumn.getComboItems();
                    listComItem.clear();
                    // Only the first "org.name" column is emptied, because the loop breaks on it.
                    break;
                }
            }

        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Organization F7 choices are limited to organizations with an "im_invstart" record in
        // status "B": their org ids form an "in" filter. If no such record exists, no filter is
        // added and the F7 is unrestricted.
        if (args.getFieldName().equals("org.id")) {
            QFilter qFilter = new QFilter("startstatus", "=", "B");
            Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate", new QFilter[]{qFilter});
            if (null != tempInvAcc && !tempInvAcc.isEmpty()) {
                List<Long> orgDOs = new ArrayList<>(tempInvAcc.size());
                for (DynamicObject orgObj : tempInvAcc.values()) {
                    orgDOs.add(orgObj.getLong("org.id"));
                }

                QFilter orgIdFilter = new QFilter("id", "in", orgDOs);
                args.addCustomQFilter(orgIdFilter);
            }
        }

        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList billList = this.getControl("billlistap");
        String entityName = (billList.getEntityType()).getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Both helpers receive the selected main organization ids and the entity name, so
        // operator-group and warehouse restrictions follow the organizations chosen in the filter
        // panel.
        OperatorGroupHelper.setOperatorGroupFilter(appId, e, this.getSelectedMainOrgIds(), entityName);
        WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId, e, this.getSelectedMainOrgIds(), entityName);
        // The VMI condition is applied last, after the base and helper filters.
        this.setVMIFilter(e);
    }

    private void setVMIFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object onlyShowStr = customParams.get("onlyShowVMI");
        if (customParams.containsKey("onlyShowVMI")
                && Boolean.parseBoolean(onlyShowStr.toString())) {
            QFilter qFilter = new QFilter("biztype.domain", "=", "6");
            // The two conditions are joined with or, so a bill matches by its business type domain
            // or by any entry's out-inventory type number; the combined filter is then added to
            // the query's existing filters.
            qFilter.or(new QFilter("billentry.outinvtype.number", "=", "113"));

            e.getQFilters().add(qFilter);
        }
    }
}
