/*
 * Provides the shared form behaviour for inventory transfer bills (direct, transfer-out and
 * transfer-in forms), told apart by the entity's form id. Lookups on org, owner, keeper, warehouse
 * and location fields go to a common F7 listener. Save, submit and audit are blocked while a
 * required org is empty. Field edits recalculate price and amount, reset location fields and
 * refill per-row keepers and owners. dealKeeper and dealOwner are shared by the row-add,
 * data-bind, init and org-change paths; they read the header orgs through the subclass-supplied
 * getTransInOrgKey/getTransOutOrgKey and branch on the transit and transtype values.
 * isPropertyChange gates every propertyChanged call, so suppressed or no-op edits reach no
 * handler.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;

/**
 * 调拨单基类
 */
public abstract class AbstractTransBill extends ImBillEditPlugin {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();

		switch (fieldKey) {

			case "org":
			case "inorg":
			case "outorg":
			case "owner":
			case "outowner":
			case "inowner":
			case "keeper":
			case "inkeepertype":
			case "outkeeper":
			case "warehouse":
			case "outwarehouse":
			case "location":
			case "outlocation": {
				// Each listed key gets a new TransBillCommonBeforeF7SelectListener built on the
				// current view; every other field falls through to the parent's filtering.
				BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(getView());
				listener.beforeF7Select(e);
				break;
			}
			default:
				super.beforeF7Select(e);
				break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		Object op = e.getSource();
		// Only save, submit and audit are checked; any other operation goes straight to the
		// parent.
		if (op instanceof Save || op instanceof Submit || op instanceof Audit) {
			IDataModel model = this.getModel();
			IFormView view = this.getView();
			String formId = this.getModel().getDataEntityType().getName();
			// The out org is "outorg" on the direct bill and "org" on the transfer-out bill. If
			// that first test passes, the else-if checks "org" on any form that has the field,
			// with the in-org message: a direct bill with outorg set but org empty is stopped
			// there.
			if (("im_transdirbill".equals(formId)
					&& model.getValue("outorg") == null)
					|| ("im_transoutbill".equals(formId)
							&& model.getValue("org") == null)) {
				view.showTipNotification(
						ResManager.loadKDString("调出组织不能为空，请选择调出组织。", "AbstractTransBill_1", "scmc-im-formplugin", new Object[0]));
				// Returning after cancel skips super.beforeDoOperation, so the parent's checks do
				// not run for a blocked operation.
				e.setCancel(true);
				return;
			} else if (MetaDataHelper.isExistField(model.getDataEntityType(), "org")
					&& model.getValue("org") == null) {
				view.showTipNotification(
						ResManager.loadKDString("调入组织不能为空，请选择调入组织。", "AbstractTransBill_0", "scmc-im-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		super.beforeDoOperation(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Events rejected here reach neither the handlers below nor the parent.
		if (!isPropertyChange(e)) {
			return;
		}

		String key = e.getProperty().getName();
		// The key is lowercased, so case variants of these field names match. Only qty, qtyunit2nd
		// and invscheme also forward to the parent; price, amount and the other listed keys do
		// not.
		switch (key.toLowerCase(Locale.ENGLISH)) {
			case "warehouse":
				this.changeWarehouse(e, "location");
				break;
			case "outwarehouse":
				this.changeOutWarehouse(e);
				break;
			case "price":
				this.changePrice(e);
				break;
			case "amount":
				this.changeAmount(e);
				break;
			case "qty":
				this.changeQty(e);
				break;
			case "qtyunit2nd":
				this.changeQtyunit2nd(e);
				break;
			case "invscheme":
				this.changeInvScheme(e);
				break;
			case "outkeepertype":
				this.changeOutKeepertype(e);
				break;
			case "keepertype":
				this.changeKeepertype(e);
				break;
			case "outownertype":
				this.changeOutOwnertype(e);
				break;
			case "ownertype":
				this.changeOwnertype(e);
				break;
			case "inlotnumber":
				this.relLotnumberSpace(e);
				break;

			default:
				super.propertyChanged(e);
				break;
		}

	}

	/**
	 * 调入货权变化
	 * 
	 * @param e
	 */
	protected void changeOwnertype(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();
		// Only a switch to "bos_org" refills the owner; other owner types leave the current owner
		// untouched.
		if ("bos_org".equals(newValue)) {
			this.dealOwner("ownertype", index);
		}
	}

	/**
	 * 调出货权变化
	 * 
	 * @param e
	 */
	protected void changeOutOwnertype(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();
		if ("bos_org".equals(newValue)) {
			this.dealOwner("outownertype", index);
		}
	}

	/**
	 * 调入保管者改变
	 * 
	 * @param e
	 */
	protected void changeKeepertype(PropertyChangedArgs e) {

		ChangeData changeSet = e.getChangeSet()[0];
		int index = changeSet.getRowIndex();
		// Unlike the owner handlers, this runs for every new keeper type, including an empty one,
		// which clears the keeper.
		this.dealKeeper("keepertype", index);

	}

	/**
	 * 调出保管者改变
	 * 
	 * @param e
	 */
	protected void changeOutKeepertype(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		int index = changeSet.getRowIndex();
		this.dealKeeper("outkeepertype", index);

	}

	/**
	 * Hook for subclasses; by default the change goes to the parent's handling.
	 */
	protected void changeInvScheme(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	/**
	 * 调出仓库变化
	 * 
	 * @param e
	 */
	protected void changeOutWarehouse(PropertyChangedArgs e) {

		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();
		this.setOutLocationIsEnableByWarehouse((DynamicObject) newValue, index);

	}

	/**
	 * The location key is a parameter so the same warehouse logic can drive another location
	 * field.
	 */
	protected void changeWarehouse(PropertyChangedArgs e, String location) {

		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		int index = changeSet.getRowIndex();
		this.setLocationIsEnableByWarehouse((DynamicObject) newValue, index, location);

	}

	/**
	 * 调入金额变化
	 * 
	 * @param e
	 */
	protected void changeAmount(PropertyChangedArgs e) {
		ChangeData data = e.getChangeSet()[0];
		// Editing amount back-computes price from amount and qty, in the settlescurrency currency.
		this.setPrice(data.getRowIndex());

	}

	/**
	 * 调入数量变化
	 * 
	 * @param e
	 */
	private void changeQty(PropertyChangedArgs e) {
		ChangeData data = e.getChangeSet()[0];
		this.setAmount(data.getRowIndex());
		// Amount is recomputed before the parent handles the quantity change.
		super.propertyChanged(e);
	}

	protected void changePrice(PropertyChangedArgs e) {
		ChangeData data = e.getChangeSet()[0];
		this.setAmount(data.getRowIndex());
	}

	protected void changeQtyunit2nd(PropertyChangedArgs e) {
		// Here the parent runs first, and amount is recomputed afterwards.
		super.propertyChanged(e);
		ChangeData data = e.getChangeSet()[0];
		this.setAmount(data.getRowIndex());
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// When the form was opened with a "matchingrule" custom parameter, new rows get no keeper
		// or owner defaults.
		Object matchingrule = this.getView().getFormShowParameter().getCustomParam("matchingrule");
		if (null != matchingrule) {
			return;
		}
		String entryName = e.getEntryProp().getName();
		// Only billentry rows are filled; for each row both keeper types are handled before both
		// owner types.
		if ("billentry".equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			for (RowDataEntity row : rows) {
				int i = row.getRowIndex();
				this.dealKeeper("keepertype", i);
				this.dealKeeper("outkeepertype", i);
				this.dealOwner("ownertype", i);
				this.dealOwner("outownertype", i);
			}
		}

	}

	/**
	 * 根据入仓库设置仓位动态对象可用
	 * 
	 * @param warehouse
	 * @param rowindex
	 */
	protected void setLocationIsEnableByWarehouse(DynamicObject warehouse, int rowindex, String location) {
		// The location is cleared on every warehouse change, even when the new warehouse has
		// locations, so a location of the old warehouse never stays on the row.
		this.getModel().setValue(location, null, rowindex);
		if (!CommonUtils.isNull(warehouse)) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			// The field is enabled only when the warehouse's isopenlocation flag is set; an empty
			// warehouse disables it.
			this.getView().setEnable(isopenlocation, rowindex, location);
		} else {
			this.getView().setEnable(false, rowindex, location);
		}

	}

	/**
	 * 根据调出仓库设置调出仓位可用
	 * 
	 * @param warehouse
	 * @param rowindex
	 */
	protected void setOutLocationIsEnableByWarehouse(DynamicObject warehouse, int rowindex) {
		// Same rule as setLocationIsEnableByWarehouse, fixed to the outlocation field.
		this.getModel().setValue("outlocation", null, rowindex);
		if (!CommonUtils.isNull(warehouse)) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, rowindex, "outlocation");
		} else {
			this.getView().setEnable(false, rowindex, "outlocation");
		}

	}

	/**
	 * 根据金额计算单价
	 * 
	 * @param index
	 */
	protected void setPrice(int index) {
		// Passes the field keys price, qty, amount and settlescurrency to the parent's
		// calculation.
		this.calPriceByAmountChange(index, "price", "qty",
				"amount", "settlescurrency");
	}

	/**
	 * 根据数量计算金额
	 * 
	 * @param index
	 */
	protected void setAmount(int index) {
		this.calAmonutByQtyChange(index, "price", "qty",
				"amount", "settlescurrency");

	}

	/**
	 * 设置币别
	 * 
	 * @param org
	 */
	protected void setSettleCurrency(DynamicObject org) {
		IDataModel model = this.getModel();
		if (org != null) {
			// A null org, or no currency table for its id, leaves settlescurrency empty; otherwise
			// the table's baseCurrencyID is used.
			Map<String, Long> currencyinfo = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
			if (currencyinfo != null) {
				model.setValue("settlescurrency", currencyinfo.get("baseCurrencyID"));
				return;
			}
		}
		model.setValue("settlescurrency", null);

	}

	/**
	 * 获取币别
	 * 
	 * @return
	 */
	@Override
	public String getCurrencyKey() {
		return "settlescurrency";
	}

	/**
	 * 清空分录中数据
	 * 
	 * @param entryfiledKey
	 */
	protected void clearDTFiled(String entryfiledKey) {
		DynamicObjectCollection appEntry = this.getModel().getEntryEntity("billentry");
		// Returns early when CommonUtils.isNull reports the entry collection as empty; otherwise
		// the field is cleared on every row.
		if (CommonUtils.isNull(appEntry)) {
			return;
		}
		for (int i = 0; i < appEntry.size(); i++) {
			this.getModel().setValue(entryfiledKey, null, i);
		}
	}

	/**
	 * 货权处理
	 * 
	 * @param field
	 * @param rowIndex
	 */
	protected void dealOwner(String field, int rowIndex) {

		// The owner type is read before the switch; org and ownerkey are set only for "ownertype"
		// and "outownertype".
		Object ownerType = this.getModel().getValue(field, rowIndex);
		DynamicObject org = null;
		String ownerkey = null;
		switch (field) {
			case "ownertype":
				org = (DynamicObject) this.getModel().getDataEntity().get(this.getTransInOrgKey());
				ownerkey = "owner";
				break;
			case "outownertype":
				org = (DynamicObject) this.getModel().getDataEntity().get(this.getTransOutOrgKey());
				ownerkey = "outowner";
				break;
			default:
				break;
		}

		if (!"bos_org".equals(ownerType)) {
			return;
		}

		// With no header org, the owner is cleared rather than left pointing at another org's
		// owner.
		if (org == null) {
			this.getModel().setValue(ownerkey, (DynamicObject) null, rowIndex);
			return;
		}
		Long orgId = (Long) org.getPkValue();
		Object ownerID = this.getDefaultOwner(ownerkey, orgId);
		// A default owner id of 0 is written as null, so the field ends up empty rather than
		// referencing id 0.
		this.getModel().setValue(ownerkey,
				(ownerID != null && ownerID.equals(Long.valueOf(0))) ? null : ownerID, rowIndex);
	}

	private Object getDefaultOwner(String ownerKey, Long defOrgId) {
		Object ownerID = null;
		String formId = this.getModel().getDataEntityType().getName();
		switch (formId) {

			// On the transfer-out bill the inbound owner defaults from the header "inorg", not
			// from defOrgId; every other key uses defOrgId.
			case "im_transoutbill":
				if ("owner".equals(ownerKey)) {
					// 调出单对应的调入货主：调出单头点了调入组织之后，默认为调入组织的组织货主
					DynamicObject inOrg = (DynamicObject) this.getModel().getDataEntity()
							.get("inorg");
					if (inOrg != null) {
						ownerID = OwnerHelper.getOwnerDefValue((Long) inOrg.getPkValue());
					}
				} else {

					ownerID = OwnerHelper.getOwnerDefValue(defOrgId);
				}
				break;
			case "im_transinbill":
				// On the transfer-in bill with transit "B", the outbound owner defaults from the
				// in org instead of the out org.
				if (("B".equals(this.getModel().getValue("transit"))
						&& "outowner".equals(ownerKey))) {
					// 调入单的调出货主：transit为B时默认为调入组织的组织货主
					DynamicObject inOrg = (DynamicObject) this.getModel().getDataEntity()
							.get(this.getTransInOrgKey());
					if (inOrg != null) {
						ownerID = OwnerHelper.getOwnerDefValue((Long) inOrg.getPkValue());
					}
				} else {
					ownerID = OwnerHelper.getOwnerDefValue(defOrgId);
				}
				break;

			default:
				ownerID = OwnerHelper.getOwnerDefValue(defOrgId);
				break;
		}
		return ownerID;
	}

	/**
	 * 判断库存事务是否调入更新，且调拨类型为B
	 * 
	 * @return
	 */
	private boolean isOutOrgAndisInUpdate() {
		// Returns true only when a scheme is set, its isinupdate flag is true and transtype is
		// "B"; a missing scheme returns false.
		DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invScheme != null) {
			boolean isInUpdate = invScheme.getBoolean("isinupdate");
			String value = (String) this.getModel().getValue("transtype");
			if ("B".equals(value)) {

				if (isInUpdate) {
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * 保管者处理
	 * 
	 * @param field
	 * @param index
	 */
	protected void dealKeeper(String field, int index) {
		// Overload that always writes the keeper value as well as setting its enablement.
		this.dealKeeper(field, index, true);
	}

	/**
	 * 保管者处理
	 * 
	 * @param field
	 * @param index
	 */
	protected void dealKeeper(String field, int index, boolean isSetValue) {
		// With isSetValue false only enablement changes, which lets afterBindData keep the stored
		// keeper values.
		IDataModel model = this.getModel();
		String keeper = "";
		DynamicObject org = null;
		if (field == null) {
			return;
		}
		switch (field) {
			// Out keeper normally comes from the out org, but on a transfer-in bill with transit
			// "B" it comes from the in org. Example: transfer-in, transit "B", outkeepertype
			// "bos_org" sets outkeeper to the in org's id.
			case "outkeepertype":
				keeper = "outkeeper";
				if ("im_transinbill".equals(this.getModel().getDataEntityType().getName())
						&& "B".equals(model.getValue("transit"))) {
					org = (DynamicObject) model.getValue(this.getTransInOrgKey());
				} else {
					org = (DynamicObject) model.getValue(this.getTransOutOrgKey());
				}

				break;

			// Any field other than "outkeepertype" is handled as the in keeper: in org, except on
			// a transfer-out bill with transit "A", where the out org is used.
			default:
				keeper = "keeper";
				if ("im_transoutbill".equals(this.getModel().getDataEntityType().getName())
						&& "A".equals(model.getValue("transit"))) {
					org = (DynamicObject) model.getValue(this.getTransOutOrgKey());
				} else {
					org = (DynamicObject) model.getValue(this.getTransInOrgKey());
				}
				break;
		}
		Object keeperTypeObj = model.getValue(field, index);
		if (keeperTypeObj != null) {
			// "bos_org" writes the org id and locks the keeper on direct bills; supplier and
			// customer unlock it; any other type changes nothing.
			switch (keeperTypeObj.toString()) {
				case "bos_org":
					if (isSetValue) {
						model.setValue(keeper, org == null ? null : org.getPkValue(), index);
					}
					if ("im_transdirbill".equals(this.getModel().getDataEntityType().getName())) {
						this.getView().setEnable(false, index, keeper);
					}
					break;
				case "bd_supplier":
				case "bd_customer":
					this.getView().setEnable(true, index, keeper);
					break;
				default:
					break;
			}
		} else {
			// An empty keeper type clears the keeper when writing and locks it on direct bills.
			if (isSetValue) {
				model.setValue(keeper, null, index);
			}
			if ("im_transdirbill".equals(this.getModel().getDataEntityType().getName())) {
				this.getView().setEnable(false, index, keeper);
			}
		}

	}

	/**
	 * 事件是否要触发
	 * 
	 * @param e
	 * @return
	 */
	protected boolean isPropertyChange(PropertyChangedArgs e) {

		// The thread-local flag from DataChangeHelper suppresses all handling only when it is
		// false; null or true lets the event through.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null) {
			if (triggerChangeEventLocal.booleanValue() == false) {
				return false;
			}
		}
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		// An unchanged non-null value is skipped, while a null new value always passes. Example:
		// old 5, new 5 returns false; old 5, new null returns true.
		if (!CommonUtils.isNull(newValue)) {
			if (newValue.equals(oldValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 初始化分录中动态字段
	 * 
	 */
	protected void initEntry(DynamicObject inorg, DynamicObject outorg) {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// For each billentry row, reapplies keeper and owner defaults and location enablement
		// without clearing the selected location.
		for (int i = 0; i < entryRowCount; i++) {

			this.dealKeeper("keepertype", i);
			this.dealKeeper("outkeepertype", i);
			this.dealOwner("ownertype", i);
			this.dealOwner("outownertype", i);
			this.updateEnableLocation("location",
					(DynamicObject) this.getModel().getValue("warehouse", i), i);

		}

	}

	/**
	 * 按仓库是否启用仓位设置仓位字段可用性
	 *
	 * @param location
	 * @param warehouse
	 * @param rowindex
	 */
	protected void updateEnableLocation(String location, DynamicObject warehouse, int rowindex) {
		// Same enable rule as setLocationIsEnableByWarehouse, but the location value is kept.
		if (!CommonUtils.isNull(warehouse)) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, rowindex, location);
		} else {
			this.getView().setEnable(false, rowindex, location);
		}
	}

	/**
	 * 供子类覆盖，默认不处理
	 */
	protected void initOutDeptAndOperator(DynamicObject outorg) {

	}

	/**
	 * 判断组织是否是核算组织，非核算组织，找到直接上级核算组织返回
	 * 
	 * @param org
	 * @return
	 */
	protected Object getAccountOrgId(DynamicObject org) {
		// org must be non-null and its primary key a Long.
		Long orgId = (Long) org.getPkValue();
		Object accountingId = null;
		Boolean isaccounting = org.getBoolean("fisaccounting");
		// An accounting org returns its own id; otherwise the "id" of the company that
		// OrgUnitServiceHelper.getCompanyByOrg returns is used.
		if (isaccounting) {
			accountingId = orgId;
		} else {
			Map<String, Object> companys = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			accountingId = companys.get("id");
		}
		return accountingId;
	}

	/**
	 * 调出组织变化
	 * 
	 * @param e
	 */
	protected void changeOutorg(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		Object transType = model.getValue("transtype");
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		// The settlement currency follows the out org, so clearing the out org also clears the
		// currency.
		this.setSettleCurrency((DynamicObject) newValue);
		// With transtype "A" the out org is copied into "org" as well.
		if ("A".equals(transType)) {
			model.setValue("org", newValue);
		}

		DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
		// Only the outbound keeper and owner are refreshed on each row.
		for (int i = 0; i < entry.size(); i++) {

			this.dealKeeper("outkeepertype", i);
			this.dealOwner("outownertype", i);

		}

	}

	/**
	 * 获取调出组织
	 * 
	 * @return
	 */
	protected abstract String getTransOutOrgKey();

	/**
	 * 获取调入组织
	 * 
	 * @return
	 */
	protected abstract String getTransInOrgKey();

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		IDataModel model = this.getModel();
		for (int i = 0; i < entryRowCount; i++) {

			// isSetValue false: on load only keeper enablement is restored; owners are not
			// touched.
			this.dealKeeper("keepertype", i, false);
			this.dealKeeper("outkeepertype", i, false);
			this.updateEnableLocation("location",
					(DynamicObject) model.getValue("warehouse", i), i);

		}
	}

	private void relLotnumberSpace(PropertyChangedArgs e) {
		ChangeData changeSet = e.getChangeSet()[0];
		int row = changeSet.getRowIndex();
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity("billentry", row);
		String lotnumber = dynamicObject.getString("inlotnumber");
		if (lotnumber != null) {
			lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
			this.setValue("inlotnumber", lotnumber, row, false);
		}
	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		IFormView view = this.getView();
		String formId = this.getModel().getDataEntityType().getName();
		boolean isTransIn = "im_transinbill".equals(formId);
		boolean isTransOut = "im_transoutbill".equals(formId);

		// In draw mode the transfer-in bill locks transtype and outorg, and the transfer-out bill
		// locks transtype and inorg.
		if (isDraw && (isTransIn || isTransOut)) {
			String org = "";
			if (isTransIn) {
				org = "outorg";
			} else if (isTransOut) {
				org = "inorg";
			}
			view.setEnable(false, "transtype", org);

		} else {
			// Outside draw mode, a transfer-out bill with transtype "B" re-enables inorg and
			// refreshes its display.
			if (isTransOut && "B".equals(this.getModel().getValue("transtype"))) {
				view.setEnable(true, "inorg");
				view.updateView("inorg");
			}
		}

	}

	protected void updateLogisticBill(String propName) {

		LogisticsBillModel logisticsBillModel = LogisticsBillModel.getInstance();
		String formId = this.getModel().getDataEntityType().getName();
		// Logistics matching runs only when the changed property is among the keys configured for
		// this form id.
		Set<Object> keySet = logisticsBillModel.getKeySet(formId);
		if (!keySet.isEmpty()) {
			if (keySet.contains(propName)) {
				logisticsBillModel.matchLogisticsBill(this.getModel());
			}
		}

	}

}
