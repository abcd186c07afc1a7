/*
 * Handles field changes on the entry rows and header of an inventory count bill. propertyChanged
 * reads the first change record and passes it, by field name, to a handler. The handlers reset
 * fields that depend on the material, keep unit, base and auxiliary quantities consistent, derive
 * gain and loss quantities, check and cross-compute production and expiry dates, and switch the
 * editability of location, owner and keeper fields. Every handler reads and writes the model of
 * the view given to the constructor. Derived writes go through setValue with change events off, or
 * inside beginInit/endInit, so they do not re-enter propertyChanged. Expiry confirmations are sent
 * back to the plugin given to the constructor under the callback id "MaterialLifeDate". That
 * plugin must be an AbstractFormPlugin, because its page cache holds the auxiliary unit rates.
 */
package kd.scmc.im.formplugin.count;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;

/**
 * 库存盘点单表单插件-数据变化处理
 *
 */
public class InvCountBillPropChanged {

	// 用于调用插件方法
	private IFormPlugin plugin;

	/**
	 * Form whose data model every handler reads and writes; it is set once in the constructor and
	 * never reassigned.
	 */
	private IFormView view = null;

	/**
	 * Used only to log the auxiliary conversion rate found when the material changes.
	 */
	private static Log logger = LogFactory.getLog(InvCountBillPropChanged.class);

	/**
	 * 构造函数
	 * 
	 * @param view
	 * @param plugin
	 */
	public InvCountBillPropChanged(IFormView view, IFormPlugin plugin) {
		this.view = view;
		this.plugin = plugin;
	}

	/**
	 * 数据发生变化的事件
	 * 
	 * @param e
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// 逻辑外根据此标识判断是否执行change事件的代码
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		// Only an explicit FALSE skips the event; a null flag, meaning no caller set it, counts as
		// enabled. This lets code writing through DataChangeHelper stop cascades.
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			return;
		}

		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change record is used here; the warehouse case alone walks the whole
		// change set.
		Object newValue = valueSet[0].getNewValue(); // 新值
		Object oldValue = valueSet[0].getOldValue(); // 老值
		int rowIndex = valueSet[0].getRowIndex(); // 当前修改的行号

		switch (propName) {
		case "material":// 物料
			changeMaterialEvent((DynamicObject) newValue, rowIndex);
			break;
		case "qty":// 数量
		case "unit":// 单位
		case "baseqty":// 基本单位数量
		case "gainqty":// 盘盈基本单位数量
		case "lossqty":// 盘亏基本单位数量
		case "qtyacc": // 当前库存数量
		case "checkqty"://盘点数量
			// All seven fields lead to the same full recalculation of the row; the handler does
			// not look at which field changed or at its new value.
			changeQtyOrUnit(propName, newValue, rowIndex);
			break;
		case "checkqtyunit2nd":
		case "qtyunit2nd":
		case "qty2ndacc": // 当前库存数量
			// Auxiliary fields go the other way: the auxiliary quantity drives the base quantity,
			// which then drives the unit quantity.
			changGainAndLossQty2nd(propName, rowIndex);
			break;
		case "operator":// 盘点人
			changeOperator((DynamicObject) newValue);
			break;
		case "operatorgroup":// 盘点组
			changeOperatorGroup((DynamicObject) newValue);
			break;
		case "ownertype":// 货主类型
			changeOwnerAndKeeperType(newValue, "owner", rowIndex);
			break;
		case "keepertype":// 保管者类型
			changeOwnerAndKeeperType(newValue, "keeper", rowIndex);
			break;
		case "warehouse":// 仓库
			// Receives the whole change set, so a multi-row change updates the location on every
			// affected row.
			changeWarehouse(valueSet);
			break;
		case "producedate":// 生产日期
			changeProduceDate(oldValue, (Date) newValue, rowIndex);
			break;
		case "expirydate":// 有效日期
			changeExpirydate(oldValue, (Date) newValue, rowIndex);
			break;
		case "lot": // 批号
			changeLot(e, propName, rowIndex);
			break;
		case "lotnumber":
			changeLotNumber(rowIndex);
			break;
		case "project": // 项目
			// Changing the project clears the row's WBS, so a WBS from another project is not
			// kept.
			ImWBSHelper.clearWBS(rowIndex, view, "wbs");
			break;
		case "wbs": // WBS
			// Choosing a WBS lines the row's project up with it.
			ImWBSHelper.changeWBSWithProject(newValue, rowIndex, getView(), "project");
			break;
		default:
			break;
		}
	}

	/**
	 * 更改批号
	 * 
	 * @param e 事件参数
	 * @param fieldKey 字段标识
	 * @param rowIndex 行号
	 */
	private void changeLot(PropertyChangedArgs e, String fieldKey, int rowIndex) {
		String entryName = "billentry";
		// The lot field is addressed by its entry path, here "billentry.lot", while the lot number
		// is passed by its bare key.
		String lotidField = entryName + "." + fieldKey;
		String lotnumberField = "lotnumber";
		LotMainFileHelper.changeLot(e, getModel(), getView(), entryName, rowIndex, lotidField, lotnumberField);
	}

	/**
	 * 批号号变化
	 * 
	 * @param rowIndex 当前编辑行
	 */
	private void changeLotNumber(int rowIndex) {
		// A typed lot number no longer matches the linked lot record, so the link is cleared, with
		// change events off so the clear does not re-enter changeLot.
		DataChangeHelper.setValue(getModel(), "lot", null, rowIndex, false);
	}

	/**
	 * 生产日期变更
	 * 
	 * @param oldValue 老值
	 * @param date 用户输入的日期
	 * @param rowIndex 当前编辑行
	 */
	private void changeProduceDate(Object oldValue, Date date, int rowIndex) {
		// Clearing the production date leaves the expiry date as it is.
		if (date == null) {
			return;
		}

		IDataModel model = getModel();
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);
		// Only materials with shelf-life management get any checking or calculation; for the rest
		// the production date is accepted as entered.
		if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {// 物料-基本信息-保质期管理
																							// 必录
			// 不计算保质期时，仅校验有效日期不小于生产日期
			if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
				Date expirydate = (Date) model.getValue("expirydate", rowIndex);
				// Checks only the order of the dates; if the current expiry is earlier,
				// producedate is cleared and the method stops.
				checkShelflifeDate(date, expirydate, rowIndex, "producedate", materialInvInfo); // 终止方法执行
				return;
			}
			String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
			int shelflife = materialInvInfo.getInt("shelflife");
			String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
			int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);
			// 计算保质期日期（即变更后的有效期）
			Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate,
					calculationForEnddateNum);
			// A computed expiry earlier than the production date means the material's end-date
			// settings give an impossible result, so the entry is rejected and producedate is
			// cleared.
			if (expirydate.before(date)) {// 计算后的保质期日期小于生产日期时
				String newExpirydateStr = getDateStr(expirydate);// 有效日期
				String newProduceDateStr = getDateStr(date);// 生产日期
				String msg = String.format(
						ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
								"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]),
						rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
				getView().showErrorNotification(msg);
				setValue("producedate", null, rowIndex, false);
				return;
			}
			// The old expiry and old production date go along with the new ones, so the
			// confirmation step has both pairs.
			Date oldExpirydate = (Date) model.getValue("expirydate", rowIndex);// 老有效期
			// 校验保质期到期日期
			showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, (Date) oldValue, date);
		}
	}

	/**
	 * 有效日期变更
	 * 
	 * @param oldValue 老值
	 * @param date 有效日期
	 * @param rowIndex 当前行
	 */
	private void changeExpirydate(Object oldValue, Date date, int rowIndex) {
		if (date == null) {
			return;
		}

		IDataModel model = getModel();
		Date oldProducedate = (Date) model.getValue("producedate", rowIndex);
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);
		// When shelf life is not computed, the entered expiry is only checked against the existing
		// production date and cleared if it is earlier.
		if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
			checkShelflifeDate(oldProducedate, date, rowIndex, "expirydate", materialInvInfo); // 直接继续判断
			return;
		}
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		int shelflife = materialInvInfo.getInt("shelflife");
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);
		Date producedate = oldProducedate;
		// For any method other than "2", the production date is worked back from the expiry by
		// negating the shelf life. For example, a shelf life of 12 in month units gives a
		// production date 12 months before the entered expiry.
		if (!"2".equals(calculationForEndDate)) {// 保质期计算方式为非“保质期结束日期”类型时，计算保质期日期（即变更后的生产日期）
			producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife * -1, date, calculationForEndDate,
					calculationForEnddateNum);
		} else {// 保质期计算方式为“保质期结束日期”类型时，加入有效日期对比
			// With method "2" the production date stays fixed, and only an expiry earlier than it
			// is rejected.
			if (producedate != null && date.before(producedate)) {
				Date oldExpirydate = (Date) oldValue;
				// If the previous expiry was also earlier than the production date, restoring it
				// would bring back a bad value, so the field is cleared instead.
				if (oldExpirydate != null && oldExpirydate.before(producedate)) {
					oldExpirydate = null;
				}
				String newExpirydateStr = getDateStr(date);// 新有效日期
				String newProduceDateStr = getDateStr(producedate);// 生产（保质期日期）
				String msg = String.format(
						ResManager.loadKDString(
								"第%1$s行的物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，不允许录入。请确认物料库存信息保质期到期日计算方式和保质期设置。", "ImBillPropChanged_99",
								"scmc-im-formplugin", new Object[0]),
						rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
				getView().showErrorNotification(msg);
				// 设置有效日期为老值，若是新增校验不通过则设为空
				setValue("expirydate", oldExpirydate, rowIndex, false);
				return;
			}
		}
		// Under method "2" the new production date passed here is simply the existing one.
		showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate, producedate);
	}

	/**
	 * 显示保质期到期日期
	 * 
	 * @param rowIndex 当前行
	 * @param materialInvInfo 存货信息
	 * @param oldExpiryDate 原到期日期
	 * @param newExpiryDate 新到期日期
	 * @param oldProducedate 原生产日期
	 * @param newProducedate 新生产日期
	 */
	private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate,
			Date newExpiryDate, Date oldProducedate, Date newProducedate) {
		// 单据头编号字段
		String billName = getModel().getDataEntityType().getName();
		// 分录编号
		String entryName = "billentry";

		// Whether this bill's entry counts as outbound or inbound picks which overdue lead time of
		// the material applies.
		boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);// 是否出库单据

		boolean isInBill = InvBillHelper.isInEntry(billName, entryName);// 是否入库单据
		// 过期提前期单位
		String leadTimeUnit = materialInvInfo.getString("leadtimeunit");

		// 入库-超过保质期的处理天数:
		int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");

		// 出库-超过保质期的处理天数:
		int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");

		int dateOfOverdue = 0;

		// When both apply, the longer lead time wins: inbound 5 and outbound 10 give 10. When
		// neither applies, the lead time stays 0.
		if (isOutBill && isInBill) { // 出入均可
			dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
		} else if (isOutBill) { // 仅出库
			dateOfOverdue = dateOfOverdueForOut;
		} else if (isInBill) { // 仅入库
			dateOfOverdue = dateOfOverdueForIn;
		}

		// 计算过期提前期最后日期
		Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);

		Date nowDate = new Date();
		// Compares the present moment with the end of the lead-time window before expiry, so a row
		// still inside the window is already treated as near expiry.
		boolean dateOver = nowDate.after(overdueDate);// 当前时间超过过期提前期最后日期时

		// Holds one entry: the row index and the old and new dates formatted as yyyy-MM-dd,
		// serialized as the confirm's custom parameter so the plugin's callback can apply or
		// restore them.
		List<Map<String, Object>> alertMsgList = new ArrayList<>(2);
		if (dateOver) {
			Map<String, Object> params = new HashMap<>();
			String newExpirydateStr = getDateStr(newExpiryDate);
			String oldExpirydateStr = getDateStr(oldExpiryDate);
			String newProducedateStr = getDateStr(newProducedate);
			String oldProducedateStr = getDateStr(oldProducedate);
			params.put("newProduceDate", newProducedateStr);
			params.put("oldProduceDate", oldProducedateStr);
			params.put("newExpiryDate", newExpirydateStr);
			params.put("oldExpiryDate", oldExpirydateStr);
			params.put("index", rowIndex);
			alertMsgList.add(params);
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this.plugin);
			String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？",
					"ImBillPropChanged_7", "scmc-im-formplugin", new Object[0]), rowIndex + 1,
					materialInvInfo.get("masterid.name"), newExpirydateStr);
			// The new dates are not written here; the row keeps its earlier values until the
			// plugin handles the user's answer.
			getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
					SerializationUtils.toJsonString(alertMsgList));
		} else {
			// Outside the warning window both dates are written at once, with change events off,
			// so neither write starts the other date's handler.
			setValue("producedate", newProducedate, rowIndex, false);
			setValue("expirydate", newExpiryDate, rowIndex, false);
		}
	}

	/**
	 * 辅助数量相关
	 * 
	 * @param propName
	 * @param index
	 */
	private void changGainAndLossQty2nd(String propName, int index) {
		// Leaves the row unchanged if there is no material, no master material, or no auxiliary
		// unit.
		IDataModel bill = getModel();

		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", index);
		if (materialInvInfo == null) {
			return;
		}

		// 获取物料基本信息
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
		if (material == null) {
			return;
		}

		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");// 辅助单位
		if (auxptyUnit == null) {
			return;
		}

		// The page cache belongs to the plugin, so rates cached there last across events on the
		// same page.
		IPageCache pageCache = ((AbstractFormPlugin) this.plugin).getPageCache(); // 插件的pagecache
		changeAuxptyQty(bill, index, material, propName, pageCache);

		// The gain/loss calculation below always uses qtyunit2nd as the count value, even when the
		// changed field was checkqtyunit2nd or qty2ndacc; enablecheck switches it to
		// checkqtyunit2nd.
		BigDecimal qtyunit2nd = (BigDecimal) bill.getValue("qtyunit2nd", index);

		// Init mode stops the gain and loss writes from firing change events.
		bill.beginInit();
		changeGainAndLossQtly(qtyunit2nd, bill, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
				"checkqtyunit2nd", index);
		bill.endInit();
		// Refreshes the row so the values written in init mode appear on the form.
		BillViewHelper.updateViewRow(this.view, index, "billentry");
	}

	/**
	 * 修改辅助数量
	 * 
	 * @param bill
	 * @param rowindex
	 * @param material
	 * @param propName
	 * @param pageCache
	 */
	private void changeAuxptyQty(IDataModel bill, int rowindex, DynamicObject material, String propName,
			IPageCache pageCache) {

		// Only the directions where the auxiliary unit drives the inventory unit, U2ND_UINV and
		// UINVANDU2ND, are handled; calculateGainAndLossQty handles the reverse direction.
		String unitConvertDir = material.getString("unitconvertdir");// 单位换算方向
		// 判断该物料是否有辅助计量
		boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if (!isConvert) {
			return;
		}

		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);// 基本单位
		BigDecimal qtyUnit2nd = (BigDecimal) bill.getValue(propName, rowindex);// 辅助数量

		// Maps the changed auxiliary field to its base field: checkqtyunit2nd to checkbaseqty,
		// qty2ndacc to baseqtyacc, and anything else to baseqty.
		String baseQtyField = getBaseQtyField(propName);
		BigDecimal baseQty = (BigDecimal) bill.getValue(baseQtyField, rowindex);

		// 拿到本次计算单据的上下文中的换算率，以免后面出现重复调用接口计算的现象
		BigDecimal unit2ndRate = getAuxptyRateCache(pageCache, material);
		// With no rate, or a rate of zero, nothing is recalculated and the other quantities keep
		// their values.
		if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
			return;
		}
		// The rate is widened to 10 decimals before multiplying. For example, auxiliary quantity 3
		// at rate 2.5 gives base 7.5, which is then rounded to the base unit's precision.
		unit2ndRate = unit2ndRate.setScale(10);
		baseQty = qtyUnit2nd.multiply(unit2ndRate);// 计算出基本单位数量
		baseQty = PrecisionAccountHelper.dealWithprecision(bill, "baseunit", rowindex, baseQty);
		BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty");
		bill.beginInit();
		bill.setValue(baseQtyField, baseQty, rowindex);
		bill.endInit();

		// Carries the change on from the base quantity to the unit quantity and the gain/loss
		// fields.
		setQtyByBaseQtyChange(bill, rowindex, material, baseUnit, baseQty, propName);
	}

	/**
	 * Each auxiliary field has its own base-unit counterpart; unknown names fall back to baseqty.
	 */
	private static String getBaseQtyField(String propName) {
		String baseQtyField = "baseqty";
		switch (propName) {
		case "checkqtyunit2nd":
			baseQtyField = "checkbaseqty";
			break;
		case "qty2ndacc":
			baseQtyField = "baseqtyacc";
			break;
		default:
			break;
		}
		return baseQtyField;
	}

	/**
	 * 显示数量长度检查提示文字
	 * 
	 * @param qtyAmount
	 */
	public static void showQtyErrorTip(BigDecimal qtyAmount) {

		CommonUtils.showQtyErrorTip(qtyAmount);
	}

	/**
	 * Works out the unit quantity as base quantity divided by the unit-to-base rate, then writes
	 * it and recomputes gain and loss.
	 */
	private void setQtyByBaseQtyChange(IDataModel bill, int rowindex, DynamicObject material, DynamicObject baseUnit,
			BigDecimal baseQty, String propName) {
		// A zero base quantity gives a zero unit quantity without looking up a rate; a missing
		// unit or rate returns with nothing written.
		BigDecimal qty = BigDecimal.ZERO;
		if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
			DynamicObject unit = (DynamicObject) bill.getValue("unit", rowindex);// 单位
			if (unit == null) {
				return;
			}
			BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
					(Long) unit.getPkValue(), (Long) baseUnit.getPkValue());// 转换率

			if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0
					|| baseQty.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}
			unitRate = unitRate.setScale(10);
			// Divides using the unit's precision and its rounding mode. For example, base 7.5 at
			// rate 2 with precision 2 gives 3.75.
			qty = baseQty.divide(unitRate, unit.getInt("precision"),
					PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));// 数量
		}
		showQtyErrorTip(qty);
		String qtyField = getQtyField(propName);
		setValue(qtyField, qty, rowindex, false);
		// Passing true stops the recalculation from overwriting the auxiliary quantities the user
		// just entered.
		calculateGainAndLossQty(bill, true, rowindex);
	}

	/**
	 * Picks the unit quantity field that matches the changed auxiliary field, the same way
	 * getBaseQtyField picks the base field.
	 */
	private static String getQtyField(String propName) {
		String qtyField = "qty";
		switch (propName) {
		case "checkqtyunit2nd":
			qtyField = "checkqty";
			break;
		case "qty2ndacc":
			qtyField = "qtyacc";
			break;
		default:
			break;
		}
		return qtyField;
	}

	/**
	 * 从 plugin 的 pageCache 中获取换算率
	 * 
	 * @param pageCache
	 * @param material
	 * @return
	 */
	public static BigDecimal getAuxptyRateCache(IPageCache pageCache, DynamicObject material) {
		// Gives the auxiliary-to-base rate for the material, or null when the material or either
		// unit is missing; the lookup goes through the page cache so repeated calls in one
		// calculation reuse the rate.
		if (material == null) {
			return null;
		}
		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");// 辅助单位
		DynamicObject baseUnit = material.getDynamicObject("baseunit");// 基本单位
		if (auxptyUnit != null && baseUnit != null) {
			BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
					(Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue(), pageCache);// 获取单位的转换率
			return unit2ndRate;
		}

		return null;
	}

	/**
	 * 点击改变仓库后的事件：1.清空仓位 2.如果仓库启用仓位，则将分录中的仓位设置为可编辑 如果不启用 则将仓位设置为不可编辑
	 * 
	 * @param valueSet
	 */
	private void changeWarehouse(ChangeData[] valueSet) {
		// Every change record is processed, so a batch fill of warehouses updates each affected
		// row.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();// 新值
			Object oldValue = valueSet[i].getOldValue();// 老值
			// A reference-equal pair skips only that row, so rows later in the change set are still
			// handled.
			if (newValue == oldValue) {// 判断新值和老值是不是同一个地址，是则跳过该行
				continue;
			}
			int rowindex = valueSet[i].getRowIndex();// 当前修改的行号

			// 清空仓位
			IDataModel model = getModel();
			// The location belongs to the old warehouse, so it is cleared whenever the warehouse
			// really changes.
			model.setValue("location", null, rowindex);

			// Clearing the warehouse leaves the location's editability as it was.
			if (newValue != null) {
				DynamicObject warehouse = (DynamicObject) newValue;

				// 判断仓库是否启用仓位
				boolean isopenlocation = warehouse.getBoolean("isopenlocation");// 启用仓位
				// 设置仓位可编辑or不可编辑
				view.setEnable(isopenlocation, rowindex, "location");
			}
		}
	}

	/**
	 * 更改货主类型
	 * 
	 * @param newValue 点击后的新值
	 * @param field 货主或保管者字段
	 * @param rowIndex 当前行索引
	 */
	private void changeOwnerAndKeeperType(Object newValue, String field, int rowIndex) {
		// 类型为内部组织
		if ("bos_org".equals(newValue)) {
			// 获取单据上组织
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// Uses the single-row path: it fills owner or keeper on this row from the bill's org.
			dealOwnerAndKeeper(org, Boolean.FALSE, field, rowIndex);
		} else {
			// 可编辑
			getView().setEnable(true, rowIndex, field);
		}
	}

	/**
	 * 将人员赋值给盘点组
	 * 
	 * @param operator 人员
	 */
	private void changeOperator(DynamicObject operator) {
		// A null operator clears both the group and the department.
		if (operator != null) {
			// Reloaded by primary key from bd_operator so its group and linked user can be read.
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			getModel().setValue("operatorgroup", operator.get("operatorgrpid"));
			// 获取人员默认的部门信息
			List<Long> userdeptIds = UserServiceHelper
					.getUserDepartments((Long) operator.getDynamicObject("operatorid").getPkValue(), true, false);
			if (CollectionUtils.isNotEmpty(userdeptIds)) {
				// Only the user's first department is used; if the user has none, dept keeps its
				// previous value.
				getModel().setValue("dept", userdeptIds.get(0));
			}

		} else {
			getModel().setValue("operatorgroup", null);
			getModel().setValue("dept", null);
		}
	}

	/**
	 * 将盘点组设置为空
	 * 
	 * @param operatorGroup 盘点组
	 */
	private void changeOperatorGroup(DynamicObject operatorGroup) {
		// Clearing the group clears the operator; choosing a group leaves the operator unchanged.
		if (operatorGroup == null) {
			getModel().setValue("operator", null);
		}
	}

	/**
	 * 获得IDataModel
	 *
	 * @return
	 */
	private IDataModel getModel() {
		return view.getModel();
	}

	/**
	 * 选择物料编码改变事件
	 * 
	 * @param materialInvInfo
	 * @param rowIndex        分录行号
	 */
	private void changeMaterialEvent(DynamicObject materialInvInfo, int rowIndex) {
		// 进行相关信息的重置 根据新的物料重置
		clearMaterialInfo(getModel(), rowIndex);
		// 设置配置规格是否可以录入
		getView().setEnable(materialInvInfo != null, rowIndex, "configuredcode");

		// The clear runs first because it empties unit and base unit, which resetMaterialInfo then
		// fills from the new material.
		if (materialInvInfo != null) {
			resetMaterialInfo(getModel(), materialInvInfo, rowIndex);
		} else {
			// 无物料则直接将物料基本信息id设置为空
			getModel().setValue("materialmasterid", null, rowIndex);
		}
	}

	/**
	 * 根据基本数量变更数量和盘亏盘盈数量
	 * 
	 * @param propName 修改的字段
	 * @param newValue 新的值
	 * @param rowIndex 分录行号
	 */
	private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
		Object material = getModel().getValue("material", rowIndex);// 物料
		// 物料为空 数量与基本单位数量不变并给出提示
		if (material == null) {
			// A quantity or unit cannot be recalculated without a material, so the edit is
			// rejected with an error.
			throw new KDBizException(ResManager.loadKDString("请选择物料编码。", "IM-E-320406", "scmc-im-formplugin", new Object[0]));
		}

		// 计算盘盈和盘亏数量
		calculateGainAndLossQty(getModel(), false, rowIndex);

	}

	/**
	 * 计算盘盈和盘亏数量 基本单位数量=数量*换算率
	 * 
	 * @param model           IDataModel
	 * @param fromQty2ndChanged true:从辅助数量变化过来
	 * @param entryCurrentRowIndex 分录行号
	 */
	private void calculateGainAndLossQty(IDataModel model, Boolean fromQty2ndChanged, int entryCurrentRowIndex) {
		// The material is read from the entry row entity; if it cannot be resolved to a master
		// material, an error is raised.
		DynamicObject materialInvInfo = (DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex)
				.get("material");
		// 物料基本信息
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
		if (material == null) {
			throw new KDBizException(ResManager.loadKDString("请选择物料信息。", "BillBizQtyPlugin_0", "scmc-im-formplugin", new Object[0]));
		}
		DynamicObject unit = (DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex).get("unit");// 单位
		DynamicObject baseunit = (DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex)
				.get("baseunit");// 基本单位
		DynamicObject unit2nd = (DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex)
				.get("unit2nd");// 辅助单位
		// 获取转换率
		BigDecimal baseunitRate = BillQtyAndUnitHelper.getUnitRateConv(
				(Long) material.getPkValue(), unit == null ? null : (Long) unit.getPkValue(),
				baseunit == null ? null : (Long) baseunit.getPkValue());
		BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv(
				(Long) material.getPkValue(), unit == null ? null : (Long) unit.getPkValue(),
				unit2nd == null ? null : (Long) unit2nd.getPkValue());

		BigDecimal qty = (BigDecimal) model.getValue("qty", entryCurrentRowIndex);// 数量
		BigDecimal qtyacc = (BigDecimal) model.getValue("qtyacc", entryCurrentRowIndex);// 当前库存
		BigDecimal checkqty = (BigDecimal) model.getValue("checkqty", entryCurrentRowIndex);// 盘点数量
		BigDecimal adjustqty = (BigDecimal) model.getValue("adjustqty", entryCurrentRowIndex);// 调整数量

		// For example, qty 4 at a unit-to-base rate of 12 gives base 48, which is then rounded to
		// the base unit's precision.
		BigDecimal baseQty = qty.multiply(baseunitRate);// 计算出基本单位数量
		baseQty = PrecisionAccountHelper.dealWithprecision(model, "baseunit", entryCurrentRowIndex, baseQty);
		// 设置基本单位数量
		setValue("baseqty", baseQty, entryCurrentRowIndex, false);

		BigDecimal checkBaseQty = checkqty.multiply(baseunitRate);// 计算出盘点基本单位数量
		checkBaseQty = PrecisionAccountHelper.dealWithprecision(model, "baseunit", entryCurrentRowIndex, checkBaseQty);
		setValue("checkbaseqty", checkBaseQty, entryCurrentRowIndex, false);

		// Gain and loss in the entered unit are worked out in init mode so their writes fire no
		// events.
		model.beginInit();
		changeGainAndLossQtly(qty, model, "qtyacc", "gainqty", "lossqty", "adjustqty",
				"checkqty", entryCurrentRowIndex);// 盘盈数量、盘亏数量
		model.endInit();

		// 得到单位换算方向 String unitConvertDir
		String unitConvertDir = material.getString("unitconvertdir");
		// 判断该物料是否有辅助计量
		boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		// 辅助单位将被带出 并可以修改

		if (isConvert && !fromQty2ndChanged) {
			model.beginInit();
			// The quantity, check quantity and adjustment quantity are each converted with the
			// same unit-to-auxiliary rate and rounded to the auxiliary unit's precision.
			BigDecimal qtyunit2nd = qty.multiply(unit2ndRate);
			qtyunit2nd = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex, qtyunit2nd);
			BigDecimalUtils.showBigDecimalErrorTip(model, qtyunit2nd, "qtyunit2nd");
			setValue("qtyunit2nd", qtyunit2nd, entryCurrentRowIndex, false);// 辅助数量

			BigDecimal checkqtyunit2nd = checkqty.multiply(unit2ndRate);
			checkqtyunit2nd = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex,
					checkqtyunit2nd);
			setValue("checkqtyunit2nd", checkqtyunit2nd, entryCurrentRowIndex, false);// 盘点数量

			BigDecimal adjustqtyunit2nd = adjustqty.multiply(unit2ndRate);
			adjustqtyunit2nd = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex,
					adjustqtyunit2nd);
			setValue("adjustqtyunit2nd", adjustqtyunit2nd, entryCurrentRowIndex, false);// 调整数量(辅)

			changeGainAndLossQtly(qtyunit2nd, model, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
					"checkqtyunit2nd", entryCurrentRowIndex);// 盘盈数量、盘亏数量   辅助

			model.endInit();
		}

		// The rounded base quantity is passed here, the same value written to baseqty. With
		// enablecheck on, checkbaseqty is used instead.
		changeGainAndLossQtly(baseQty, model, "baseqtyacc", "basegainqty", "baselossqty",
				"adjustbaseqty", "checkbaseqty", entryCurrentRowIndex);// 盘盈数量、盘亏数量    基本单位

		// Refreshes the row so values written in init mode appear on the form.
		BillViewHelper.updateViewRow(view, entryCurrentRowIndex, "billentry");

	}

	/**
	 * 获取盘盈和盘亏数量
	 * 
	 * @param newValue 数量
	 * @param model IDataModel
	 */
	private void changeGainAndLossQtly(BigDecimal newValue, IDataModel model, String accField, String gainField,
			String lossField, String adjustField, String checkField, int currentRow) {
		// enablecheck is a header field and decides whether the count value comes from the check
		// field of the row.
		boolean enablecheck = (Boolean) model.getValue("enablecheck");
		BigDecimal gainQty = BigDecimal.ZERO; // 盘盈数量
		BigDecimal lossQty = BigDecimal.ZERO; // 盘亏数量
		BigDecimal checkqty = (BigDecimal) model.getValue(checkField, currentRow);// 盘点数量
		BigDecimal adjustqty = (BigDecimal) model.getValue(adjustField, currentRow);// 调整数量(基)
		BigDecimal acc = (BigDecimal) model.getValue(accField, currentRow);// 当前库存
		// The expected stock is book stock plus adjustment. The difference is count minus that
		// stock: positive means gain, negative means loss. For example, book 10 with adjustment 2
		// and count 15 gives gain 3, while count 8 gives loss 4.
		BigDecimal countAcc = acc.add(adjustqty);
		if (enablecheck) {
			newValue = checkqty;
		}
		gainQty = lossQty = newValue.subtract(acc).subtract(adjustqty);

		boolean flag1 = newValue.compareTo(BigDecimal.ZERO) >= 0;
		boolean flag2 = countAcc.compareTo(BigDecimal.ZERO) < 0;
		// A non-negative count against negative expected stock is always a gain.
		if (flag1 && flag2) {
			model.setValue(gainField, gainQty, currentRow);
			model.setValue(lossField, BigDecimal.ZERO, currentRow);
		}
		boolean flag3 = newValue.compareTo(countAcc) >= 0;
		boolean flag4 = countAcc.compareTo(BigDecimal.ZERO) >= 0;
		// A count at or above a non-negative expected stock is a gain, and a zero difference
		// writes gain 0.
		if (flag3 && flag4) {
			model.setValue(gainField, gainQty, currentRow);
			model.setValue(lossField, BigDecimal.ZERO, currentRow);
		}
		boolean flag5 = newValue.compareTo(countAcc) < 0;
		boolean flag6 = countAcc.compareTo(BigDecimal.ZERO) >= 0;
		// A count below a non-negative expected stock is a loss, stored as a positive number.
		if (flag5 && flag6) {
			model.setValue(gainField, BigDecimal.ZERO, currentRow);
			model.setValue(lossField, lossQty.abs(), currentRow);
		}
	}

	/**
	 * 物料改变时，根据情况清空相关物料数据值，以便重新填充
	 * 
	 * @param bill     IDataModel
	 * @param rowindex 分录行索引
	 */
	private void clearMaterialInfo(IDataModel bill, int rowindex) {
		// 锁定模型，设置为不触发change事件
		bill.beginInit();
		// Init mode stops these clears from firing change events; for example, qty would otherwise
		// fail because no material is set yet.
		bill.setValue("unit", null, rowindex);// 单位
		bill.setValue("qty", null, rowindex);// 数量
		bill.setValue("baseunit", null, rowindex);// 基本单位
		bill.setValue("baseqty", null, rowindex);// 基本单位数量
		bill.setValue("auxpty", null, rowindex);// 特征属性
		bill.setValue("unit2nd", null, rowindex);// 辅助单位
		bill.setValue("qtyunit2nd", null, rowindex);// 辅助数量

		bill.setValue("producedate", null, rowindex);// 生产日期
		bill.setValue("expirydate", null, rowindex);// 有效期
		bill.setValue("lotnumber", null, rowindex); // 批号
		bill.setValue("lot", null, rowindex); // 批号档案
		bill.setValue("configuredcode", null, rowindex);// 配置规格

		bill.endInit();
		// Refreshes the row so the cleared values appear on the form.
		BillViewHelper.updateViewRow(this.view, rowindex, "billentry");
	}

	/**
	 * 物料改变时，根据新的物料重填对应的信息
	 * 
	 * @param bill 单据DataModel
	 * @param materialInvInfo Dynamicobject 存货档案基础资料
	 * @param rowIndex 当前索引
	 */
	private void resetMaterialInfo(IDataModel bill, DynamicObject materialInvInfo, int rowIndex) {
		// 物料基本信息
		DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
		// The master material is also kept on the row, and the base unit, auxiliary unit and
		// configuration settings below are read from it.
		bill.setValue("materialmasterid", masterMaterial, rowIndex);// 物料基本信息

		// 配置属性
		view.setEnable("2".equals(masterMaterial.get("configproperties")), rowIndex, "configuredcode");

		// 获取基本单位
		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		// 基本单位
		bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);

		// 判断是否启用保质期管理
		boolean isOnShelf = materialInvInfo.getBoolean("enableshelflifemgr");
		// 设置生产日期、有效日期是否可以录入
		view.setEnable(isOnShelf, rowIndex, "producedate");
		// Production and expiry dates are editable only for shelf-life-managed materials.
		view.setEnable(isOnShelf, rowIndex, "expirydate");

		// 特征属性
		boolean isuseauxpty = masterMaterial.getBoolean("isuseauxpty");
		// The auxpty column is only ever made visible here, never hidden; its per-row editability
		// follows the material.
		if (isuseauxpty) {

			// 进一步确认是否可填
			view.setVisible(isuseauxpty, "auxpty");
			view.setEnable(isuseauxpty, rowIndex, "auxpty");
		} else {
			view.setEnable(isuseauxpty, rowIndex, "auxpty");
		}

		// 配置辅助属性
		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		if (auxptyUnit != null) {
			BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
					(Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue());// 获取单位的转换率
			logger.info("物料改变，计算出的辅助换算率为：" + unit2ndRate);
			unit2ndRate = unit2ndRate == null ? BigDecimal.ZERO : unit2ndRate;
			// The auxiliary unit is copied to the row and its quantity column is shown and made
			// editable.
			bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);// 辅助单位
			view.setVisible(Boolean.TRUE, "unit2nd");// 辅助单位
			view.setVisible(Boolean.TRUE, "qtyunit2nd");// 辅助数量
			view.setEnable(Boolean.TRUE, rowIndex, "qtyunit2nd");// 辅助数量
		} else {
			// 不可编辑
			view.setEnable(Boolean.FALSE, rowIndex, "qtyunit2nd");// 辅助数量
			view.setEnable(Boolean.FALSE, rowIndex, "checkqtyunit2nd");// 辅助数量
		}

		// 判断物料是否启用批号管理
		boolean enablelot = materialInvInfo.getBoolean("enablelot");
		if (enablelot) {// 启用批号管理
			view.setEnable(true, rowIndex, "lotnumber");// 批号
			view.setEnable(true, rowIndex, "lot");// 批号
		} else {
			// 不可编辑
			view.setEnable(false, rowIndex, "lotnumber");// 批号
			// Clearing lotnumber through the model fires its change, which in turn clears lot
			// through changeLotNumber.
			getModel().setValue("lotnumber", null, rowIndex);
			view.setEnable(false, rowIndex, "lot");// 批号档案
			getModel().setValue("lot", null, rowIndex);
		}

		// 获取单位
		DynamicObject unit = materialInvInfo.getDynamicObject("inventoryunit");
		// When the INV0009 parameter is on, the row unit is forced to the base unit and locked;
		// otherwise the material's inventory unit is used.
		boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
		if (isBaseUtilUpdInv) {
			bill.setValue("unit", baseUnit.getPkValue(), rowIndex);// 单位
			getView().setEnable(false, rowIndex, "unit");
		} else {
			// 单位
			bill.setValue("unit", unit.getPkValue(), rowIndex);// 单位
		}

		// Refreshes the row so the new unit, editability and defaults appear on the form.
		BillViewHelper.updateViewRow(this.view, rowIndex, "billentry");

	}

	/**
	 * 根据盘点组织填入货主和保管者
	 * 
	 * @param org          所选组织
	 * @param isCreateNew  是否新行(Boolean)
	 * @param field        字段
	 * @param rowIndex     当前行索引
	 */
	private void dealOwnerAndKeeper(DynamicObject org, boolean isCreateNew, String field, int rowIndex) {

		String typeField = "ownertype";
		Long orgId = (Long) org.getPkValue();
		// The owner is the default owner of the org found by OwnerHelper, while the keeper, set
		// just below, is the org itself.
		Long ownerID = OwnerHelper.getDefaultOwner(orgId);// 货主

		if ("keeper".equals(field)) {
			typeField = "keepertype";
			ownerID = orgId;
		}

		if (isCreateNew) {
			// 新增行

			int entryRowCount = getModel().getEntryRowCount("billentry");
			// Every row is checked, but the value is always written to rowIndex, once for each row
			// whose type is internal org.
			for (int i = 0; i < entryRowCount; i++) {

				// 获取指定字段的值（货主类型或保管者类型）
				Object type = getModel().getValue(typeField, i);

				// 判断是否是内部组织
				if ("bos_org".equals(type)) {
					getModel().setValue(field, ownerID, rowIndex);
				}
			}
		} else {
			// 改变组织

			// 获取指定字段的值（货主类型或保管者类型）
			Object type = getModel().getValue(typeField, rowIndex);

			// 判断是否是内部组织
			if ("bos_org".equals(type)) {
				// Only rows whose type is internal org get the org-based value.
				getModel().setValue(field, ownerID, rowIndex);

				// 若填充的是保管者，则不可编辑
				if ("keeper".equals(field)) {
					// A keeper filled from the org is locked, while an owner filled the same way
					// stays editable.
					getView().setEnable(false, rowIndex, field);
				}
			}
		}
	}

	/**
	 * 获取视图
	 * 
	 * @return 当前视图
	 */
	private IFormView getView() {
		return view;
	}

	/**
	 * 设置字段的值
	 * 
	 * @param key
	 *            字段
	 * @param value
	 *            值
	 * @param isTriggerChangeEvent 是否在数据改变时触发propertychanged事件
	 */

	public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
		// Header-level write; the flag decides whether propertyChanged fires for this change.
		DataChangeHelper.setValue(getModel(), key, value, isTriggerChangeEvent);
	}

	/**
	 * 设置分录字段的值
	 * 
	 * @param key
	 *            字段
	 * @param value
	 *            值
	 * @param i
	 *            分录行
	 * @param isTriggerChangeEvent 是否在数据改变时触发propertychanged事件
	 */

	public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
		// Row-level write; most derived values in this class pass false so they do not cascade.
		DataChangeHelper.setValue(getModel(), key, value, i, isTriggerChangeEvent);
	}

	/**
	 * 将Date转成yyyy-MM-dd格式的字符串
	 * 
	 * @param date 时间
	 * @return
	 */
	private String getDateStr(Date date) {
		// A null date gives null, which the error messages and the confirm parameters carry as is.
		String dateStr = null;
		if (date == null) {
			return dateStr;
		}

		// A new formatter is made on each call, because SimpleDateFormat keeps mutable state and
		// must not be shared between threads.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);

		return dateStr;
	}

	/**
	 * 新增导入的处理
	 */
	public void handleNewImportEntry(int rowIndex) {

		// 物料
		DynamicObject materialInvInfo = (DynamicObject) getModel().getValue("material", rowIndex);
		// Rows without a material are left as they are.
		if (materialInvInfo == null) {
			return;
		}
		boolean isOnShelf = materialInvInfo.getBoolean("enableshelflifemgr");
		// Dates imported for a material without shelf-life management are dropped.
		if (!isOnShelf) { // 清空 生产、有效
			setValue("producedate", null, rowIndex, false);
			setValue("expirydate", null, rowIndex, false);
		}

		// 其他实体变更照常进行联动处理
		// 计算盘盈和盘亏数量
		calculateGainAndLossQty(getModel(), false, rowIndex);
	}

	/**
	 * 校验保质期日期
	 * 
	 * @param produceDate 生产日期
	 * @param expirydate 有效日期
	 * @param rowIndex 当前行
	 * @param key 清除字段
	 * @param materialInvInfo 存货信息
	 */
	private void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key,
			DynamicObject materialInvInfo) {
		// Checks nothing when either date is missing; equal dates pass.
		if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = getDateStr(expirydate);// 有效日期
			String newProduceDateStr = getDateStr(produceDate);// 生产日期
			String msg = String.format(
					ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
							"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]),
					rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
			getView().showErrorNotification(msg);
			// Clears only the field named by key, which is the one the user just edited, and
			// leaves the other date as it is.
			setValue(key, null, rowIndex, false);
			return;
		}
	}

}
