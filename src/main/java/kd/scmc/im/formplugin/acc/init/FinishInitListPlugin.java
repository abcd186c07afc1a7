/*
 * Backs a list of warehouse setup records with startstatus B, where users finish or reverse
 * inventory initialization. When the filter panel opens, the org filter is limited to permitted,
 * started inventory orgs and the chosen org id is kept in the page cache under "org.id"; search
 * clicks update that entry. A toolbar click loads the selected setups and checks per-org
 * permission. It then either opens the im_init_exe modal for the current row or org, or runs the
 * batch helper directly and shows the combined result. Both paths end in a list refresh, the modal
 * one through the close callback.
 */
package kd.scmc.im.formplugin.acc.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.InitExecHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class FinishInitListPlugin extends AbstractListPlugin {
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper
				.getPermissionOrgsByAppId("im_warehousesetup", getView().getFormShowParameter().getAppId());
		// Only a notification is shown here; the method goes on to build the org items.
		if (permissionOrgs == null || permissionOrgs.isEmpty()) {
			getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));

		}
		List<ComboItem> orgItem =
				NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
		// No usable org items removes every common filter column. The "no enabled inventory"
		// message appears only when permitted orgs exist, so it is not shown on top of the "no
		// inventory org" message.
		if (CommonUtils.isNull(orgItem)) {
			filterColumns.clear();
			if (permissionOrgs != null && permissionOrgs.size() > 0)
				getView().showErrorNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
		}
		for (final FilterColumn filterColumn : filterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			// For the org column, the permitted orgs replace the existing combo items and the
			// first one becomes the default.
			if (commonFilterColumn.getFieldName().equals("org.number")) {
				List<ComboItem> listcomitem = (List<ComboItem>) commonFilterColumn.getComboItems();
				listcomitem.clear();
				commonFilterColumn.setComboItems(orgItem);
				commonFilterColumn.setDefaultValue(orgItem.get(0).getValue());
				// Caches the default org so showInitForm still has an org when no list row is
				// selected.
				this.getPageCache().put("org.id", orgItem.get(0).getValue());
			}
		}
	}

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Adds the startstatus B filter; rows are sorted newest biztime first, with ties broken by
		// billno descending.
		e.getQFilters().add(new QFilter("startstatus", "=", "B"));
		e.setOrderBy("biztime desc,billno desc");
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Each custom filter entry maps "FieldName" and "Value" to lists; only the first element
		// of each is read.
		List<Map<String, List<Object>>> customfilter =
				(List<Map<String, List<Object>>>) args.getSearchClickEvent().getFilterValues().get("customfilter");
		if (customfilter != null) {
			for (Map<String, List<Object>> filteritem : customfilter) {
				String filterName = filteritem.get("FieldName").get(0).toString();
				if ("org.id".equals(filterName)) {
					List<Object> orgList = filteritem.get("Value");
					// An empty or blank value clears the cached org, so showInitForm falls back to
					// the default inventory org.
					if (orgList.isEmpty() || "".equals(orgList.get(0).toString())) {
						this.getPageCache().put("org.id", null);
					} else {
						this.getPageCache().put("org.id", orgList.get(0).toString());
					}
				}
			}
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] {"bar_init", "bar_uninit", "bar_batchinit", "bar_batchuninit"});
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The selection is loaded for every click, before the key is checked.
		Map<Object, DynamicObject> selectedInitRows = this.getSelectedInitRows();
		// Lowercases with an English locale so the keys match whatever the default locale is.
		switch (key.toLowerCase(Locale.ENGLISH)) {
			case "bar_init":
				// The single buttons open the dialog for one row or org, while the batch buttons
				// call processInit on every selected setup; both use the "init" or "uninit" exec
				// id.
				if (checkFinishInitPerm("init", selectedInitRows)) {
					this.showInitForm("init");
				}
				break;
			case "bar_uninit":
				if (checkFinishInitPerm("uninit", selectedInitRows)) {
					this.showInitForm("uninit");
				}
				break;
			case "bar_batchinit":
				if (checkFinishInitPerm("init", selectedInitRows)) {
					this.processInit("init",  selectedInitRows);
				}
				break;
			case "bar_batchuninit":
				if (checkFinishInitPerm("uninit", selectedInitRows)) {
					this.processInit("uninit",  selectedInitRows);
				}
				break;
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Refreshes on any child form closing, whatever the callback action id.
		this.getView().invokeOperation("refresh");
	}

	private Map<Object, DynamicObject> getSelectedInitRows() {
		BillList list = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection initInfo = list.getSelectedRows();
		if (initInfo == null) {
			return new HashMap<>();
		}
		// Collects the non-null primary keys into a set, so a key selected twice is loaded once.
		Set<Object> initPks = new HashSet<>(initInfo.size());
		for (ListSelectedRow listSelectedRow : initInfo) {
			Object pkValue = listSelectedRow.getPrimaryKeyValue();
			if (pkValue == null) {
				continue;
			}
			initPks.add(pkValue);
		}
		Map<Object, DynamicObject> initCollection =
				BusinessDataServiceHelper.loadFromCache(initPks.toArray(), "im_warehousesetup");
		return initCollection;
	}

	private void processInit(String execId, Map<Object, DynamicObject> initCollection) {
		if (initCollection.isEmpty()) {
			return;
		}
		// Groups warehouse ids by org id, skipping setups missing either. Example: (org 1, wh A),
		// (org 1, wh B), (org 2, wh C) gives {1: [A, B], 2: [C]}.
		Map<String, List<String>> orgToWhsMapping = new HashMap<>(initCollection.size());
		for (Map.Entry<Object, DynamicObject> entry : initCollection.entrySet()) {
			DynamicObject initObj = entry.getValue();
			Object org = initObj.get("org");
			Object warehouse = initObj.get("warehouse");
			if (org == null || warehouse == null) {
				continue;
			}
			String orgId = ((DynamicObject) org).getString("id");
			String warehouseId = ((DynamicObject) warehouse).getString("id");
			List<String> warehouseIds = orgToWhsMapping.computeIfAbsent(orgId, k -> new ArrayList<>());
			warehouseIds.add(warehouseId);
		}
		JSONArray result = InitExecHelper.batchInitExecute(orgToWhsMapping, execId, "2");
		// An empty result array ends the method with no notification and no refresh.
		if (result.size() == 0) {
			return;
		}
		JSONObject[] jsonObjects = result.toArray(new JSONObject[0]);
		StringBuilder msg = new StringBuilder();
		for (JSONObject jsonObject : jsonObjects) {
			if (!jsonObject.getBoolean("isSuccess")) {
				String initError = ResManager.loadKDString("存在未审核的初始库存单。","FinishInitListPlugin_5", "scmc-im-formplugin");
				String errStr = jsonObject.getString("errorMessage");
				// An error that contains the localized "unapproved initial inventory bill" text is
				// replaced by a message naming the warehouse.
				if (errStr.contains(initError)) {
					Object warehouseName = jsonObject.get("warehousename");
					errStr = String.format(ResManager.loadKDString("操作失败，仓库“%s”存在未审核的初始库存单。"
							,"FinishInitListPlugin_6", "scmc-im-formplugin"), warehouseName);
				}
				// Keeps only the text after the last comma. Example: "a,b" gives "b"; with no
				// comma, lastIndexOf returns -1 and the whole message is kept.
				msg.append(errStr.substring(errStr.lastIndexOf(",") + 1));
				msg.append("\n");
			}
		}
		// The success message is shown only when no entry reported a failure; otherwise all
		// failure lines are shown together.
		if (msg.length() == 0) {
			if ("init".equals(execId)) {
				getView().showSuccessNotification(ResManager.loadKDString("结束初始化成功。", "InitExecPlugin_1", "scmc-im-formplugin"));
			}else {
				getView().showSuccessNotification(ResManager.loadKDString("反初始化成功。", "InitExecPlugin_3", "scmc-im-formplugin"));
			}
		} else {
			getView().showErrorNotification(msg.toString());
		}
		getView().invokeOperation("refresh");
	}

	private void showInitForm(String execId) {

		FormShowParameter parameter = new FormShowParameter();
		BillList list = (BillList) getView().getControl("billlistap");
		// Uses only the current row, not the whole selection; it supplies both the org and the
		// warehouse.
		ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
		long orgId = 0;
		long whid = 0;
		if (initInfo != null) {
			orgId = initInfo.getMainOrgId();
			//获取仓库
			long initId = (long) initInfo.getPrimaryKeyValue();
			DynamicObject initObj = 
					BusinessDataServiceHelper.loadSingle(initId, "im_warehousesetup");
			whid = initObj.getDynamicObject("warehouse").getLong("id");
			if (execId.equals("uninit")) {
				parameter.setCaption(ResManager.loadKDString("反初始化（组织）","FinishInitListPlugin_0", "scmc-im-formplugin"));
			}else {
				parameter.setCaption(ResManager.loadKDString("结束初始化（组织）","FinishInitListPlugin_1", "scmc-im-formplugin"));
			}
		} else {
			// With no current row, the org comes from the cached JSON string, else from the
			// default inventory org, and whid stays 0.
			if (this.getPageCache().get("org.id") != null) {
				String orgIdStr = SerializationUtils
						.fromJsonString((String) this.getPageCache().get("org.id"), String.class);
				orgId = Long.parseLong(orgIdStr);
			} else {
				DynamicObject orgObj =
						NewInvOrgHelper.getDefaultInvOrg("im_warehousesetup", getView().getFormShowParameter().getAppId());
				orgId = orgObj.getLong("id");
			}
			if (execId.equals("uninit")) {
				parameter.setCaption(ResManager.loadKDString("反初始化（组织）","FinishInitListPlugin_0", "scmc-im-formplugin"));
			}else {
				parameter.setCaption(ResManager.loadKDString("结束初始化（组织）","FinishInitListPlugin_1", "scmc-im-formplugin"));
			}
		}
		// The dialog gets orgId, execId and whId as custom parameters; its close reaches
		// closedCallBack, which refreshes the list.
		parameter.setFormId("im_init_exe");
		parameter.setCustomParam("orgId", orgId);
		parameter.setCustomParam("execId", execId);
		parameter.setCustomParam("whId", whid);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
		getView().showForm(parameter);
	}
	
	/**
	 * 首先根据userID校验是否有权限，如果没有，则不弹出表单
	 * @param execId 执行类型（init/uninit）
	 * @param initCollection 选中的仓库档案
	 * @return 是否有权限
	 */
	private boolean checkFinishInitPerm(String execId,
			Map<Object, DynamicObject> initCollection) {
		// An empty selection denies the action with no message.
		if(initCollection.size()==0) {
			return false;
		}
		Set<DynamicObject> orgSet = new HashSet<>(initCollection.size());
		for (Map.Entry<Object, DynamicObject> initEntry : initCollection
				.entrySet()) {
			DynamicObject initEntity = initEntry.getValue();
			Object org = initEntity.get("org");
			if (org == null) {
				continue;
			}
			orgSet.add((DynamicObject) org);
		}
		int permission = 0;
		String userId = RequestContext.get().getUserId();
		//结束初始化权限ID
		String initPermissinId = "4730fc9f000005ae";
		//反初始化权限ID
		String unInitPermissinId = "4730fc9f000006ae";
		String appId = getView().getFormShowParameter().getAppId();
		// One log entry is prepared for the whole check and saved only when a permission check
		// fails.
		OpLogAppInfo appLogInfo = InitExecHelper.getAppLogInfo(execId);
		for (DynamicObject org : orgSet) {
			// "init" (or "batchinit") checks the finish-initialization permission id; any other
			// exec id checks the reverse one.
			if("init".equals(execId)||"batchinit".equals(execId)) {
				permission = PermissionServiceHelper.checkPermission(
						Long.parseLong(userId), "DIM_ORG", org.getLong("id"),
						appId,"im_init_exe", initPermissinId);
				// Any result other than 1 counts as denied. The check stops at the first denied
				// org after saving a log with status "0" and showing the org's name.
				if (permission != 1) {
					String msg = String.format(ResManager.loadKDString("当前用户未授权组织“%s”下结束初始化的权限，请联系系统管理员。",
							"FinishInitListPlugin_7", "scmc-im-formplugin"),org.getLocaleString("name"));
					appLogInfo.setStatus("0");
					appLogInfo.setOpDesc(new MultiLangEnumBridge("当前用户未授权组织“%s”下结束初始化的权限，请联系系统管理员。",
							"FinishInitListPlugin_7", "scmc-im-formplugin"),new String[] {org.getString("name")});
					InitExecHelper.saveApplogInfo(appLogInfo);
					getView().showErrorNotification(msg);
					return false;
				}
			}else {
				permission = PermissionServiceHelper.checkPermission(
						Long.parseLong(userId), "DIM_ORG", org.getLong("id"),
						appId,"im_init_exe", unInitPermissinId);
				if (permission != 1) {
					String msg = String.format(ResManager.loadKDString("当前用户未授权组织“%s”下反初始化的权限，请联系系统管理员。",
							"FinishInitListPlugin_8", "scmc-im-formplugin"),org.getLocaleString("name"));
					appLogInfo.setStatus("0");
					appLogInfo.setOpDesc(new MultiLangEnumBridge("当前用户未授权组织“%s”下反初始化的权限，请联系系统管理员。",
							"FinishInitListPlugin_8", "scmc-im-formplugin"),new String[] {org.getString("name")});
					InitExecHelper.saveApplogInfo(appLogInfo);
					getView().showErrorNotification(msg);
					
					return false;
				}
			}
		}
		// Reached only when every org in the selection passed its permission check.
		return true;
	}
}
