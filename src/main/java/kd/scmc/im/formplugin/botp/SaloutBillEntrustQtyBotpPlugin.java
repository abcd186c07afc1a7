/*
 * Sets quantities on converted target entries. afterFieldMapping runs only when the
 * writeoff_mainKey option is present: it gives each target row a base quantity, and the same value
 * in the write-off field named by that option, equal to the sum of the per-source-row quantities
 * passed as options. It also scales the second-unit quantity by the source ratio. afterConvert
 * then derives qty from each billentry row's baseqty through the unit conversion rate and copies
 * both values into the remaining-return, join-price and unverified field pairs.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;

public class SaloutBillEntrustQtyBotpPlugin extends AbstractConvertPlugIn {
	private static final Log logger = LogFactory.getLog(SaloutBillEntrustQtyBotpPlugin.class);
	@SuppressWarnings("unchecked")
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	
		String mainKey = null;
		
		// A failure while reading the option is logged and treated like a missing key, so the
		// method returns without changing anything.
		try {
			//传递字段
			mainKey=(String) this.getOption().getVariableValue("writeoff_mainKey");
		}catch(Exception ep) {
			logger.info("非核销单据自动下推",ep);
		}
		if(mainKey==null) return;
				
		// entryKey names the target entry entity to update; srcbillentrykey names the source entry
		// whose id is used as the option key.
		String variableValue=(String) this.getOption().getVariableValue("entryKey");
		String srcEntryKey=(String) this.getOption().getVariableValue("srcbillentrykey");
		
		ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entryRows = dataEntitySet.FindByEntityKey(variableValue);
		
		for (ExtendedDataEntity entryRow :entryRows) {
			// ConvertSource lists the source rows merged into this target row, so their quantities
			// are summed.
			List<DynamicObject> srcRows = (List<DynamicObject>) entryRow.getValue("ConvertSource");		
			BigDecimal baseqty = BigDecimal.ZERO;	
			BigDecimal oriqtyunit2nd = BigDecimal.ZERO;
			BigDecimal oribaseqty = BigDecimal.ZERO;
			for (DynamicObject row : srcRows) {
				//核销数量取传入的源单分录对应的值
				Map<String, DynamicProperty> fieldmap = e.getFldProperties();
				Object pk = fieldmap.get(srcEntryKey+".id").getValue(row);
				
				// Each source row's quantity is passed as a string option keyed by that row's id
				// and parsed with new BigDecimal.
				String rowqty = this.getOption().getVariableValue(String.valueOf(pk));
				baseqty=baseqty.add(new BigDecimal(rowqty));
				
				BigDecimal roworiqtyunit2nd = (BigDecimal) fieldmap.get("qtyunit2nd").getValue(row);
				BigDecimal roworibaseqty = (BigDecimal) fieldmap.get("baseqty").getValue(row);
				oriqtyunit2nd = oriqtyunit2nd.add(roworiqtyunit2nd);
				oribaseqty = oribaseqty.add(roworibaseqty);
			}
			// 核销字段
			entryRow.setValue("baseqty", baseqty);
			entryRow.setValue(mainKey, baseqty);
		
			// 按源单比例计算辅助数量
			DynamicObject unit2nd = entryRow.getDataEntity().getDynamicObject("unit2nd");

			// A zero source base quantity would make the ratio divide by zero, so the second-unit
			// quantity is set to zero then, and also when there is no second unit.
			if(unit2nd == null || oribaseqty.compareTo(BigDecimal.ZERO)== 0) {
				entryRow.setValue("qtyunit2nd", BigDecimal.ZERO);
				continue;
			}
			// For example, source qtyunit2nd 10 and baseqty 20 with a new baseqty of 5 give 10 × 5
			// / 20 = 2.5, rounded to the second unit's precision and rounding mode.
			BigDecimal qty2nd = oriqtyunit2nd.multiply(baseqty).divide(oribaseqty, unit2nd.getInt("precision"),
					PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
			entryRow.setValue("qtyunit2nd", qty2nd);
		}
	}
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet
				.FindByEntityKey(tgtMainType);
		for(int i =0 ;i< entitys.length;i++) {
			DynamicObject bill = entitys[i].getDataEntity();
			DynamicObjectCollection billentry=bill.getDynamicObjectCollection("billentry");
			// Conversion rates are cached per bill by the helper, so rows with the same material
			// and units reuse one rate.
			Map<String, String> cacheMap = new HashMap<>(billentry.size());
			for(DynamicObject row:billentry) {
				//根据主单位数量计算数量
				BigDecimal baseQty = row.getBigDecimal("baseqty");
				// 先算数量
				Object material=row.get("materialmasterid");
				// The material may arrive as a loaded object, as a bare id, or be absent, which is
				// passed as 0.
				Long materialmasterid;
				if (material instanceof DynamicObject) {
					materialmasterid=(Long)((DynamicObject)material).getPkValue();
				} else if (material==null) {
					materialmasterid=0L;
				} else {
					materialmasterid=(Long)material;
				}
				DynamicObject baseUnit = row.getDynamicObject("baseunit");
				DynamicObject unit = row.getDynamicObject("unit");
				// With no unit the rate is zero; when a unit is set, baseunit is read for its id
				// as well.
				BigDecimal unitRate = unit == null ? BigDecimal.ZERO
						: BillUnitAndQtytHelper.getUnitRateConv(materialmasterid, (Long)unit.getPkValue(),(Long)baseUnit.getPkValue(),cacheMap);
				BigDecimal qty  = null;
				if (unit == null || 
						(baseQty.compareTo(BigDecimal.ZERO) == 0)|| (unitRate.compareTo(BigDecimal.ZERO)==0)) {
					// 换算为0，数量为0
					qty = BigDecimal.ZERO;
				} else {
					// For example, a base quantity of 24 with a rate of 12 gives qty 2, rounded to
					// the unit's precision using its rounding mode.
					qty = baseQty.divide(unitRate,unit.getInt("precision"),PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
				}				
				row.set("qty",qty);
				
				//把数量和主单位的数量赋值给其他关联字段
				// 数量与主数量都赋值
				row.set("remainreturnbaseqty", baseQty);
				row.set("remainreturnqty", qty);
				row.set("remainjoinpricebaseqty", baseQty);
				row.set("remainjoinpriceqty", qty);
				row.set("unverifybaseqty", baseQty);
				row.set("unverifyqty", qty);
				row.set("entrustunverifybaseqty", baseQty);
				row.set("entrustunverifyqty", qty);
			}
		}
	}
}
