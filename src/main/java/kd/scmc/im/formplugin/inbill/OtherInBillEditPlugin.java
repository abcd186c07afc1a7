/*
 * Runs the edit form of an inbound bill. Field changes recompute price or amount, copy the
 * supplier into owner fields and reset required and editable states. New data is built either from
 * tail-difference adjustment parameters passed by the caller or by the parent's default setup.
 * Afterwards the settlement currency and a flex cache are initialised. Editability is then
 * narrowed for adjustment bills, drawn bills and BOTP-generated rows of one business type. The
 * field isMeasureAdjust is set only inside dealTailAdjust during creation, and the later enable
 * hooks read it, so they depend on creation having run first.
 */
package kd.scmc.im.formplugin.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexType;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.MeasureDeviationAdjustHelper;
import kd.scmc.im.business.helper.TailDiffAdjust;
import kd.scmc.im.business.helper.TailDiffAdjustBillHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 其他入库单表单插件
 */
public class OtherInBillEditPlugin extends ImBillEditPlugin {

	/**
	 * Same key as the literal made visible in handleMaterialChangeEvent and disabled in
	 * setEnable4IsDraw for adjustment bills.
	 */
	public static final String BTN_GENERATELOT = "generatelot";
	/**
	 * Custom-parameter key read in afterCreateNewData; a true value sends creation down the
	 * adjustment path instead of the parent's initialisation.
	 */
	private static final String ISMEASUREADJUST = "isMeasureAdjust";
	/**
	 * Entry field keys disabled on every bound row by entryGridBindData when the bill was drawn
	 * through BOTP with one specific business type.
	 */
	private static final String[] conutBillLocks = new String[] { "material", "bizcoopno", "bizcoopentryid",
			"wbs", "groupnumber", "groupseq", "unit", "qty", "unit2nd", "baseunit", "qtyunit2nd", "baseqty", "warehouse",
			"location", "invstatus", "lot", "producedate", "expirydate", "ownertype", "keepertype", "owner", "keeper",
			"lotnumber", "auxpty", "invtype", "project", "srcbillentity", "srcbillid", "srcbillentryid", "srcbillnumber",
			"srcbillentryseq", "outinvstatus", "outinvtype", "outownertype", "outowner", "outkeepertype", "outkeeper",
			"logisticsbill", "mversion", "srcsystem", "srcsysbillid", "srcsysbillentryid", "serialnumber", "tracknumber",
			"configuredcode", "noupdateinvfields", "materialmasterid", "linetype", "materialname", "ispresent"};
	// 是否尾差调整入库
	private boolean isMeasureAdjust = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加字段过滤监听
		FormUtils.addF7Listener(this, new String[] { "owner", "outowner", "bizdept" });
	}

	/**
	 * 根据变化的字段，做相应的处理。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A thread-local flag. Only an explicit false suppresses all handling, including the
		// parent's. A missing value (null) lets the event proceed.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && triggerChangeEventLocal.booleanValue() == false) {
			return;
		}
		super.propertyChanged(e);
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is used, so the new value and row index come from
		// that single change.
		Object newValue = valueSet[0].getNewValue();
		String key = e.getProperty().getName();
		int rowIndex = valueSet[0].getRowIndex();
		switch (key) {
		case "material":
			handleMaterialChangeEvent(newValue);
			break;

		case "price":
			handlePriceChangeEvent(rowIndex);
			break;
		case "amount":
			handleAmountChangeEvent(rowIndex);
			break;
		case "qty":
			handleQtyChangeEvent(rowIndex);
			break;
		case "qtyunit2nd":
			handleQtyUnit2ndChangeEvent(rowIndex);
			break;
		case "supplier":
			handleSupplierChangeEvent();
			break;
		// A business type change refreshes required quantity fields and re-enables qty on every
		// row.
		case "biztype":
			setQtyMustinput();
			setQtyEnable();
			break;
		}
	}

	/**
	 * 新建数据初始化：尾差调整时按调整参数生成单据，否则走默认初始化
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// When the flag is set the parent's afterCreateNewData is skipped entirely, so default
		// initialisation never runs for adjustment bills.
		if (customParams.get(ISMEASUREADJUST) != null && (boolean) customParams.get(ISMEASUREADJUST)) {
			dealTailAdjust(customParams);
		} else {
			super.afterCreateNewData(e);
		}
		// 如果库存组织不为空，初始化结算币别
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Runs on both creation paths, so an adjustment bill also gets the organisation's base
		// currency when an org is present.
		if (!CommonUtils.isNull(org)) {
			long orgId = (Long) org.getPkValue();
			initCurrency(orgId);
		}
		// 处理物料属性缓存
		handleFlexCache();
		// True only when dealTailAdjust ran just above.
		if (isMeasureAdjust) {
			// 尾差调整时隐藏选单按钮
			this.getView().setVisible(false, new String[] { "tbldraw" });
		}
	}

	/**
	 * Sets the adjustment flag, then sets a fixed bill type before the helper fills the bill. Line
	 * type and material name are set per row only after the helper has created the entries. The
	 * booking date is initialised last against the full data entity.
	 */
	private void dealTailAdjust(Map<String, Object> customParams) {
		isMeasureAdjust = true;
		// 初始化单据类型
		final String billTypeNum = "im_OtherInBill_STD_BT_S";
		QFilter btfilter = new QFilter("number", "=", billTypeNum);
		final String selectProperties = "id";
		DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
				selectProperties, btfilter.toArray());
		this.getModel().setValue("billtype", billType);
		// A missing or false isNewAdjust selects MeasureDeviationAdjustHelper; true selects
		// TailDiffAdjustBillHelper. Both are driven through the same dealMeasureDeviAdjust call.
		boolean isNewAdjust = customParams.get("isNewAdjust") != null && (boolean) customParams.get("isNewAdjust");
		TailDiffAdjust tailAdjust = isNewAdjust ? new TailDiffAdjustBillHelper(this.getView(), customParams)
				: new MeasureDeviationAdjustHelper(this.getView(), customParams);
		tailAdjust.dealMeasureDeviAdjust();
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// 为新分录设置行类型和物料名称
		for (int i = 0; i < entryRowCount; i++) {
			initNewEntryLineType(i);
			initMaterialName(i);
		}
		// 初始化记账日期
		CloseDateHelper.initBookDate(this.getView().getEntityId(), (DynamicObject) this.getModel().getDataEntity(true));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setQtyMustinput();
	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		IFormView view = this.getView();
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		// An adjustment bill is recognised either by the creation flag or by a business type
		// numbered 370. The same test appears in setBillEntryEnable.
		boolean isMeasureAdjustBizType = null != bizType && "370".equals(bizType.get("number"));
		if (!isMeasureAdjust && !isMeasureAdjustBizType) {
			super.setEnable4IsDraw(isDraw);
			if (isDraw) {
				view.setEnable(Boolean.FALSE, new String[] { "invscheme", "settlecurrency" });
				view.setEnable(Boolean.TRUE, new String[] { "bizdept" });
			}
		} else {
			// In adjustment mode only people, supplier, time and comment stay editable.
			// Organisation, types, row operations, lot generation and serial-number actions are
			// locked, whether or not the bill is drawn.
			view.setEnable(Boolean.TRUE, new String[] { "dept", "bizdept", "operator", "operatorgroup", "supplier",
					"biztime", "comment" });
			view.setEnable(Boolean.FALSE, new String[] { "org", "billtype", "biztype", "invscheme", "billstatus",
					"settlecurrency", "addrow", "splitrow", "fillbatch", "generatelot", "qinvacc", "snnumber",
					"entersnnumber", "importsnnumber", "checksnnumber" });
			// 不需要使用序列号
			view.setVisible(Boolean.FALSE, new String[] { "snnumber", "bar_copy" });
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if ("billentry".equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			IFormView view = this.getView();
			for (RowDataEntity row : rows) {
				int rowIndex = row.getRowIndex();
				// Each newly added row of billentry starts with its base quantity locked.
				view.setEnable(Boolean.FALSE, rowIndex, new String[] { "baseqty" });
			}
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		List<RowDataEntity> rows = e.getRows();
		// Nothing is bound, so nothing needs locking.
		if (rows.isEmpty()) {
			return;
		}
		IFormView view = this.getView();
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		// 通过BOTP生成时，特定业务类型的分录字段锁定
		if (this.isDrawByBOTP() && bizType != null) {
			// The primary key is cast to Long, so this lookup assumes a long-keyed business type.
			long bizTypeId = (Long) bizType.getPkValue();
			// This is the same business type id as in isNoCtrlEnable. Every bound row gets every
			// field in conutBillLocks locked.
			if (688865344802319360L == bizTypeId) {
				int i = 0;
				int length = rows.size();
				while (i < length) {
					for (String key : conutBillLocks) {
						view.setEnable(Boolean.FALSE, rows.get(i).getRowIndex(), new String[] { key });
					}
					i++;
				}
			}
		}
	}

	@Override
	protected boolean isNoCtrlEnable() {
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		// For this one business type id the method reports true; every other type, or a null one,
		// defers to the parent's decision.
		if (bizType != null && bizType.getPkValue().equals(688865344802319360L)) {
			return true;
		}
		return super.isNoCtrlEnable();
	}

	@Override
	protected void setBillEntryEnable(RowDataEntity row) {
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		boolean isMeasureAdjustBizType = null != bizType && "370".equals(bizType.get("number"));
		if (!isMeasureAdjust && !isMeasureAdjustBizType) {
			super.setBillEntryEnable(row);
			IFormView view = this.getView();
			// Base quantity is always locked for ordinary rows after the parent sets row
			// editability.
			view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "baseqty" });
			// 保管者类型为供应商或客户时，保管者字段可编辑
			String keeperType = row.getDataEntity().getString("keepertype");
			// A null keeper type leaves the keeper field as the parent configured it.
			if (keeperType != null) {
				boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(keeperType)
						|| "bd_customer".equalsIgnoreCase(keeperType);
				// This is set for the current row only.
				view.setEnable(isAccountOrg, row.getRowIndex(), new String[] { "keeper" });
			}
			String outKeeperType = row.getDataEntity().getString("outkeepertype");
			if (outKeeperType != null) {
				// Same rule as for the inbound keeper: the outbound keeper is editable only for
				// supplier or customer keeper types, compared without regard to case.
				boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(outKeeperType)
						|| "bd_customer".equalsIgnoreCase(outKeeperType);
				view.setEnable(isAccountOrg, row.getRowIndex(), new String[] { "outkeeper" });
			}
		} else {
			// 物料信息基本不能编辑
			// 若当前行为尾差调入
			int rowIndex = row.getRowIndex();
			IFormView view = this.getView();
			// In adjustment mode inventory dimensions, owners, keepers and material fields of the
			// row are locked; only the quantities below may remain editable.
			view.setEnable(Boolean.FALSE, rowIndex, new String[] { "material", "auxpty", "unit", "baseunit", "auxpty",
					"lotnumber", "producedate", "expirydate", "location", "warehouse", "invtype", "invstatus",
					"ownertype", "owner", "keepertype", "keeper", "outinvtype", "outinvstatus", "outownertype",
					"outowner", "outkeepertype", "outkeeper", "project", "logisticsbill", "linetype", "materialname",
					"configuredcode", "tracknumber", "wbs" });
			DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("billentry");
			// The row is read back from the model's entry collection by the view row index to get
			// its current quantities.
			DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
			BigDecimal qty = dynamicObject.getBigDecimal("qty");
			BigDecimal baseQty = dynamicObject.getBigDecimal("baseqty");
			BigDecimal qty2nd = dynamicObject.getBigDecimal("qtyunit2nd");
			// 根据“数量、基本单位数量、第二数量”是否为0来设置是否可编辑
			view.setEnable(qty.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[] { "qty" });
			view.setEnable(baseQty.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[] { "baseqty" });
			view.setEnable(qty2nd.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[] { "qtyunit2nd" });
		}
	}

	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
		super.setBillEntryEnable4IsDraw(row, isDraw);
		// Drawn rows additionally lock material type, owner and keeper fields on both sides, and
		// base quantity.
		if (isDraw) {
			IFormView view = this.getView();
			view.setEnable(Boolean.FALSE, row.getRowIndex(),
					new String[] { "materialtype", "outowner", "owner", "outkeeper", "keeper", "baseqty" });
		}

	}

	private void setQtyMustinput() {
		// 根据业务类型设置数量字段是否必录
		String[] inCheckFields = new String[] { "qty", "baseqty" };
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObject biztype = (DynamicObject) model.getValue("biztype");
		// Without a business type both qty and baseqty are required.
		if (null == biztype) {
			setControlMustInput(view, true, inCheckFields);
			return;
		}
		String biztypeNum = biztype.getString("number");
		// 业务类型为370时物料名称必录
		if ("370".equals(biztypeNum)) {
			setControlMustInput(view, true, "materialname");
			return;
		}
		// 业务类型为350时，数量字段不为必录
		if (!"350".equals(biztypeNum)) {
			setControlMustInput(view, true, inCheckFields);
		} else {
			setControlMustInput(view, false, inCheckFields);
		}
	}

	private void setQtyEnable() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		int size = entryEntity.size();
		// Re-enables qty on every row regardless of any zero-quantity lock applied earlier by
		// setBillEntryEnable.
		for (int i = 0; i < size; i++) {
			getView().setEnable(Boolean.valueOf(true), i, new String[] { "qty" });
		}
	}

	/**
	 * 物料字段变更事件
	 * 
	 * @param newValue
	 */
	private void handleMaterialChangeEvent(Object newValue) {
		if (newValue == null) {
			return;
		}
		DynamicObject newValueObj = (DynamicObject) newValue;
		// The lot button is only made visible here; choosing a material without lot control does
		// not hide it again.
		if (newValueObj.getBoolean("enablelot")) {
			this.getView().setVisible(Boolean.valueOf(true), new String[] { "generatelot" });
		}
	}

	/**
	 * 供应商字段变更事件校验
	 */
	private void handleSupplierChangeEvent() {
		DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
		// Without an inventory scheme the owner types cannot be known, so the supplier is cleared
		// and an error notification is shown.
		if (invScheme == null) {
			this.getModel().setValue("supplier", "");
			String msg = ResManager.loadKDString("请选择库存事务。", "OtherInBillEditPlugin_0", "scmc-im-formplugin",
					new Object[0]);
			this.getView().showErrorNotification(msg);
			return;
		}
		// 入方货主类型
		String ownerType = invScheme.getString("ownertype");
		// 出方货主类型
		String outOwnerType = invScheme.getString("outownertype");
		// 是否更新入方库存
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		// 是否更新出方库存
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		// Only schemes whose inbound or outbound owner type is a supplier have owners that follow
		// the header supplier.
		if (!"bd_supplier".equals(ownerType) && !"bd_supplier".equals(outOwnerType)) {
			return;
		}
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			// The supplier is written to the inbound owner of every row when the scheme updates
			// inbound stock. It is written to the outbound owner when the scheme updates outbound
			// stock. Both can apply to the same row.
			if (isInUpdate) {
				this.getModel().setValue("owner", supplier, rowIndex);
			}
			if (isOutUpdate) {
				this.getModel().setValue("outowner", supplier, rowIndex);
			}
		}
	}

	/**
	 * 数量变更事件
	 */
	private void handleQtyChangeEvent(int rowIndex) {
		calAmonutByQtyChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 第2数量变更事件
	 */
	private void handleQtyUnit2ndChangeEvent(int rowIndex) {
		// A second-unit quantity change recomputes amount from price and the main qty field,
		// exactly as a qty change does.
		calAmonutByQtyChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 金额变化时重算价格
	 */
	private void handleAmountChangeEvent(int rowIndex) {
		// The amount is held and the price is derived back from it and qty, the inverse of the
		// price and quantity handlers.
		calPriceByAmountChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 价格变化时重算金额
	 */
	private void handlePriceChangeEvent(int rowIndex) {
		calAmonutByPriceChange(rowIndex, "price", "qty", "amount", "settlecurrency");
	}

	/**
	 * 初始化结算币别为组织的本位币
	 *
	 * @param bizOrg
	 */
	private void initCurrency(Long bizOrg) {
		// Without a currency table for the organisation the settlement currency is left unchanged.
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);
		if (map == null) {
			return;
		}
		// Only the base currency id from the returned map is used.
		this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
	}

	/**
	 * 清除FlexType的缓存，保证物料属性值的更新
	 */
	private void handleFlexCache() {
		// Removes cached FlexType entities so later reads of material auxiliary properties load
		// fresh values.
		IDataEntityType type = OrmUtils.getDataEntityType(FlexType.class);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
		cacheManager.removeByDt();
	}

	/**
	 * 初始化分录行类型
	 */
	private void initNewEntryLineType(int rowIndex) {
		// 按业务类型取默认行类型
		List<Long> bizTypes = new ArrayList<>();
		DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
		if (bizType == null) {
			return;
		}
		Long bizTypeId = (Long) bizType.getPkValue();
		Long lineType = null;
		bizTypes.add(bizTypeId);
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
		// An empty result leaves lineType null, so the row's line type is set to null.
		if (lineTypeByBillType.size() != 0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
			// The lookup is keyed by the business type id just added to the list.
			lineType = lineTypeParam.getDeafaultLineType();
		}
		// The value is written between beginInit and endInit, so the usual change handling does
		// not run for it. The explicit updateView then refreshes the grid cell.
		getModel().beginInit();
		getModel().setValue("linetype", lineType, rowIndex);
		getModel().endInit();
		getView().updateView("linetype", rowIndex);
	}

	// 根据物料主档初始化物料名称
	private void initMaterialName(int rowIndex) {
		DynamicObject materialInvInfo = (DynamicObject) getModel().getValue("material", rowIndex);
		if (materialInvInfo == null) {
			return;
		}
		// The name is taken from the material master referenced by the row's material; a row whose
		// material has no master keeps its current name.
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		if (material != null) {
			String materialName = material.getString("name");
			getModel().setValue("materialname", materialName, rowIndex);
		}
	}
}
