/*
 * Form plugin for a stock bill whose entry rows each carry a warehouse and two location fields. It
 * reacts to lifecycle events, field edits, F7 lookups and toolbar clicks so that each row stays
 * consistent. New or added rows get keeper, owner, line type and location enablement from the
 * row's keeper type, owner type and warehouse. Editing quantity, price or amount recomputes the
 * dependent value in the header organisation's accounting currency. Lookups for the two location
 * fields are limited to the row's warehouse and exclude the location already picked in the other
 * field. All state lives in the data model and view inherited from the base plugin.
 */
package kd.scmc.im.formplugin.locationtransfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillBeforeF7Select;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.formplugin.transbill.TransBillCommonBeforeF7SelectListener;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class LocationTransferEditPlugin extends ImBillEditPlugin {

	/**
	 * Operation key that afterDoOperation passes on to the base class, together with unaudit and
	 * batchfillentry.
	 */
	private static final String SCMCAVBINVQUERY = "scmcavbinvquery";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		// Registers the F7 listener so that beforeF7Select below runs for these fields before
		// their lookup lists open.
		FormUtils.addF7Listener(this, new String[]{"warehouse", "location", "outlocation", "owner", "keeper", "org", "biztype", "invstatus", "invtype", "unit", "lot","operatorgroup", "operator", "dept", "owner", "keeper","mversion"});

		this.addItemClickListeners(new String[]{"advcontoolbarap"});
		this.addItemClickListeners("seradvcontoolbarap");

		// 导入按钮添加事件
		Button btnOk = (Button) this.getControl("btn_import");
		if (null != btnOk) {
			btnOk.addClickListener(this);
		}

		// 模板下载按钮添加事件
		Button btnDown = (Button) this.getControl("btn_download");
		if (null != btnDown) {
			btnDown.addClickListener(this);
		}
		final TextEdit te = (TextEdit)this.getControl("serialnumber");
		if(null != te) {
			te.addClickListener(this);
		}

		FlexEdit auxpty = (FlexEdit) this.getView().getControl("auxpty");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置组织的核算本位币
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// The accounting currency is set from the header organisation; with no organisation, the
		// currency field is cleared.
		setSettleCurrency(org);
		// 初始化分录
		this.initEntry(org);
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill always starts as not charged off, so the copy restriction in
		// beforeItemClick does not carry over to the copy.
		this.getModel().setValue("ischargeoff", Boolean.FALSE);
		this.getModel().setValue("ischargeoffed", Boolean.FALSE);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is examined, and its row index is used for every
		// row-level recalculation below.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		int index = changeSet.getRowIndex();
		String key = e.getProperty().getName();

		// The base class handles the change before the local guards, so its processing runs even
		// when this class returns early.
		super.propertyChanged(e);

		Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
		// The thread-local flag from DataChangeHelper suppresses this handling only when it is
		// explicitly false; an unset (null) flag lets it proceed.
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			return;
		}

		// 前后值相等不触发计算
		if (newValue != null && newValue.equals(oldValue)) {
			// Equal non-null values stop here. A null new value always continues, so clearing a
			// field still triggers recalculation.
			return;
		}

		switch (key.toLowerCase(Locale.ENGLISH)) {
			case "price":
			case "qty":
			case "qtyunit2nd":
				// Changing any of the three quantity or price inputs recomputes the amount from
				// qty × price.
				setAmount(index);
				break;
			case "amount":
				// The old amount is passed along so that setPrice can restore it if the new amount
				// is negative.
				setPrice(index, oldValue);
				break;
			case "keepertype":
				this.dealKeeper(index);
				break;
			case "ownertype":
				this.dealOwner(index);
				break;
			case "isfreegift":
				changeIsPresent(newValue, index);
				break;
			case "warehouse":
				setLocationIsEnableByWarehouse((DynamicObject) newValue, index);
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.getView(),this.getModel(),fieldKey);
		// When ImBillEditHelper reports that this field's lookup is not allowed for the main
		// organisation, the lookup is cancelled before any filter is built.
		if(!isMainOrg) {
			e.setCancel(true);
			return;
		}
		switch (fieldKey) {
			case "owner":
			case "keeper":
			case "inkeepertype":
			case "warehouse":
			case "org":
				BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(this.getView());
				listener.beforeF7Select(e);
				break;
			case "location":
			case "outlocation":
				beforeSelectLocation(e);
				break;
			default:
				ImBillBeforeF7Select selecter = new ImBillBeforeF7Select(this.getView());
				selecter.beforeF7Select(e);
				break;
		}

		// Warehouse lookups first receive the common transfer-bill filter. After that, only
		// warehouses with isopenlocation true are shown, and the isolation filter for this form
		// and organisation is applied.
		if ("warehouse".equals(fieldKey)) {
			ListShowParameter cardF7Param = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter listFilterParameter = cardF7Param.getListFilterParameter();
			listFilterParameter.getQFilters().add(new QFilter("isopenlocation", "=", Boolean.TRUE));
			
			String formId = this.getModel().getDataEntityType().getName();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, cardF7Param);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		if (!"billentry".equals(e.getEntryProp().getName())) {
			return;
		}
		Object matchingrule = this.getView().getFormShowParameter().getCustomParam("matchingrule");
		// When the form was opened with a matchingrule custom parameter, new rows are left as they
		// arrived.
		if(null != matchingrule){// 建单映射时 此处不处理
			return;
		}
		RowDataEntity[] rows = e.getRowDataEntities();
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			// Each added row gets configuredcode locked, then its default line type, then its
			// keeper, owner and location enablement.
			this.getView().setEnable(Boolean.FALSE,rowIndex,"configuredcode");
			this.initEntryLineType(rowIndex);
			initEntryRow(rowIndex);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		// 操作标识
		String key = evt.getItemKey();
		if ("bar_copy".equals(key)) {
			boolean isChargeOff = this.getModel().getDataEntity().getBoolean("ischargeoff");
			// Charged-off bills cannot be copied, so the copy click is cancelled and the user sees
			// a tip.
			if (isChargeOff) {
				this.getView().showTipNotification(
						ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin"));
				evt.setCancel(true);
			}
		}

	}

	/**
	 * 初始化已有分录行的保管者、货主及货位字段的可用状态
	 *
	 * @param org
	 */
	protected void initEntry(DynamicObject org) {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// Re-initialises every existing billentry row. With zero rows, nothing happens.
		for (int i = 0; i < entryRowCount; i++) {
			this.initEntryRow(i);
		}
	}

	/**
	 * 新增一行时初始化分录信息需要的内容
	 *
	 * @param i
	 */
	private void initEntryRow(int i) {
		this.dealKeeper(i);
		this.dealOwner(i);
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", i);
		if (null != warehouse) {
			// Both location fields can be edited only when the row's warehouse has isopenlocation
			// set. A row with no warehouse keeps both fields locked.
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, i, "location");
			this.getView().setEnable(isopenlocation, i, "outlocation");
		} else {
			this.getView().setEnable(Boolean.FALSE, i, "outlocation");
			this.getView().setEnable(Boolean.FALSE, i, "location");
		}
	}

	/**
	 * 保管者赋值设定
	 *
	 * @param i
	 */
	private void dealKeeper(int i) {
		Object keeperTypeObj = this.getModel().getValue("keepertype", i);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (keeperTypeObj != null) {
			// Keeper type bos_org forces the keeper to the header organisation and locks it.
			// Supplier or customer clears the keeper for manual entry. Any other type leaves the
			// keeper untouched, while a null type clears and locks it.
			switch (keeperTypeObj.toString()) {
				case "bos_org":

					model.setValue("keeper", org == null ? null : org.getPkValue(), i);
					this.getView().setEnable(Boolean.FALSE, i, "keeper");
					break;
				case "bd_supplier":
				case "bd_customer":
					model.setValue("keeper", null, i);
					this.getView().setEnable(Boolean.TRUE, i, "keeper");
					break;
				default:
					break;
			}
		} else {
			model.setValue("keeper", null, i);
			this.getView().setEnable(Boolean.FALSE, i, "keeper");
		}

	}

	/**
	 * 设置组织的核算本位币
	 *
	 * @param org
	 */
	protected void setSettleCurrency(DynamicObject org) {
		IDataModel model = this.getModel();
		if (org != null) {
			// The currency table is looked up by organisation id. If no table is returned, the
			// method falls through and clears the field. If the map has no baseCurrencyID entry,
			// the field is set to null.
			Map<String, Long> currencyinfo = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
			if (currencyinfo != null) {
				model.setValue("settlescurrency", (Object) currencyinfo.get("baseCurrencyID"));
				return;
			}
		}
		model.setValue("settlescurrency", null);
	}

	@Override
    public String getCurrencyKey() {
	    // Tells the base plugin which header field holds the currency used for amount precision.
	    return "settlescurrency";
    }

    @Override
	protected void initNewDataEntry(IFormView view, int rowIndex) {
		// 初始禁用
		view.setEnable(Boolean.FALSE, rowIndex, "location");
		view.setEnable(Boolean.FALSE, rowIndex, "outlocation");
		view.setEnable(Boolean.FALSE, rowIndex, "auxpty");
		view.setEnable(Boolean.FALSE, rowIndex, "qtyunit2nd");
		view.setEnable(Boolean.FALSE, rowIndex, "lotnumber");
		this.dealKeeper(rowIndex);
		this.dealOwner(rowIndex);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);


		IFormView view = this.getView();
		IDataModel bill = this.getModel();
		setShowbindData(view,bill);
	}

	public void beforeSelectLocation(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		// The warehouse comes from the current billentry row. If that row has no warehouse,
		// commonLocationFilter cancels the lookup.
		int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", rowindex);
		addSelectLocaltionFilter(e);
		commonLocationFilter(warehouse, e);
	}

	private void addSelectLocaltionFilter(BeforeF7SelectEvent e) {
		// 可选货位排除同一行另一货位字段已选的货位
		int row = e.getRow();
		IDataModel model = this.getModel();
		String key = e.getProperty().getName();
		DynamicObject location = null;
		// The field opposite the one being edited is read. For example, opening location while
		// outlocation holds id 5 yields the filter id != 5.
		if ("location".equals(key)) {
			location = (DynamicObject) model.getValue("outlocation", row);
		} else if ("outlocation".equals(key)) {
			location = (DynamicObject) model.getValue("location", row);
		}
		if (location == null) {
			// When the opposite field is empty, no exclusion filter is added.
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qFilter = new QFilter("id", "!=", location.getPkValue());
		showParameter.getListFilterParameter().getQFilters().add(qFilter);
	}

	private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (warehouse == null) {
			e.setCancel(true);
		} else {
			// WarehouseHelper derives the permitted locations from the warehouse, and that filter
			// is set on the lookup list.
			QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * 获取分录中所有货位id
	 *
	 * @param locationCol
	 * @param locationkey 货位字段标识
	 * @return
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol, String locationkey) {
		List<Long> ids = new ArrayList<>();
		// A null or empty collection returns an empty list. Otherwise each element's primary key
		// is read from the named location field and parsed as a Long.
		if (locationCol == null || locationCol.size() == 0)
			return ids;
		for (DynamicObject locDym : locationCol) {
			DynamicObject location = locDym.getDynamicObject(locationkey);
			ids.add(Long.valueOf(location.getPkValue().toString()));
		}
		return ids;
	}

	/**
	 * 所有者赋值设定
	 */
	protected void dealOwner(int rowIndex) {
		String field = "ownertype";
		Object ownerType = this.getModel().getValue(field, rowIndex);
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		String ownerkey = "owner";
		// Only owner type bos_org is handled here; every other owner type leaves the owner value
		// as it is.
		if (!"bos_org".equals(ownerType))
			return;
		// Unlike dealKeeper, this method reads the organisation from the data entity. With no
		// organisation, the owner is cleared.
		if (org == null) {
			this.getModel().setValue(ownerkey, (DynamicObject) null, rowIndex);
			return;
		}
		Long orgId = (Long)org.getPkValue();
		// The default owner for the organisation id comes from OwnerHelper.
		Object ownerID = OwnerHelper.getOwnerDefValue(orgId);
		this.getModel().setValue(ownerkey, ownerID, rowIndex);
	}


	/**
	 * 获取组织的核算组织
	 *
	 * @param org
	 * @return
	 */
	protected Object getAccountOrgId(DynamicObject org) {
		Long orgId = (Long) org.getPkValue();
		Object accountingId = null;
		Boolean isaccounting = org.getBoolean("fisaccounting");
		// An organisation flagged fisaccounting is its own accounting organisation. Otherwise the
		// id of its company from OrgUnitServiceHelper is used.
		if (isaccounting) {
			accountingId = orgId;
		} else {
			Map<String, Object> companys = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
			accountingId = companys.get("id");
		}
		return accountingId;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// 操作标识
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "fillbatch":
				//调用批量填充框: the base's itemClick has opened it
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// 操作编码
		String operateKey = e.getOperateKey();
		e.getOperationResult();

		// Only these three operation keys reach the base class after-operation handling; all other
		// operations skip it.
		switch (operateKey) {
			case "unaudit":
			case SCMCAVBINVQUERY:
			case "batchfillentry":
				super.afterDoOperation(e);
				break;
			default:
				break;
		}
	}

	/**
	 * 批量填充前 过滤下拉数据
	 *
	 * @param e
	 */
	@Override
	public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		//调用通用批量填充辅助类，设置过滤条件
		FillBatchHelper.batchSetPredicate(this.getView(),e);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	/**
	 * 计算金额
	 *
	 * @param index
	 */
	protected void setAmount(int index) {
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", index);
		// A null or zero quantity zeroes both amount and price. These writes sit between beginInit
		// and endInit so they do not trigger the price/amount handling again.
		if (qty == null || BigDecimal.ZERO.compareTo(qty) == 0) {
			this.getModel().beginInit();
			this.getModel().setValue("amount", BigDecimal.ZERO, index);
			this.getModel().setValue("price", BigDecimal.ZERO, index);
			this.getModel().endInit();
		} else {
			BigDecimal price = (BigDecimal) this.getModel().getValue("price", index);
			int precision = this.getPrecision("settlescurrency", "amtprecision");
			BigDecimal amount_all = qty.multiply(price);
			// A product above the configured maximum aborts the edit with the max-amount business
			// error.
			if (amount_all.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
				throw new KDBizException(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
			}
			// The amount is rounded half-up to the currency's amtprecision. For example, qty 3 ×
			// price 1.255 = 3.765, which becomes 3.77 at precision 2.
			BigDecimal amount = amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP);
			this.setValue("amount", amount, index, false);
		}
	}
	/**
	 * @Description
	 * 根据金额修改单价
	 * @param index  行号
	 **/
	protected void setPrice(int index, Object oldValue) {
		BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", index);
		// A negative amount is reverted to the previous value inside an init block, so the revert
		// does not re-enter propertyChanged.
		if(amount!=null && amount.compareTo(BigDecimal.ZERO)<0){
			this.getModel().beginInit();
			this.getModel().setValue("amount", oldValue, index);
			this.getModel().endInit();
			return;
		}
		// Otherwise the base calculation derives price from amount and qty, using the currency
		// field for precision.
		calPriceByAmountChange(index,"price","qty","amount","settlescurrency");
	}

	/**
	 * 根据仓库设置货位的可用
	 *
	 * @param warehouse
	 * @param rowindex
	 */
	protected void setLocationIsEnableByWarehouse(DynamicObject warehouse, int rowindex) {
		// Changing the warehouse always clears both locations, because they were chosen under the
		// previous warehouse's filter. Editability is then reapplied for the new warehouse.
		this.getModel().setValue("location", null, rowindex);
		this.getModel().setValue("outlocation", null, rowindex);
		// 根据仓库设置货位是否可填
		if (warehouse != null) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			this.getView().setEnable(isopenlocation, rowindex, "location");
			this.getView().setEnable(isopenlocation, rowindex, "outlocation");
		} else {
			this.getView().setEnable(Boolean.FALSE, rowindex, "location");
			this.getView().setEnable(Boolean.FALSE, rowindex, "outlocation");
		}

	}

	/**
	 * 作用：初始化价格相关字段的禁用
	 *
	 * @param isPresent
	 * @param rowIndex
	 */
	private void initPriceField(boolean isPresent, int rowIndex) {
		IFormView view = getView();
		// Free-gift rows have price and amount locked; non-gift rows have them unlocked.
		final boolean isEnable = !isPresent;
		view.setEnable(isEnable, rowIndex, "price");
		view.setEnable(isEnable, rowIndex, "amount");
	}

	@Override
	protected void setBillEntryEnable(RowDataEntity row) {
		super.setBillEntryEnable(row);
		DynamicObject dynamicObject = row.getDataEntity();
		//如果是是否赠品为是，禁用价格和总额等字段
		Boolean isPresent = dynamicObject.getBoolean("isfreegift");
		initPriceField(isPresent, row.getRowIndex());
		//保管者可编辑
		int rowIndex = row.getRowIndex();
		Object keeperTypeObj = this.getModel().getValue("keepertype", rowIndex);
		if (keeperTypeObj != null) {
			switch (keeperTypeObj.toString()) {
				case "bos_org":
					this.getView().setEnable(Boolean.FALSE, rowIndex, "keeper");
					break;
				case "bd_supplier":
				case "bd_customer":
					this.getView().setEnable(Boolean.TRUE, rowIndex, "keeper");
					break;
				default:
					break;
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, "keeper");
		}
	}

	/**
	 * 作用：isDraw为真时禁用是否赠品
	 *
	 * @param row
	 * @param isDraw
	 */
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		IFormView view = this.getView();

		int index = row.getRowIndex();
		if (isDraw) {
			// This only ever disables the gift flag. When isDraw is false, the base class setting
			// stands.
			view.setEnable(!isDraw, index, "isfreegift");
		}
	}


	private void changeIsPresent(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		// The new value must be a Boolean. Turning the gift flag on zeroes price and amount. These
		// setValue calls are not wrapped in init, so the price change also runs setAmount. Turning
		// the flag off only unlocks the fields.
		boolean isPresent = ((Boolean) newValue).booleanValue();
		initPriceField(isPresent, rowIndex);
		if (isPresent) {
			model.setValue("price", Constants.ZERO, rowIndex);
			model.setValue("amount", Constants.ZERO, rowIndex);
		}
	}
	/**
	 * 作用：设置表头字段的可用状态
	 * @param view
	 * @param bill
	 */
	private void setShowbindData(IFormView view, IDataModel bill) {
		bill.getDataEntity(true);
		// Header field editability is delegated to the base setHeadEnable.
		this.setHeadEnable(); //头字段禁用
	}

	/**
	 * @param rowIndex 当前分录行索引
	 */
	private void initEntryLineType(int rowIndex) {
		List<Long> bizTypes = new ArrayList<>();
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		// Without a business type, the row's line type is left unchanged.
		if(bizType==null){
			return;
		}
		Long bizTypeId = (Long) bizType.getPkValue();
		Long lineType = null;
		bizTypes.add(bizTypeId);
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
		// If no mapping is returned for the business type, the line type is written as null.
		if (lineTypeByBillType.size() != 0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
			lineType = lineTypeParam.getDeafaultLineType();
		}
		// The line type is written inside an init block so it triggers no change handling, and the
		// row's view is then refreshed explicitly.
		this.getModel().beginInit();
		this.getModel().setValue("linetype", lineType, rowIndex);
		this.getModel().endInit();
		this.getView().updateView("linetype", rowIndex);
	}





}
