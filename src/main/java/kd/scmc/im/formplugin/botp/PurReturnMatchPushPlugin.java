/*
 * Overwrites entry quantities on the bills produced by a purchase-return conversion, taking them
 * from the operate option's string variables. Each entry is matched by its srcbillentryid against
 * a variable named "qty_" plus that id. When a value is present, the entry quantity is set,
 * converted to the base unit, and that base quantity is converted to the second unit. Entries
 * without a value keep their converted quantities.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

public class PurReturnMatchPushPlugin extends AbstractConvertPlugIn {
	private static Log log = LogFactory.getLog(PurReturnMatchPushPlugin.class);

	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
		OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
		Map<String, String> paramMap = operation.getVariables();

		// A null or empty variable map means no quantities were supplied, so the target bills are
		// left untouched.
		if (paramMap == null || paramMap.size() == 0) {
			return;
		}
		setQty(entitys, paramMap);
	}

	private void setQty(ExtendedDataEntity[] entitys, Map<String, String> paramMap) {
		// These holders are reassigned for every entry, so no value carries over from one entry to
		// the next.
		BigDecimal qty = null; // 数量
		Object qtystr = null;
		DynamicObject materialInvInfo = null;
		DynamicObject baseUnit = null;
		DynamicObject unit = null;
		DynamicObject auxptyUnit = null;
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");

			for (DynamicObject billentry : billentrys) {
				String srcbillentryid = billentry.getString("srcbillentryid");

				// Source entry 42, for example, reads its quantity from the variable "qty_42".
				qtystr = paramMap.get("qty_" + srcbillentryid);

				if (qtystr == null || "".equals(qtystr)) {
					continue;
				}
				// A value that is not a valid decimal throws NumberFormatException out of the
				// event.
				qty = new BigDecimal(qtystr.toString());

				materialInvInfo = billentry.getDynamicObject("material");
				// Without a material the entry keeps its original quantities, because the unit
				// conversions need the material's master record.
				if (materialInvInfo != null) {
					DynamicObject material = materialInvInfo.getDynamicObject("masterid");

					baseUnit = billentry.getDynamicObject("baseUnit");
					auxptyUnit = billentry.getDynamicObject("unit2nd");

					// 根据基础单位、辅助单位中配置的分别计算基础数量、辅助数量
					unit = billentry.getDynamicObject("unit");
					// The base quantity comes first because the second-unit quantity is derived
					// from it, not from the entered quantity.
					BigDecimal baseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
					BigDecimal auxQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);
					billentry.set("qty", qty);
					billentry.set("baseqty", baseqty);
					billentry.set("qtyunit2nd", auxQty);
				}
			}

		}

	}

	/**
	 * 计算单位换算后的数量
	 *
	 * @param material 物料
	 * @param srcUnit  原单位
	 * @param srcQty   原数量
	 * @param desUnit  目标单位
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		// Gives zero for any null argument and passes srcQty through when both units share a
		// primary key; otherwise it divides by the material's unit conversion rate.
		BigDecimal qty = BigDecimal.ZERO;
		if (material == null || srcUnit == null || desUnit == null || srcQty == null) {

			qty = BigDecimal.ZERO;
		} else if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {

			qty = srcQty;
		} else {
			Long materialId = material.getLong("masterid.id");
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(),
					(Long) desUnit.getPkValue());
			if (muConv == null || muConv.getInt("numerator") == 0) {

				return qty;
			}

			BigDecimal denominator = new BigDecimal(muConv.getInt("denominator"));

			BigDecimal numberator = new BigDecimal(muConv.getInt("numerator"));
			// A rate of denominator/numerator, e.g. 12/1 = 12, turns srcQty 36 into 3; the
			// zero-numerator check above keeps this division defined.
			BigDecimal unitRate = denominator.divide(numberator, 10, 4);

			if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {

				return qty;
			}
			// 目标单位精度
			int unitPrecision = desUnit.getInt("precision");

			// The precisionaccount value selects the rounding: 2 gives ROUND_DOWN, 3 gives
			// ROUND_UP, and any other value gives ROUND_HALF_UP, at the target unit's precision.
			if (StringUtils.isNotEmpty(desUnit.getString("precisionaccount"))) {

				int account = desUnit.getInt("precisionaccount");
				int unitPrecisionType = 4;
				if (account == 2) {
					unitPrecisionType = 1;
				} else if (account == 3) {
					unitPrecisionType = 0;
				}

				qty = srcQty.divide(unitRate, unitPrecision, unitPrecisionType);
			}
		}
		return qty;
	}
}
