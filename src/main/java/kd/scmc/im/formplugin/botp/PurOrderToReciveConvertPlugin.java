/*
 * Rewrites the receiving-bill entries produced by a purchase-order conversion, using string
 * variables carried on the conversion's operate option. afterConvert reads the "splitstrategy"
 * variable. With "splitrow", each entry whose mainbillentryid is also a variable key is cloned
 * once per element of that key's JSON list. With "splitbill", every entry is updated in place from
 * the whole variable map. setEntryProp applies the per-entry values: quantity, converted into base
 * and second-unit quantities, plus source-system bill references, supplier lot and production and
 * expiry dates.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PurOrderToReciveConvertPlugin extends AbstractConvertPlugIn {
	private static Log logger = LogFactory.getLog(PurOrderToReciveConvertPlugin.class);

	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

		OperateOptionPrivate operation = (OperateOptionPrivate) getOption();

		Map<String, String> paramMap = operation.getVariables();

		// With no variables on the option there is nothing to apply, so the converted bills are
		// left exactly as the conversion built them.
		if (paramMap.size() == 0) {
			return;
		}
		Set<String> paramKeys = paramMap.keySet();
		String splitStrategy = paramMap.get("splitstrategy");
		// One formatter is created per event and passed to setEntryProp, so date variables must
		// match this pattern, e.g. "2020-01-31 08:00:00".
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
			DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();;
			// Sequence numbers restart at 1 for each bill and count only cloned rows; an entry
			// whose JSON list has two maps yields rows with seq 1 and 2.
			long seq = 1;
			for (DynamicObject billentry : billentrys) {
				String mainBillEntryId = billentry.getString("mainbillentryid");
				// Row splitting needs both the strategy and a variable keyed by this entry's
				// mainbillentryid; the key's value is the JSON list for that entry.
				if(paramKeys.contains(mainBillEntryId) && "splitrow".equals(splitStrategy)) {
					String entryParamStr = paramMap.get(mainBillEntryId);
					List<Map<String, String>> entryParamList = (List<Map<String, String>>)SerializationUtils.fromJsonString(entryParamStr, List.class);
					for(Map<String, String> entryParamsMap : entryParamList) {
						 // The clone is re-parented to the same bill so it can replace the
						 // original entry in that bill's entry collection.
						 DynamicObject splitEntry = (DynamicObject)OrmUtils.clone(billentry, false, true);
						 splitEntry.setParent(billentry.getParent());
						 setEntryProp(entryParamsMap, splitEntry, sf);
						 splitEntry.set("seq", seq);
						 splitBillEntrys.add(splitEntry);
						 seq ++;
					}
					
				} else {
					// Under "splitbill" the full variable map is passed, so setEntryProp finds its
					// values under keys suffixed with this entry's mainbillentryid.
					if("splitbill".equals(splitStrategy)) {
						setEntryProp(paramMap,billentry,sf);
					}
				}
				
			}
			// The collected clones replace the whole entry list, so once any entry is split,
			// entries without a matching key are no longer on the bill; if nothing was split, the
			// original entries stay.
			if(!splitBillEntrys.isEmpty()) {
				bill.set("billentry", splitBillEntrys);
			}
		}

	}
	/**
	 * Reads values from paramMap under "<name>_<mainbillentryid>", e.g. "qty_42" for entry 42, and
	 * sets only the fields whose values are present.
	 */
	private void setEntryProp(Map<String, String> paramMap, DynamicObject entry, SimpleDateFormat sf) {
		String mainBillEntryId = entry.getString("mainbillentryid");
		String qtystr = paramMap.get("qty_" + mainBillEntryId);
		String saloutNo = paramMap.get("saloutNo_" + mainBillEntryId);
		String saloutId = paramMap.get("saloutId_" + mainBillEntryId);
		String saloutEntryId = paramMap.get("saloutEntryId_" + mainBillEntryId);
		String suplot = paramMap.get("suplot_" + mainBillEntryId);
		String proddate = paramMap.get("proddate_" + mainBillEntryId);
		String duedate = paramMap.get("duedate_" + mainBillEntryId);
		

		/* J条码拉单收货、入库时，参数实体数据 */
		if (!StringUtils.isEmpty(qtystr)) {
			// A qty string that is not a valid decimal throws NumberFormatException, which is not
			// caught here.
			BigDecimal qty = new BigDecimal(qtystr);
			DynamicObject materialInvInfo = entry.getDynamicObject("material");
			if (materialInvInfo != null) {
				DynamicObject material = materialInvInfo.getDynamicObject("masterid");

				DynamicObject baseUnit = entry.getDynamicObject("baseUnit");
				DynamicObject auxptyUnit = entry.getDynamicObject("unit2nd");

				// 根据基础单位、辅助单位中配置的分别计算基础数量、辅助数量
				DynamicObject unit = entry.getDynamicObject("unit");
				// Quantities are chained: the entry unit quantity is converted to the base unit,
				// and that base quantity is then converted to the second unit.
				BigDecimal baseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);

				BigDecimal auxQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);

				entry.set("qty", qty);
				entry.set("baseqty", baseqty);
				entry.set("qtyunit2nd", auxQty);
				logger.info("收货或者入库协同参数携带mainBillEntryId={},qty={},baseqty={},auxQty={}", mainBillEntryId, qty, baseqty,
						auxQty);
			}

		}
		// Blank values leave the converted field unchanged rather than clearing it.
		if (StringUtils.isNotBlank(saloutNo)) {
			entry.set("srcsysbillno", saloutNo);
		}
		if (StringUtils.isNotBlank(saloutId)) {
			entry.set("srcsysbillid", saloutId);
		}
		if (StringUtils.isNotBlank(saloutEntryId)) {
			entry.set("srcsysbillentryid", saloutEntryId);
		}
		if (StringUtils.isNotBlank(suplot)) {
			entry.set("suplot", suplot);
		}
		// Both dates share one try block, so a bad production date also skips the expiry date; the
		// error is logged and the conversion continues.
		try {
			if (StringUtils.isNotBlank(proddate)) {
				entry.set("producedate", sf.parse(proddate));
			}
			if (StringUtils.isNotBlank(duedate)) {
				entry.set("expirydate", sf.parse(duedate));
			}
		} catch (Exception ex ) {
			logger.error("时间格式转换异常");
			logger.error(ex);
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
	@SdkDeprecated
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		// Returns zero when any argument is null, and returns srcQty unchanged when both units
		// have the same primary key.
		BigDecimal qty = BigDecimal.ZERO;
		if (material == null || srcUnit == null || desUnit == null || srcQty == null) {

			qty = BigDecimal.ZERO;
		} else if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {

			qty = srcQty;
		} else {
			Long materialId = material.getLong("masterid.id");
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(),
					(Long) desUnit.getPkValue());
			// A missing conversion record or a zero numerator returns zero, which avoids dividing
			// by zero below.
			if (muConv == null || muConv.getInt("numerator") == 0) {

				return qty;
			}

			BigDecimal denominator = new BigDecimal(muConv.getInt("denominator"));

			BigDecimal numberator = new BigDecimal(muConv.getInt("numerator"));
			// The rate is denominator/numerator at scale 10, half-up; with denominator 12 and
			// numerator 1 the rate is 12, so srcQty 24 becomes 2.
			BigDecimal unitRate = denominator.divide(numberator, 10, 4);

			if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {

				return qty;
			}
			// 目标单位精度
			int unitPrecision = desUnit.getInt("precision");

			// The target unit's precisionaccount picks the rounding mode: 2 maps to ROUND_DOWN, 3
			// to ROUND_UP, and any other value to ROUND_HALF_UP, all applied at the unit's
			// precision.
			if (StringUtil.isNotBlank(desUnit.getString("precisionaccount"))) {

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
