/*
 * Handles the editing form of a purchase receipt bill: it fills in defaults, checks entries,
 * cascades values and filters lookups. New, copied, loaded and bound bills get their currency,
 * exchange-rate table, exchange rate, invoice business type and the per-row owner, keeper and
 * supplier defaults. propertyChanged sends each edited field to a handler. The handlers check
 * prices and discounts against each other, copy supplier data onto the rows, keep qualified and
 * unqualified quantities summing to the row quantity, and mark rows for inspection; after each
 * change the shared tax algorithm recalculates amounts. The F7 lookups are filtered by business
 * org, supplier, bill type and business date. Many handlers write derived values between beginInit
 * and endInit and then refresh the cells with updateView.
 */
package kd.scmc.im.formplugin.recbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

/**
 * 采购收货单编辑界面插件
 */
public class PurReceBillPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener {

  /**
   * 开票供应商
   */
  private static final String PROP_INVOICESUPPLIER = "invoicesupplierid";

  /**
   * 收货供应商
   */
  private static final String PROP_RECEIVINGSUPPLIER = "receivingsupplierid";

  /**
   * 发货供应商
   */
  private static final String PROP_DELIVERSUPPLIER = "deliversupplierid";

  /**
   * 结算币种
   */
  private static final String PROP_SETTLEMENTCY = "settlementcyid";

  /**
   * 结算方式
   */
  private static final String PROP_SETTLEMENTTYPE = "settlementtypeid";

  /**
   * 付款条件
   */
  private static final String PROP_PAYCOND = "paycond";

  /**
   * 供货联系人分录
   */
  private static final String PROP_ENTRY_LINKMAN = "entry_linkman";

  /**
   * 联系人默认
   */
  private static final String PROP_ISDEFAULT_LINKMAN = "isdefault_linkman";

  /**
   * 供应商
   */
  private static final String PROP_SUPPLIERID = "supplierid";

  /**
   * 改变供应商
   */
  public static final String BTN_CHANGESUPPLIER = "changesupplier";

  /**
   * 添加供应商单据头按钮
   */
  public static final String BTN_ADDSUPPLIER = "addsupplier";

  /**
   * 添加供应商单据头标签
   */
  public static final String LAB_ADDSUPPLIER = "addlb";

  /**
   * 添加供应商文本
   */
  public static final String TXT_ADDSUPPLIER = "addsupplierlb";

  /**
   * 来源单据分录ID
   */
  public static final String PURBILLENRTYID = "purbillentryid";

  // 来源单据
  public static final String PURORDERBILLNUMBER = "purorderbillnumber";

  // 标准收货单据类型
  private static final String PURREC_BILLTYPE_NUMBER = "im_purreceivebill_STD_BT_S";

  // 委外收货单据类型
  private static final String IM_PURRECEIVEBILL_WW_BT_S = "im_purreceivebill_WW_BT_S";

  // 默认开票业务类型
  private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

  // 算法
  private TaxAlgorithmForForm algo = null;

  /**
   * 得到算法
   *
   * @return 得到算法
   */
  protected TaxAlgorithmForForm getAlgorithm() {
    // Built on the first call and then reused by every later event of this plugin instance. It is
    // bound to the view that is current at that first call.
    if (algo == null) {
      algo = new TaxAlgorithmForForm(this.getView());
    }
    return algo;
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // beforeF7Select switches on these property keys, so a lookup field that needs filtering must
    // appear here. The advanced toolbar's item clicks go to itemClick.
    FormUtils.addF7Listener(this,
        new String[] {"providersupplier", "receivesupplier", "invoicesupplier", "providerlinkman",
            "addsupplier", "changesupplier", "addlb", "addsupplierlb", "bizoperatorgroup", "bizoperator",
            "bizdept", "entrysettleorg", "owner", "outowner", "keeper", "outkeeper", "entrysettleorg", "supplier",
            "taxrateid","invoicebiztype"});
    // 添加itemclick事件
    this.addItemClickListeners(new String[] {"advcontoolbarap"});
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // initNewData runs before the row loop, so the base currency, exchange-rate table and
    // exchange-rate date are already set when each row's owner, keeper and entry defaults are
    // worked out.
    super.afterCreateNewData(e);
    // 新增单据的初始化操作
    this.initNewData();
    // 初始化所有行的默认带出数据
    int entryRowCount = this.getModel().getEntryRowCount("billentry");
    // Sets up rows that the new bill already has, such as rows brought in by conversion or
    // defaults. Rows added later are handled in afterAddRow instead.
    for (int i = 0; i < entryRowCount; i++) {
      this.initOwnerAndKeep(i);
      initNewDataEntry(getView(),i);
    }

    // 控制"物料类型"标签的显隐性
    this.handleProductTypeVisible();
    // 非WebApi调用时设置默认开票业务类型
    boolean fromWebApi = ((BillModel)getModel()).isFromWebApi();
    // Only a bill created interactively gets the fixed default invoice business type. A bill
    // created through the web API keeps whatever the caller sent.
    if (fromWebApi == Boolean.FALSE){
      getModel().setValue("invoicebiztype",DEFAULT_INVOICE_BIZ);
    }
  }

  @Override
  public void afterLoadData(EventObject e) {
    // A loaded bill only needs the product-type label shown or hidden again. All other state comes
    // from the stored data.
    super.afterLoadData(e);

    // 控制"物料类型"标签的显隐性
    this.handleProductTypeVisible();

  }

  @Override
  protected void setEntryRow(IFormView view, int rowIndex) {

    // The acceptance date and every qualified or unqualified quantity start locked on each row.
    // doAcceptance is the only place in this plugin that unlocks them.
    this.setEntryEnable(view, rowIndex, false,"acceptancedate","qualifiedqty"
        ,"unqualifiedqty","qualifiedunit2nd","unqualifiedunit2nd","unqualifiedbaseqty",
        "qualifiedbaseqty");

    /**
     * 是否收料，控制允许放行是否可编辑
     */
    Boolean isInspect = (Boolean) this.getModel().getValue("isinspect", rowIndex);
    // Release can only be edited on rows marked for inspection. changeIsInspect applies the same
    // rule when the flag changes.
    this.getView().setEnable(isInspect, rowIndex, "emrelease");
  }

  @Override
  public void afterCopyData(EventObject e) {
    super.afterCopyData(e);
    IDataModel model = this.getModel();
    // 控制"物料类型"标签的显隐性
    this.handleProductTypeVisible();

    // Currency and exchange-rate table are filled only where they are still empty, so the values
    // copied from the source bill are kept.
    DynamicObject org = (DynamicObject) model.getValue("org");
    if (org != null) {
      // 内部组织
      Long orgId = (Long) org.getPkValue();
      // 初始化本位币、汇率表等
      this.initCurrencyAndExrateTable(orgId);
    }

    // 业务日期
    Date bizDate = (Date) this.getModel().getValue("biztime");

    // 汇率日期
    model.setValue("exratedate", bizDate);

    // The copy's rate date is moved to its own business date and the rate is looked up again for
    // the base currency, settlement currency, rate table and that date. quoteType true is stored
    // as quotation "1" and false as "0".
    Map<String, Object> exchangeRateMap = ExchangeRateHelper.getExRateMap(this.getModel().getValue("currency"),
        this.getModel().getValue("settlecurrency"), this.getModel().getValue("exratetable"), bizDate);
    if (exchangeRateMap != null) {
      Object quoteType = exchangeRateMap.get("quoteType");
      Object exchangeRate = exchangeRateMap.get("exchangeRate");
      if (quoteType != null) {
        this.getModel().setValue("quotation", ((Boolean) quoteType).booleanValue() ? "1" : "0");
      }
      this.getModel().setValue("exchangerate", exchangeRate);
    }
    // With no rate found, checkExchangeRate receives null as the rate instead of a looked-up
    // value.
    this.checkExchangeRate(true, exchangeRateMap == null ? null : exchangeRateMap.get("exchangeRate"));
    // Amounts are recalculated as if the exchange rate had just been edited, so the copied amounts
    // match the new rate.
    this.getAlgorithm().calByChange("exchangerate");
    // 清空是否核销，是否已核销
    model.setValue("ischargeoff", Boolean.FALSE);
    // The copy starts as neither marked for charge-off nor charged off, whatever the source bill
    // held.
    model.setValue("ischargeoffed", Boolean.FALSE);
    String appId = getView().getFormShowParameter().getAppId();
    DynamicObject bill = (DynamicObject) model.getDataEntity();
    // Passes the whole bill and the current app id to InvoiceBizHelper, which deals with a missing
    // invoice business type on the copy.
    InvoiceBizHelper.handleInvoiceBizNull(bill, appId);

  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    super.afterAddRow(e);

    String entryName = e.getEntryProp().getName();
    RowDataEntity[] rowDataEntities = e.getRowDataEntities();

    // The header flags, the supplier's default address and the supplier's default contact are read
    // once and used for every row in this batch. A batch of 5 rows therefore makes one supplier
    // lookup, not five.
    boolean isTax = (Boolean) this.getModel().getValue("istax");
    boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
    IFormView view = this.getView();
    DynamicObject supplier = (this.getModel().getValue("supplier") == null) ? null
        : (DynamicObject) this.getModel().getValue("supplier");

    Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
    DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);

    // Only rows added to billentry get price enablement, entry defaults, locked acceptance fields
    // and the supplier address and contact. Rows added to other entries only get the superclass
    // handling.
    if ("billentry".equals(entryName)) {
      for (RowDataEntity rowDataEntity : rowDataEntities) {
        int rowIndex = rowDataEntity.getRowIndex();
        this.initPriceField(isTax, inputAmount, rowIndex);
        this.initNewEntry(rowIndex);
        this.setEntryRow(view, rowIndex);
        this.getModel().setValue("provideraddress", providerAddress, rowIndex);
        this.getModel().setValue("providerlinkman", linkman, rowIndex);
      }
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);

    // A thread-local flag that is explicitly false skips everything below, including the amount
    // recalculation. Null or true means normal handling.
    Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
    // 批量缺省值时不触发changed事件
    if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
      return;
    }

    String propName = e.getProperty().getName();
    ChangeData[] valueSet = e.getChangeSet();

    // Each ChangeData is handled separately with its own new value, old value and row index, so
    // one edit on several rows runs the handlers once per row.
    for (int i = 0; i < valueSet.length; i++) {
      Object newValue = valueSet[i].getNewValue();
      Object oldValue = valueSet[i].getOldValue();
      int rowIndex = valueSet[i].getRowIndex();

      // 供应商改变
      if ("supplier".equals(propName)) {
        // Order matters. The row supplier fields are filled first, then owners and keepers read
        // the new header supplier, and then inspection is worked out again for every row, because
        // it depends on the supplier.
        this.changeSupplier(newValue);
        // 设置默认库管员和货主
        this.setOwnerAndKeeperBySupplier();

        // 标记是否收料
        this.markIsInspectByBill();
      } else if ("providersupplier".equals(propName)) {
        // 发货供应商改变
        DynamicObject providerSupplier = (DynamicObject) newValue;
        this.changeProviderSupplier(providerSupplier, rowIndex);
      } else if ("istax".equals(propName)) {
        // 含税
        this.changeIsTax(newValue);
      } else if ("inputamount".equals(propName)) {
        // 指定金额
        this.changeInputAmount((Boolean) newValue);
      } else if ("ispresent".equals(propName)) {
        // 赠品
        this.changeIsPresent(newValue, rowIndex);
      } else if ("priceandtax".equals(propName) || "price".equals(propName)) {
        // 单价
        setByIspresent(newValue, (boolean) this.getModel().getValue("ispresent", rowIndex), rowIndex);

        // 改变单价
        priceChangeHandle(rowIndex, newValue, oldValue, propName);
      } else if ("actualprice".equals(propName)) {
        // 实际单价
        this.changeActualPrice(rowIndex, newValue, oldValue);
      } else if ("actualtaxprice".equals(propName)) {
        // 实际含税单价
        this.changeActualTaxPrice(oldValue, newValue, rowIndex);
      } else if ("discounttype".equals(propName)) {
        // 折扣方式
        this.changeDiscountType(newValue, rowIndex);
      } else if ("discountrate".equals(propName)) {
        // 单位折扣（率）
        this.changeDisCountRate(propName, oldValue, rowIndex);
      } else if ("discountamount".equals(propName)) {
        // 折扣额
        BigDecimal discountAmount = (BigDecimal) newValue;
        // The new discount amount is checked against an amount-with-tax that is calculated
        // locally.
        this.changeDiscountAmount(propName, oldValue, discountAmount, rowIndex);
      } else if ("taxrateid".equals(propName)) {
        // 税率ID
        if (null != newValue) {
          DynamicObject taxRateID = (DynamicObject) newValue;
          this.changeTaxRateID(taxRateID, rowIndex);
        } else {
          // 修改税率
          IDataModel model = this.getModel();
          // Clearing the tax-rate reference sets the numeric rate to 0, so the tax algorithm below
          // works with no tax.
          model.setValue("taxrate", 0, rowIndex);
        }
      } else if ("taxamount".equals(propName)) {
        // 税额
        this.changeTaxMount(oldValue, rowIndex);
      } else if ("exchangerate".equals(propName)) {
        // 改变汇率
        this.changeExChangeRate(propName, oldValue, newValue);
      } else if ("bizoperator".equals(propName)) {
        if (null != newValue) {
          DynamicObject bizOperator = (DynamicObject) newValue;
          // 改变业务员后业务组
          this.changeBizOperator(bizOperator);
        } else {
          // 控制业务员为空后业务组和部门为空
          this.getModel().setValue("bizoperatorgroup", null);
          this.getModel().setValue("bizdept", null);
        }
      } else if ("bizoperatorgroup".equals(propName)) {
        // 业务组改变
        DynamicObject bizGrp = (DynamicObject) newValue;
        this.changeBizOperatorGroup(bizGrp);
      } else if ("bizorg".equals(propName)) {
        // 业务组织

        DynamicObject bizOrg = (DynamicObject) newValue;
        // changeBizOrg resets the currency and the salesperson fields; change4BizOrg then sets
        // owners and keepers again on every row for the new org.
        this.changeBizOrg(newValue);
        this.change4BizOrg(bizOrg);
      } else if ("entryreqorg".equals(propName)) {
        // 需求组织

        this.setDefaltOwnerAndKeeper(rowIndex);
        // 设置检验组织
        this.getModel().setValue("insporg", InspectionHelper.getInspOrg((DynamicObject) newValue), rowIndex);
      } else if ("entrysettleorg".equals(propName)) {
        // 结算组织

        this.setDefaltOwnerAndKeeper(rowIndex);

      } else if ("ownertype".equals(propName) || "keepertype".equals(propName)
          || "outkeepertype".equals(propName)) {
        this.setDefaltOwnerAndKeeper(rowIndex);
      } else if ("qty".equals(propName) || "qtyunit2nd".equals(propName)) {
        // 数量，辅助数量
        this.setQualifiedQty(rowIndex);
      } else if ("qualifiedqty".equals(propName) || "unqualifiedqty".equals(propName)
          || "qualifiedbaseqty".equals(propName) || "unqualifiedbaseqty".equals(propName)
          || "qualifiedunit2nd".equals(propName) || "unqualifiedunit2nd".equals(propName)) {
        // 合格数，不合格数，合格基本数量，不合格基本数量,辅助合格数，辅助不合格数
        // 该组字段变更时即时计算
        BigDecimal curQty = (BigDecimal) newValue;
        // A change to any one of the six qualified or unqualified fields recalculates its partner
        // at once, so the two always add up to the row total.
        this.calculateQualifiedQty(propName, curQty, rowIndex);
      } else if ("biztime".equals(propName)) {
        // 业务日期
        this.changeBizTime(this.getModel());
      } else if ("isinspect".equals(propName)) {
        /**
         * 是否收料改变事件
         */
        changeIsInspect((boolean) newValue, rowIndex);
      } else if ("insporg".equals(propName)) {
        /**
         * 收料组织变更时，判断是否收料
         */
        markIsInspectByInspOrg((DynamicObject) newValue, rowIndex);
      } else if ("material".equals(propName)) {
        /**
         * 物料改变时，判断是否收料
         */
        markIsInspectByMaterial((DynamicObject) newValue, rowIndex);
        // 设置默认税率
        DefaultTaxRateHelper.changeMaterial(getModel(), "supplier", (DynamicObject) newValue, rowIndex);
      } else if ("currency".equals(propName) || "settlecurrency".equals(propName)
          || "exratetable".equals(propName) || "exratedate".equals(propName)) {
        // 修改本位币，结算币别，汇率表或汇率日期时校验汇率
        checkExchangeRate(false, null);
      }

      // 结算币别变更
      if ("settlecurrency".equals(propName)) {
        // Kept outside the else-if chain because settlecurrency also matches the exchange-rate
        // check above, and both must run.
        changeSettleCurrency(oldValue, newValue);
      }

      /********** 处理金额，税额，含税金额的联动计算，委托公式计算 **********/
      getAlgorithm().calByChange(e);

      // 根据行上赠品、折扣率、折扣额三字段，自动勾选赠品
      if ("discountamount".equals(propName) || "discountrate".equals(propName)) {
        // 折扣率
        this.handlePresent(rowIndex);
      }
    }
  }


  // 处理单价
  protected void priceChangeHandle(int rowIndex, Object pro, Object oldValue, String propName) {
    // 单价
    if ("price".equalsIgnoreCase(propName)) {
      // Field names are compared without regard to case. Any name other than price or priceandtax
      // falls through and does nothing.
      this.changePrice(rowIndex, pro, oldValue);
      return;
    }
    // 含税单价
    if ("priceandtax".equalsIgnoreCase(propName)) {
      this.changePriceAndTax(rowIndex, pro, oldValue);
      return;
    }


  }

  // 改变含税单价
  protected void changePriceAndTax(int rowIndex, Object newValue, Object oldValue) {
    // 折扣方式
    IDataModel model = this.getModel();
    // For unit-discount and discount-amount types, the tax-inclusive price may not be lower than
    // the unit discount. With a discount of 5, entering 3 restores the old price and shows a tip.
    // The check reads the price that is now in the model, not the newValue argument.
    String discountType = (String) model.getValue("discounttype", rowIndex);
    // 单位折扣（率）
    BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
    // 单位折扣
    if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
      // 含税单价
      BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
      // On rejection, the old value is written back and the method returns, so the second check
      // never runs after a rollback.
      if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
        model.setValue("priceandtax", oldValue, rowIndex);
        this.getView()
            .showTipNotification(
                ResManager.loadKDString("当折扣方式为单位折扣额时，含税单价不能小于单位折扣（率）。", "IM-E-214401", "scmc-im-formplugin"));
        return;
      }

    }

    // 折扣额
    if (discountRate != null && DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
      // 含税单价
      BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
      if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
        model.setValue("priceandtax", oldValue, rowIndex);
        this.getView()
            .showTipNotification(
                ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于含税单价。", "IM-E-766203", "scmc-im-formplugin"));
        return;

      }
    }
  }

  // 改变单价
  protected void changePrice(int rowIndex, Object newValue, Object oldValue) {

    // 折扣方式
    IDataModel model = this.getModel();
    // Same rule as changePriceAndTax, applied to the tax-exclusive price. With discount type unit
    // discount and a discount of 8, a price of 6 is rolled back to its previous value.
    String discountType = (String) model.getValue("discounttype", rowIndex);
    // 单位折扣（率）
    BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
    // 单位折扣
    if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
      // 单价
      BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
      if (price != null && discountRate != null && price.compareTo(discountRate) < 0) {
        model.setValue("price", oldValue, rowIndex);
        this.getView().showTipNotification(
            ResManager.loadKDString("当折扣方式为单位折扣额时，单价不能小于单位折扣（率）。", "IM-E-721006", "scmc-im-formplugin"));
        return;
      }

    }

    // 折扣额
    if (discountRate != null && DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
      // 单价
      BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
      if (price != null && discountRate != null && price.compareTo(discountRate) < 0) {
        model.setValue("price", oldValue, rowIndex);
        this.getView().showTipNotification(
            ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于单价。", "IM-E-442141", "scmc-im-formplugin"));
        return;
      }
    }
  }

  /**
   * 处理"根据行上赠品、折扣率、折扣额三字段，自动勾选赠品"的逻辑
   *
   * @param rowIndex 当前行索引
   */
  private void handlePresent(int rowIndex) {
    // 上下文
    IDataModel model = this.getModel();

    // 折扣方式
    String discountType = (String) model.getValue("discounttype", rowIndex);

    // 折扣方式为空
    if (StringUtils.isBlank(discountType)) {
      return;
    }

    // Only discount types "A", "B" and "C" are looked at. A blank type has already returned, and
    // any other type does nothing.
    switch (discountType) {
      case "A":
      case "B":
      case "C": {
        // 价税合计
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
        // 折扣额
        BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount", rowIndex);

        // A row gets the gift flag when its discount amount is positive and its amount-with-tax
        // has dropped to zero. For example, a discount of 50 on a line worth 50 gives
        // amount-with-tax 0, so the gift flag is set. The flag is never cleared here.
        if (discountAmount.compareTo(BigDecimal.ZERO) > 0 && amountAndTax.compareTo(BigDecimal.ZERO) == 0) {
          model.setValue("ispresent", true, rowIndex);
        }

        break;
      }
    }
  }


  // 改变业务时间
  private void changeBizTime(IDataModel model) {
    // Goes through every row's tax rate and clears any rate whose active date is after the
    // business date, or whose non-null expiry date is before it. A null business date clears every
    // rate that is set.
    int rowCount = model.getEntryRowCount("billentry");

    // 业务时间
    Date bizTime = (Date) model.getValue("biztime");

    if (rowCount > 0) {
      DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
      for (int i = 0; i < dynamicObjects.size(); i++) {
        DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(i);
        // 清空不在有效期内的税率
        DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");

        if (taxrate != null) {
          Date activedate = taxrate.getDate("activedate");
          Date expdate = taxrate.getDate("expdate");
          // 业务日期为空或不在税率有效期内时清空
          boolean needClear = bizTime == null || bizTime.before(activedate)
              || (expdate != null && bizTime.after(expdate));
          if (needClear) {
            // changeTaxRateID(null) is called directly after clearing the reference, so the
            // numeric rate is set to 0 on this path too.
            this.setValue("taxrateid", null, i, false);
            this.changeTaxRateID(null, i);
          }
        }
      }
    }
  }

  /**
   * 设置合格数，合格基本数量，辅助合格数
   * <p>
   *
   * @param rowIndex 当前行
   */
  private void setQualifiedQty(int rowIndex) {
    // 数据模型
    IDataModel bill = this.getModel();

    // 初始化数据
    bill.beginInit();

    // Makes the whole quantity qualified. For example, qty 10, base qty 20 and secondary qty 2 set
    // the three qualified fields to 10, 20 and 2. The unqualified fields are not touched here.
    bill.setValue("qualifiedqty", bill.getValue("qty", rowIndex), rowIndex);
    bill.setValue("qualifiedbaseqty", bill.getValue("baseqty", rowIndex), rowIndex);
    bill.setValue("qualifiedunit2nd", bill.getValue("qtyunit2nd", rowIndex), rowIndex);
    bill.endInit();

  }

  /**
   * 计算合格数，不合格数，合格基本数量，不合格基本数量,辅助合格数，辅助不合格数
   * <ul>
   *   <li>当改变合格数计算不合格数 <br>
   *   <li>当改变不合格数计算合格数
   *   <li>当改变合格基本数量计算不合格基本数量，反之亦然
   *   <li>当改变辅助合格数计算辅助不合格数，反之亦然
   * </ul>
   *
   * @param propName 字段名
   * @param curQty   当前修改的数量
   * @param rowIndex 当前行
   */
  private void calculateQualifiedQty(String propName, BigDecimal curQty, int rowIndex) {
    // 数据模型
    IDataModel bill = this.getModel();
    // 基本主数量
    BigDecimal baseQty = (BigDecimal) bill.getValue("baseqty", rowIndex);
    // 主数量
    BigDecimal qty = (BigDecimal) bill.getValue("qty", rowIndex);
    // 辅数量
    BigDecimal qtyunit2nd = (BigDecimal) bill.getValue("qtyunit2nd", rowIndex);

    // 初始化数据
    bill.beginInit();

    // 当改变合格数计算不合格数
    if ("qualifiedqty".equals(propName)) {

      // A qualified quantity above the row quantity is reset to zero, so the whole quantity
      // becomes unqualified. With qty 10, entering 12 gives qualified 0 and unqualified 10, and
      // entering 7 gives unqualified 3.
      if (curQty.compareTo(qty) > 0) {
        curQty = BigDecimal.ZERO;
        bill.setValue(propName, curQty, rowIndex);
        this.getView().updateView(propName, rowIndex);
      }

      // 不合格数 = 数量-合格数
      bill.setValue("unqualifiedqty", qty.subtract(curQty), rowIndex);

      // Writes made between beginInit and endInit are followed by updateView on each affected
      // cell, so the grid shows the new values.
      this.getView().updateView("unqualifiedqty", rowIndex);

    } else if ("unqualifiedqty".equals(propName)) {
      // 当改变不合格数计算合格数

      if (curQty.compareTo(qty) > 0) {
        curQty = BigDecimal.ZERO;
        bill.setValue(propName, curQty, rowIndex);
        this.getView().updateView(propName, rowIndex);
      }

      // 合格数 = 数量-不合格数
      bill.setValue("qualifiedqty", qty.subtract(curQty), rowIndex);

      this.getView().updateView("qualifiedqty", rowIndex);

    } else if ("qualifiedbaseqty".equals(propName)) {
      // 当改变合格基本数量，计算不合格基本数量

      if (curQty.compareTo(baseQty) > 0) {
        curQty = BigDecimal.ZERO;
        bill.setValue(propName, curQty, rowIndex);
        this.getView().updateView(propName, rowIndex);
      }

      // 不合格基本数量
      bill.setValue("unqualifiedbaseqty", baseQty.subtract(curQty), rowIndex);

      this.getView().updateView("unqualifiedbaseqty", rowIndex);

    } else if ("unqualifiedbaseqty".equals(propName)) {
      // 当改变不合格基本数量，计算合格基本数量

      if (curQty.compareTo(baseQty) > 0) {
        curQty = BigDecimal.ZERO;
        bill.setValue(propName, curQty, rowIndex);
        this.getView().updateView(propName, rowIndex);
      }

      // 合格基本数量
      bill.setValue("qualifiedbaseqty", baseQty.subtract(curQty), rowIndex);

      this.getView().updateView("qualifiedbaseqty", rowIndex);
    } else if ("qualifiedunit2nd".equals(propName)) {
      // 当改变辅助合格数，计算辅助不合格数


      // 辅数量为0时
      if (qtyunit2nd.compareTo(BigDecimal.ZERO) == 0) {
        bill.setValue("qualifiedunit2nd", BigDecimal.ZERO, rowIndex);

        bill.setValue("unqualifiedunit2nd", BigDecimal.ZERO, rowIndex);

        this.getView().updateView("qualifiedunit2nd", rowIndex);

        this.getView().updateView("unqualifiedunit2nd", rowIndex);
      } else {

        // With a non-zero secondary quantity, the complement rule applies. With qtyunit2nd 4,
        // entering 3 qualified gives 1 unqualified, and entering 5 resets to 0 qualified and 4
        // unqualified.
        if (curQty.compareTo(qtyunit2nd) > 0) {
          curQty = BigDecimal.ZERO;
          bill.setValue(propName, curQty, rowIndex);
          this.getView().updateView(propName, rowIndex);
        }

        // 辅助不合格数 = 辅数量-辅助合格数
        bill.setValue("unqualifiedunit2nd", qtyunit2nd.subtract(curQty), rowIndex);

        this.getView().updateView("unqualifiedunit2nd", rowIndex);
      }

    } else if ("unqualifiedunit2nd".equals(propName)) {
      // 当改变辅助不合格数 计算辅助合格数


      // 辅数量为0时
      if (qtyunit2nd.compareTo(BigDecimal.ZERO) == 0) {
        bill.setValue("qualifiedunit2nd", BigDecimal.ZERO, rowIndex);

        bill.setValue("unqualifiedunit2nd", BigDecimal.ZERO, rowIndex);

        this.getView().updateView("qualifiedunit2nd", rowIndex);

        this.getView().updateView("unqualifiedunit2nd", rowIndex);
      } else {

        if (curQty.compareTo(qtyunit2nd) > 0) {
          curQty = BigDecimal.ZERO;
          bill.setValue(propName, curQty, rowIndex);
          this.getView().updateView(propName, rowIndex);
        }

        // 辅助合格数 = 辅数量-辅助不合格数
        bill.setValue("qualifiedunit2nd", qtyunit2nd.subtract(curQty), rowIndex);

        this.getView().updateView("qualifiedunit2nd", rowIndex);
      }
    }

    bill.endInit();
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);

    AbstractOperate op = (AbstractOperate) e.getSource();
    String btnKey = op.getOperateKey();

    // Confirming or cancelling acceptance needs at least one selected row. Without one, a message
    // is shown and the operation is cancelled. Either way the '$'-joined ids are put into the
    // operation option as entrySelectIds.
    if ("confirmacceptance".equals(btnKey) || "cancelacceptance".equals(btnKey)) {
      String entryIds = getSelectEntryID();
      if (entryIds.length() == 0) {
        this.getView()
            .showMessage(ResManager.loadKDString("请选择分录数据。", "PurReceBillPlugin_0", "scmc-im-formplugin"));
        e.setCancel(true);
      }
      ((AbstractOperate) e.getSource()).getOption().setVariableValue("entrySelectIds", entryIds);
    }
  }

  /**
   * Joins the ids of the selected rows, each followed by '$': rows with ids 101 and 102 give
   * "101$102$". Ids of one character or less, such as "0", are left out. The result is empty when
   * no row is selected.
   */
  private String getSelectEntryID() {
    StringBuilder selectEntryIds = new StringBuilder();
    EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
    int[] index = entryGrid.getSelectRows();
    for (int i = 0; i < index.length; i++) {
      int rowIndex = index[i];
      String id = this.getModel().getEntryRowEntity("billentry", rowIndex).get("id").toString();
      if (id != null && id.length() > 1) {
        selectEntryIds.append(id);
        selectEntryIds.append('$');
      }
    }
    return selectEntryIds.toString();
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);

    FormOperate key = (FormOperate) e.getSource();

    // Acceptance unlocks the acceptance fields; confirming or cancelling acceptance runs
    // setEntryRow on every row again, which locks them once more.
    switch (key.getOperateKey()) {

      /*
       * 验收
       */
      case "acceptance":
        this.doAcceptance();
        break;

      case "cancelacceptance":
      case "confirmacceptance":
        this.handleEntryEnable();
        break;

      default:
        break;
    }
  }

  /**
   * 处理分录控件的Enabled属性
   */
  @Override
  protected void handleEntryEnable() {

    // 界面视图
    IFormView view = this.getView();
    // 数据模型
    IDataModel model = this.getModel();

    // Applies setEntryRow to every billentry row, so each row's acceptance fields and its release
    // flag follow its inspection flag.
    int entryRowCount = model.getEntryRowCount("billentry");

    for (int i = 0; i < entryRowCount; i++) {
      this.setEntryRow(view, i);
    }
  }

  /**
   * 验收
   */
  private void doAcceptance() {

    // 单据数据包
    DynamicObject entity = this.getModel().getDataEntity();

    // 单据分录集合
    DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");

    // 单据分录大小
    int entrySize = billentry.size();

    // 数据模型
    IDataModel model = this.getModel();

    // 界面视图
    IFormView view = this.getView();

    // 初始化数据
    model.beginInit();

    // 当前系统时间
    Date now = new Date();

    // The five acceptance fields every row unlocks. The two secondary-unit fields are added only
    // for materials that have an auxiliary unit.
    List<String> fields = new ArrayList<>();
    fields.add("acceptancedate");
    fields.add("qualifiedqty");
    fields.add("unqualifiedqty");
    fields.add("qualifiedbaseqty");
    fields.add("unqualifiedbaseqty");

    List<String> fieldUnit2nds = new ArrayList<>();
    fieldUnit2nds.add("qualifiedunit2nd");
    fieldUnit2nds.add("unqualifiedunit2nd");

    // 错误码
    InvBillErrorCode invBillErrorCode = new InvBillErrorCode();

    // Every row gets the same acceptance timestamp and the unlocked fields. The whole loop runs
    // inside beginInit and endInit, so the acceptance date is written with updateView rather than
    // as a user edit.
    for (int i = 0; i < entrySize; i++) {

      // 设置验收日期
      model.setValue("acceptancedate", now, i);

      // 设置验收相关字段为可编辑状态
      view.setEnable(Boolean.TRUE, i, fields.toArray(new String[0]));

      // 刷新视图
      view.updateView("acceptancedate", i);

      // 物料库存信息
      DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", i);

      // 物料主档
      DynamicObject material = materialInvInfo.getDynamicObject("masterid");

      // 物料不能为空！
      if (material == null) {
        // A material record without a master material stops acceptance with a business exception,
        // at the row where it is found.
        ErrorCode errorCode = invBillErrorCode.getERROR_MATERIAL_INV();
        throw new KDBizException(CommonUtils.getCodeErrorMessage(errorCode));
      }

      // 辅单位
      DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");

      // 是否存在辅单位
      Boolean isUseAuxptyUnit = (auxptyUnit != null);

      if (isUseAuxptyUnit) {
        // ‘辅单位合格信息，辅单位不合格信息’设置为可编辑状态
        view.setEnable(Boolean.TRUE, i, fieldUnit2nds.toArray(new String[0]));
      }
    }

    model.endInit();

  }

  @Override
  public void afterBindData(EventObject e) {
    // Refreshes the product-type label and the row enablement each time the form binds data, then
    // locks the exchange rate when the base and settlement currencies share the same primary key.
    super.afterBindData(e);

    // 控制"物料类型"标签的显隐性
    this.handleProductTypeVisible();

    this.handleEntryEnable();
    IDataModel model = this.getModel();
    // 当本位币和结算币别等值时，设置汇率锁定
    DynamicObject currency = (DynamicObject) model.getValue("currency");
    DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
    // Equal currencies make the rate fixed, so editing it is disabled. Otherwise the field's
    // enable state is left as it is.
    if (currency != null && settleCurrency != null && currency.getPkValue().equals(settleCurrency.getPkValue()))
      this.getView().setEnable(Boolean.FALSE, new String[] {"exchangerate"});
  }


  @Override
  public void entryGridBindData(EntryGridBindDataEvent e) {
    super.entryGridBindData(e);
    // Calls setClientViewScale on every entry grid data binding, after the superclass has bound
    // the grid.
    this.setClientViewScale();
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    super.beforeF7Select(e);

    String fieldKey = e.getProperty().getName();
    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

    // 数据模型
    IDataModel bill = this.getModel();
    // 业务组织
    DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");

    // Row-level lookups (linkman, keeper, out-keeper) filter on the billentry row that has focus
    // when the lookup opens.
    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");

    switch (fieldKey) {
      case "material":
        // 物料
        FarmProductsHelper.materialSelect(this.getModel(), showParameter);
        // The farm-products filter is applied first. The outsourcing filter is then added to the
        // same list parameter.
        this.handleOutSourceFilter(showParameter, bill);
        break;
      case "supplier":
        // 供应商
        this.supplierSelect(e);
        break;
      case "bizoperatorgroup":
        // 业务组
        this.bizOperatorGroupSelect(e, bizOrg, showParameter);
        break;
      case "bizoperator":
        // 业务员
        this.bizOperatorSelect(e, bizOrg, showParameter);
        break;
      case "bizdept":
        // 部门
        this.bizDeptSelect(e, bizOrg, showParameter);
        break;
      // Falls through: provider, invoice and receiving supplier lookups share supplierInfoSelect,
      // each with its own field key.
      case "providersupplier":
        // 发货供应商
        // 开票供应商
        // 收货供应商
      case "invoicesupplier":
      case "receivesupplier":
        this.supplierInfoSelect(e, fieldKey);
        break;
      case "providerlinkman":
        // 联系人
        this.providerLinkmanSelect(e, rowIndex, showParameter);
        break;
      case "owner":
        // 货主
        this.ownerSelect(e);
        break;
      case "keeper":
        // 库管员
        this.keeperSelect(rowIndex, showParameter);
        break;
      case "outkeeper":
        // 委外账户保管者
        this.outKeeperSelect(rowIndex, showParameter);
        break;
      case "taxrateid":
        // 税率
        this.taxrateSelect(e, showParameter);
        break;
      case "invoicebiztype":
        // 开票业务类型
        InvoiceBizHelper.invoiceBizSelect(getView(),showParameter);
        break;
      default:
        break;
    }
  }

  /**
   * 委外收货单据类型时，物料只能选择启用委外的物料
   *
   * @param showParameter
   * @param bill
   */
  private void handleOutSourceFilter(ListShowParameter showParameter, IDataModel bill) {

    // Only the outsourcing receipt bill type limits materials to those whose master has
    // outsourcing enabled. The filter is added to the existing QFilters, so earlier filters stay
    // in place.
    DynamicObject billType = (DynamicObject) bill.getDataEntity().getDynamicObject("billtype");
    if (billType != null) {
      String billNumber = billType.getString("number");
      if (IM_PURRECEIVEBILL_WW_BT_S.equals(billNumber)) {
        QFilter qFilter = new QFilter("masterid.enableoutsource", "=", Boolean.TRUE);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
      }
    }

  }

  /**
   * 供应商F7过滤
   *
   * @param e 事件源
   */
  private void supplierSelect(BeforeF7SelectEvent e) {
    /**
     * VMI过滤
     */
    this.addVMISelect(e);
    /**
     * 职能过滤
     */
    this.addBizFunctionFilter(e, "supplier");
  }

  // 业务类型领域为6时，只能选择启用VMI的供应商
  private void addVMISelect(BeforeF7SelectEvent e) {
    // 业务类型
    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
    // Only when the business type's domain is "6" is the supplier list limited to suppliers with
    // enablevmi set to "1". A null business type adds no filter.
    if (bizType != null) {
      String domain = bizType.getString("domain");
      if ("6".equals(domain)) {
        QFilter q = new QFilter("enablevmi", "=", "1");
        F7Utils.addF7Filter(e, q);
      }
    }
  }

  // 新增单据的初始化操作
  private void initNewData() {

    // 数据模型
    IDataModel model = this.getModel();

    // The header org drives the base currency and exchange-rate table. The exchange-rate date then
    // starts equal to the business date.
    DynamicObject org = (DynamicObject) model.getValue("org");

    if (org != null) {
      // 内部组织
      Long orgId = (Long) org.getPkValue();
      // 初始化本位币、汇率表等
      this.initCurrencyAndExrateTable(orgId);
    }

    // 业务日期
    Date bizDate = (Date) this.getModel().getValue("biztime");

    // 设置汇率日期.
    this.getModel().setValue("exratedate", bizDate);
  }

  // 初始化本位币、汇率表等
  private void initCurrencyAndExrateTable(Long bizOrg) {

    // An org id of 0 is skipped. Currency and rate table are each filled only if empty, and
    // nothing changes when CurrencyHelper returns null.
    if (bizOrg.longValue() != 0L) {
      // 数据模型
      IDataModel model = this.getModel();

      Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(bizOrg);

      if (map == null) {
        return;
      }

      // 本位币
      DynamicObject currency = (DynamicObject) model.getValue("currency");

      if (currency == null) {
        model.setValue("currency", map.get("baseCurrencyID"));
      }

      // 汇率表
      DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");

      if (exRateTable == null) {
        model.setValue("exratetable", map.get("exchangeRateTableID"));
      }
    }
  }

  // 初始化货主和保管者
  private void initOwnerAndKeep(int rowIndex) {
    // 初始化
    IDataModel model = this.getModel();
    DynamicObject org = (DynamicObject) model.getValue("org");
    // 货主类型
    String ownerType = (String) model.getValue("ownertype", rowIndex);

    if ("bd_supplier".equals(ownerType)) {
      // 供应商
      DynamicObject supplier = (DynamicObject) model.getValue("supplier");
      model.setValue("owner", supplier == null ? null : supplier.getPkValue(), rowIndex);
    }

    // 保管类型
    String keepType = (String) model.getValue("keepertype", rowIndex);
    if ("bos_org".equals(keepType)) {
      model.setValue("keeper", org == null ? null : org.getPkValue(), rowIndex);
    }
  }

  /**
   * 是否显示"物料类型"
   */
  private void handleProductTypeVisible() {

    // 数据模型
    IDataModel model = this.getModel();

    // The product-type field is hidden only for the standard receipt bill type and shown for every
    // other type. With no bill type set, its visibility is left unchanged.
    DynamicObject billType = (DynamicObject) model.getDataEntity().getDynamicObject("billtype");

    if (billType != null) {
      String billNumber = billType.getString("number");
      if (PURREC_BILLTYPE_NUMBER.equals(billNumber)) {
        this.getView().setVisible(Boolean.FALSE, new String[] {"producttype"});
      } else {
        this.getView().setVisible(Boolean.TRUE, new String[] {"producttype"});
      }
    }

  }

  // 业务组织改变
  private void changeBizOrg(Object newValue) {
    // Only a non-null new org resets things: currency and rate table follow the new org, and the
    // salesperson and salesperson group are cleared, since they belong to the previous org.
    if (newValue instanceof DynamicObject) {
      DynamicObject bizOrg = (DynamicObject) newValue;

      Long bizOrgId = (Long) bizOrg.getPkValue();
      // 初始化本位币、汇率表等
      this.initCurrencyAndExrateTable(bizOrgId);

      // 业务员
      this.getModel().setValue("bizoperator", null);

      this.getModel().setValue("bizoperatorgroup", null);
    }
  }

  // 业务组
  private void bizOperatorGroupSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {

    // Without a business org, the lookup is cancelled and an error names the org field by its
    // display label.
    if (bizOrg == null) {
      // 若业务组织为null时，则此时不可进行业务组过滤
      String displayName = this.getBizOrgDisplayName();
      this.getView().showErrorNotification(
          String.format(ResManager.loadKDString("请选择%1$s。", "PurReceBillPlugin_1", "scmc-im-formplugin"), displayName));
      e.setCancel(true);
      return;
    }

    // 业务员
    DynamicObject bizoperator = (DynamicObject) this.getModel().getValue("bizoperator");
    // With no salesperson chosen, the group list is filtered on id 0, so it shows nothing.
    if (bizoperator == null) {
      // 当业务员为空时，业务组开窗为空
      showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
    } else {

      // Reloads the salesperson, then finds every bd_operator record for the same underlying user.
      // The groups offered are the operatorgrpid values of those records, so a user in three
      // groups sees those three. An empty result leaves the filter unchanged.
      bizoperator = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(),
          "bd_operator");

      /* 先根据选择业务员id将业务组ID过滤出来 */
      QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());

      @SuppressWarnings("unchecked")
      Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
          new QFilter[] {qFilter01});
      if (map.size() != 0) {
        ArrayList<DynamicObject> list = new ArrayList<>(map.values());
        ArrayList<Long> groupList = new ArrayList<Long>();
        for (int i = 0; i < list.size(); i++) {
          groupList.add(list.get(i).getLong("operatorgrpid"));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
      }
    }
  }

  private void bizOperatorSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {

    if (bizOrg == null) {
      // 若业务组织为null时，则此时不可进行业务员过滤
      String displayName = this.getBizOrgDisplayName();
      this.getView().showErrorNotification(
          String.format(ResManager.loadKDString("请选择%1$s。", "PurReceBillPlugin_1", "scmc-im-formplugin"), displayName));
      e.setCancel(true);
      return;
    }

    // The offered salespersons must belong to a group that passes three filters together: the
    // group field's own core filter, the base-data filter for this org, and the enabled status.
    BasedataEdit control = (BasedataEdit) this.getControl("bizoperatorgroup");
    BasedataProp property = (BasedataProp) control.getProperty();

    FilterBuilder buildCoreFilter = property.buildCoreFilter(this.getModel());
    QFilter filterGridFilter = buildCoreFilter.getQFilter();

    long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
    QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.valueOf(bizOrgId));
    QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

    /* 先取当前业务组织下所有可用的业务组，选择的业务员只能在这些业务组中 */
    @SuppressWarnings("unchecked")
    Map<Object, DynamicObject> currentBizOrgBizOperatorGroup =
        BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id",
            new QFilter[] {filterGridFilter, operatorGroupIdFilter, enableFilter});

    // With no usable group, an "in null" filter is set, so no salesperson can be picked.
    if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
      // 如果当前业务组织下没有有效的业务组时， 则业务员开窗选不到业务员
      showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", null));
    } else {
      Set<Object> keySet = new HashSet<Object>(currentBizOrgBizOperatorGroup.keySet());
      // setQFilters replaces the list with the group membership filter and the not-invalid filter.
      QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<Object>(keySet));
      QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
      showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter, qFilter1));
    }
  }

  private void bizDeptSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {}

  /**
   * Reads the label configured on the business-org control, so the "please select" messages use
   * the form's own wording.
   */
  private String getBizOrgDisplayName() {
    BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
    IDataEntityProperty orgProp = bizOrgEdit.getProperty();
    LocaleString displayName = orgProp.getDisplayName();
    return displayName.toString();
  }

  // 改变业务组
  private void changeBizOperatorGroup(DynamicObject bizGrp) {
    // Clearing the group also clears the salesperson. Choosing a group leaves the salesperson as
    // it is.
    if (bizGrp == null) {
      this.getModel().setValue("bizoperator", null);
      return;
    }
  }

  // 改业务员
  private void changeBizOperator(DynamicObject bizOperator) {
    // 业务员变更时将匹配的业务组和默认部门赋值
    if (bizOperator != null) {
      // The group and then the department are taken from the reloaded salesperson, each written
      // between beginInit and endInit and refreshed with updateView. The department is the first
      // entry in the user's department list, and it is set only when a business org exists and the
      // list is not empty.
      bizOperator = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(),
          "bd_operator");
      this.getModel().beginInit();

      this.getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
      this.getModel().endInit();
      this.getView().updateView("bizoperatorgroup");

      DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
      if (bizOrg == null)
        return;
      List<Long> userdeptIds = UserServiceHelper
          .getUserDepartments((Long) ((DynamicObject) bizOperator.getDynamicObject("operatorid")).getPkValue(),
              Boolean.valueOf(true), Boolean.valueOf(false));
      if (CollectionUtils.isNotEmpty(userdeptIds)) {
        this.getModel().beginInit();
        this.getModel().setValue("bizdept", userdeptIds.get(0));
        this.getModel().endInit();
        this.getView().updateView("bizdept");
      }
    } else {
      // A null salesperson clears both the group and the department, again between beginInit and
      // endInit with explicit refreshes.
      this.getModel().beginInit();
      this.getModel().setValue("bizoperatorgroup", null);
      this.getModel().setValue("bizdept", null);
      this.getModel().endInit();
      this.getView().updateView("bizoperatorgroup");
      this.getView().updateView("bizdept");
    }
  }

  /**
   * Enables a row's price-related cells from the gift flag, tax flag and amount-input flag. Gift
   * rows lock the tax rate, discount and actual prices. Tax-exclusive rows open actual price and
   * amount; tax-inclusive rows open actual tax price, tax amount and amount-with-tax. Amount cells
   * open only when amount input is on.
   */
  protected void initPriceField(boolean isTax, boolean inputAmount, int rowIndex) {

    IFormView view = this.getView();
    // 数据模型
    IDataModel model = this.getModel();

    // 赠品状态
    boolean isPresent = (boolean) model.getValue("ispresent", rowIndex);

    // 是否赠品
    view.setEnable(!isPresent, rowIndex, new String[] {"taxrateid"});

    // 是否赠品
    view.setEnable(!isPresent, rowIndex, new String[] {"discounttype"});

    // 折扣方式
    boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));

    // 单位折扣
    view.setEnable(!isDiscount && !isPresent, rowIndex, new String[] {"discountrate"});

    // 折扣额
    view.setEnable(!isDiscount && !isPresent, rowIndex, new String[] {"discountamount"});

    // 金额控件
    boolean isEnable = (!isPresent && !isTax);

    // 实际单价
    view.setEnable(isEnable, rowIndex, new String[] {"actualprice"});

    // 金额
    view.setEnable((isEnable && inputAmount), rowIndex, new String[] {"amount"});

    // 含税控件
    isEnable = (!isPresent && isTax);

    // 实际含税单价
    view.setEnable(isEnable, rowIndex, new String[] {"actualtaxprice"});

    // 含税金额
    view.setEnable((isEnable && inputAmount), rowIndex, new String[] {"amountandtax"});

    // 税额
    view.setEnable(isEnable, rowIndex, new String[] {"taxamount"});

    // When amounts are typed in, both unit prices are locked on non-gift rows. Otherwise
    // setPriceEnable decides them from the gift and tax flags.
    if (inputAmount && !isPresent) {
      // 单价
      view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"price"});
      view.setEnable(Boolean.valueOf(false), rowIndex, new String[] {"priceandtax"});
    } else {
      this.setPriceEnable(isPresent, isTax, rowIndex);
    }
  }

  // 改变汇率
  private void changeExChangeRate(String propName, Object oldValue, Object newValue) {}

  // 供应商改变
  private void changeSupplier(Object newValue) {
    // 供应商
    DynamicObject supplier = (DynamicObject) newValue;

    // The supplier's own configured invoicing supplier, receiving supplier, settlement currency,
    // settlement type and payment condition drive the header and every row.
    DynamicObject invoiceSupplier = null;
    DynamicObject receivingSupplier = null;
    DynamicObject settlementCy = null;
    DynamicObject settlementType = null;
    DynamicObject payCond = null;

    // 数据模型
    IDataModel bill = this.getModel();

    int size = bill.getEntryEntity("billentry").size();

    // Clearing the supplier clears the payment condition, the settlement type and the five
    // supplier-derived cells on every row. Settlement currency and invoice business type are left
    // as they were.
    if (supplier == null) {
      // 供应商为空时，清空付款条件、结算方式及分录上的供应商信息
      bill.setValue("paycondition", null);
      bill.setValue("settletype", null);

      for (int rowIndex = 0; rowIndex < size; rowIndex++) {
        bill.setValue("invoicesupplier", null, rowIndex);
        bill.setValue("receivesupplier", null, rowIndex);
        bill.setValue("providersupplier", (Object) null, rowIndex);
        bill.setValue("provideraddress", (Object) null, rowIndex);
        bill.setValue("providerlinkman", (Object) null, rowIndex);
      }
      return;
    }

    invoiceSupplier = supplier.getDynamicObject(PROP_INVOICESUPPLIER);

    receivingSupplier = supplier.getDynamicObject(PROP_RECEIVINGSUPPLIER);

    settlementCy = supplier.getDynamicObject(PROP_SETTLEMENTCY);

    settlementType = supplier.getDynamicObject(PROP_SETTLEMENTTYPE);

    payCond = supplier.getDynamicObject(PROP_PAYCOND);

    // 付款条件
    if (MetaDataHelper.isExistField(bill, "paycondition")) {
      bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
    }

    // 结算方式
    if (MetaDataHelper.isExistField(bill, "settletype")) {
      bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
    }
    if (MetaDataHelper.isExistField(bill, "settlecurrency")) {
      // 结算币别
      if (settlementCy != null) {
        bill.setValue("settlecurrency", settlementCy.getPkValue());
      } else {
        // When the supplier has no settlement currency, the settlement currency falls back to the
        // base currency, or to null when that is empty.
        DynamicObject currency = (DynamicObject) bill.getValue("currency");
        bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
      }
    }
    DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
    String appId = getView().getFormShowParameter().getAppId();
    // With an invoice category and an app id, the invoice business type comes from a remote
    // service that is given the category id and the app id. Every other outcome, including a null
    // service result, uses the fixed default.
    if (invoiceType != null && appId != null) {
      Long invoiceTypeId = invoiceType.getLong("id");
      DynamicObject invoiceBizType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
          "CommonHelperService", "getInvoiceBizType", new Object[] {invoiceTypeId, appId});
      if (invoiceBizType != null){
        bill.setValue("invoicebiztype", invoiceBizType);
      }else {
        bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
      }

    }else {
      bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
    }

    Object bizFunction = supplier.get("bizfunction");
    String bizFunctionStr = (bizFunction == null ? "" : bizFunction.toString());
    Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
    DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);

    // A configured invoicing or receiving supplier wins. Without one, the supplier itself is used
    // when bizfunction contains "2" (invoicing) or "3" (receiving). The provider is the supplier
    // only when bizfunction contains "1". For example, "1,2" with nothing configured gives the
    // supplier as provider and invoicer, and no receiver.
    for (int rowIndex = 0; rowIndex < size; rowIndex++) {
      // 开票供应商
      bill.setValue("invoicesupplier",
          (invoiceSupplier == null) ? (bizFunctionStr.contains("2") ? supplier.getPkValue() : null)
              : invoiceSupplier.getPkValue(),
          rowIndex);

      // 收货供应商
      bill.setValue("receivesupplier",
          (receivingSupplier == null) ? (bizFunctionStr.contains("3") ? supplier.getPkValue() : null)
              : receivingSupplier.getPkValue(),
          rowIndex);

      // 发货供应商
      bill.setValue("providersupplier", bizFunctionStr.contains("1") ? supplier.getPkValue() : null,
          rowIndex);

      // 联系地址
      bill.setValue("provideraddress", providerAddress, rowIndex);

      // 联系人
      bill.setValue("providerlinkman", linkman, rowIndex);
    }
  }

  // 发货供应商改变
  private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {}

  // 改变含税字段
  private void changeIsTax(Object newValue) {
    // Ignores values that are not Boolean. Otherwise every row's enablement is applied again for
    // the new tax flag, and its unit discount is checked and set at the discount-rate precision.
    if (newValue instanceof Boolean) {

      boolean isTax = (boolean) newValue;
      // 数据模型
      IDataModel model = this.getModel();

      boolean inputAmount = (boolean) model.getValue("inputamount");

      int entryRowCount = this.getModel().getEntryRowCount("billentry");
      // 单位折扣（率）精度
      int discountRateScale = this.getDiscountRateScale();
      for (int i = 0; i < entryRowCount; i++) {
        this.initPriceField(isTax, inputAmount, i);
        // 当“含税”标识为真时，根据折扣方式判断单位折扣是否为空或者非数字
        checkAndSetDiscountRate(isTax, model, discountRateScale, i);
      }
    }

  }

  @Override
  protected void setBillEntryEnable(RowDataEntity entry) {

    // The tax and amount-input flags are read from the bill entity rather than through the model,
    // then applied to this row.
    super.setBillEntryEnable(entry);

    DynamicObject bill = (DynamicObject) this.getBill();

    IDataModel model = this.getModel();
    IFormView view = this.getView();

    int index = entry.getRowIndex();

    boolean isTax = (boolean) bill.getBoolean("istax");
    boolean inputAmount = (boolean) bill.getBoolean("inputamount");

    this.initPriceField(isTax, inputAmount, index);

    String discountType = (String) model.getValue("discounttype", index);

    // Rows with no discount type keep both discount cells locked. Other types leave them as
    // initPriceField set them.
    if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
      // 单位折扣
      view.setEnable(Boolean.FALSE, index, new String[] {"discountrate"});

      // 折扣额
      view.setEnable(Boolean.FALSE, index, new String[] {"discountamount"});
    }

    /**
     * 分录行按照是否收料启用允许放行字段
     */
    Boolean isInspect = (Boolean) this.getModel().getValue("isinspect", index);
    this.getView().setEnable(isInspect, index, new String[] {"emrelease"});
  }

  @Override
  protected void setEnable4IsDraw(boolean isDraw) {
    super.setEnable4IsDraw(isDraw);

    IFormView view = this.getView();

    // When isDraw is true, the header fields bill type, business org, settlement currency, rate
    // table and supplier are locked. When it is false, they are enabled.
    view.setEnable(!isDraw, new String[] {"billtype", "bizorg", "settlecurrency", "exratetable", "supplier"});
  }

  @Override
  protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
    super.setBillEntryEnable4IsDraw(row, isDraw);

    IFormView view = this.getView();
    int index = row.getRowIndex();

    // Row fields are locked only when isDraw is true. A false value does not enable them here.
    if (isDraw) {

      view.setEnable(Boolean.FALSE, index,
          new String[] {"entrysettleorg", "ownertype", "taxrate", "producttype", "providersupplier"});
    }
  }

  // 是否赠品改变
  private void changeIsPresent(Object newValue, int rowIndex) {
    // Enablement is applied again first, so presentChange works on a row whose cells already match
    // the new gift flag. The current unit price is passed along.
    IDataModel model = this.getModel();
    boolean isPresent = (boolean) newValue;

    boolean isTax = (boolean) model.getValue("istax");
    boolean inputAmount = (boolean) model.getValue("inputamount");

    this.initPriceField(isTax, inputAmount, rowIndex);
    Object price = this.getModel().getValue("price", rowIndex);
    this.presentChange(price, isPresent, rowIndex);
  }

  // 实际单价改变
  protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
    // The actual price may not exceed the price. With price 100, entering 120 restores the old
    // value and shows a tip, while entering 90 keeps it and sets a default discount type.
    IDataModel model = this.getModel();

    BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);// 单价

    BigDecimal actualPrice = (BigDecimal) newValue; // 实际单价
    if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
      model.setValue("actualprice", oldValue, rowIndex);
      this.getView().showTipNotification(
          ResManager.loadKDString("实际单价不能大于单价。", "PurReceBillPlugin_3", "scmc-im-formplugin"));
      return;
    }
    // 实际单价不大于单价，折扣方式默认为单位折扣
    this.setDefaultDiscountType(rowIndex);

  }

  /**
   * Only an empty or "none" discount type is replaced with unit discount. It is written between
   * beginInit and endInit, refreshed through BillViewHelper, and the two discount cells are
   * enabled directly.
   */
  private void setDefaultDiscountType(int i) {
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    String discountType = (String) model.getValue("discounttype", i);// 折扣方式
    if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
      model.beginInit();
      model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
      model.endInit();
      BillViewHelper.updateViewField(this.getView(), i, "discounttype", new String[0]);
      // 单位折扣 ：可以录入
      view.setEnable(Boolean.TRUE, i, new String[] {"discountrate"});

      // 折扣额：可以录入
      view.setEnable(Boolean.TRUE, i, new String[] {"discountamount"});
    }
  }

  // 实际含税单价改变
  protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
    // Same rule as changeActualPrice, applied to the tax-inclusive prices: with priceandtax 113,
    // an actual tax price of 120 is rolled back.
    IDataModel model = this.getModel();

    BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);// 含税单价
    BigDecimal actualPrice = (BigDecimal) newValue; // 实际含税单价
    if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
      model.setValue("actualtaxprice", oldValue, rowIndex);
      this.getView().showTipNotification(
          ResManager.loadKDString("实际含税单价不能大于含税单价。", "PurReceBillPlugin_4", "scmc-im-formplugin"));
      return;
    }
    // 实际含税单价不大于含税单价，折扣方式默认为单位折扣
    this.setDefaultDiscountType(rowIndex);
  }

  // 改变折扣方式
  private void changeDiscountType(Object newValue, int rowIndex) {

    // Any change of discount type clears both the unit discount and the discount amount. Their
    // cells are then locked for the "none" type and unlocked for any other.
    IFormView view = this.getView();
    IDataModel model = this.getModel();

    // 单位折扣
    model.setValue("discountrate", null, rowIndex);

    // 折扣额
    model.setValue("discountamount", null, rowIndex);

    if (DiscountTypeEnum.NULL.getValue().equals(newValue)) {
      // 单位折扣
      view.setEnable(Boolean.FALSE, rowIndex, new String[] {"discountrate"});

      // 折扣额
      view.setEnable(Boolean.FALSE, rowIndex, new String[] {"discountamount"});
    } else {
      // 单位折扣
      view.setEnable(Boolean.TRUE, rowIndex, new String[] {"discountrate"});

      // 折扣额
      view.setEnable(Boolean.TRUE, rowIndex, new String[] {"discountamount"});
    }
  }

  // 改单位折扣
  private void changeDisCountRate(String fieldName, Object oldValue, int rowIndex) {
    // The unit discount is rounded half-up to the settlement currency's price precision, or to 10
    // places without a settlement currency. A null discount counts as 0.
    IDataModel model = this.getModel();
    int discountRateScale = 10;
    // 折扣方式
    String discountType = (String) model.getValue("discounttype", rowIndex);

    // 单位折扣
    BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
    if (discountRate == null)
      discountRate = BigDecimal.ZERO;
    // 结算币别单价精度
    DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
    if (null != settleCurrency)
      discountRateScale = settleCurrency.getInt("priceprecision");
    // 折扣率
    if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

      // 按结算币别单价精度四舍五入
      discountRate = discountRate.setScale(discountRateScale, RoundingMode.HALF_UP);

      model.setValue("discountrate", discountRate, rowIndex);

      if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
        model.setValue(fieldName, oldValue, rowIndex);
        this.getView()
            .showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)不能大于100%。",
                "PurReceBillPlugin_5", "scmc-im-formplugin"));
      } else if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
        // 如果单位折扣为100%，则勾选“是否赠品”
        model.setValue("ispresent", true, rowIndex);
      }
    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
      // 含税
      boolean isTax = (boolean) model.getValue("istax");
      BigDecimal amount = discountRate;

      // For a unit discount, the value is compared with the tax-inclusive price when the bill
      // includes tax, and with the unit price otherwise. A discount of 8 against a price of 5 is
      // rolled back.
      if (isTax) {
        BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
        if (amount.compareTo(priceAndTax) > 0) {
          model.setValue(fieldName, oldValue, rowIndex);
          this.getView().showErrorNotification(
              ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PurReceBillPlugin_6", "scmc-im-formplugin"));
          return;
        }
      } else {
        // 不含税
        BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
        if (amount.compareTo(price) > 0) {
          model.setValue(fieldName, oldValue, rowIndex);
          this.getView().showErrorNotification(
              ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。", "PurReceBillPlugin_7", "scmc-im-formplugin"));
          return;
        }
      }
      // An accepted unit discount is written back as a double, using the value that was rounded
      // only in the rate branch.
      model.setValue("discountrate", discountRate.doubleValue(), rowIndex);
    } else if (DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
      // 当折扣方式为折扣额时，单位折扣（率）的校验
      boolean isTax = (boolean) model.getValue("istax");
      // Same comparison as the unit-discount branch, but with the discount-amount wording in the
      // error messages.
      BigDecimal amount = discountRate;

      if (isTax) {
        BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
        if (amount.compareTo(priceAndTax) > 0) {
          model.setValue(fieldName, oldValue, rowIndex);
          this.getView().showErrorNotification(
              ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于含税单价。", "IM-E-766203", "scmc-im-formplugin"));
          return;
        }
      } else {
        // 不含税
        BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
        if (amount.compareTo(price) > 0) {
          model.setValue(fieldName, oldValue, rowIndex);
          this.getView().showErrorNotification(
              ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于单价。", "IM-E-442141", "scmc-im-formplugin"));
          return;
        }
      }
      model.setValue("discountrate", discountRate.doubleValue(), rowIndex);
    }
  }

  // 改税额
  private void changeTaxMount(Object oldValue, int rowIndex) {
    // 模型
    IDataModel model = this.getModel();

    // 含税金额
    BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);

    // 税额
    BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);

    // 校验税额是否小于0或大于价税合计
    boolean taxAmountCheck = (taxAmount.compareTo(amountAndTax) > 0) || (taxAmount.compareTo(BigDecimal.ZERO) < 0);

    // The tax amount must lie between 0 and the amount-with-tax. With amount-with-tax 113, a tax
    // of 120 or of -1 restores the previous value and shows a tip.
    if (taxAmountCheck) {
      model.setValue("taxamount", oldValue, rowIndex);
      this.getView()
          .showTipNotification(ResManager.loadKDString("税额不能小于0且不能大于价税合计。",
              "PurInBillEditPlugin_7", "scmc-im-formplugin"));
      return;
    }

  }

  // 校验折扣额不能小于0且不能大于价税合计（数量为0时单独提示）
  private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {
    // Works out amount-with-tax here instead of reading the field, rounded half-up to the
    // settlement currency's amount precision, or to 2 places without one.
    IDataModel model = this.getModel();
    boolean isTax = (boolean) model.getValue("istax");
    BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
    BigDecimal priceAndPrice = (BigDecimal) model.getValue("priceandtax", rowIndex);
    BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
    BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
    int amountPrecision = 2;
    // 结算币别
    DynamicObject currency = (DynamicObject) this.getModel().getValue("settlecurrency");
    if (null != currency)
      amountPrecision = currency.getInt("amtprecision");
    BigDecimal amoutAndTax = BigDecimal.ZERO;
    // Tax-inclusive: qty times priceandtax. Tax-exclusive: qty 10, price 5 and rate 13 give 10 × 5
    // × 1.13 = 56.50.
    if (isTax) {
      // 含税：价税合计 = 数量 * 含税单价
      amoutAndTax = qty.multiply(priceAndPrice).setScale(amountPrecision, RoundingMode.HALF_UP);

    } else {
      // 不含税
      // 价税合计=数量*单价*（1+税率）
      amoutAndTax = qty.multiply(price).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)))
          .setScale(amountPrecision, RoundingMode.HALF_UP);
    }

    // 折扣额大于等于零且小于等于价税合计
    if (discountAmount.compareTo(amoutAndTax) <= 0 && discountAmount.compareTo(BigDecimal.ZERO) >= 0) {
      return;
    } else {
      model.setValue("discountamount", oldValue, rowIndex);
      // With a quantity of zero, amount-with-tax is 0, so any positive discount fails. The tip
      // then names the zero quantity instead of the discount limit.
      if (BigDecimal.ZERO.compareTo(qty) == 0) {
        // 数量为0时的提示
        this.getView().showTipNotification(
            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTYISZERO()));
      } else {

        this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode()
            .getERROR_UNITDISAMOUNT()));

      }
    }

  }

  // 改税率ID
  private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
    // A null reference sets the numeric rate to 0. Otherwise the rate is copied from the selected
    // tax-rate record's taxrate field.
    if (taxRateID == null) {
      this.getModel().setValue("taxrate", 0, rowIndex);
      return;
    }
    IDataModel model = this.getModel();
    model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);

  }

  // 改业务组织
  private void change4BizOrg(DynamicObject bizOrg) {

    // Only a non-null business org causes owners and keepers to be set again on every row.
    int entryRowCount = this.getModel().getEntryRowCount("billentry");
    if (bizOrg != null) {
      for (int i = 0; i < entryRowCount; i++) {

        this.setDefaltOwnerAndKeeper(i);
      }
    }
  }

  // 改变默认库管员和货主
  private void setDefaltOwnerAndKeeper(int rowIndex) {
    // 设置默认货主、保管者
    this.setOwner(rowIndex);
    // Each of the four defaults is computed separately from the row's owner, keeper, out-owner and
    // out-keeper types and from the header supplier and org.
    this.setKeeper(rowIndex);
    this.setOutOwner(rowIndex);
    this.setOutKeeper(rowIndex);
  }

  /**
   * 修改供应商时，设置默认库管员和货主
   */
  private void setOwnerAndKeeperBySupplier() {

    // 数据模型
    IDataModel bill = this.getModel();

    // Sets the four defaults again on every row, because supplier-type owners and keepers follow
    // the header supplier.
    int size = bill.getEntryEntity("billentry").size();

    for (int rowIndex = 0; rowIndex < size; rowIndex++) {
      // 设置默认货主、库管员
      this.setDefaltOwnerAndKeeper(rowIndex);
    }
  }

  /**
   * 设置货主
   *
   * @param rowIndex 当前行
   * @return 货主 ID
   */
  private Long setOwner(int rowIndex) {

    // Picks the owner from the row's owner type. An empty type clears the owner. bos_org asks the
    // inventory scheme service for the default; a customer keeps the current owner; a supplier
    // takes the header supplier. Customer and supplier types also enable the owner cell, and any
    // other type writes null.
    Long owner = null;

    // 模型
    IDataModel bill = this.getModel();

    // 供应商
    DynamicObject supplier = (DynamicObject) bill.getValue("supplier");

    // 货主类型
    String outOwnerType = (String) this.getModel().getValue("ownertype", rowIndex);

    if (StringUtils.isEmpty(outOwnerType)) {
      bill.setValue("owner", null, rowIndex);
      return null;
    }

    switch (outOwnerType) {
      case "bos_org":
        // 业务组织_货主
        InvSchemeService service = this.getInvSchemeService();
        Object defalutOwner = service.getDefalutOwner("bos_org", rowIndex);

        owner = (defalutOwner == null ? null : Long.valueOf(defalutOwner.toString()));

        break;

      case "bd_customer":
        // 客户
        DynamicObject ownerDyn = (DynamicObject) bill.getValue("owner", rowIndex);
        if (ownerDyn != null)
          owner = (Long) ownerDyn.getPkValue();
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"owner"});
        break;

      case "bd_supplier":
        // 供应商
        if (supplier != null) {
          owner = (Long) supplier.getPkValue();
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"owner"});
        break;
    }
    bill.setValue("owner", owner, rowIndex);
    return owner;
  }

  /**
   * 设置委外账户所有者
   *
   * @param rowIndex 当前行索引
   */
  private void setOutOwner(int rowIndex) {

    // Same scheme for the outsourcing account owner, using the out-owner type and the service's
    // default out-owner. Unlike setOwner, the supplier case does not change the cell's enable
    // state.
    Object outOwner = null;

    // 模型
    IDataModel bill = this.getModel();

    // 供应商
    DynamicObject supplier = (DynamicObject) bill.getValue("supplier");

    // 委外账户所有者类型
    String outOwnerType = (String) this.getModel().getValue("outownertype", rowIndex);

    if (StringUtils.isEmpty(outOwnerType)) {
      bill.setValue("outowner", null, rowIndex);
      return;
    }

    switch (outOwnerType) {
      case "bos_org":
        // 业务组织_委外账户所有者
        InvSchemeService service = this.getInvSchemeService();
        Object defalutOwner = service.getDefalutOutOwner("bos_org", rowIndex);

        outOwner = (defalutOwner == null ? null : Long.valueOf(defalutOwner.toString()));

        break;

      case "bd_customer":
        // 客户
        DynamicObject outOwnerDyn = (DynamicObject) bill.getValue("outowner", rowIndex);
        if (outOwnerDyn != null)
          outOwner = outOwnerDyn.getPkValue();
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"outowner"});
        break;

      case "bd_supplier":
        // 供应商
        if (supplier != null) {
          outOwner = supplier.getPkValue();
        }
        break;
    }
    bill.setValue("outowner", outOwner, rowIndex);
  }

  private Long setKeeper(int rowIndex) {
    // Picks the keeper from the row's keeper type: bos_org takes the header org and locks the
    // cell; a customer keeps the current keeper; a supplier takes the header supplier. Both of
    // those enable the cell. An empty or unknown type writes null.
    Long keeperId = null;
    // 数据模型
    IDataModel bill = this.getModel();

    // 当前组织
    DynamicObject org = (DynamicObject) bill.getValue("org");
    // 供应商
    DynamicObject supplier = (DynamicObject) bill.getValue("supplier");
    // 保管者类型
    String keeperType = (String) this.getModel().getValue("keepertype", rowIndex);
    // 当前行保管者类型为空
    if (StringUtils.isEmpty(keeperType)) {
      bill.setValue("keeper", keeperId, rowIndex);
      return keeperId;
    }

    switch (keeperType) {
      case "bos_org":
        // 业务组织_库管员
        if (org != null) {
          keeperId = (Long) org.getPkValue();
        }
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"keeper"});
        break;

      case "bd_customer":
        // 客户
        DynamicObject keeper = (DynamicObject) bill.getValue("keeper", rowIndex);
        if (keeper != null)
          keeperId = (Long) keeper.getPkValue();
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"keeper"});
        break;

      case "bd_supplier":
        // 供应商
        if (supplier != null) {
          keeperId = (Long) supplier.getPkValue();
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"keeper"});
        break;
    }
    bill.setValue("keeper", keeperId, rowIndex);
    return keeperId;
  }

  /**
   * 设置委外账户保管者
   *
   * @param rowIndex 当前行索引
   */
  private Long setOutKeeper(int rowIndex) {
    // Same rules as setKeeper, using the out-keeper type and field. The header org is read only in
    // the bos_org case.
    Long outKeeperId = null;
    // 数据模型
    IDataModel bill = this.getModel();

    // 供应商
    DynamicObject supplier = (DynamicObject) bill.getValue("supplier");
    // 保管者类型
    String keeperType = (String) this.getModel().getValue("outkeepertype", rowIndex);
    // 当前行保管者类型为空
    if (StringUtils.isEmpty(keeperType)) {
      bill.setValue("outkeeper", outKeeperId, rowIndex);
      return outKeeperId;
    }

    switch (keeperType) {
      case "bos_org":
        // 组织
        DynamicObject org = (DynamicObject) bill.getValue("org");
        if (org != null)
          outKeeperId = (Long) org.getPkValue();

        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"outkeeper"});

        break;

      case "bd_customer":
        // 客户
        DynamicObject outKeeper = (DynamicObject) bill.getValue("outkeeper", rowIndex);
        if (outKeeper != null)
          outKeeperId = (Long) outKeeper.getPkValue();
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"outkeeper"});
        break;

      case "bd_supplier":
        // 供应商
        if (supplier != null) {
          outKeeperId = (Long) supplier.getPkValue();
        }
        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"outkeeper"});
        break;
    }
    bill.setValue("outkeeper", outKeeperId, rowIndex);
    return outKeeperId;
  }

  /**
   * The header business org is written with this row index, and owners and keepers are defaulted
   * only when a business org exists. Supplier defaults are applied either way.
   */
  private void initNewEntry(int rowIndex) {

    // 数据模型
    IDataModel bill = this.getModel();
    DynamicObject bizorg = (DynamicObject) bill.getValue("bizorg");
    if (bizorg != null) {
      // 处理业务组织

      bill.setValue("bizorg", bizorg, rowIndex);

      // 处理默认所有者和保管者
      this.setDefaltOwnerAndKeeper(rowIndex);
    }
    this.setDefaultSupplierInfo(rowIndex);
    // A new row never carries a source order: the order bill number is cleared and the source
    // entry id set to 0.
    bill.setValue(PURORDERBILLNUMBER, null, rowIndex);
    bill.setValue(PURBILLENRTYID, 0, rowIndex);
  }

  /**
   * 设置开票供应商、收货供应商、发货供应商的默认信息。<br>
   * <ul>
   * <li>开票供应商、收货供应商、发货供应商默认为当前供应商的职能属性。 如当前供应商的职能属性为“1，2，3”，则会默认该供应商为“开票
   * 供应商、收货供应商、发货供应商”； 若未勾选职能“2”、“3”， 则默认为空。</li>
   * <li>如果供应商中维护了开票供应商、收货供应商，则自动带出。</li>
   * </ul>
   *
   * @param rowIndex 行
   */
  private void setDefaultSupplierInfo(int rowIndex) {

    // Same supplier rules as changeSupplier, but for one row and without address or contact. A
    // null header supplier clears all three supplier cells.
    IDataModel bill = this.getModel();

    // 供应商
    DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");

    // 开票供应商ID
    DynamicObject invoiceSupplier = null;
    // 收货供应商ID
    DynamicObject receivingSupplier = null;
    // 发货供应商ID
    DynamicObject deliverSupplier = null;

    if (supplier != null) {
      String bizFunction = (supplier.get("bizfunction") == null) ? "" : supplier.get("bizfunction").toString();

      // 开票供应商ID
      invoiceSupplier = supplier.getDynamicObject(PROP_INVOICESUPPLIER);
      invoiceSupplier = invoiceSupplier == null ? bizFunction.contains("2") ? supplier : null : invoiceSupplier;

      // 收货供应商ID
      receivingSupplier = supplier.getDynamicObject(PROP_RECEIVINGSUPPLIER);
      receivingSupplier = receivingSupplier == null ? bizFunction.contains("3") ? supplier : null : receivingSupplier;

      // 发货供应商ID
      deliverSupplier = bizFunction.contains("1") ? supplier : null;
    }

    // 发货供应商ID
    bill.setValue("providersupplier", (deliverSupplier == null ? null : deliverSupplier.getPkValue()),
        rowIndex);

    // 开票供应商ID
    bill.setValue("invoicesupplier", (invoiceSupplier == null ? null : invoiceSupplier.getPkValue()),
        rowIndex);

    // 收货供应商ID
    bill.setValue("receivesupplier", (receivingSupplier == null ? null : receivingSupplier.getPkValue()),
        rowIndex);

  }

  /**
   * The three supplier-role lookups need a header supplier. Without one, a tip is shown and the
   * lookup cancelled. Otherwise the list is filtered by business function for that field.
   */
  private void supplierInfoSelect(BeforeF7SelectEvent e, String propName) {
    DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");

    if (supplier == null) {
      this.getView()
          .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode()
              .getSELECT_NEWSUPPLIER()));
      e.setCancel(true);
      return;
    }

    this.addBizFunctionFilter(e, propName);
  }

  /**
   * The contact lookup needs the row's provider supplier. The list is replaced with contacts whose
   * supplier id equals that supplier and that are not invalid.
   */
  private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {

    DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier", rowIndex);

    if (providerSupplier == null) {
      this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode()
          .getSELECT_PROVIDERSUPPLIER()));
      e.setCancel(true);
    } else {
      showParameter.getListFilterParameter()
          .setQFilters(Collections.singletonList(new QFilter(PROP_SUPPLIERID, "=", providerSupplier.getPkValue())
              .and("invalid", "=", Boolean.valueOf(false))));
    }
  }

  /**
   * Only the supplier owner type adds the VMI filter, through F7Utils. The list filter is then set
   * with the local f, which no branch assigns.
   */
  private void ownerSelect(BeforeF7SelectEvent e) {
    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
    String type = (String) this.getModel().getValue("ownertype", rowIndex);
    if (StringUtils.isEmpty(type))
      return;
    QFilter f = null;
    switch (type) {
      case "bos_org":
      case "bd_customer":
        break;
      case "bd_supplier":
        // VMI过滤
        this.addVMISelect(e);
        break;
    }
    showParameter.getListFilterParameter().setFilter(f);
  }

  /**
   * Sets the list filter to the local null value, with no condition derived from the row.
   */
  protected void keeperSelect(int rowIndex, ListShowParameter showParameter) {
    QFilter f = null;
    showParameter.getListFilterParameter().setFilter(f);
  }

  protected void outKeeperSelect(int rowIndex, ListShowParameter showParameter) {
    QFilter f = null;
    showParameter.getListFilterParameter().setFilter(f);
  }

  /**
   * Tax-rate lookup needs a business date. It offers rates active on or before that date whose
   * expiry is on or after it or empty, the same window changeBizTime applies.
   */
  protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
    IDataModel dataModel = this.getModel();
    Object bizTime = dataModel.getValue("biztime");
    if (bizTime == null) {
      this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode()
          .getNO_BIZTIME()));
      e.setCancel(true);
      return;
    }
    QFilter f = new QFilter("activedate", "<=", bizTime);
    // 日期有效期
    QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
    // 失效日期为空的也可选
    fExpdate.or(new QFilter("expdate", "is null", null));

    f.and(fExpdate);
    showParameter.getListFilterParameter().setFilter(f);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);

    // Only the checkinspection item is handled here; all others go to the superclass.
    String itemKey = evt.getItemKey();

    switch (itemKey) {

      // 检验明细
      case "checkinspection":
        itemClickCheckInspection(evt);
        break;

      default:
        break;
    }
  }

  /**
   * Collects the Long ids of the selected billentry rows. With none selected, a tip is shown and
   * the method returns. Otherwise the ids go as a JSON list under recbillentryid to the
   * inspection-detail form, which opens as a modal.
   */
  private void itemClickCheckInspection(ItemClickEvent evt) {
    // 1、获取所有选择的物料明细ID
    EntryGrid grid = (EntryGrid) this.getView().getControl("billentry");
    int[] rows = grid.getSelectRows();
    List<Long> entryIds = new ArrayList<Long>(rows.length);
    for (int i : rows) {
      Long entryId = (Long) (this.getModel().getEntryRowEntity("billentry", i)).getLong("id");
      entryIds.add(entryId);
    }

    if (entryIds.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条物料明细分录。",
          "plsSelectEntry", "scmc-im-formplugin"));
      return;
    }

    // 2、封装入参
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("im_inspectiondetail");
    showParameter.getCustomParams().put("recbillentryid", SerializationUtils.toJsonString(entryIds));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    // 3、打开检验明细页面
    this.getView().showForm(showParameter);
  }

  /**
   * 根据供应商、收料组织、物料判断是否收料，并更新到分录行上
   */
  private void markIsInspectByBill() {
    // Collects every row index 0 to n-1. InspectionHelper builds one parameter per row from the
    // current bill, then handleInsp works out and writes the flags.
    DynamicObjectCollection entries = this.getModel().getEntryEntity("billentry");
    List<Integer> list = new ArrayList<>(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      list.add(i);
    }
    Map<String, JSONObject> inspParams = InspectionHelper.buildInspectionParams(getBill(true), list);
    handleInsp(list, inspParams);
  }

  /**
   * 根据供应商、收料组织、物料判断是否收料，并更新到分录行上
   */
  private void markIsInspectByMaterial(DynamicObject material, int rowIndex) {
    // When no inspection parameter can be built from the supplier, material and inspection org,
    // the row is simply marked as not inspected. Otherwise it goes through handleInsp alone, keyed
    // by its index as a string.
    JSONObject inspParam = InspectionHelper.buildInspectionParam((DynamicObject) this.getModel().getValue("supplier"),
        material, (DynamicObject) this.getModel().getValue("insporg", rowIndex));
    if (inspParam == null) {
      this.getModel().setValue("isinspect", Boolean.FALSE, rowIndex);
    } else {
      handleInsp(Collections.singletonList(rowIndex), Collections.singletonMap(String.valueOf(rowIndex), inspParam));
    }
  }

  private void markIsInspectByInspOrg(DynamicObject inspOrg, int rowIndex) {
    // Same as markIsInspectByMaterial, but the new inspection org is passed in and the material is
    // read from the row.
    JSONObject inspParam = InspectionHelper.buildInspectionParam((DynamicObject) this.getModel().getValue("supplier"),
        (DynamicObject) this.getModel().getValue("material", rowIndex), inspOrg);
    if (inspParam == null) {
      this.getModel().setValue("isinspect", Boolean.FALSE, rowIndex);
    } else {
      handleInsp(Collections.singletonList(rowIndex), Collections.singletonMap(String.valueOf(rowIndex), inspParam));
    }
  }

  /**
   * needInspect holds the string indexes of rows that need inspection, matching the keys of
   * inspParams: for rows 0 and 1 with a result of {"1"}, only row 1 is flagged.
   */
  private void handleInsp(List<Integer> list, Map<String, JSONObject> inspParams) {
    // 调用接口判断收料
    Set<String> needInspect = InspectionHelper.calInspect(inspParams);

    this.getModel().beginInit();
    boolean enableImQmc = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
    Map<Object, DynamicObject> matInvMap = new HashMap<>();
    // When inter-system parameter KC0003 is off, the service result is replaced. A row is flagged
    // only if its material's id is among the material inventory records with purchase inspection
    // enabled, and rows without a material are not flagged.
    if (!enableImQmc) {
      List<Object> matPkList = new ArrayList<>();
      for (Integer index : list) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", index.intValue());
        if (material != null) {
          matPkList.add(material.getPkValue());
        }
      }
      QFilter invMasterQ = new QFilter("id", "in", matPkList);
      QFilter purInspectQ = new QFilter("ispurchaseinspect", "=", Boolean.TRUE);
      matInvMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id", new QFilter[] {invMasterQ, purInspectQ});
    }
    for (Integer index : list) {
      boolean newIsInspect = needInspect.contains(String.valueOf(index));
      if (!enableImQmc) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", index.intValue());
        newIsInspect = false;
        if (material != null && matInvMap.containsKey(material.getPkValue())) {
          newIsInspect = true;
        }
      }
      final boolean oldIsInspect = (boolean) this.getModel().getValue("isinspect", index);
      // Only rows whose flag actually changes are written and passed to changeIsInspect, so
      // unchanged rows keep their release value.
      if (newIsInspect != oldIsInspect) {
        this.getModel().setValue("isinspect", newIsInspect, index);
        changeIsInspect(newIsInspect, index);
      }
    }
    this.getModel().endInit();
    // After endInit, both the inspection and release cells of every row in the list are refreshed,
    // whether they changed or not.
    for (Integer refreshIndex : list) {
      this.getView().updateView("isinspect", refreshIndex);
      this.getView().updateView("emrelease", refreshIndex);
    }
  }

  /**
   * 是否收料改变事件处理
   * 是否收料改变时启用/禁用 允许放行字段
   */
  private void changeIsInspect(Boolean newValue, int rowIndex) {
    // The release cell follows the inspection flag. Unchecking also clears release, and checking
    // only enables it without setting a value.
    this.getView().setEnable(newValue, rowIndex, "emrelease");
    if (newValue == false) {
      this.getModel().setValue("emrelease", Boolean.FALSE, rowIndex);
    }
  }

  @Override
  public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    super.beforeFieldPostBack(e);
    String key = e.getKey();
    // The unit discount and every price, amount and tax cell run checkSettleCurrencyNotNull before
    // posting back. Other keys only get the superclass handling.
    switch (key) {
      // 单位折扣
      case "discountrate":
      case "price":
      case "priceandtax":
      case "actualprice":
      case "actualtaxprice":
      case "amount":
        // 税额
      case "taxamount":
      case "amountandtax":
        checkSettleCurrencyNotNull(e);
        break;
      default:
        break;
    }

  }

  private void changeInputAmount(boolean inputAmount) {
    // 数据模型
    IDataModel model = this.getModel();

    // Reapplies price enablement to every row with the new amount-input flag and the bill's
    // current tax flag.
    boolean isTax = (boolean) model.getValue("istax");

    int entryRowCount = this.getModel().getEntryRowCount("billentry");

    for (int i = 0; i < entryRowCount; i++) {
      this.initPriceField(isTax, inputAmount, i);
    }

  }

  @Override
  public void afterImportData(ImportDataEventArgs e) {
    // Does nothing for imports that do not come from the web API.
    super.afterImportData(e);
    BillModel bill = (BillModel)this.getModel();
    boolean isFromWebApi = bill.isFromWebApi();
    if (!isFromWebApi) {
      return;
    }
    Map<String, Object> sourceData = e.getSourceData();
    boolean isNew = "new".equals(e.getOption().get("importtype"));
    Map<String, Object> bizDept = (Map<String, Object>)sourceData.get("bizdept");
    Object bizDeptObj = bill.getValue("bizdept");
    // When a new bill is imported without a business department number but the model has a
    // department, that department is cleared, so the bill keeps none.
    if(isNew && (bizDept == null || StringUtils.isEmpty((String)bizDept.get("number"))) && bizDeptObj != null) {
      bill.setValue("bizdept", null);
    }
  }
}
