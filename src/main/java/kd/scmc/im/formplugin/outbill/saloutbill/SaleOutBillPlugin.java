/*
 * Drives the editing form of a sales outbound bill: it fills header and row defaults when a bill
 * is created, copied, bound or imported or gets new rows, narrows the lists opened by F7 pickers,
 * and checks and reacts to field edits. Edits arrive in propertyChanged, which does nothing when
 * the DataChangeHelper thread flag is false, runs a field-specific private handler from a switch,
 * and then hands the change to the shared TaxAlgorithmForForm so prices, amounts and taxes are
 * recomputed. Handlers that reject input write the old value back and show a message instead of
 * throwing. State lives in the bill model and view, the lazily built calculator and the page-cache
 * flag read when kit rows are deleted. Per-row editability is redone by initPriceField whenever
 * the tax, amount-entry or gift flags change.
 */
package kd.scmc.im.formplugin.outbill.saloutbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.scmc.taxc.TaxCalcEnum;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.CustomerHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.ImLotHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.business.helper.MaterialChangeHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.CustomerConst;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:
 * 销售出库单插件
 */
public class SaleOutBillPlugin extends ImBillEditPlugin{
	/**
	 * Tax and price calculator shared by the handlers of this form; it stays null until
	 * getAlgorithm first needs it and is then kept for the life of the plugin instance.
	 */
	private TaxAlgorithmForForm algo = null;
	
	/**
	 * Builds the calculator on first use, bound to the current view, and returns that same object
	 * afterwards, so the recalculations in propertyChanged and afterCopyData work on one instance.
	 */
	protected TaxAlgorithmForForm getAlgorithm() {
		if(algo == null) {
			algo = new TaxAlgorithmForForm(this.getView());
		}
		return algo;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Fields registered here send their list openings to beforeF7Select; linkman,
		// entrysettleorg, owner and warehouse have no case in its switch and get only the
		// inherited filtering.
		FormUtils.addF7Listener(this, new String[] {"reclinkman","reccustomer","settlecustomer"
				,"payingcustomer","linkman","bizoperatorgroup","bizoperator","bizdept","bizorg","entrysettleorg","owner","warehouse","taxrateid","customer","inwarehouse","inlocation"});
		this.addItemClickListeners("advcontoolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs for a new bill after the inherited defaults have filled the header, so org, bizorg
		// and biztime read here already hold their default values.
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject bizOrg = (DynamicObject) model.getValue("bizorg");
		// 初始化货币和汇率表
		if(org != null) {
			// Local currency and exchange-rate table follow the accounting org; without an org
			// both are left untouched here.
			Long orgId = (Long) org.getPkValue();
			this.initCurrencyAndExrateTable(orgId);
		}
		
		// 设置默认汇率基准日期
		Date bizDate = (Date) model.getValue("biztime");
		// The rate lookup date starts equal to the business date; the exratedate case in
		// propertyChanged rechecks the rate when the user changes it later.
		model.setValue("exratedate", bizDate);
		
		// 库存事务为入库更新时才显示调入仓库和仓位
		this.handleInWarehouseVisible();
		// In-warehouse and in-location columns are shown only when the inventory scheme updates
		// inbound stock, and each row's in-location editability is then set from that row's
		// in-warehouse.
		this.initInWarehouse();
		
		// 设置货主保管者信息为默认
		if(org != null && bizOrg != null) {
			@SuppressWarnings("unused")
			Long bizOrgId = (Long) bizOrg.getPkValue();
			// Owner and keeper defaults come from the inventory scheme, one row at a time; a bill
			// lacking either org or bizorg keeps whatever its rows already hold.
			int entryRowCount = model.getEntryRowCount("billentry");
			for(int i =0; i < entryRowCount; i++) {
				this.setDefaltOwnerAndKeeper(i);
			}
		}
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject)model.getValue("org");
		if(org != null) {
			Long orgId = (Long) org.getPkValue();
			this.initCurrencyAndExrateTable(orgId);
		}
		// A copied bill takes the business date as its rate date, just as a new bill does, before
		// the rate is looked up again below.
		Date bizDate = (Date)this.getModel().getValue("biztime");
		model.setValue("exratedate", bizDate);
		// The helper's adjustments for copied bills run before the exchange rate is looked up
		// again.
		SetValueForBotpWBHelper.salOutAfterCopyData(model);

		// Looks up the rate between local currency and settlement currency in the bill's rate
		// table on the business date; a null map means no rate was found, and then quotation and
		// exchangerate keep the values the copy brought.
		Map<String, Object> exchangeRateMap = ExchangeRateHelper.getExRateMap(
				this.getModel().getValue("currency"),
				this.getModel().getValue("settlecurrency"),
				this.getModel().getValue("exratetable"), bizDate);
		if (exchangeRateMap != null) {
			Object quoteType = exchangeRateMap.get("quoteType");
			Object exchangeRate = exchangeRateMap.get("exchangeRate");
			// quoteType is a Boolean in the map and is stored in the quotation field as the text
			// code 1 for true and 0 for false.
			if (quoteType != null) {
				this.getModel().setValue("quotation",
						((Boolean) quoteType).booleanValue() ? "1" : "0");
			}
			this.getModel().setValue("exchangerate", exchangeRate);
		}
		// The rate found, or null when the lookup failed, is handed to the inherited check
		// together with the flag true.
		this.checkExchangeRate(true, exchangeRateMap == null ? null : (exchangeRateMap.get("exchangeRate")));
		// Recomputes the amounts that depend on the exchange rate, since the copied bill may now
		// carry a rate different from its source.
		this.getAlgorithm().calByChange("exchangerate");
	}

	@Override
	protected void handleVisible() {
		super.handleVisible();
		// Material cost and unit material cost are visible only on opening-balance bills;
		// change2InitBill keeps this in step when the flag is edited.
		boolean isInitBill = this.getBill().getBoolean("isinitbill");
		this.getView().setVisible(isInitBill,"materialcost");
		this.getView().setVisible(isInitBill,"unitmaterialcost");
	}

	/**
	 * @Description: 期初单据标识变化后控制材料成本可见性, 非期初时清零材料成本
	 * @param model
	 */
	private void change2InitBill(IDataModel model) {
		// Applies the same visibility rule as handleVisible, but from the model value, because it
		// runs while the flag is being edited.
		boolean isInitBill = (boolean) model.getValue("isinitbill");
		this.getView().setVisible(isInitBill, "materialcost");
		this.getView().setVisible(isInitBill, "unitmaterialcost");

		// When a bill stops being an opening-balance bill, every row's cost fields are set to zero
		// so no hidden cost remains; turning the flag on leaves costs as they are.
		if(!isInitBill) {
			int rowCount = this.getModel().getEntryRowCount("billentry");
			if(rowCount > 0) {
				for(int i=0;i<rowCount;i++) {
					this.getModel().setValue("materialcost", new BigDecimal(BigInteger.ZERO),i);
					this.getModel().setValue("unitmaterialcost", new BigDecimal(BigInteger.ZERO),i);
				}
			}
		}
	}

	/**
	 * @Description: 业务日期修改后, 清空不在有效期内的税率
	 * @param model 
	 */
	private void changeBizTime(IDataModel model) {
		// A bill without rows returns here and does nothing, even when biztime was cleared.
		int rowCount = model.getEntryRowCount("billentry");
		Date bizTime = (Date)model.getValue("biztime");
		if(rowCount <= 0) return;
		// 若默认税率超过生命周期，则清空税率
		DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
		for (int i = 0; i<dynamicObjects.size(); i++) {
			DynamicObject dynamicObject = dynamicObjects.get(i);
			DynamicObject taxrate = (DynamicObject) dynamicObject.getDynamicObject("taxrateid");
			if(taxrate == null) continue;
			Date activedate = taxrate.getDate("activedate");
			Date expdate = taxrate.getDate("expdate");
			// A rate is cleared when biztime is empty, falls before the rate's active date, or
			// falls after a set expiry date; an empty expiry date means the rate never expires.
			// For instance, a rate that becomes active on the first of a month is cleared for a
			// business date in the month before.
			boolean needClear = bizTime == null || bizTime.before(activedate) || (expdate != null && bizTime.after(expdate));
			if(needClear) {
				// Clears the rate code through the inherited setValue, then zeroes the numeric
				// taxrate through changeTaxRateID so the row no longer keeps the old percentage.
				this.setValue("taxrateid", null, i, false);
				this.changeTaxRateID(null, i);
			}
		}
	}

	/**
	 * @Description: 负责处理参数的变化, 调用算法
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 返回字段名
		String fieldName = e.getProperty().getName();
		// 线程标识为不触发值改变事件时直接返回
		Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
		// When DataChangeHelper's thread-local flag is explicitly false, the change is ignored
		// entirely, including the inherited handling and the recalculation; a flag that is null
		// counts as true.
		if(triggerChangeEventLocal != null && !triggerChangeEventLocal.booleanValue()) {
			return;
		}
		// 执行父类方法
		super.propertyChanged(e);
		// Each entry of the change set is handled in turn; the field is the same for all of them,
		// and only the row index and the values differ.
		IDataModel model = this.getModel();
		// 得到改变的值
		ChangeData[] valueSet = e.getChangeSet();
		for(int i=0;i<valueSet.length;i++) {
			// 返回参数修改后值
			Object newValue = valueSet[i].getNewValue();
			// 返回参数修改前的值
			Object oldValue = valueSet[i].getOldValue();
			// 当前行号
			int rowIndex = valueSet[i].getRowIndex();
			// 判断新值是否有变化
			if(!this.isChange(newValue, oldValue)) continue;
			
			// Field-specific handling runs first, so the checks that write an old value back do so
			// before the calculator below recomputes the row.
			switch (fieldName) {
			case "istax":
				changeIsTax(newValue);
				break;
			case "inputamount":
				changeInputAmount(((Boolean)newValue).booleanValue());
				break;
			case "ispresent":
				changeIsPresent(newValue, rowIndex);
				break;
			case "taxrateid":
				if (null != newValue) {
					DynamicObject taxRateID = (DynamicObject) newValue;
					changeTaxRateID(taxRateID, rowIndex);
				} else {
					// A cleared tax rate code sets the numeric taxrate to 0, so the calculator
					// stops applying the old percentage.
					model.setValue("taxrate", 0, rowIndex);
				}
				break;
			case "price":
				changePrice(oldValue, newValue, rowIndex);
				break;
			case "priceandtax":
				changePriceAndTax(oldValue, newValue, rowIndex);
				break;
			case "actualprice":
				changeActualPrice(oldValue, newValue, rowIndex);
				break;
			case "actualtaxprice":
				changeActualTaxPrice(oldValue, newValue, rowIndex);
				break;
			case "discounttype":
				changeDiscountType(newValue, rowIndex);
				break;
			case "discountrate":
				changeDisCountRate(fieldName, oldValue, rowIndex);
				break;
			case "discountamount":
				BigDecimal discountAmount = (BigDecimal) newValue;
				changeDiscountAmount(fieldName, oldValue, discountAmount,
						rowIndex);
				break;
			case "taxamount":
				changeTaxMount(oldValue, rowIndex);
				break;
			case "customer":
				DynamicObject customer = (DynamicObject) newValue;
				changeCustomer(customer);
				break;
			case "reccustomer":
				DynamicObject recCustomer = (DynamicObject) newValue;
				changeRecCustomer(recCustomer,rowIndex);
				break;
			case "bizoperator": // 操作员
				if (null != newValue) {
					DynamicObject bizOperator = (DynamicObject) newValue;
					changeBizOperator(bizOperator);
				} else {
					// Clearing the operator also clears the operator group and the department it
					// had filled in.
					model.setValue("bizoperatorgroup", null);
					model.setValue("bizdept", null);
				}
				break;
			case "bizoperatorgroup": // 经营团队
				DynamicObject bizGrp = (DynamicObject) newValue;
				changeBizOperatorGroup(bizGrp);
				break;
			case "bizorg":
				if (null != newValue) {
					DynamicObject bizOrg = (DynamicObject) newValue;
					changeBizOrg(bizOrg);
				} else {
					@SuppressWarnings("unused")
					int rowCount = this.getModel().getEntryRowCount("billentry");
					// Clearing bizorg also clears department, operator group, operator, customer
					// and settlement currency.
					model.setValue("bizdept", null);
					model.setValue("bizoperatorgroup", null);
					model.setValue("bizoperator", null);
					model.setValue("customer", null);
					model.setValue("settlecurrency", null);
				}
				break;
			case "org":
				changeOrg(newValue);
				break;
			case "entrysettleorg":
				changeEntrySettleOrg(newValue, rowIndex);
				break;
			case "invscheme":
				// Changing the inventory scheme shows or hides the in-warehouse columns and
				// empties in-warehouse and in-location.
				this.handleInWarehouseVisible();
				this.clearWarehouse("inwarehouse", "inlocation");
				break;
			case "outowner":
				this.changeOutOwenr(rowIndex);
				break;
			case "qty":
			case "unitmaterialcost":
				// A new qty or unit cost recomputes the row's material cost first; then the BOTP
				// helper and the kit helper run for this row, the kit helper also getting the
				// field name.
				this.cal2MaterialCost(null,rowIndex);
				SetValueForBotpWBHelper.salOutSetValueByPropChange(model,rowIndex);
				KitManagementHelper.reCalKitChildQty(getView(),rowIndex,fieldName);
				break;
			case "materialcost":
				// Editing the total material cost works the other way round and derives the unit
				// cost from it.
				this.cal2MaterialCost("unitmaterialcost",rowIndex);
				break;
			case "isinitbill":
				this.change2InitBill(this.getModel());
				break;
			case "biztime":
				this.changeBizTime(this.getModel());
				break;
			case "outownertype":
				changeOutOwnerType(newValue, rowIndex);
				break;
			case "unit":
				SetValueForBotpWBHelper.salOutSetValueByPropChange(model,rowIndex);
				break;
			case "material":
				//下拉默认税率
				DefaultTaxRateHelper.changeMaterial(this.getModel(), "customer", (DynamicObject)newValue, rowIndex);
				// The tax-rate helper runs first, using the header customer, before the material
				// helper updates the row for the new material.
				MaterialChangeHelper.changeMaterial(this.getModel(), (DynamicObject)newValue, rowIndex);
				break;
			case "currency":
			case "settlecurrency":
			case "exratetable":
			case "exratedate":
				// Any change to local currency, settlement currency, rate table or rate date
				// triggers the inherited exchange-rate check without a supplied rate.
				this.checkExchangeRate(false, null);
				break;
			case "inwarehouse":
				// Handled by the inherited changeOutWarehouse, which receives the whole change set
				// and the in-location field name.
				changeOutWarehouse(valueSet, "inlocation");
				break;
			case "warehouse":
				changeWarehouse(rowIndex);
				break;
			case "location":
				changeLocation(rowIndex);
				break;
			default:
				break;
			}
			
			// 处理常规字段修改
			if(fieldName.equals("settlecurrency")) {
				// Settlement-currency changes get extra inherited handling with both old and new
				// values, after the switch case for them has run.
				changeSettleCurrency(oldValue, newValue);
			}
			// The row amount is captured before the calculator runs so that a change of amount can
			// be detected afterwards.
			BigDecimal oldAmount = (BigDecimal)this.getModel().getValue("amount",rowIndex);
			// Hands the original event to the shared calculator, which recomputes the prices,
			// amounts and taxes affected by the field.
			this.getAlgorithm().calByChange(e);
			// 如果行上有折扣额或者折扣率，则进行赠品处理
			if("discountamount".equals(fieldName) || "discountrate".equals(fieldName)) {
				// Gift detection has to run after the calculator, because it reads the recomputed
				// amountandtax.
				this.handlePresent(rowIndex);
			}
			
			// When the row amount changed and trading-tax tracing is enabled for this entity in
			// the tax org, the row's tax is calculated again through TradingTaxViewHelper for this
			// single row. For example, editing qty from 2 to 3 at a price of 10 moves the amount
			// from 20 to 30 and triggers it; re-entering the same price does not.
			BigDecimal newAmount = (BigDecimal)this.getModel().getValue("amount",rowIndex);
			if(oldAmount != null && newAmount != null && !oldAmount.equals(newAmount)) {
				String entityKey = this.getModel().getDataEntityType().getName();
				boolean isEnableTracingTax = TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()), entityKey, "msbd_tradingtaxrecord");
				if(isEnableTracingTax) {
					TradingTaxViewHelper.invokeCalcTaxCodeThread(getView(), new int[]{rowIndex}, TaxCalcEnum.taxamount, null);
				}
			}
		}
	}
	

	/**
	 * 执行赠品逻辑判断
	 * @param rowIndex
	 */
	private void handlePresent(int rowIndex) {
		// Marks a row as a gift after a discount edit when the discount type is A, B or C, the
		// discount amount is positive and the amount with tax has come to zero; for example, a
		// discount amount of 20 that brings amountandtax from 20 to 0 sets ispresent. It never
		// clears the flag, and a blank type returns at once.
		IDataModel model = this.getModel();
		String discountType = (String) model.getValue("discounttype",rowIndex);
		if(StringUtils.isBlank(discountType)) return;
		switch(discountType) {
        case "A":
        case "B":
        case "C":
			BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax",rowIndex);
			BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount",rowIndex);
			if(discountAmount.compareTo(BigDecimal.ZERO) > 0 && amountAndTax.compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("ispresent", true,rowIndex);
			}
		// Case C falls through to default, which only breaks, so the three types share one check.
		default:
			break;
		}
	}

	/**
	 * @Description: 出库仓库与调入仓库相同时, 调入仓位为空则默认取出库仓位
	 */
	private void changeLocation(int rowIndex) {
		// Here outWareHouse holds the row's inwarehouse value and inWareHouse its inlocation
		// value. When the out and in warehouses are the same record, in-location is empty and the
		// scheme updates inbound stock, the out location is copied into in-location.
		DynamicObject wareHouse = (DynamicObject)this.getModel().getValue("warehouse",rowIndex);
		DynamicObject outWareHouse = (DynamicObject)this.getModel().getValue("inwarehouse",rowIndex);
		if(wareHouse == null || outWareHouse == null) return;
		DynamicObject inWareHouse = (DynamicObject)this.getModel().getValue("inlocation",rowIndex);
		if(wareHouse.getPkValue().equals(outWareHouse.getPkValue()) && inWareHouse == null && this.isInUpdate()) {
			Object value = this.getModel().getValue("location",rowIndex);
			this.getModel().setValue("inlocation", value,rowIndex);
		}
	}

	/**
	 * 调入仓库为空时默认取出库仓库
	 * @param rowIndex 行号
	 */
	private void changeWarehouse(int rowIndex) {
		// Fills an empty in-warehouse with the row's out warehouse when the scheme updates inbound
		// stock; an in-warehouse already set is kept even when the out warehouse changes.
		DynamicObject wareHouse = (DynamicObject)this.getModel().getValue("warehouse",rowIndex);
		Object outWareHouse = this.getModel().getValue("inwarehouse",rowIndex);
		if(outWareHouse == null && this.isInUpdate()) {
			this.getModel().setValue("inwarehouse", wareHouse,rowIndex);
		}
	}
	
	/**
	 * @Description: 计算材料成本,单位材料成本
	 * @param changeKey
	 * @param rowIndex
	 */
	private void cal2MaterialCost(String changeKey,int rowIndex) {
		// With no changeKey, material cost = unit cost × qty, for example 2.5 × 4 = 10.0, with a
		// null unit cost treated as 0. With a key, unit cost = material cost ÷ qty, rounded
		// half-up to the local currency's price precision, for example 10 ÷ 3 = 3.3333 at
		// precision 4, and 0 when qty is zero.
		this.getModel().beginInit();
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty",rowIndex);
		if(StringUtils.isBlank(changeKey)) {
			BigDecimal baseMCost = (BigDecimal) this.getModel().getValue("unitmaterialcost",rowIndex);
			baseMCost = baseMCost == null ? new BigDecimal(BigInteger.ZERO) : baseMCost;
			this.getModel().setValue("materialcost", baseMCost.multiply(qty), rowIndex);
		} else {
			// 否则计算单位成本
			BigDecimal materialCost = (BigDecimal) this.getModel().getValue("materialcost",rowIndex);
			int compareTo = qty.compareTo(new BigDecimal(BigInteger.ZERO));
			int pricePrecision = this.getPrecision("currency", "priceprecision");
			this.getModel().setValue("unitmaterialcost", compareTo == 0 ? new BigDecimal(BigInteger.ZERO) : materialCost.divide(qty, pricePrecision,RoundingMode.HALF_UP), rowIndex);
		}
		// The writes above happen between beginInit and endInit, and the two fields are then
		// refreshed in the view explicitly.
		this.getModel().endInit();
		this.getView().updateView("unitmaterialcost",rowIndex);
		this.getView().updateView("materialcost",rowIndex);
	}

	/**
	 * @Description: 判断从界面带回的参数是否空或者与原参数相同
	 * @param newValue
	 * @param oldValue
	 * @return
	 */
	private boolean isChange(Object newValue, Object oldValue) {
		// Reports whether a change is real: equal objects, base data records with the same primary
		// key, and decimals that are equal by compareTo, such as 1.0 and 1.00, all count as
		// unchanged. A null new value is always reported as a change, so clearing a field still
		// reaches its handler.
		if(newValue != null && newValue.equals(oldValue)) return false;
		if(oldValue != null && newValue != null && oldValue instanceof DynamicObject && newValue instanceof DynamicObject && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) return false;
		if(oldValue != null && newValue != null && oldValue instanceof BigDecimal && newValue instanceof BigDecimal && ((BigDecimal)oldValue).compareTo(((BigDecimal)newValue))==0) return false;
		return true;
	}

	/**
	 * @Description:重写F7选择事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Dispatches by field after the inherited filtering; the row index passed on is the
		// current row of billentry.
		super.beforeF7Select(e);
		// 字段名
		String key = e.getProperty().getName();
		IDataModel bill = this.getModel();
		//得到查询界面
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		//单据头业务组织
		DynamicObject bizOrg = (DynamicObject)bill.getValue("bizorg");
		// 调用通用仓储帮助类
		ImBillEditHelper helper = new ImBillEditHelper(this.getView());
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		switch(key) {
		case "customer":
			customerSelect(e, rowIndex);
			break;
		case "settlecustomer":
		case "payingcustomer":
		case "reccustomer":
			entryCustomerSelect(e, key);
			break;
		case "reclinkman":
			linkManSelect(e, showParameter,rowIndex);
			break;
		case "bizoperatorgroup":
			operatorGroupSelect(e, bill, showParameter, bizOrg);
			break;
		case "bizorg":
			bizOrgSelect(e, showParameter, bizOrg);
			break;
		case "bizoperator":
			operatorSelect(e, showParameter, bizOrg);
			break;
		case "bizdept":
			bizDeptSelect(e, showParameter, bizOrg);
			break;
		case "taxrateid":
			taxrateSelect(e, showParameter);
			break;
		case "inwarehouse":
			helper.warehouseSelect(e, showParameter, bill);
			break;
		case "inlocation":
			helper.locationSelect(e, showParameter, bill,rowIndex,
					"inwarehouse");
			break;
		default:
			break;
		}
		
	}


	private void bizOrgSelect(BeforeF7SelectEvent e,
			ListShowParameter showParameter, DynamicObject bizOrg) {
	}

	/**
	 * @Description: 新增分录行默认只读
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Keeps in-location editability in step for all rows, the new ones included, before the
		// added billentry rows get their defaults.
		super.afterAddRow(e);
		
		// 更新调入仓库只读
		initInWarehouse();
		
		// 获取分录标志
		String entryName = e.getEntryProp().getName();
		// 获取entity
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		
		// Header flags and customer data are read once and reused for every added row; the address
		// helper receives the customer even when it is null.
		boolean isTax = (boolean) this.getModel().getValue("istax");
		boolean inputAmount =  (boolean)this.getModel().getValue("inputamount");

		DynamicObject customer = this.getModel().getValue("customer") == null?null:(DynamicObject)this.getModel().getValue("customer");
		Object receiveLinkman = customer == null ? null : CustomerHelper.getLinkman(customer);
		ILocaleString receiveAddress = CustomerHelper.getValidDefaultMultilingualAddress(customer);
		// 如果分录相同, 设置默认只读
		if("billentry".equals(entryName)) {
			// Only billentry rows get defaults: each new row has its price field editability set,
			// its customer roles derived, and its receiving linkman and address copied from the
			// header customer.
			for(RowDataEntity rowDataEntity:rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				this.initPriceField(isTax, inputAmount, rowIndex);
				setDefaultCustomerInfo(rowIndex);
				this.getModel().setValue("reclinkman", receiveLinkman, rowIndex);
				this.getModel().setValue("receiveaddress", receiveAddress, rowIndex);
			}
		}
	}

	/**
	 * 设置客户信息默认值
	 * @param rowIndex 行号
	 */
	private void setDefaultCustomerInfo(int rowIndex) {
		// Derives the row's receiving, settlement and paying customers from the header customer's
		// bizfunction text and linked customers, writing primary keys or null. The header customer
		// is the receiving customer only when bizfunction contains 1; invoicecustomerid, else the
		// customer itself when bizfunction contains 2, gives the settlement customer;
		// paymentcustomerid, else the customer when it contains 3, gives the paying customer. For
		// example, with no linked customers and a bizfunction holding 1 and 2 but not 3, the
		// paying customer stays empty.
		IDataModel bill = this.getModel();
		// 获取客户字段
		DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
		DynamicObject settleCustomer = null;
		DynamicObject payingCustomer = null;
		DynamicObject recCustomer = null;
		if(customer != null){
			String bizFunction = (String)(customer.get("bizfunction") == null ? "":customer.get("bizfunction").toString());
			recCustomer = (bizFunction.contains("1")) ? customer:null;
			settleCustomer = customer.getDynamicObject("invoicecustomerid");
			settleCustomer = (null == settleCustomer) ? (bizFunction.contains("2")? customer:null):settleCustomer;
			payingCustomer = customer.getDynamicObject("paymentcustomerid");
			payingCustomer = (null == payingCustomer) ? (bizFunction.contains("3")? customer:null):payingCustomer;
		}
		bill.setValue("reccustomer", recCustomer == null ? null:recCustomer.getPkValue(), rowIndex);
		bill.setValue("settlecustomer", settleCustomer == null ? null:settleCustomer.getPkValue(),rowIndex);
		bill.setValue("payingcustomer", payingCustomer == null ? null:payingCustomer.getPkValue(),rowIndex);
	}
	
	/**
	 * @Description: 删除分录行连套件头一起删除
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Kit-aware delete handling applies only to billentry rows and only when the kit parameter
		// KIT0001 is enabled.
		super.beforeDeleteRow(e);
		
		// 被删除的分录名称
		String entryName = e.getEntryProp().getName();
		
		if("billentry".equals(entryName)) {
			// 套件功能参数未启用不允许删除套件头
			boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
			if(!enableKitSale) {
				return;
			}
			
			// 从页面Cache中获取是否可以删除所有行标识, 如果是则不再询问, 直接删除
			String completeDeleteKitRows = getPageCache().get("completeDeleteKitRows");
			// A page-cache value of false lets the delete go ahead without kit handling; any other
			// value, none included, passes the event to KitManagementHelper together with this
			// plugin and view.
			if("false".equals(completeDeleteKitRows)) return; // completeDeleteKitRows标识为false, 之前没有删除完

			// 执行处理
			KitManagementHelper.deleteKitRow(this,this.getView(),e);
		}
	}

	/**
	 * 重写确定框返回, 清除缓存中的标识, 完成删除
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// After the inherited handling, the kit helper gets the closed message box, the page cache
		// that beforeDeleteRow reads and the view.
		KitManagementHelper.confirmCallBack(e, this.getPageCache(), this.getView());
		
	}

	private void customerSelect(BeforeF7SelectEvent e,int rowIndex) {
		// For consignment business types the list shows only customers flagged as consignment; in
		// every case the customer's bizfunction must match 4.
		boolean isConsignment = this.isConsignment();
		// 委托代销销售出库的 客户只能选择委托代销客户
		if(isConsignment) {
			QFilter qf = new QFilter("consignment", "=", Boolean.valueOf(true));
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qf);
		}
		// 客户维护了业务职能，各个地方获取可用客户，只要按照维护的业务职能来过滤即可
		addCustomerBizFuncFilter(e,"customer");
	}
	
	/**
	 * 根据指定的属性，添加相应客户业务职能过滤
	 * @param e
	 * @param propName 属性名
	 */
	private void addCustomerBizFuncFilter(BeforeF7SelectEvent e,String propName) {
		// Maps each customer field to the bizfunction code its list must match: customer 4,
		// settlement 2, paying 3, receiving 1; any other field gets no filter. These are the same
		// codes that setDefaultCustomerInfo and changeCustomer test with contains.
		QFilter bizFunctionFilter = null;
		switch(propName) {
		case "customer": // 过滤出对外销售客户
			bizFunctionFilter = new QFilter("bizfunction", "match", "4");
			break;
		case "settlecustomer": // 过滤出 对外开票客户
			bizFunctionFilter = new QFilter("bizfunction", "match", "2");
			break;
		case "payingcustomer": // 过滤出 对外付款客户
			bizFunctionFilter = new QFilter("bizfunction", "match", "3");
			break;
		case "reccustomer": // 过滤出 对外收货客户
			bizFunctionFilter = new QFilter("bizfunction", "match", "1");
			break;
		default:
			break;
		}
		if(bizFunctionFilter != null) {
			F7Utils.addF7Filter(e, bizFunctionFilter);
		}
	}
	
	private boolean isConsignment() {
		// True only when the business type's number is 230 or 2301; a missing business type counts
		// as not consignment.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		// 委托代销出库单对应的 biztype编码 = 230 或 2301
		if (bizType != null && ("230".equals(bizType.getString("number")) || "2301".equals(bizType.getString("number")))) 
			return true; //委托代销
		return false;
	}
	
	private QFilter getCustomerFilter(Long orgId) {
		// Returns the platform's base-data filter for bd_customer within the given org.
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
		return filter;
	}
	
	
	private void entryCustomerSelect(BeforeF7SelectEvent e,String propName) {
		// Row customer fields can be picked only after the header customer is set; otherwise a tip
		// is shown and the list is cancelled.
		if(this.getModel().getValue("customer") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择收货客户。", "SaleOutBillPlugin_12", "scmc-im-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		addCustomerBizFuncFilter(e,propName);
	}
	
	private void bizDeptSelect(BeforeF7SelectEvent e,ListShowParameter showParameter,DynamicObject bizOrg) {
	}
	
	/**
	*@Description:经营人员根据核算组织和是否有效过滤
	*/
	private void operatorSelect(BeforeF7SelectEvent e,ListShowParameter showParameter,DynamicObject bizOrg) {
			// Without a business org the list is cancelled, and the error names the org field by
			// its current label.
			if(bizOrg == null) {
				String displayName = this.getBizOrgDisplayName();
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%1$s。", "SaleOutBillPlugin_1", "scmc-im-formplugin", new Object[0]), displayName));
				e.setCancel(true);
				return;
			}
			// Starts from the filter the bizoperatorgroup field itself applies, then keeps groups
			// visible to the business org and enabled; operators are listed by membership in those
			// groups.
			BasedataEdit control = (BasedataEdit)this.getControl("bizoperatorgroup");
			BasedataProp property = (BasedataProp)control.getProperty();
			FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
			QFilter filterGridFilter = buildCoreFilter.getQFilter();
			long bizOrgId = (Long) bizOrg.getPkValue();
			List<Long> operatorGroupIds = getOperatorGroup(filterGridFilter,bizOrgId);
			QFilter qFilter1 = new QFilter("operatorgrpid", "in", operatorGroupIds);
			QFilter qFilter2 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
			// Both filters must hold, so an operator that is invalid or belongs to another group
			// is not listed.
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1,qFilter2));
	}
	
	private List getOperatorGroup(QFilter filterGridFilter,long bizOrgId) {
		// Loads the matching operator groups from cache with only id selected and returns the
		// map's keys, which are the ids; when nothing matches it returns null rather than an empty
		// list.
		QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map =  BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id",new QFilter[]{filterGridFilter,operatorGroupIdFilter,enableFilter});
			if(map != null && !map.isEmpty()) {
				Set<Object> keySet = new HashSet<>(map.keySet());
				return new ArrayList<>(keySet);
			}
		return null;
	}
	
	/**
	*@Description:经营团队根据经营人员分录值过滤
	*/
	private void operatorGroupSelect(BeforeF7SelectEvent e,IDataModel bill,ListShowParameter showParameter,DynamicObject bizOrg) {
		// Lists teams by the chosen operator. Without an operator the list is filtered to id 0;
		// with one, every bd_operator row sharing the same operatorid adds its group, so a user
		// who works in several teams can pick any of them.
		if(bizOrg == null) {
			String displayName = this.getBizOrgDisplayName();
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%1$s。", "SaleOutBillPlugin_1", "scmc-im-formplugin", new Object[0]), displayName));
			e.setCancel(true);
			return;
		}
		DynamicObject bizoperator = (DynamicObject)bill.getValue("bizoperator");
		if(bizoperator == null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		}else {
			// Reloads the operator from cache to read its operatorid reference.
			bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
			QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{qFilter01});
			if(map.size() != 0) {
				ArrayList<DynamicObject> list = new ArrayList<>(map.values());
				ArrayList<Long> groupList = new ArrayList<>();
				for(int i=0;i<list.size();i++) {
					groupList.add(Long.valueOf(((DynamicObject)list.get(i)).getLong("operatorgrpid")));
				}
				// When no operator rows are found, no filter is set here.
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
			}
		}
	}
	
	/**
	*@Description:收货联系人只显示客户对应的
	*/
	private void linkManSelect(BeforeF7SelectEvent e,ListShowParameter showParameter,int rowIndex) {
		// Linkmen are limited to those of the customer read through the given row index, invalid
		// ones excluded; without a customer a tip is shown and the list is cancelled.
		Object recCustomer = this.getModel().getValue("customer",rowIndex);
		if(recCustomer == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择收货客户。", "SaleOutBillPlugin_0", "scmc-im-formplugin", new Object[0]));
			e.setCancel(true);
		}else {
			DynamicObject recCustomerDy = (DynamicObject)recCustomer;
			QFilter qFilter = new QFilter("customerid", "=", recCustomerDy.getPkValue());
			qFilter.and("invalid", "=", InvalidEnum.NO.getValue());
			showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
		}
	}
	
	/**
	*@Description:当默认税率为空赋值0
	*/
	private void changeTaxRateID(DynamicObject taxRateID,int rowIndex) {
		// Copies the percentage from the chosen tax rate record into the row's taxrate; a null
		// record sets 0.
		if(taxRateID == null) {
			this.getModel().setValue("taxrate",0,rowIndex);
			return;
		}
		IDataModel model = this.getModel();
		model.setValue("taxrate", taxRateID.get("taxrate"),rowIndex);	
	}
	
	/**
	 * @Description:当更换折扣方式时
	 */
	private void changeDiscountType(Object newValue,int rowIndex) {
		// Switching discount type clears both rate and amount so values entered under the old type
		// are not reused; the two fields are editable only for a type other than NULL.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		model.setValue("discountrate", null,rowIndex);
		model.setValue("discountamount", null,rowIndex);
		if(DiscountTypeEnum.NULL.getValue().equals(newValue)) {
			view.setEnable(Boolean.FALSE, rowIndex, "discountrate");
			view.setEnable(Boolean.FALSE, rowIndex, "discountamount");
		}else {
			view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
			view.setEnable(Boolean.TRUE, rowIndex, "discountamount");
		}
	}
	
	private void changeDisCountRate(String fieldName,Object oldValue,int rowIndex) {
		// Checks a new unit discount (rate) against the rules of the row's discount type and
		// writes the old value back when a rule is broken. The scale starts at 10 and is replaced
		// by the settlement currency's price precision when one is set; a null rate is treated as
		// 0.
		IDataModel model = this.getModel();
		int discountRateScale = 10;
		String discountType = (String)model.getValue("discounttype",rowIndex);
		BigDecimal discountRate = (BigDecimal)model.getValue("discountrate",rowIndex);
		if(discountRate == null) {
			discountRate = BigDecimal.ZERO;
		}
		DynamicObject settleCurrency = (DynamicObject)this.getModel().getValue("settlecurrency");
		if (settleCurrency != null) {
			discountRateScale = settleCurrency.getInt("priceprecision");
		}
		// 折扣方式为折扣率	
		if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// For a percentage discount the rate is rounded half-up and written back, e.g. 12.345
			// at a scale of 2 becomes 12.35; above 100 the old value is restored with an error,
			// and exactly 100 marks the row as a gift.
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			model.setValue("discountrate", discountRate,rowIndex);
			//折扣率不能大于100
			if(discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				model.setValue(fieldName, oldValue,rowIndex);
				this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)不能大于100%。", "SaleOutBillPlugin_9", "scmc-im-formplugin", new Object[0]));
			}else if(discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0){
				model.setValue("ispresent",true,rowIndex);
			}	
		}else if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)){
			// For a unit discount amount the entered value may not exceed priceandtax on
			// tax-inclusive bills, or price otherwise; e.g. a price of 8 rejects a unit discount
			// of 9 but accepts 8.
			boolean isTax = (boolean)model.getValue("istax");
			BigDecimal amount = discountRate;
			//折扣方式为单位折扣额时，折扣率不能大于含税单价
			if(isTax) {
				BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax",rowIndex);
				if(amount.compareTo(priceAndTax) > 0) {
					model.setValue(fieldName, oldValue,rowIndex);
					this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "SaleOutBillPlugin_10", "scmc-im-formplugin", new Object[0]));
					return;
				}
			}else {
				BigDecimal price = (BigDecimal)model.getValue("price",rowIndex);
				if(amount.compareTo(price) > 0){
					model.setValue(fieldName, oldValue,rowIndex);
					this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。", "SaleOutBillPlugin_11", "scmc-im-formplugin", new Object[0]));
					return;
				}
			}
			// The accepted value is written back into discountrate as a double.
			model.setValue("discountrate",  amount.doubleValue(),rowIndex);
		}else if(DiscountTypeEnum.DISAMT.getValue().equals(discountType)){
			// The discount-amount type applies the same price cap as the unit-discount type, with
			// its own messages.
			boolean isTax = (boolean)model.getValue("istax");
			BigDecimal amount = discountRate;
			//折扣方式为折扣额时，折扣率不能大于含税单价
			if(isTax) {
				BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax",rowIndex);
				if(amount.compareTo(priceAndTax) > 0) {
					model.setValue(fieldName, oldValue,rowIndex);
					this.getView().showErrorNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于含税单价。", "IM-E-766203", "scmc-im-formplugin", new Object[0]));
					return;
				}
			}else {
				BigDecimal price = (BigDecimal)model.getValue("price",rowIndex);
					if(amount.compareTo(price) > 0){
					model.setValue(fieldName, oldValue,rowIndex);
					this.getView().showErrorNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于单价。", "IM-E-442141", "scmc-im-formplugin", new Object[0]));
					return;
				}
			}
			model.setValue("discountrate",  amount.doubleValue(),rowIndex);
		}
	} 
	
	private void changeDiscountAmount(String fieldName,Object oldValue,BigDecimal discountAmount,int rowIndex) {
		// Rejects a discount amount above the row's full amount with tax and restores the old
		// value. amountPrecision defaults to 2 and takes the settlement currency's amount
		// precision when one is set.
		IDataModel model = this.getModel();
		boolean isTax = (boolean)model.getValue("istax");
		BigDecimal amoutAndTax = BigDecimal.ZERO;
		BigDecimal qty = (BigDecimal)model.getValue("qty",rowIndex);
		int amountPrecision = 2;
		DynamicObject currency = (DynamicObject)model.getValue("settlecurrency");
		if (currency !=null) {
			amountPrecision = currency.getInt("amtprecision");
		}
		//若含税
		if(isTax) {
		   BigDecimal price = (BigDecimal)model.getValue("priceandtax",rowIndex);
		   amoutAndTax = price.multiply(qty).setScale(amountPrecision,RoundingMode.HALF_UP);
		}else {
		   BigDecimal price = (BigDecimal)model.getValue("price",rowIndex);
		   BigDecimal taxRate= (BigDecimal)model.getValue("taxrate",rowIndex);
		   // Without tax, the cap is price × qty × (1 + taxrate / 100), the rate being a percentage.
		   // For example, 10 × 3 × 1.13 = 33.90 at precision 2. With tax, it is priceandtax × qty.
		   amoutAndTax = price.multiply(qty).multiply(taxRate.divide(new BigDecimal("100")).add(BigDecimal.ONE)).setScale(amountPrecision,RoundingMode.HALF_UP);
		}
		// On a tax-inclusive bill at 11.3 × 2 the cap is 22.60, so a discount amount of 25 is
		// rejected; a null discount amount passes.
		if(discountAmount != null && discountAmount.compareTo(amoutAndTax) > 0) {
			this.getModel().setValue(fieldName, oldValue,rowIndex);
			// A zero qty makes the cap 0, so any positive discount amount fails; that case gets
			// its own message about the quantity.
			if(BigDecimal.ZERO.compareTo(qty) == 0) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTYISZERO()));
			}else {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
			}
		}
	}
	

	/**
	 * @Description: 税额
	 * @param oldValue
	 */
	private void changeTaxMount(Object oldValue,int rowIndex) {
		// Keeps taxamount between 0 and amountandtax inclusive; e.g. with amountandtax 113, a tax
		// of 120 or of −1 restores the old value with a tip, while 0 and 113 pass.
		IDataModel model = this.getModel();
		BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax",rowIndex);
		BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount",rowIndex);
		boolean taxAmountCheck = taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0;
        if(taxAmountCheck) {
        	   model.setValue("taxamount", oldValue,rowIndex);
			   this.getView().showTipNotification(ResManager.loadKDString("税额不能小于0且不能大于价税合计。", "PurInBillEditPlugin_7", "scmc-im-formplugin", new Object[0]));
			   return;
		}
	}
	
	/**
	 * @Description: 更改含税和免税标志
	 * @param newValue
	 */
	private void changeIsTax(Object newValue) {
		// Only a Boolean new value is handled; every row then has its price field editability
		// redone and its discount rate checked at the discount scale.
		boolean inputAmount = (boolean)this.getModel().getValue("inputamount");
		if(newValue instanceof Boolean) {
			boolean isTax = (Boolean) newValue;
			IDataModel model = this.getModel();
			int entryRowCount = model.getEntryRowCount("billentry");
			int discountRateScale = getDiscountRateScale();
			for(int i=0;i<entryRowCount;i++) {
				this.initPriceField(isTax,inputAmount,i);
				checkAndSetDiscountRate(isTax, model, discountRateScale, i);
			}
		}
	}


	protected void initPriceField(boolean isTax, boolean inputAmount,int rowIndex) {
		// Sets per-row editability from the tax flag, amount-entry flag, gift flag and discount
		// type. Gift rows lock tax rate, discount type, both discount fields, actual prices,
		// amounts and taxamount. Tax-exclusive rows edit actualprice, plus amount when amounts are
		// entered; tax-inclusive rows edit actualtaxprice and taxamount, plus amountandtax when
		// amounts are entered.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		boolean isPresent = (boolean)model.getValue("ispresent",rowIndex);
		view.setEnable(!isPresent, rowIndex, "taxrateid");
		view.setEnable(!isPresent, rowIndex, "discounttype");
		boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype",rowIndex));
		view.setEnable(!isDiscount && !isPresent, rowIndex, "discountrate");
		view.setEnable(!isDiscount && !isPresent, rowIndex, "discountamount");
		String discountType = (String)this.getModel().getValue("discounttype",rowIndex);
		if(DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(false, rowIndex, "discountamount");
		}
		boolean isEnable = !isPresent && !isTax;
		view.setEnable(isEnable, rowIndex, "actualprice");
		view.setEnable(isEnable && inputAmount, rowIndex, "amount");
		isEnable = !isPresent && isTax;
		view.setEnable(isEnable, rowIndex, "actualtaxprice");
		view.setEnable(isEnable && inputAmount, rowIndex, "amountandtax");
		view.setEnable(isEnable, rowIndex, "taxamount");
		// When amounts are entered on a non-gift row both unit prices are locked; otherwise the
		// inherited setPriceEnable decides for the row.
		if(inputAmount && !isPresent) {
			view.setEnable(false, rowIndex, "price");
			view.setEnable(false, rowIndex, "priceandtax");
		}else {
			this.setPriceEnable(isPresent,isTax,rowIndex);
		}
		// Runs last, so the kit helper's settings win over the ones made above for this row.
		KitManagementHelper.setPriceAmtEnable(view,rowIndex);
	}
	
	
	/**
	 * 行设置不能随意修改的字段
	 * @param row
	 */
	@Override
	protected void setBillEntryEnable4IsDraw(RowDataEntity row,boolean isDraw){
		// Rows drawn from a source bill also keep their receiving customer fixed, on top of the
		// inherited locks.
		super.setBillEntryEnable4IsDraw(row,isDraw);
		IFormView view = this.getView();
		int index = row.getRowIndex();
		if(isDraw) {
			view.setEnable(Boolean.FALSE,index,"reccustomer");
		}
	}
	
	
	/**
	 * 是否赠品变化后控制价格&金额字段
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeIsPresent(Object newValue,int rowIndex) {
		// Redoes price field editability for the new gift flag, then lets the inherited
		// presentChange adjust the row with its current price.
		IDataModel model = this.getModel();
		boolean isPresent = (boolean)newValue;
		boolean isTax = (Boolean) model.getValue("istax");
		boolean inputAmount = (boolean)model.getValue("inputamount");
		this.initPriceField(isTax, inputAmount, rowIndex);
		Object price = this.getModel().getValue("price",rowIndex);
		this.presentChange(price, isPresent,rowIndex);
	}
	
	 
	 
	private void changeCustomer(DynamicObject customer) {
		// Clearing the customer empties settlement type and currency, every row's customer roles,
		// linkman and address, and any owner or keeper whose type is bd_customer. Setting it fills
		// the same fields from the customer, with the receiving customer set only when bizfunction
		// contains 1.
		IDataModel model = this.getModel();
		if(customer == null) {
			model.setValue("settletype",null);
			model.setValue("settlecurrency",null);
			model.setValue("settletype",null);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
			for(int i=0;i<entryEntity.size();i++) {
				this.getModel().setValue("payingcustomer", null,i);
				this.getModel().setValue("settlecustomer", null,i);
				this.getModel().setValue("reclinkman", null,i);
				this.getModel().setValue("receiveaddress", null,i);
				this.getModel().setValue("reccustomer", null,i);
				this.setValue("reclinkman", null,i,false);
				this.setValue("receiveaddress", null,i,false);
				if("bd_customer".equals(this.getModel().getValue("outownertype",i))) {
					this.setValue("outowner", null,i,false);
				}
				if("bd_customer".equals(this.getModel().getValue("outkeepertype",i))) {
					this.setValue("outkeeper", null,i,false);
				}
				if("bd_customer".equals(this.getModel().getValue("ownertype",i))) {
					this.setValue("owner", null,i,false);
				}
				if("bd_customer".equals(this.getModel().getValue("keepertype",i))) {
					this.setValue("keeper", null,i,false);
				}
			}
			return;
		}
		Object receiveLinkman = null;
		Object receiveAddress = null;
		Object payingCustomer = null;
		Object settleCustomer = null;
			
		receiveLinkman = CustomerHelper.getLinkman(customer);
		receiveAddress = CustomerHelper.getValidDefaultMultilingualAddress(customer);
		Object bizFunction = customer.get("bizfunction");
		String bizFunctionStr = bizFunction == null ? "":bizFunction.toString();
		// 判断客户的业务职能是否为付款客户
		DynamicObject payCustomer = customer.getDynamicObject("paymentcustomerid");
		// A linked payment customer wins; otherwise the customer's own id is used when bizfunction
		// contains 3, else null. For example, a customer without linked customers whose
		// bizfunction holds 1, 2 and 3 becomes its own receiver, payer and settler.
		payingCustomer = (null == payCustomer) ? (bizFunctionStr.contains("3")? customer.getPkValue():null):payCustomer;
		// 判断客户的业务职能是否为开票客户
		DynamicObject invoiceCustomer = customer.getDynamicObject("invoicecustomerid");
		settleCustomer = (null == invoiceCustomer) ? (bizFunctionStr.contains("2")? customer.getPkValue():null):invoiceCustomer;
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
		for(int i=0;i<entryEntity.size();i++) {
			this.setValue("payingcustomer", payingCustomer,i,false);
			this.setValue("settlecustomer", settleCustomer,i,false);
			this.setValue("reccustomer", bizFunctionStr.contains("1")?customer:null,i,false);
			this.setValue("reclinkman", receiveLinkman,i,false);
			this.setValue("receiveaddress", receiveAddress,i,false);
			
			// Owner and keeper columns typed bd_customer follow the header customer.
			if("bd_customer".equals(this.getModel().getValue("outownertype",i))) {
				this.setValue("outowner", this.getModel().getValue("customer"),i,false);
			}
			if("bd_customer".equals(this.getModel().getValue("outkeepertype",i))) {
				this.setValue("outkeeper", this.getModel().getValue("customer"),i,false);
			}
			if("bd_customer".equals(this.getModel().getValue("ownertype",i))) {
				this.setValue("owner", this.getModel().getValue("customer"),i,false);
			}
			if("bd_customer".equals(this.getModel().getValue("keepertype",i))) {
				this.setValue("keeper", this.getModel().getValue("customer"),i,false);
			}
		}

		// 结算方式
		this.setValue("settletype", customer.getDynamicObject("settlementtypeid"),false);
		// 结算币别
		if(customer.getDynamicObject("settlementcyid") != null){
			// The settlement currency is loaded from cache with its precision and sign fields and
			// is set with the flag true, unlike the other writes in this method.
			DynamicObject settleCurrency = BusinessDataServiceHelper.loadSingleFromCache(customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
			          "id, number, name, amtprecision,priceprecision,sign,isshowsign");
			this.setValue("settlecurrency", settleCurrency, true);
		}else {
			// A customer without a settlement currency falls back to the bill's local currency.
			this.setValue("settlecurrency", model.getValue("currency"), true);
		}
		// The receiving condition is always overwritten, with null when the customer has none.
		DynamicObject reccondition = customer.getDynamicObject("receivingcondid");
		if(reccondition != null) {
			this.setValue("reccondition", reccondition, false);
		}else {
			this.setValue("reccondition", null, false);
		}
	}
	
	
	private void changeRecCustomer(DynamicObject recCustomer,int row) {
		
	}
	
	/**
	 * @Description: 由于核算组织名称可能被修改，设置显示名称应该动态给定。
	 * @return
	 */
	private String getBizOrgDisplayName() {
		// Reads the label of the bizorg field from its control, so messages name the org as the
		// form shows it.
		BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
		IDataEntityProperty orgProp = bizOrgEdit.getProperty();
		LocaleString displayName = orgProp.getDisplayName();
		return displayName.toString();
	}
	
	
	private void changeBizOrg(DynamicObject bizOrg) {
		// A new business org clears operator and team and redoes the scheme-based owner and keeper
		// defaults on every row.
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		this.getModel().setValue("bizoperator", null);
		this.getModel().setValue("bizoperatorgroup", null);
		for(int i=0;i<entryRowCount;i++) {
			this.setDefaltOwnerAndKeeper(i);
		}
	}

	
	/**
	 * Refreshes local currency and rate table for the new org; a cleared org clears both.
	 */
	private void changeOrg(Object newValue) {
		// 核心公司变化，影响
		// 本位币、汇率表
		this.initCurrencyAndExrateTable(newValue == null?null:(Long)((DynamicObject) newValue).getPkValue());
	}
	
	/**
	 * @Description: 经营团队变化后操作
	 */
	private void changeBizOperatorGroup(DynamicObject bizGrp) {
		// Clearing the team also clears the operator; choosing a team changes nothing else here.
		if(bizGrp == null) {
			this.getModel().setValue("bizoperator", null);
			return;
		}
	}
	
	/**
	*@Description:经营人员变化后操作，经营团队和部门带出
	*/
	private void changeBizOperator(DynamicObject bizOperator) {
		// Fills team and department from the chosen operator. The operator is reloaded from cache
		// to reach operatorgrpid and operatorid, the team is written in init state and refreshed
		// in the view, then, if a business org is set, the first department of the operator's user
		// becomes bizdept; with no departments bizdept keeps its value.
		if(bizOperator != null) {
			bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
			this.getModel().beginInit();
			//设置经营团队的值
			this.getModel().setValue("bizoperatorgroup",bizOperator.get("operatorgrpid"));
			this.getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
			if(bizOrg == null) return;
			List<Long> userdeptIds = UserServiceHelper.getUserDepartments((Long) bizOperator.getDynamicObject("operatorid").getPkValue(), Boolean.TRUE, Boolean.FALSE);
			//设置部门的值
			if (CollectionUtils.isNotEmpty(userdeptIds)){
				this.getModel().beginInit();
				this.getModel().setValue("bizdept", userdeptIds.get(0));
				this.getModel().endInit();
				this.getView().updateView("bizdept");
			}
		}else {
			// Clearing writes both fields in init state and refreshes them in the view.
			this.getModel().beginInit();
			this.getModel().setValue("bizoperatorgroup", null);
			this.getModel().setValue("bizdept",null);
			this.getModel().endInit();
			this.getView().updateView("bizoperatorgroup");
			this.getView().updateView("bizdept");
		}
	}
	
	/**
	 * @Description: 加载本位币和汇率表
	 * @param orgId
	 */
	private void initCurrencyAndExrateTable(Long orgId) {
		// Sets currency and rate table from the org's defaults, read under baseCurrencyID and
		// exchangeRateTableID from the helper's map; a null org or a null map clears both.
		IDataModel model = this.getModel();
		if(orgId == null) {
			model.setValue("currency",null);
			model.setValue("exratetable",null);
			return;
		}
		// 调用帮助类
		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		if(map == null) {
			model.setValue("currency",null);
			model.setValue("exratetable",null);
			return;
		}
		model.setValue("currency",map.get("baseCurrencyID"));
		Object exratetableId = map.get("exchangeRateTableID");
		model.setValue("exratetable",exratetableId);
	}

	/**
	 * New rows get customer defaults only when a business org is set, after the inherited row
	 * defaults.
	 */
	@Override
	protected void initNewDataEntry(IFormView view, int row) {
		// 初始化参数
		super.initNewDataEntry(view, row);
		IDataModel bill = this.getModel();
		DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
		if(bizOrg != null) {
			this.setDefaltCustomerInfo(row);
		}
	}
	
	/**
	 * @Description: 设置默认客户信息
	 * @param row
	 */
	private void setDefaltCustomerInfo(int row) {
		// Unlike setDefaultCustomerInfo, this variant ignores bizfunction: the deliver customer,
		// when set and different from the customer, becomes the receiving customer, else the
		// customer itself; paying and settlement customers take the linked ones or fall back to
		// the customer.
		DynamicObject customer = (DynamicObject)this.getModel().getValue("customer");
		if(customer == null) return;
		IDataModel model = this.getModel();
		model.beginInit();
		if(customer.getDynamicObject("delivercustomerid") != null && customer.getLong("id") != customer.getDynamicObject("delivercustomerid").getLong("id")) {
			this.getModel().setValue("reccustomer", customer.getDynamicObject("delivercustomerid"), row);
			//收货客户与客户不同时，带出收货客户的联系人和默认收货地址
			DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(customer.getDynamicObject("delivercustomerid").getLong("id"), "bd_customer",String.join(",",CustomerConst.getSelectorList()));
			// The deliver customer was reloaded with the CustomerConst selector fields so that its
			// linkman and default address can be read here.
			this.getModel().setValue("reclinkman", CustomerHelper.getLinkman(recCustomer), row);
			this.getModel().setValue("receiveaddress", CustomerHelper.getValidDefaultMultilingualAddress(recCustomer), row);
		}else {
			this.getModel().setValue("reccustomer", customer, row);
			this.getModel().setValue("reclinkman", CustomerHelper.getLinkman(customer), row);
			this.getModel().setValue("receiveaddress", CustomerHelper.getValidDefaultMultilingualAddress(customer), row);
		} 
		if (customer.getDynamicObject("paymentcustomerid") == null) {
			this.getModel().setValue("payingcustomer",  customer, row);
		}else {
			this.getModel().setValue("payingcustomer",  customer.getDynamicObject("paymentcustomerid"), row);
		}
		
		if (customer.getDynamicObject("invoicecustomerid") == null) {
			this.getModel().setValue("settlecustomer",  customer, row);
		}else {
			this.getModel().setValue("settlecustomer", customer.getDynamicObject("invoicecustomerid"), row);
		}
		// All writes happen in init state, so the five customer fields are refreshed in the view
		// afterwards.
		model.endInit();
		BillViewHelper.updateViewField(this.getView(), row, "billentry", new String[]{"payingcustomer", "settlecustomer", "reclinkman", "receiveaddress","reccustomer"});
	}
	
	
	/**
	 * @Description: 处理调入仓库和仓位可见性
	 */
	private void handleInWarehouseVisible() {
		// Visibility follows isInUpdate, which re-reads the scheme on every call.
		this.getView().setVisible(this.isInUpdate(), "inwarehouse","inlocation");
	}
	
	
	/**
	 * @Description: 仓库仓位是否可用
	 * @return
	 */
	private boolean isInUpdate() {
		// True only when a scheme is set, it loads from cache and its isinupdate flag is set.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("invscheme");
		if(scheme == null) return false;
		DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		if(invScheme == null) return false;
		return invScheme.getBoolean("isinupdate");
	}
	
	/**
	 * 根据库存事务设置默认的货主和保管者
	 * @param rowIndex 行号
	 */
	private void setDefaltOwnerAndKeeper(int rowIndex) {
		InvSchemeHelper.setDefalutOwnerAndKeeeper(this.getInvSchemeService(), this.getView(), rowIndex);
	}
	
	
	/**
	 * 初始化调入仓库和仓位,只读可编辑
	 */
	private void initInWarehouse() {
		// For each row, in-location editability is set from that row's in-warehouse by the shared
		// helper.
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		ImBillEditHelper helper = new ImBillEditHelper(this.getView());
		for(int i=0;i<entryRowCount;i++) {
			helper.updateEnableLocation("inlocation", (DynamicObject)this.getModel().getValue("inwarehouse",i), i);
		}
	}
	
	/**
	 * 变化 entrysettleorg
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeEntrySettleOrg(Object newValue, int rowIndex) {
		@SuppressWarnings("unused")
		String outOwnerType = String.valueOf(this.getModel().getValue("outownertype",rowIndex));
		@SuppressWarnings("unused")
		Object outowner = this.getModel().getValue("outowner",rowIndex);
	}
	
	/**
	 * 变化 outownertype
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeOutOwnerType(Object newValue, int rowIndex) {
		@SuppressWarnings("unused")
		Object entrySettleOrg = this.getModel().getValue("entrysettleorg",rowIndex);
		@SuppressWarnings("unused")
		Object outowner = this.getModel().getValue("outowner",rowIndex);
	}
	
	/**
	 * 变化 outowner
	 * @param rowIndex
	 */
	private void changeOutOwenr(int rowIndex) {
		// Only when both owner type and out-owner type are bos_org does the row owner follow the
		// out owner, by primary key; a cleared out owner clears the owner.
		String outOwnerType = (String)this.getModel().getValue("outownertype",rowIndex);
		String ownerType = (String)this.getModel().getValue("ownertype",rowIndex);
		DynamicObject outowner = (DynamicObject)this.getModel().getValue("outowner",rowIndex);
		if("bos_org".equals(ownerType) && "bos_org".equals(outOwnerType)) {
			Object outownerId = null;
			if(outowner != null) {
				outownerId = outowner.getPkValue();
			}
			this.setValue("owner", outownerId,rowIndex,false);
		}
	}
	

	/**
	 * @Description: 含税单价变化后处理
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changePriceAndTax(Object oldValue, Object newValue, int rowIndex) {
		// Validates a new tax-inclusive unit price. The inherited setByIspresent runs first; then
		// a negative price restores the old value, and under the unit-discount or discount-amount
		// type a price below the unit discount is rejected, e.g. a discount of 5 rejects a price
		// of 4 but accepts 5.
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("priceandtax",rowIndex);
		setByIspresent(newValue,(boolean)model.getValue("ispresent",rowIndex),rowIndex);
		if(price != null && price.compareTo(BigDecimal.ZERO) < 0) {
			this.setValue("priceandtax", oldValue,rowIndex,false);
			this.getView().showTipNotification(ResManager.loadKDString("含税单价不能小于0。", "SaleOutBillPlugin_3", "scmc-im-formplugin", new Object[0]));
			return;
		}
		//当折扣方式为单位折扣额时，含税单价不能小于单位折扣（率） 
		String discountType = (String)this.getModel().getValue("discounttype",rowIndex);
		if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal)this.getModel().getValue("discountrate",rowIndex);
			if(null != discountRate && discountRate !=null && price != null && price.compareTo(discountRate) < 0) {
				this.setValue("priceandtax", oldValue,rowIndex,false);
				this.getView().showTipNotification(ResManager.loadKDString("当折扣方式为单位折扣额时，含税单价不能小于单位折扣（率）。", "IM-E-214401", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
		if(DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal)this.getModel().getValue("discountrate",rowIndex);
			if(null != discountRate && discountRate !=null && price != null && price.compareTo(discountRate) < 0) {
				this.setValue("priceandtax", oldValue,rowIndex,false);
				this.getView().showTipNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于含税单价。", "IM-E-766203", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
	}
	
	
	/**
	 * @Description: 单价变化后处理
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changePrice(Object oldValue, Object newValue, int rowIndex) {
		// Same checks as changePriceAndTax, applied to the tax-exclusive price with its own
		// messages.
		IDataModel model = this.getModel();
		BigDecimal price = (BigDecimal) model.getValue("price",rowIndex);
		setByIspresent(newValue,(boolean)model.getValue("ispresent",rowIndex),rowIndex);
		if(price != null && price.compareTo(BigDecimal.ZERO) < 0) {
			this.setValue("price", oldValue,rowIndex,false);
			this.getView().showTipNotification(ResManager.loadKDString("单价不能小于0。", "SaleOutBillPlugin_5", "scmc-im-formplugin", new Object[0]));
			return;
		}
		//当折扣方式为单位折扣额时，单价不能小于单位折扣（率）
		String discountType = (String)this.getModel().getValue("discounttype",rowIndex);
		if(DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal)this.getModel().getValue("discountrate",rowIndex);
			if(null != discountRate && discountRate !=null && price != null && price.compareTo(discountRate) < 0) {
				this.setValue("price", oldValue,rowIndex,false);
				this.getView().showTipNotification(ResManager.loadKDString("当折扣方式为单位折扣额时，单价不能小于单位折扣（率）。", "IM-E-721006", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
		
		//当折扣方式为折扣额时，单位折扣（率）不能大于单价
		if(DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal)this.getModel().getValue("discountrate",rowIndex);
			if(null != discountRate && discountRate !=null && price != null && price.compareTo(discountRate) < 0) {
				this.setValue("price", oldValue,rowIndex,false);
				this.getView().showTipNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于单价。", "IM-E-442141", "scmc-im-formplugin", new Object[0]));
				return;
			}
		}
	}
	
	/**
	 * 实际单价
	 * @param oldValue 原值
	 * @param newValue 新值
	 * @param rowIndex 行号
	 */
	protected void changeActualPrice(Object oldValue, Object newValue, int rowIndex) {
		// A negative actual price is rejected only when price is also set; an accepted change
		// switches an empty or NULL discount type to unit discount.
		IDataModel model = this.getModel();
		//单价
		BigDecimal price = (BigDecimal) model.getValue("price",rowIndex);
		BigDecimal actualPrice = (BigDecimal) newValue;
		if(price != null && actualPrice != null && actualPrice.compareTo(BigDecimal.ZERO) < 0) {
			model.setValue("actualprice", oldValue,rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("实际单价不能小于0。", "SaleOutBillPlugin_7", "scmc-im-formplugin", new Object[0]));
			return;
		}
		//实际单价的变化导致折扣率的变化
		this.setDefaultDiscountType(rowIndex);
	}
	
	/**
	 * 实际含税单价
	 * @param oldValue 原值
	 * @param newValue 新值
	 * @param rowIndex 行号
	 */
	protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
		// Rejects an actual tax price above priceandtax, e.g. 12 against 11.3, or below 0,
		// restoring the old value with a tip; both checks need price and actual price set. An
		// accepted value defaults the discount type as changeActualPrice does.
		IDataModel model = this.getModel();
		//含税
	    BigDecimal price = (BigDecimal) model.getValue("priceandtax",rowIndex);
	    BigDecimal  actualPrice = (BigDecimal) newValue;
	    if(price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
	    	this.setValue("actualtaxprice", oldValue,rowIndex,false);
			this.getView().showTipNotification(ResManager.loadKDString("实际含税单价不能大于含税单价。", "SaleOutBillPlugin_13", "scmc-im-formplugin", new Object[0]));
	    	return;
	    }else if(price != null && actualPrice != null && actualPrice.compareTo(BigDecimal.ZERO) < 0) {
	    	this.setValue("actualtaxprice", oldValue,rowIndex,false);
			this.getView().showTipNotification(ResManager.loadKDString("实际含税单价不能小于0。", "SaleOutBillPlugin_8", "scmc-im-formplugin", new Object[0]));
			return;
	    }
	    //实际单价的变化导致折扣率的变化
	    this.setDefaultDiscountType(rowIndex);
	}
	
	/**
	 * 折扣方式为空时默认设为单位折扣额
	 * @param i 行号
	 */
	private void setDefaultDiscountType(int i){
		// Sets the discount type to unit discount in init state, syncs its cell in the view and
		// enables both discount fields; a type already chosen is left unchanged.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String discountType = (String)model.getValue("discounttype",i);
		if(StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			model.beginInit();
			model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(),i);
			model.endInit();
			//界面缓存同步
			BillViewHelper.updateViewField(this.getView(),i, "discounttype", new String[0]);
			view.setEnable(Boolean.TRUE,i, "discountrate");
			view.setEnable(Boolean.TRUE,i, "discountamount");
		}
	}
	
	
	/**
	 * @Description: 本位币与结算币别不同时汇率可编辑
	 */
	@Override
	protected void setHeadEnable() {
		// Exchange rate is editable unless both currencies are set and are the same record; equal
		// local and settlement currencies lock it.
		super.setHeadEnable();
		IFormView view = this.getView();
		DynamicObject bill = this.getBill();
		DynamicObject currency = bill.getDynamicObject("currency");
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		view.setEnable(currency == null || settleCurrency == null || !currency.getPkValue().equals(settleCurrency.getPkValue()), "exchangerate");
	}
	
	
	/**
	 * 设置字段可编辑
	 */
	@Override
	protected void setBillEntryEnable(RowDataEntity entry) {
		// Redoes row editability from the saved bill's flags, then locks the discount fields for
		// the NULL type and enables in-location only when the in-warehouse has isopenlocation set.
		super.setBillEntryEnable(entry);
		DynamicObject bill = this.getBill();
		IFormView view = this.getView();
		int index = entry.getRowIndex();
		//含税标志
		boolean isTax = bill.getBoolean("istax");
		boolean inputAmount = bill.getBoolean("inputamount");
		this.initPriceField(isTax, inputAmount, index);
		String discountType = (String)this.getModel().getValue("discounttype",index);
		if(DiscountTypeEnum.NULL.getValue().equals(discountType)) {
			view.setEnable(false,index,"discountrate");
			view.setEnable(false,index,"discountamount");
		}
		DynamicObject warehouse = (DynamicObject)entry.getDataEntity().getDynamicObject("inwarehouse");
		if(warehouse != null) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			view.setEnable(isopenlocation,index,"inlocation");
		}else {
			view.setEnable(false,index,"inlocation");
		}
	}
	
	
	/**
	 * @Description: 过滤生效日期
	 * @param e
	 * @param showParameter
	 */
	protected void taxrateSelect(BeforeF7SelectEvent e,ListShowParameter showParameter) {
		// Shows only tax rates valid on the business date: active on or before it, and expiring on
		// or after it or never. This is the rule changeBizTime uses to clear rates; without a
		// biztime the list is cancelled with a tip.
		IDataModel dataModel = this.getModel();
		Object bizTime = dataModel.getValue("biztime");
		if(bizTime == null) {
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
			e.setCancel(true);
			return;
		}
		QFilter f = new QFilter("activedate", "<=", bizTime);
		QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
		fExpdate.or(new QFilter("expdate", "is null", null));
		f.and(fExpdate);
		showParameter.getListFilterParameter().setFilter(f);
	}
	
	/**
	 * @Description: 动态显示仓库仓位
	 */
	@Override
	public void afterBindData (EventObject e) {
		// After binding, in-warehouse visibility and in-location editability are redone; for an
		// unsaved bill drawn through BOTP, empty produce and expiry dates are filled from lot
		// records.
		super.afterBindData(e);
		this.handleInWarehouseVisible();
		this.initInWarehouse();
		// 生命周期处理, 当复制新增单据带出批号现有量信息时生效日期和失效日期为空
		DynamicObject bill = this.getModel().getDataEntity(true);// 数据实体 
		boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
		// 只有新增的销售出库单生效
		if(!fromDatabase && this.isDrawByBOTP()) {
			this.setLifeDateByLotNumber();
		}
	}
	
	
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Kit columns are shown only when parameter KIT0001 is enabled, checked again on each grid
		// bind.
		super.entryGridBindData(e);
		// 增加参数控制 套件模型是否显示
		boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
		this.getView().setVisible(enableKitSale, new String[] {
				"kitproducttype", "kitproduct", "kittransfermodel", "pricemodel","kitpid"});
		this.setClientViewScale();
	}
	
	
	/**
	 * 根据批号设置生产日期和到期日期
	 */
	private void setLifeDateByLotNumber() {
		// Fills produce and expiry dates from lot records. Org, material and lot sets are gathered
		// in one pass so ImLotHelper is called once; nothing happens without an org or without any
		// lot number.
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		// 核心组织
		DynamicObject org = (DynamicObject) model.getValue("org");
		if(org == null) return;
		Set<Object> orgIds = new HashSet<Object>(1);
		Set<Object> materialIds = new HashSet<Object>(entryRowCount);
		Set<String> lotNumbers = new HashSet<String>(entryRowCount);
		orgIds.add(org.getPkValue());
		for(int i=0; i < entryRowCount;i++) {
			DynamicObject material = (DynamicObject) model.getValue("material",i);
			String lotNumer = (String) model.getValue("lotnumber",i);
			if(StringUtils.isNotEmpty(lotNumer)) {
				lotNumbers.add(lotNumer);
			}
			if(material != null) {
				materialIds.add(material.getPkValue());
			}
		}
		if(lotNumbers.isEmpty()) {
			return;
		}
		Map<String, DynamicObject> lotIntrackMap = ImLotHelper.getLotIntrackMap(orgIds, materialIds, lotNumbers);
		for(int i=0; i < entryRowCount;i++) {
			Date produceDate = (Date) model.getValue("producedate",i);
			Date expiryDate = (Date) model.getValue("expirydate",i);
			// A row with either date already set is kept as it is.
			if(produceDate != null || expiryDate != null) {
				continue;
			}
			DynamicObject material = (DynamicObject) model.getValue("material",i);
			String lotNumer = (String) model.getValue("lotnumber",i);
			if(material != null && material.getBoolean("enableshelflifemgr")) {
				// The lookup key joins org id, material id and lot number with underscores, e.g.
				// 100_200_L1; only materials under shelf-life management are filled, and rows
				// without a matching record stay empty.
				String key = org.getPkValue() +"_" + material.getPkValue() + "_" + lotNumer; 
				DynamicObject lotinTrack = lotIntrackMap.get(key);
				if(lotinTrack != null) {
					produceDate = (Date)lotinTrack.getDate("producedate");
					expiryDate = (Date)lotinTrack.getDate("expirydate");
					this.setValue("producedate", produceDate,i,false);
					this.setValue("expirydate", expiryDate,i,false);
				}
			}
		}
	}
	
	/**
	 * 重写导入后事件，添加内部调用逻辑
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// The extra import handling applies only to web API calls whose billentry source data is
		// not a JSONArray.
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		BillModel billModel = (BillModel)bill;
		boolean isFromWebApi = billModel.isFromWebApi();
		if(!isFromWebApi) return;
		Map<String, Object> sourceData = e.getSourceData();
		Object entryObj = sourceData.get("billentry");
		if(entryObj instanceof JSONArray) return;
		// Marks the bill's creation type as 3 for these imports.
		bill.setValue("billcretype", "3");
		// 重新设置税率字段税率值, value需要存储一份
		DynamicObjectCollection billEntry = (DynamicObjectCollection)bill.getValue("billentry");
		// Every row's numeric taxrate is reset from its tax rate record, or to 0 when it has none.
		for(DynamicObject entry : billEntry) {
			DynamicObject taxRateID = entry.getDynamicObject("taxrateid");
			if( taxRateID == null) {
				entry.set("taxrate", 0);
			}else {
				entry.set("taxrate", taxRateID.get("taxrate"));
			}
		}
		boolean isNew = "new".equals(e.getOption().get("importtype"));
		Map<String, Object> bizDept = (Map<String, Object>) sourceData.get("bizdept");
		Object bizDeptObj = getModel().getValue("bizdept");
		// A new import that supplied no bizdept number has any department the model filled in
		// removed.
		if(isNew && (bizDept == null || StringUtils.isBlank((String) bizDept.get("number")) ) && bizDeptObj != null) {
			getModel().setValue("bizdept", null);
		}
	}

	/**
	 * @Description: 录入金额标识变化后重新设置价格字段可编辑性
	 * @param inputAmount
	 */
	private void changeInputAmount(boolean inputAmount) {
		// Redoes every row's price field editability with the new amount-entry flag and the
		// current tax flag.
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		for(int i=0;i<entryRowCount;i++) {
			this.initPriceField(isTax, inputAmount,i);
		}	
	}
	
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    	super.beforeFieldPostBack(e);
    	String key=e.getKey();
        // Before any price, amount, tax or discount field is posted back, the inherited check
        // requires a settlement currency.
        switch(key) {
        case "price":  
		case "priceandtax":
		case "actualprice":
		case "actualtaxprice":
		case "amount":
    	case "taxamount":
    	case "discountrate":
    	case "amountandtax":
    		this.checkSettleCurrencyNotNull(e);
    		break;
        }
     }

}
