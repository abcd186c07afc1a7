/*
 * Sets up the stock-count bill list: it limits and defaults the organization filter, trims the
 * list query, guards the new button and opens the related count schemes. filterContainerInit and
 * setFilter both read the optional "org" show parameter and the page-cache value isinitopen, and
 * together these decide the default organizations and which query filter is dropped. itemClick
 * turns the selected bills into their schemes and organizations, then opens the scheme list in a
 * new main tab with that organization set passed under the same "org" key.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class InvCountBillListPlugin extends AbstractListPlugin {

	/**
	 * 组织自定义参数名
	 */
	private final static String Cust_ORG = "org";

	/**
	 * 在过滤面板设下一个默认值
	 * 
	 * @param args
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 获取传入的组织参数
		Object org = this.getView().getFormShowParameter().getCustomParam(Cust_ORG);

		// 初始化界面控件
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		// The list control keyed billlistap supplies the entity name, so permitted organizations
		// are looked up for whatever bill form this list shows within the current app.
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formId,
				this.getView().getFormShowParameter().getAppId());
		// Both early returns show an error and leave the organization filter column with its
		// configured options and no new default.
		if (permissionOrgs == null || permissionOrgs.isEmpty()) {
			this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
			return;
		}
		// 有权限且已启用库存的组织
		List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
		if (orgItem == null || orgItem.size() == 0) {
			this.getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			return;
		}
		for (FilterColumn filterColumn : filterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			// Only the column on org.name is changed; every other common filter column keeps its
			// setup.
			if ("org.name".equals(commonFilterColumn.getFieldName())) {

				// 上面是下拉控件的内容，先取出来，然后替换成过滤后的选项
				List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
				listcomitem.clear();
				commonFilterColumn.setComboItems(orgItem);
				// Passed organization ids become the defaults only while the page cache has no
				// isinitopen value; otherwise, or with no "org" parameter, the first allowed item
				// is the default, e.g. options [A, B] default to A.
				if (org != null && getPageCache().get("isinitopen") == null) {
					List<Object> orgIdList = (List<Object>) org;
					commonFilterColumn.setDefaultValues(orgIdList.stream().map(Object::toString).toArray());
				} else {
					commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
				}
			}
		}
	}

	/**
	 * 通过业务事件拦截列表插件的查询
	 */
	@Override
	public void setFilter(SetFilterEvent e) {

		// 获取传入的组织参数
		Object org = this.getView().getFormShowParameter().getCustomParam(Cust_ORG);
		String isinitopen = getPageCache().get("isinitopen");
		// Filters are trimmed only when the list was opened with an "org" parameter: with no
		// cached isinitopen the business-date filter is removed, otherwise the scheme filter is.
		// Removing through the iterator avoids a ConcurrentModificationException.
		if (org != null) {
			List<QFilter> listQFilters = e.getQFilters();
			Iterator<QFilter> iterator = listQFilters.iterator();
			if (isinitopen == null) {
				while (iterator.hasNext()) {
					QFilter filter = iterator.next();
					String property = filter.getProperty();
					// 去掉业务日期过滤
					if ("biztime".equals(property))
						iterator.remove();
				}
			} else {
				while (iterator.hasNext()) {
					QFilter filter = iterator.next();
					String property = filter.getProperty();
					// 去掉盘点方案过滤
					if ("schemeid".equals(property))
						iterator.remove();
				}
			}
		}
		// Operator-group and warehouse-isolation filters are added on every query, whether or not
		// an "org" parameter was passed, scoped to the currently selected main organizations.
		BillList billList = (BillList) this.getControl("billlistap");
		String entityName = billList.getEntityType().getName();
		String appId = this.getView().getFormShowParameter().getAppId();
		// 操作员与业务组过滤
		OperatorGroupHelper.setOperatorGroupFilter(appId, e, this.getSelectedMainOrgIds(), entityName);
		// 仓库隔离
		WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId, e, this.getSelectedMainOrgIds(), entityName);
	}

	/**
	 * 通过业务事件拦截列表插件新增按钮
	 */

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		String key = evt.getItemKey();
		if ("tblnew".equals(key)) {
			List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
			// The enabled check runs only when exactly one main organization is selected; with
			// none or several, the new action goes ahead without it.
			if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
				Long mainOrgId = selectedMainOrgIds.get(0);
				DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
						"enable", new QFilter[] { new QFilter("id", "=", mainOrgId) });
				if (!mainOrg.getBoolean("enable")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin", new Object[0]));
					// Cancelling the event stops the new-bill action after the tip is shown.
					evt.setCancel(true);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		// 通过盘点单查询盘点方案
		if ("queryinvcountscheme".equalsIgnoreCase(itemKey)) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// With no selected rows a tip is shown and nothing is queried or opened.
			if (null == selectedRows || selectedRows.size() < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvCountBillListPlugin_0",
						"scmc-im-formplugin", new Object[0]));
				return;
			}
			List<Object> billIds = new ArrayList<>(selectedRows.size());
			for (int i = 0; i < selectedRows.size(); i++) {
				ListSelectedRow listSelectedRow = selectedRows.get(i);
				Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
				billIds.add(primaryKeyValue);
			}
			// 获取方案id
			Set<Long> schemeIds = new HashSet<>(16);
			Set<Long> orgIds = new HashSet<>(16);

			DataSet invCountBills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invcountbill",
					"schemeid", new QFilter("id", "in", billIds).toArray(), null);
			for (Row row : invCountBills) {
				long schemeId = row.getLong("schemeid");
				schemeIds.add(schemeId);
			}
			// Each DataSet is closed once it has been read, which releases the query result.
			invCountBills.close();

			// The second query maps the collected schemes to their organizations, which become the
			// "org" parameter of the opened list.
			DataSet invCountSchemes = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invcountscheme",
					"org", new QFilter("id", "in", schemeIds).toArray(), null);
			for (Row row : invCountSchemes) {
				Long orgId = row.getLong("org");
				orgIds.add(orgId);
			}
			invCountSchemes.close();

			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("im_invcountscheme");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 过滤组织
			listShowParameter.setCustomParam(InvCountBillListPlugin.Cust_ORG, orgIds);
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			// The opened list is restricted to exactly the schemes referenced by the selected
			// bills.
			QFilter qFilter = new QFilter("id", "in", schemeIds);
			listFilterParameter.setFilter(qFilter);
			listShowParameter.setListFilterParameter(listFilterParameter);
			this.getView().showForm(listShowParameter);
		}
	}
}
