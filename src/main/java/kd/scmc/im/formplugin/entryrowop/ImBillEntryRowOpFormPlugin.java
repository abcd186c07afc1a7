/*
 * Splits one entry row's quantities evenly across itself and the rows newly added for it, then
 * puts every rounding remainder on the last new row. calQtyTypeFields drives the work:
 * getRowIndexQtyMapping computes a share per row truncated to the unit's precision, setQtyValue
 * writes the shares, and dealLastLineField sets the last row's base quantity from the pre-split
 * total. When the quantity totals still match but an amount total does not, reCalLastRowAmount
 * rewrites amounts from the last new row backwards and recomputes prices, discount rates or tax
 * prices on the rows it changed. Opening bills take their own path through calInitBillQty.
 */
package kd.scmc.im.formplugin.entryrowop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds the split logic as instance methods; amountFields and unitPrecision are written during
 * calQtyTypeFields and read by the helpers it calls.
 */
public class ImBillEntryRowOpFormPlugin implements IEntryRowOpFormPlugin {
	
	/**
	 * 默认 基本单位数量10位小数
	 */
	private Integer unitPrecision = 10;
	
	/**
	 * Amount field keys filled by initAmountFields; reCalLastRowAmount walks them in this order,
	 * and the snapshot in calQtyTypeFields keeps only those the source row has.
	 */
	private List<String> amountFields = new ArrayList<String>(8);	
	/**
	 * Bill entity names whose split compares the amount, amountandtax and discountamount totals
	 * and, on a mismatch, recomputes discount rate, tax price and price; other bills compare only
	 * amount and recompute only price.
	 */
	private Set<String> measureAdjustSet = new HashSet<>(Arrays.asList("im_purinbill","im_ospurinbill","im_saloutbill","im_purreceivebill"));

	/**
	 * Entry point for a row split: srcRowIndex is the row being split and newRowIndex lists the
	 * rows already added for it, whose last element receives every remainder. Shares are computed
	 * first, the source row's amounts and qty are snapshotted before any write so they can be
	 * checked against the pre-split totals, and the entry is refreshed only after all values are
	 * set.
	 */
	@Override
	@SdkDeprecated
	public void calQtyTypeFields(EntryRowOpArgs args) {
		IFormView billView = args.getView();
		IDataModel model = billView.getModel();
		String entityName = model.getDataEntityType().getName();
		// 初始金额字段类型
		initAmountFields();
		String entryKey = args.getEntryKey();
		
		// 源行下标
		Integer srcRowIndex = args.getSrcRowIndex();
		// 拆分行下标
		List<Integer> newRowIndex = args.getNewRowIndex();
		
		/** 计算需要处理的行和对应的数量 >> 映射 */
		Map<Integer, BigDecimal> rowQtyMap = getRowIndexQtyMapping(model, entryKey, "qty",
				"unit", srcRowIndex, newRowIndex);
		// Second-unit shares are computed now from the untouched source row; an empty map (no
		// second quantity) makes the later write a no-op.
		Map<Integer, BigDecimal> rowAuxQtyMap = getRowIndexQtyMapping(model, entryKey, "qtyunit2nd",
				"unit2nd", srcRowIndex, newRowIndex);
		// The map is empty when the entry has no rows, no new rows were given, or the source qty
		// is null or zero; the split is refused in all these cases.
		if (rowQtyMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("选中的行未填写数量, 拆分行数量金额等字段无法计算。", "ImBillEntryRowOpFormPlugin_0", "scmc-im-formplugin"));
		}	
		
		// Pre-split values of the amount fields and qty, with null stored as zero; fields the row
		// lacks are left out, and checkSumValue then treats them as matching.
		Map<String, BigDecimal> oldRowInfoMap = new HashMap<String, BigDecimal>();
		DynamicObject selectedEntryInfo = model.getEntryRowEntity(entryKey, srcRowIndex);
		List<String> needFields = new ArrayList<String>(amountFields);
		needFields.add("qty");
		for (String needField : needFields) {
			if (selectedEntryInfo.containsProperty(needField)) {
				BigDecimal value = selectedEntryInfo.getBigDecimal(needField);
				if (value == null) {
					value = BigDecimal.ZERO;
				}
				oldRowInfoMap.put(needField, value);
			}
		}
		
		// Opening bills split several extra quantity groups, handled in calInitBillQty.
		if ("im_initbill".equals(entityName)) {
			calInitBillQty(billView, entryKey, srcRowIndex, newRowIndex, rowQtyMap);
		} else {
			// Read before qty is rewritten, so it still holds the whole row's base quantity for
			// dealLastLineField.
			BigDecimal srcBaseQty = (BigDecimal) model.getValue("baseqty", srcRowIndex);
			/** 设置主数量、附数量 */
			setQtyTriggerChange(model, entityName, entryKey, srcRowIndex, newRowIndex, rowQtyMap);			
			// The second-unit qty and the base-qty fix-up are written inside a beginInit/endInit
			// pair, unlike the qty writes just above.
			model.beginInit();
			setQtyValue(model, srcRowIndex, newRowIndex, rowAuxQtyMap, "qtyunit2nd");
			// Example: base qty 10 split into the source row plus 3 new rows, with the source row
			// now at 2.5, gives the last new row 10 - 2.5 * 3 = 2.5.
			dealLastLineField(model, srcBaseQty, srcRowIndex, newRowIndex, "baseqty");			
			// Receiving bills also copy the last new row's final base qty and qty into its
			// qualified quantities.
			if ("im_purreceivebill".equals(entityName)) {
				Integer lastIndex = newRowIndex.get(newRowIndex.size() - 1);
				Object lastBaseQty = model.getValue("baseqty", lastIndex);
				Object lastQty = model.getValue("qty", lastIndex);
				model.setValue("qualifiedbaseqty", lastBaseQty, lastIndex);
				model.setValue("qualifiedqty", lastQty, lastIndex);
			}						
			model.endInit();
		}

		// True only when the qty totals still match the snapshot but an amount total does not, so
		// amounts are repaired only when the quantity split is exact.
		boolean isCalcAmount = checkAmount(model, oldRowInfoMap, newRowIndex, srcRowIndex);
		if (isCalcAmount) {
			model.beginInit();
			// Measure-adjust bills get the full price recomputation (false); the rest only
			// recompute price from amount (true).
			if (measureAdjustSet.contains(entityName)) {
				reCalLastRowAmount(model, srcRowIndex, newRowIndex, oldRowInfoMap, false);	
			}else {
				reCalLastRowAmount(model, srcRowIndex, newRowIndex, oldRowInfoMap, true);
			}
			model.endInit();
		}		
		/** 界面刷新 entryKey */
		billView.updateView(entryKey);
		
		// After the refresh, on material requisition bills the excess and shortage ratios stay
		// editable only on rows whose uncontrolledqty is false, the source row included.
		if ("im_materialreqbill".equals(entityName)) {
			List<Integer> rowIndexs = new ArrayList<>(newRowIndex);
			rowIndexs.add(srcRowIndex);
			for (Integer rowIndex : rowIndexs) {
				boolean unControlLedQty =(Boolean) model.getValue("uncontrolledqty", rowIndex);
				billView.setEnable(!unControlLedQty, rowIndex, "excessratio");
				billView.setEnable(!unControlLedQty, rowIndex, "shortageratio");		
			}
		}
		// Marks the page as changed through the CheckDataChange cache key.
		IPageCache pageCache = billView.getPageCache();
		pageCache.put("CheckDataChange","true");
	}
	
    /**
     * Returns false when the qty total differs from the snapshot. Otherwise measure-adjust bills
     * return true if any of the amount, amountandtax or discountamount totals differ, and other
     * bills return true only if the amount total differs.
     */
    private boolean checkAmount(IDataModel model, Map<String, BigDecimal> oldRowInfoMap, List<Integer> newEntryRowIndex,int srcRow) {
        boolean isSameQty = checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "qty");
        if (isSameQty) {
        	String billTypeName = model.getDataEntityType().getName();
        	if (measureAdjustSet.contains(billTypeName)) {
        		if (   !checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "amount") || 
        			   !checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "amountandtax") ||
        			   !checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "discountamount")) {        			
                    return true;
        		}
        	}else {
        		if (!checkSumValue(model, oldRowInfoMap, newEntryRowIndex, srcRow, "amount")) {
                    return true;
                }         		
        	}
        }
        return false;
    }

    /**
     * Sums the field over the source row and every new row and compares the sum with the snapshot
     * by compareTo, so 10 and 10.00 match; a field absent from the snapshot counts as matching.
     * Example: snapshot qty 10 and rows 3.33, 3.33, 3.34 sum to 10 and return true.
     */
    private boolean checkSumValue(IDataModel model, Map<String, BigDecimal> oldRowInfoMap, List<Integer> newEntryRowIndex,int srcRow, String fieldStr) {
        if (oldRowInfoMap.containsKey(fieldStr)) {
            BigDecimal srcValue = oldRowInfoMap.get(fieldStr);
            BigDecimal sumValue = (BigDecimal)model.getValue(fieldStr, srcRow);
            for (int i = 0; i < newEntryRowIndex.size(); i++) {
            	sumValue = sumValue.add((BigDecimal)model.getValue(fieldStr, newEntryRowIndex.get(i)));
            }
            if (srcValue.compareTo(sumValue) == 0) {
            	return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * amountandtax is added before amount, which fixes the order of the recomputations in
     * reCalLastRowAmount.
     */
    private void initAmountFields() {
    	amountFields.add("discountamount");
    	amountFields.add("amountandtax");
    	amountFields.add("curamountandtax");
    	amountFields.add("taxamount");
    	amountFields.add("curtaxamount");
    	amountFields.add("amount");
    	amountFields.add("curamount");
    	amountFields.add("intercostamt");
    	amountFields.add("materialcost");
    	amountFields.add("curdeductibleamt");
    }
    
	/**
	 * For material requisition and transfer apply bills, the auditqty shares are computed from the
	 * source row before any write; qty is then written inside beginInit/endInit and auditqty
	 * outside it. Other bills write qty outside the pair.
	 */
	private void setQtyTriggerChange(IDataModel model, String entityName, String entryKey, Integer srcRowIndex,
			List<Integer> newRowIndex, Map<Integer, BigDecimal> rowQtyMap) {

		if ("im_materialreqbill".equals(entityName) || "im_transapply".equals(entityName)) {
			Map<Integer, BigDecimal> rowAuditQtyMap = getRowIndexQtyMapping(model, entryKey, "auditqty", "unit",
					srcRowIndex, newRowIndex);
			model.beginInit();
			setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
			model.endInit();
			setQtyValue(model, srcRowIndex, newRowIndex, rowAuditQtyMap, "auditqty");
		} else {
			setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
		}
	}
	
	/**
	 * For each snapshot amount field whose old value and current source-row value are both
	 * non-zero, sets the last new row to the old value minus the sum of the source row and the
	 * other new rows. A negative result is clamped to zero and the step moves one row back; the
	 * source row itself is never changed. Example: old 100, source 50, new rows 60 and 10: the
	 * last row gives 100 - 110 = -10 and is set to 0, then the first new row gives 100 - 50 = 50.
	 */
	private void reCalLastRowAmount(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex,
			Map<String, BigDecimal> oldRowInfoMap, boolean isOnlyAmount) {
		Set<Integer> dealRowIndexSet = new HashSet<Integer>();
		for (String amountField : amountFields) {			
			if (oldRowInfoMap.containsKey(amountField)) { 
				BigDecimal srcAmountValue = oldRowInfoMap.get(amountField);
                BigDecimal newValue = (BigDecimal)model.getValue(amountField, srcRowIndex);
				if ((srcAmountValue != null) && (BigDecimal.ZERO.compareTo(srcAmountValue) != 0)) {
                    if(newValue != null && BigDecimal.ZERO.compareTo(newValue) != 0){
                        for (int calIndex = 1; calIndex <= newRowIndex.size(); calIndex++) {
                            boolean isContinue = false;
                            // calIndex counts from the end: calIndex 1 is the last new row, and
                            // sumRows is the number of new rows before it that are summed with the
                            // source row.
                            int sumRows = newRowIndex.size() - calIndex;
                            Integer dealRow = newRowIndex.get(sumRows);
                            dealCurLineField(model, srcAmountValue, srcRowIndex, newRowIndex, amountField, sumRows);
                            BigDecimal adjustedValue = (BigDecimal)model.getValue(amountField, dealRow);
                            if(adjustedValue.compareTo(BigDecimal.ZERO) < 0){
                                model.setValue(amountField, BigDecimal.ZERO, dealRow);
                                isContinue = true;
                            }
                            dealRowIndexSet.add(dealRow);
                            if(!isContinue){
                                break;
                            }
                        }
                    }
				}				
			}
		}
           // Only rows whose amounts were rewritten get their prices recomputed; with isOnlyAmount
           // set, price is derived from amount and nothing else.
           for (Integer dealRow : dealRowIndexSet) {
           	if (isOnlyAmount) {
				calPrice(dealRow,model);
			}else {
				// Walking amountFields handles amountandtax before amount; the discount rate is
				// set before the tax price because calTaxPriceByAmountAndTax reads discountrate.
				for (String amountField : amountFields) {
					if ("amountandtax".equals(amountField)) {
						calDiscountRate(dealRow,model);
						calTaxPriceByAmountAndTax(dealRow,model);
					}else if ("amount".equals(amountField)) {
						calPriceByAmount(dealRow,model);
					}
				}				
			}
        }		
	}
	
	/**
	 * Derives priceandtax from amountandtax and qty at 10 decimals, rounded half-up. With no
	 * discount type it is a plain division; zero qty or an unknown type returns without writing,
	 * and a zero amount writes zero.
	 */
	protected void calTaxPriceByAmountAndTax(int i,IDataModel model) {
		
		// 优惠方式
		String discountType = (String)model.getValue("discounttype", i);
		BigDecimal taxPrice = BigDecimal.ZERO;
		// 数量
		BigDecimal qty = getNullToZero(model, "qty", i);
		if (qty.compareTo(BigDecimal.ZERO) == 0) {
		    return;
		}
		// 价税合计
		BigDecimal itemAmount = getNullToZero(model, "amountandtax", i);
		int pricePrecision = 10;
		if (StringUtils.isEmpty(discountType)) {
		    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
		    	taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		    }
		} else {
		    DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
		    if (null == discountTypeEnum) {
		    	return;
		    }
		    // 优惠率/优惠金额
		    BigDecimal discount = getNullToZero(model, "discountrate", i);
		    switch (discountTypeEnum) {
		    	case DISRATE:
			        if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
			            if (discount.compareTo(BigDecimal.ZERO) != 0) {
			                // discountrate is a percentage here: 10 becomes 0.10, so amountandtax
			                // 90 over qty 10 gives 90 / (10 * 0.90) = 10. A 100% discount leaves
			                // the price at zero.
			                discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
			            }
			            if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
			            	taxPrice = itemAmount.divide((qty.multiply(BigDecimal.ONE.subtract(discount))), pricePrecision,
				                            BigDecimal.ROUND_HALF_UP);
			            }
			        }
			        break;
		        case UNITDIS:
		        case DISAMT:
		            if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
		            	// Here discountrate holds a per-unit discount that is added back: 90 / 10
		            	// + 1 = 10.
		            	taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
		            }
		            break;
		        case NULL:
		            if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
		            	taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		            }
		            break;
		        default:
		            break;
		    }
		}
		model.setValue("priceandtax", taxPrice, i);
	}
	
	// 根据金额反算单价
	protected void calPriceByAmount(int lastRow,IDataModel model) {
		// 优惠方式
		String discountType = (String)model.getValue("discounttype", lastRow);
		// Follows the same steps as calTaxPriceByAmountAndTax, but derives price from the
		// tax-exclusive amount; zero qty or an unknown discount type returns without writing.
		BigDecimal price = BigDecimal.ZERO;
		// 数量
		BigDecimal qty = getNullToZero(model, "qty", lastRow);
		if (qty.compareTo(BigDecimal.ZERO) == 0) {
		    return;
		}
		// 无税金额
		BigDecimal amount = getNullToZero(model, "amount", lastRow);
		int pricePrecision = 10;
		if (StringUtils.isEmpty(discountType)) {
		    if (amount.compareTo(BigDecimal.ZERO) != 0) {
		    	price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		    }
		} else {
		    DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
		    if (null == discountTypeEnum) {
		    	return;
		    }
		    // 优惠率/优惠金额
		    BigDecimal discount = getNullToZero(model, "discountrate", lastRow);
		    switch (discountTypeEnum) {
		    	case DISRATE:
			        if (amount.compareTo(BigDecimal.ZERO) != 0) {
			            if (discount.compareTo(BigDecimal.ZERO) != 0) {
			                // Percent to fraction: amount 90, qty 10 and rate 10 give 90 / (10 *
			                // 0.90) = 10.
			                discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
			            }
			            if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
			            	price = amount.divide((qty.multiply(BigDecimal.ONE.subtract(discount))), pricePrecision,
			                            BigDecimal.ROUND_HALF_UP);
			            }
			        }
			        break;
		        case UNITDIS:
		        case DISAMT:
		            if (amount.compareTo(BigDecimal.ZERO) != 0) {
		            	// The per-unit discount is added to the net unit amount.
		            	price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
		            }
		            break;
		        case NULL:
		            if (amount.compareTo(BigDecimal.ZERO) != 0) {
		            	price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		            }
		            break;
		        default:
		            break;
		    }
		}
		model.setValue("price", price, lastRow);
	}
	
	/**
	 * Sets price = amount / qty at 10 decimals, rounded half-up, or zero when either is zero;
	 * nothing is written when the entity has no price field. Example: 100 / 3 gives 33.3333333333.
	 */
	private void calPrice(int i,IDataModel model) {
		IDataEntityProperty priceProperty = model.getDataEntityType().findProperty("price");
 	    if (priceProperty == null) {
 	        return;
 	    }
		BigDecimal amount = getNullToZero(model, "amount", i); // 无税金额
		BigDecimal qty = getNullToZero(model, "qty", i); // 数量
		BigDecimal price = BigDecimal.ZERO;
		if (amount.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
			price = amount.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
		}
		model.setValue("price", price, i);
	}
	
	 /**
	  * Returns zero both when the entity has no such property and when the row's value is null, so
	  * callers can use fields that only some bills have.
	  */
	 public BigDecimal getNullToZero(IDataModel model, String key, int i) {
	        IDataEntityProperty property = model.getDataEntityType().findProperty(key);
	        if (property == null) {
	            return BigDecimal.ZERO;
	        }
	        BigDecimal value = (BigDecimal)model.getValue(key, i);
	        if (value == null) {
	            return BigDecimal.ZERO;
	        }
	        return value;
	    }
	 
	 /**
	  * Recomputes discountrate from discountamount on a rewritten row. It returns without writing
	  * when qty or amountandtax is zero or the type is unknown, and writes zero for an empty type
	  * or a type with no case.
	  */
	 private void calDiscountRate(int lastRow,IDataModel model) {
	        int discountRatePrecision = 4;
	        //税率
	        BigDecimal taxRate = getNullToZero(model, "taxrate", lastRow);
	        //数量
	        BigDecimal qty = getNullToZero(model, "qty", lastRow);
	        // 优惠金额
	        BigDecimal discountAmount = getNullToZero(model, "discountamount", lastRow);
	        //优惠类型
	        String discountType = (String)model.getValue("discounttype", lastRow);
	        // 优惠率
	        BigDecimal discountRate = BigDecimal.ZERO;
	        BigDecimal amountAndTax = (BigDecimal)model.getValue("amountandtax", lastRow);
	        if (BigDecimal.ZERO.compareTo(qty) == 0 || BigDecimal.ZERO.compareTo(amountAndTax) == 0) {
	            return;
	        }
	        if (StringUtils.isNotEmpty(discountType)) {
	            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
	            if (null == discountTypeEnum) {
	                return;
	            }
	            switch (discountTypeEnum) {
	                // 按优惠率
	                case DISRATE:
	                	// Percent of the gross before discount, at 4 decimals: discount 10 and
	                	// amountandtax 90 give 1000 / 100 = 10.0000.
	                	discountRate = discountAmount.multiply(BigDecimalConstants.ONEHUNDRED).divide(
                            amountAndTax.add(discountAmount), discountRatePrecision, BigDecimal.ROUND_HALF_UP);
	                    break;
	                //按单位优惠
	                case UNITDIS:
	                case DISAMT:
	                	// Per-unit discount at 2 decimals; when istax is false the tax rate is
	                	// taken out first, e.g. 11.3 / (10 * 1.13) = 1.00.
	                	if (hasTax(model)) {
	                	    discountRate = discountAmount.divide(qty, 2, BigDecimal.ROUND_HALF_UP);
	                	}else {
	                		taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
	                		discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)),  2, BigDecimal.ROUND_HALF_UP);
	                	}
	                	break;
	                default:
	                    break;
	            }
	        }
	        model.setValue("discountrate", discountRate, lastRow);
	    }
	
	 /**
	  * istax is read with no row index, so it is a header-level value.
	  */
	 public boolean hasTax(IDataModel model) {
	    	boolean isTax = (boolean)model.getValue("istax");
	    	return isTax;
	    }
	 
	/**
	 * Applies the same null-to-zero rule as getNullToZero, but reads from an entry object
	 * directly.
	 */
	public BigDecimal getNullToZeroByObj(DynamicObject entry,String key) {
		BigDecimal value = entry.getBigDecimal(key);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value;
	}
	
	/**
	 * Sets the last new row to srcValue minus the source row's current value times the number of
	 * new rows, so the total holds only when every other new row carries the same value as the
	 * source row.
	 */
	private void dealLastLineField(IDataModel model, BigDecimal srcValue, Integer srcRowIndex, List<Integer> newRowIndex,
			String fieldKey) {
		BigDecimal baseQty = (BigDecimal) model.getValue(fieldKey, srcRowIndex);
		BigDecimal lastBaseQty = srcValue.subtract(baseQty.multiply(new BigDecimal(newRowIndex.size())));
		model.setValue(fieldKey, lastBaseQty, newRowIndex.get(newRowIndex.size() - 1));
	}
	/**
	 * Writes srcValue minus the sum of the source row and the first sumRows new rows into new row
	 * sumRows. Rows after it are not counted, which suits the backward walk in reCalLastRowAmount,
	 * where those rows have already been clamped to zero.
	 */
	private void dealCurLineField(IDataModel model, BigDecimal srcValue, Integer srcRowIndex, List<Integer> newRowIndex,
			String fieldKey,int sumRows) {
		BigDecimal sumValue = (BigDecimal) model.getValue(fieldKey, srcRowIndex);
		for (int i = 0; i < sumRows; i++) {
			sumValue = sumValue.add((BigDecimal)model.getValue(fieldKey, newRowIndex.get(i)));
		}
		model.setValue(fieldKey, srcValue.subtract(sumValue), newRowIndex.get(sumRows));
	}
	
	/**
	 * Computes every share map and reads the four source base quantities before any write. It then
	 * writes qty, yreceiveqty and ysendqty outside beginInit/endInit, and the base-quantity
	 * fix-ups and second-unit quantities inside it.
	 */
	private void calInitBillQty(IFormView billView, String entryKey, Integer srcRowIndex, List<Integer> newRowIndex,
			Map<Integer, BigDecimal> rowQtyMap) {
		IDataModel model = billView.getModel();
		
		Map<Integer, BigDecimal> yReceiveQtyMap = getRowIndexQtyMapping(model, entryKey, "yreceiveqty", "unit",
				srcRowIndex, newRowIndex);
		Map<Integer, BigDecimal> ySendQtyMap = getRowIndexQtyMapping(model, entryKey, "ysendqty", "unit", srcRowIndex,
				newRowIndex);
		Map<Integer, BigDecimal> rowQtyUnit2ndMap = getRowIndexQtyMapping(model, entryKey, "qtyunit2nd", "unit2nd",
				srcRowIndex, newRowIndex);
		Map<Integer, BigDecimal> rowYStartQtyMap = getRowIndexQtyMapping(model, entryKey, "ystartqtyunit2nd", "unit2nd",
				srcRowIndex, newRowIndex);
		Map<Integer, BigDecimal> rowYReceiveQtyMap = getRowIndexQtyMapping(model, entryKey, "yreceiveqtyunit2nd",
				"unit2nd", srcRowIndex, newRowIndex);
		Map<Integer, BigDecimal> rowYSendQtyMap = getRowIndexQtyMapping(model, entryKey, "ysendqtyunit2nd", "unit2nd",
				srcRowIndex, newRowIndex);

		BigDecimal srcBaseQty = (BigDecimal) model.getValue("baseqty", srcRowIndex);
		BigDecimal yStartBaseQty = (BigDecimal) model.getValue("ystartbaseqty", srcRowIndex);
		BigDecimal yReceiveBaseQty = (BigDecimal) model.getValue("yreceivebaseqty", srcRowIndex);
		BigDecimal ySendBaseQty = (BigDecimal) model.getValue("ysendbaseqty", srcRowIndex);
		
		setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
		setQtyValue(model, srcRowIndex, newRowIndex, yReceiveQtyMap, "yreceiveqty");
		setQtyValue(model, srcRowIndex, newRowIndex, ySendQtyMap, "ysendqty");

		model.beginInit();
		dealLastLineField(model, srcBaseQty, srcRowIndex, newRowIndex, "baseqty");
		dealLastLineField(model, yStartBaseQty, srcRowIndex, newRowIndex, "ystartbaseqty");
		dealLastLineField(model, yReceiveBaseQty, srcRowIndex, newRowIndex, "yreceivebaseqty");
		dealLastLineField(model, ySendBaseQty, srcRowIndex, newRowIndex, "ysendbaseqty");
		setQtyValue(model, srcRowIndex, newRowIndex, rowQtyUnit2ndMap, "qtyunit2nd");
		setQtyValue(model, srcRowIndex, newRowIndex, rowYStartQtyMap, "ystartqtyunit2nd");
		setQtyValue(model, srcRowIndex, newRowIndex, rowYReceiveQtyMap, "yreceiveqtyunit2nd");
		setQtyValue(model, srcRowIndex, newRowIndex, rowYSendQtyMap, "ysendqtyunit2nd");
		model.endInit();
	}
	
	/**
	 * Writes the share for the source row and for each new row; an empty map writes nothing.
	 */
	private void setQtyValue(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex,
			Map<Integer, BigDecimal> rowQtyMap, String qtyFieldKey) {

		if (rowQtyMap.isEmpty()) {
			return;
		}
		model.setValue(qtyFieldKey, rowQtyMap.get(srcRowIndex), srcRowIndex);
		for (Integer rowIndex : newRowIndex) {
			model.setValue(qtyFieldKey, rowQtyMap.get(rowIndex), rowIndex);
		}
	}

	/**
	 * 拆分取整计算：原行+新拆分行数量总和的商: (每行的数量；最后一行: 原行数量 - 平均行数量 * 行数 +
	 * 平均行数量)
	 * 
	 * @param model
	 * @param entryKey    分录
	 * @param qtyFieldKey 数量字段
	 * @param unitKey     单位字段
	 * @param srcRowIndex 原行下标
	 * @param newRowIndex 拆分行下标集合
	 * @return 行索引 >> 数量 映射
	 */
	private Map<Integer, BigDecimal> getRowIndexQtyMapping(IDataModel model, String entryKey, String qtyFieldKey,
			String unitKey, Integer srcRowIndex, List<Integer> newRowIndex) {

		// rowCount includes the source row, so 2 new rows divide the quantity by 3.
		int rowCount = newRowIndex.size() + 1;
		Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
		DynamicObjectCollection billEntry = model.getDataEntity().getDynamicObjectCollection(entryKey);
		// 无分录信息/拆分行数为空，无需处理
		if (billEntry.isEmpty() || newRowIndex.isEmpty()) {
			return rowQtyMap;
		}

		// 原行分录信息
		DynamicObject entry = billEntry.get(srcRowIndex);
		// 原行数量信息
		BigDecimal srcQty = entry.getBigDecimal(qtyFieldKey);
		// A null or zero source quantity returns an empty map, which callers treat as nothing to
		// split.
		if (srcQty == null || BigDecimal.ZERO.compareTo(srcQty) == 0) {
			return rowQtyMap;
		}

		// 取单位的数量精度
		DynamicObject unit = entry.getDynamicObject(unitKey);
		// The unit's precision overwrites the unitPrecision field, so a later call on this
		// instance whose unit is null reuses it instead of the default 10.
		if (unit != null) {
			unitPrecision = unit.getInt("precision");
		}
		// Truncated to the unit precision: 10 over 3 rows at 2 decimals gives 3.33, the last new
		// row gets 10 - 3.33 * 2 = 3.34, and 3.33 + 3.33 + 3.34 = 10. Because of the truncation,
		// the last share of a positive quantity is never smaller than the others.
		BigDecimal average = srcQty.divide(new BigDecimal(rowCount), unitPrecision, RoundingMode.DOWN);
		BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
		BigDecimal lastRowQty = srcQty.subtract(multiply);

		rowQtyMap.put(srcRowIndex, average);
		// The source row and every new row except the last take the average; the last new row
		// takes the rest.
		for (int i = 0; i < newRowIndex.size() - 1; i++) {
			rowQtyMap.put(newRowIndex.get(i), average);
		}
		rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);

		return rowQtyMap;
	}
}
