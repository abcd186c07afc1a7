/*
 * Drives the edit form of a purchase inbound bill: it narrows F7 lookup lists, reacts to field
 * changes by defaulting, validating and recomputing header and entry values, and decides which
 * fields are editable. Field changes other than billno enter propertyChanged, which dispatches
 * each changed row to one change handler, then runs the shared tax algorithm and, when the row's
 * amount moved, may start a trading tax code calculation. Supplier, owner and tax rate changes
 * cascade into per-row supplier, taxpayer type and deductible rate values. New, copied and
 * imported bills are seeded through the after-create, after-copy and after-import hooks. Price,
 * discount and warehouse enable states are recomputed from istax, inputamount, ispresent,
 * discounttype and the inventory scheme whenever those change or rows are bound.
 */
package kd.scmc.im.formplugin.inbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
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
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.algorithm.TaxAlgorithmForForm;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.ExchangeRateHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.SupplierHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the shared inventory bill edit plugin and also listens for F7 lookups and row clicks;
 * most overridden hooks call super first, so the base behaviour runs before the purchase-specific
 * rules below.
 */
public class PurInBillEditPlugin extends ImBillEditPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Primary key of the invoice business type written as the fallback: on new bills not created
     * through the web API, and when a supplier yields no invoice business type. Together with
     * PROFORMA_INVOICE_BIZ it is also one of the two ids for which changeTaxRateID lets
     * deductiblerate follow the tax rate.
     */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;
    private static final Long PROFORMA_INVOICE_BIZ = 1571047306646894592L;
    /**
     * Created on first use by getAlgorithm and then reused for the life of this plugin instance,
     * so every recalculation shares one algorithm bound to this view.
     */
    private TaxAlgorithmForForm algo = null;

    protected TaxAlgorithmForForm getAlgorithm() {
        if (algo == null) {
            algo = new TaxAlgorithmForForm(this.getView());
        }
        return algo;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener for these header and entry lookup fields so
        // beforeF7Select can narrow their lists; keys such as outowner, keeper and outkeeper have
        // no case of their own in the switch and get only the inherited filtering.
        FormUtils.addF7Listener(this, new String[]{"providersupplier", "receivesupplier", "invoicesupplier",
                "providerlinkman", "bizoperatorgroup", "bizoperator", "bizdept", "entrysettleorg", "owner", "outowner",
                "keeper", "outkeeper", "supplier", "taxrateid", "invoicebiztype", "outwarehouse", "outlocation"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        // Context is read once for every key even when a branch ignores it; rowIndex is the entry
        // row that has focus, which is the row whose lookup is opening.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ImBillEditHelper helper = new ImBillEditHelper(this.getView());
        IDataModel bill = this.getModel();
        DynamicObject bizOrg = (DynamicObject) bill.getValue("bizorg");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        // Keys with no case fall through with only the base class filtering applied.
        switch (key) {
            case "material" :
                FarmProductsHelper.materialSelect(getModel(), showParameter);
                break;
            case "supplier" :
                this.supplierSelect(e);
                break;
            case "providersupplier" :
            case "invoicesupplier" :
            case "receivesupplier" :
                this.supplierInfoSelect(e, key);
                break;
            case "providerlinkman" :
                this.providerLinkmanSelect(e, rowIndex, showParameter);
                break;
            case "bizoperatorgroup" :
                this.bizOperatorGroupSelect(e, bizOrg, showParameter);
                break;
            case "bizoperator" :
                this.bizOperatorSelect(e, bizOrg, showParameter);
                break;
            case "bizdept" :
                this.bizDeptSelect(e, bizOrg, showParameter);
                break;
            case "owner" :
                this.ownerSelect(e);
                break;
            case "taxrateid" :
                this.taxrateSelect(e, showParameter);
                break;
            case "invoicebiztype" :
                InvoiceBizHelper.invoiceBizSelect(this.getView(), showParameter);
                break;
            case "outwarehouse" :
                helper.warehouseSelect(e, showParameter, this.getModel());
                break;
            case "outlocation" :
                helper.locationSelect(e, showParameter, this.getModel(), rowIndex, "outwarehouse");
                break;
        }
    }

    /**
     * The supplier list is narrowed twice: first the VMI restriction taken from the business type,
     * then the inherited business-function filter for the supplier role.
     */
    private void supplierSelect(BeforeF7SelectEvent e) {
        this.addVMISelect(e);
        this.addBizFunctionFilter(e, "supplier");
    }

    /**
     * Refreshes the out-location enable state for every entry row from that row's outwarehouse; it
     * is called after rows are added and after data is created or bound, so it walks all rows, not
     * only new ones.
     */
    private void initOutWarehouse() {
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        ImBillEditHelper helper = new ImBillEditHelper(this.getView());
        for (int i = 0; i < entryRowCount; i++) {
            helper.updateEnableLocation("outlocation", (DynamicObject) this.getModel().getValue("outwarehouse", i), i);
        }
    }

    /**
     * 业务类型的领域为"6"时，只允许选择启用VMI的供应商
     */
    private void addVMISelect(BeforeF7SelectEvent e) {
        // With no business type no filter is added, so every supplier the other filters allow
        // stays selectable; the same rule is reused by ownerSelect for supplier owners.
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if (bizType != null) {
            String domain = bizType.getString("domain");
            if ("6".equals(domain)) {
                QFilter q = new QFilter("enablevmi", "=", "1");
                F7Utils.addF7Filter(e, q);
            }
        }
    }

    /**
     * The three per-row supplier roles can only be chosen once the header supplier is set; without
     * it the lookup is cancelled with a tip, otherwise the business-function filter for the role
     * named by propName is applied.
     */
    private void supplierInfoSelect(BeforeF7SelectEvent e, String propName) {
        DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
        if (supplier == null) {
            this.getView().showTipNotification(
                    CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_NEWSUPPLIER()));
            e.setCancel(true);
            return;
        }
        this.addBizFunctionFilter(e, propName);
    }

    /**
     * Contacts are limited to the focused row's provider supplier, and invalid contacts are
     * dropped; setQFilters replaces the list's QFilters with this one condition. A row with no
     * provider supplier cancels the lookup.
     */
    private void providerLinkmanSelect(BeforeF7SelectEvent e, int rowIndex, ListShowParameter showParameter) {
        DynamicObject providerSupplier = (DynamicObject) this.getModel().getValue("providersupplier", rowIndex);
        if (providerSupplier == null) {
            this.getView().showTipNotification(
                    CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_PROVIDERSUPPLIER()));
            e.setCancel(true);
        }
        else {
            showParameter.getListFilterParameter()
                    .setQFilters(Collections.singletonList(
                            new QFilter("supplierid", "=", providerSupplier.getPkValue()).and("invalid", "=", false)));
        }
    }

    private void bizOperatorGroupSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
        // 如果业务组织为空则弹出提示
        if (bizOrg == null) {
            String displayName = getBizOrgDisplayName();
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("请选择%1$s。", "PurInBillEditPlugin_0", "scmc-im-formplugin"), displayName));
            e.setCancel(true);
            return;
        }
        // 业务人员为空时不显示任何业务组
        DynamicObject bizoperator = (DynamicObject) this.getModel().getValue("bizoperator");
        if (bizoperator == null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
        }
        // 业务人员不为空过滤方法
        else {
            // The selected operator is reloaded to read its operatorid, then every bd_operator
            // record sharing that operatorid is fetched; each record carries one operatorgrpid, so
            // the collected ids are all groups that person belongs to. Example: the person appears
            // as operator in groups 10 and 20, giving the filter id in (10, 20).
            bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
            // 查询包含该业务人员的业务组
            QFilter qFilter01 = new QFilter("operatorid", "=", bizoperator.getDynamicObject("operatorid").getPkValue());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
                    new QFilter[]{qFilter01});
            // When no record matches, no filter is set and the list opens with only its default
            // filtering.
            if (map.size() != 0) {
                ArrayList<DynamicObject> list = new ArrayList<>(map.values());
                ArrayList<Long> groupList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // 获取结果集对象的 业务组属性
                    groupList.add(Long.valueOf(list.get(i).getLong("operatorgrpid")));
                }
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
            }
        }
    }

    private void bizOperatorSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
        // Same missing-organisation guard as the group lookup, filling the message with the bizorg
        // field's display name.
        if (bizOrg == null) {
            String displayName = getBizOrgDisplayName();
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("请选择%1$s。", "PurInBillEditPlugin_0", "scmc-im-formplugin"), displayName));
            e.setCancel(true);
            return;
        }
        // 只显示业务组织下可用业务组中的未失效人员
        BasedataEdit control = (BasedataEdit) getControl("bizoperatorgroup");
        // The core filter of the bizoperatorgroup field is reused, so operators are drawn only
        // from groups that field itself would offer.
        BasedataProp property = (BasedataProp) control.getProperty();
        FilterBuilder buildCoreFilter = property.buildCoreFilter(getModel());

        QFilter filterGridFilter = buildCoreFilter.getQFilter();
        long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());

        // The base data filter of bd_operatorgroup for this organisation plus the enable flag keep
        // groups visible to the organisation and enabled; loadFromCache returns them keyed by id,
        // which become the group ids used below.
        QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", bizOrgId);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper.loadFromCache(
                "bd_operatorgroup", "id", new QFilter[]{filterGridFilter, operatorGroupIdFilter, enableFilter});

        if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
            Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
            // The group ids form the in-list for operatorgrpid; together with invalid = NO this
            // pair replaces any QFilters the list already held.
            QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(keySet));
            QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            // 设置过滤条件
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter, qFilter1));
        }
        // 没有可用业务组时不显示任何人员
        else if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
            showParameter.getListFilterParameter()
                    .setFilter(new QFilter("operatorgrpid", "in", null));
        }
    }

    private void bizDeptSelect(BeforeF7SelectEvent e, DynamicObject bizOrg, ListShowParameter showParameter) {
    }

    private void ownerSelect(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        String type = (String) this.getModel().getValue("ownertype", rowIndex);
        // With no ownertype on the focused row the lookup opens unchanged; for a supplier owner
        // the VMI rule of addVMISelect is added, and the organisation and customer types add
        // nothing here.
        if (StringUtils.isEmpty(type)) {
            return;
        }
        QFilter f = null;
        switch (type) {
            case "bd_supplier" :
                this.addVMISelect(e);
                break;
            case "bos_org" :
            case "bd_customer" :
            default :
                break;
        }

        showParameter.getListFilterParameter().setFilter(f);
    }

    protected void taxrateSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        IDataModel dataModel = getModel();
        Object bizTime = dataModel.getValue("biztime");
        // Tax rates can only be listed once biztime is set, because validity is judged against it;
        // otherwise the lookup is cancelled with a tip.
        if (bizTime == null) {
            getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_BIZTIME()));
            e.setCancel(true);
            return;
        }
        // 只查询对当前业务时间有效期内的税率
        QFilter f = new QFilter("activedate", "<=", bizTime);
        // The resulting filter is activedate <= biztime AND (expdate >= biztime OR expdate is
        // null), the same window changeBizTime uses when clearing rates; a rate whose expdate
        // equals biztime counts as valid in both places.
        QFilter fExpdate = new QFilter("expdate", ">=", bizTime);
        fExpdate.or(new QFilter("expdate", "is null", null));
        f.and(fExpdate);
        showParameter.getListFilterParameter().setFilter(f);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A flag from DataChangeHelper can switch this handler off: an explicit false returns
        // before even the base class handler runs, while null (never set) lets processing
        // continue.
        Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // billno changes skip all per-row handling, the tax algorithm and the trading tax check.
        if (propName.equals("billno")) {
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();

        // Each ChangeData describes one changed row, so a multi-row change runs the dispatch, the
        // algorithm and the trading tax check once per row, in order; exactly one branch of the
        // chain runs per change, chosen by the property name.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            int rowIndex = valueSet[i].getRowIndex();
            if ("supplier".equals(propName)) {
                this.changeSupplier(newValue);
            }
            else if ("providersupplier".equals(propName)) {
                this.changeProviderSupplier((DynamicObject) newValue, rowIndex);
            }
            else if ("istax".equals(propName)) {
                this.changeIsTax(newValue);
            }
            else if ("inputamount".equals(propName)) {
                this.changeInputAmount((Boolean) newValue);
            }
            else if ("ispresent".equals(propName)) {
                this.changeIsPresent(newValue, rowIndex);
            }
            else if ("priceandtax".equals(propName)) {
                // The validation may restore the old price; setByIspresent still receives the
                // entered newValue together with the row's current ispresent flag.
                this.changePriceAndTax(rowIndex, newValue, oldValue);
                this.setByIspresent(newValue,
                        (Boolean) this.getModel().getValue("ispresent", rowIndex), rowIndex);
            }
            else if ("price".equals(propName)) {
                this.changePrice(rowIndex, newValue, oldValue);
                this.setByIspresent(newValue,
                        (Boolean) this.getModel().getValue("ispresent", rowIndex), rowIndex);
            }
            else if ("actualprice".equals(propName)) {
                this.changeActualPrice(rowIndex, newValue, oldValue);
            }
            else if ("actualtaxprice".equals(propName)) {
                this.changeActualTaxPrice(oldValue, newValue, rowIndex);
            }
            else if ("discounttype".equals(propName)) {
                this.changeDiscountType(newValue, rowIndex);
            }
            else if ("discountrate".equals(propName)) {
                // propName is passed as the field to restore when the entered discount breaks its
                // bound.
                this.changeDisCountRate(propName, oldValue, rowIndex);
            }
            else if ("discountamount".equals(propName)) {
                this.changeDiscountAmount(propName, oldValue, (BigDecimal) newValue, rowIndex);
            }
            else if ("taxamount".equals(propName)) {
                this.changeTaxMount(propName, oldValue, newValue, rowIndex);
            }
            else if ("taxrateid".equals(propName)) {
                this.changeTaxRateID((DynamicObject) newValue, rowIndex);
            }
            else if ("bizoperator".equals(propName)) {
                this.changeBizOperator((DynamicObject) newValue);
            }
            else if ("bizoperatorgroup".equals(propName)) {
                this.changeBizOperatorGroup((DynamicObject) newValue);
            }
            else if ("bizorg".equals(propName)) {
                this.changeBizOrg(newValue);
                this.change4BizOrg((DynamicObject) newValue);
            }
            else if ("entryreqorg".equals(propName)) {
                this.changeEntryReqOrg((DynamicObject) newValue, rowIndex);
            }
            else if ("biztime".equals(propName)) {
                this.changeBizTime(this.getModel());
            }
            else if ("qty".equals(propName) || "unit".equals(propName)) {
                IDataModel model = this.getModel();
                // Quantity or unit changes let SetValueForBotpWBHelper update dependent values on
                // the row before the tax algorithm runs below.
                SetValueForBotpWBHelper.purInSetValueByQtyChange(model, rowIndex);
            }
            else if ("material".equals(propName)) {
                // A material change first applies the default tax rate keyed by the header
                // supplier field, then the farm-product rules for the new material.
                DefaultTaxRateHelper.changeMaterial(this.getModel(), "supplier", (DynamicObject) newValue, rowIndex);
                FarmProductsHelper.changeMaterial(this.getModel(), (DynamicObject) newValue, rowIndex);
            }
            else if ("currency".equals(propName) || "settlecurrency".equals(propName)
                    || "exratetable".equals(propName) || "exratedate".equals(propName)) {
                // Any of these four header fields affects the exchange rate, so it is rechecked
                // without a forced value.
                this.checkExchangeRate(false, null);
            }
            else if ("invoicebiztype".equals(propName)) {
                InvoiceBizHelper.invoiceBizChange(this.getModel(), (DynamicObject) newValue);
            }
            else if ("invtype".equals(propName)) {
                this.changeInvType(rowIndex);
            }
            else if ("owner".equals(propName)) {
                this.changeOwner((DynamicObject) newValue, rowIndex);
            }
            else if ("invscheme".equals(propName)) {
                // Visibility is set from the new scheme before the outbound warehouse and location
                // are cleared, and taxpayer types are then recomputed for every row.
                this.handleOutWarehouseVisible();
                this.clearWarehouse("outwarehouse", "outlocation");
                this.changeInvScheme();
            }
            else if ("taxpayertype".equals(propName)) {
                InvoiceBizHelper.taxPayerChange(this.getModel(), rowIndex);
            }
            else if ("outwarehouse".equals(propName)) {
                // changeOutWarehouse receives the whole change set and the out-location key, and
                // it is invoked once for each changed row.
                this.changeOutWarehouse(valueSet, "outlocation");
            }
            else if ("location".equals(propName)) {
                this.changeOutLocation(rowIndex);
            }
            else if ("warehouse".equals(propName)) {
                this.changeWarehouse(rowIndex);
            }

            // settlecurrency is handled a second time outside the chain: after checkExchangeRate
            // above, changeSettleCurrency also sees the old and new currency.
            if ("settlecurrency".equals(propName)) {
                this.changeSettleCurrency(oldValue, newValue);
            }
            // The amount is sampled before calByChange and again after it, so the comparison below
            // detects whether the algorithm's recalculation changed this row's amount.
            BigDecimal oldAmount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
            getAlgorithm().calByChange(e);
            if ("taxamount".equals(propName) || "taxrate".equals(propName)) {// 税额或者税率变化时,抵扣率和税率相等则回写可抵扣税额和 intercostamt
                changeTaxMountOrTax(rowIndex);
            }
            if ("discountamount".equals(propName) || "discountrate".equals(propName)) {// 折扣额或折扣率变化时，价税合计为0则标记为赠品
                handlePresent(rowIndex);
            }
            BigDecimal newAmount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
            // Only a real change between two non-null amounts can start trading tax code
            // calculation, and only when tracing tax is enabled for the view's tax organisation,
            // this entity and msbd_tradingtaxrecord. Example: amount 100 recalculated to 90 with
            // tracing enabled starts the calculation for just this row with TaxCalcEnum.taxamount.
            if (oldAmount != null && newAmount != null && !oldAmount.equals(newAmount)) {
                String entityKey = getModel().getDataEntityType().getName();
                boolean isEnableTracingTax = TradingTaxServiceHelper.isEnableTracingTax(
                        TradingTaxServiceHelper.getTaxOrg(this.getView()), entityKey, "msbd_tradingtaxrecord");
                if (isEnableTracingTax) {
                    TradingTaxViewHelper.invokeCalcTaxCodeThread(this.getView(), new int[]{rowIndex},
                            TaxCalcEnum.taxamount, null);
                }
            }
        }
    }

    /**
     * Runs after calByChange, so it reads the recalculated amountandtax. For discount types A, B
     * and C a positive discountamount with amountandtax exactly zero marks the row as a gift; D
     * and blank types leave ispresent alone, and nothing here ever clears the flag. Example:
     * discountamount 100 with amountandtax 0 sets ispresent, while amountandtax 0.01 leaves it
     * unchanged.
     */
    private void handlePresent(int rowIndex) {
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        if (StringUtils.isBlank(discountType)) {
            return;
        }
        switch (discountType) {
            case "A" :
            case "B" :
            case "C" :
                BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
                BigDecimal discountAmount = (BigDecimal) model.getValue("discountamount", rowIndex);
                if (discountAmount.compareTo(BigDecimal.ZERO) > 0 && amountAndTax.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("ispresent", true, rowIndex);
                }
                break;
            case "D" :
                break;
        }
    }

// 抵扣率和税率相等时,可抵扣税额取本位币税额, intercostamt 取本位币金额
    private void changeTaxMountOrTax(int rowIndex) {
        IDataModel model = getModel();
        BigDecimal deductibleRate = (BigDecimal) model.getValue("deductiblerate", rowIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
        // Both rates must be present and numerically equal; compareTo treats 13 and 13.00 as
        // equal, where equals would not. Example: deductiblerate 9 with taxrate 13 leaves both
        // target fields untouched. updateView then redraws the two changed cells.
        if (deductibleRate != null && taxRate != null && deductibleRate.compareTo(taxRate) == 0) {
            model.setValue("curdeductibleamt", model.getValue("curtaxamount", rowIndex), rowIndex);
            model.setValue("intercostamt", model.getValue("curamount", rowIndex), rowIndex);
            this.getView().updateView("curdeductibleamt", rowIndex);
            this.getView().updateView("intercostamt", rowIndex);
        }
    }

    /**
     * Switching between amount entry and price entry only changes editability, so every row's
     * price fields are re-enabled using the bill's current istax.
     */
    private void changeInputAmount(boolean inputAmount) {

        IDataModel model = this.getModel();
        boolean isTax = (Boolean) model.getValue("istax");

        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            this.initPriceField(isTax, inputAmount, i);
        }
    }

    /**
     * Mirrors the inbound location into outlocation when stock moves within one warehouse: both
     * warehouses are set and share a primary key, no outlocation is chosen yet, and the scheme
     * updates outbound. An outlocation already entered is never overwritten.
     */
    private void changeOutLocation(int rowIndex) {
        DynamicObject wareHouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
        DynamicObject outWareHouse = (DynamicObject) this.getModel().getValue("outwarehouse", rowIndex);
        DynamicObject outLocation = (DynamicObject) this.getModel().getValue("outlocation", rowIndex);
        if (wareHouse == null || outWareHouse == null) {
            return;
        }
        if (wareHouse.getPkValue().equals(outWareHouse.getPkValue()) && outLocation == null && this.isOutUpdate()) {
            Object value = this.getModel().getValue("location", rowIndex);
            this.getModel().setValue("outlocation", value, rowIndex);
        }
    }

    /**
     * Copies the inbound warehouse into an empty outwarehouse when the scheme updates outbound; an
     * outwarehouse already set is kept.
     */
    private void changeWarehouse(int rowIndex) {
        DynamicObject wareHouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
        Object outWareHouse = this.getModel().getValue("outwarehouse", rowIndex);
        if (outWareHouse == null && this.isOutUpdate()) {
            this.getModel().setValue("outwarehouse", wareHouse, rowIndex);
        }
    }

    /**
     * 出库仓库和出库货位是否可见
     */
    private void handleOutWarehouseVisible() {
        // Visible exactly when isOutUpdate is true, so both outbound columns are hidden while no
        // scheme is set.
        this.getView().setVisible(this.isOutUpdate(), new String[]{"outwarehouse", "outlocation"});
    }

    /**
     * 库存事务是否更新出库
     */
    private boolean isOutUpdate() {
        // 获取库存事务
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("invscheme");
        if (scheme == null) {
            return false;
        }
        // Reads isoutupdate from the im_invscheme record loaded by the scheme's primary key; a
        // missing scheme or a missing record counts as false.
        DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
        if (invScheme == null) {
            return false;
        }
        return invScheme.getBoolean("isoutupdate");
    }

    private void changeBizTime(IDataModel model) {
        // 业务时间变化,清除不在有效期内的税率
        int rowCount = model.getEntryRowCount("billentry");
        Date bizTime = (Date) model.getValue("biztime");
        if (rowCount > 0) {
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("billentry");
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) dynamicObjects.get(i);
                DynamicObject taxrate = dynamicObject.getDynamicObject("taxrateid");
                if (taxrate != null) {
                    Date activedate = taxrate.getDate("activedate");
                    Date expdate = taxrate.getDate("expdate");
                    // && binds tighter than ||, so a rate is cleared when biztime is empty,
                    // biztime is before activedate, or an expdate exists and biztime is after it.
                    // Example: biztime inside the window keeps the rate; biztime one day past
                    // expdate clears it and resets taxrate and deductiblerate through
                    // changeTaxRateID.
                    boolean needClear = bizTime == null || bizTime.before(activedate) || expdate != null
                            && bizTime.after(expdate);
                    if (needClear) {
                        this.setValue("taxrateid", null, i, false);
                        this.changeTaxRateID(null, i);
                    }
                }
            }
        }
    }

    /**
     * 供应商变化时带出结算信息、发票业务类型及分录上的供应商信息
     */
    private void changeSupplier(Object newValue) {
        DynamicObject supplier = (DynamicObject) newValue;
        Object supplierId = null;
        DynamicObject invoiceSupplier = null;
        DynamicObject receivingSupplier = null;
        DynamicObject settlementCy = null;
        DynamicObject settlementType = null;
        DynamicObject payCond = null;
        IDataModel bill = this.getModel();
        int size = bill.getEntryEntity("billentry").size();
        // Clearing the supplier empties payment condition, settlement type and the five per-row
        // supplier fields, then returns; settlecurrency, invoicebiztype and the owner and keeper
        // values keep what they had.
        if (supplier == null) {
            bill.setValue("paycondition", null);
            bill.setValue("settletype", null);
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                bill.setValue("invoicesupplier", null, rowIndex);
                bill.setValue("receivesupplier", null, rowIndex);
                bill.setValue("providersupplier", null, rowIndex);
                bill.setValue("provideraddress", null, rowIndex);
                bill.setValue("providerlinkman", null, rowIndex);
            }
            return;
        }
        else {
            invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
            receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
            settlementCy = supplier.getDynamicObject("settlementcyid");
            settlementType = supplier.getDynamicObject("settlementtypeid");
            payCond = supplier.getDynamicObject("paycond");
            supplierId = supplier.getPkValue();
        }

        bill.setValue("paycondition", payCond == null ? null : payCond.getPkValue());
        bill.setValue("settletype", settlementType == null ? null : settlementType.getPkValue());
        // Settlement currency follows the supplier's own and otherwise the header currency; with
        // neither it becomes null.
        if (settlementCy != null) {
            bill.setValue("settlecurrency", settlementCy.getPkValue());
        }
        else {
            // 默认本位币
            DynamicObject currency = (DynamicObject) bill.getValue("currency");
            bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
        }

        // 发票业务类型的默认值
        DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
        String appId = this.getView().getFormShowParameter().getAppId();
        // The invoice business type is resolved remotely from the supplier's invoice category id
        // and the app id; a missing category, a missing app id or an empty result all fall back to
        // DEFAULT_INVOICE_BIZ.
        if (invoiceType != null && appId != null) {
            Long invoiceTypeId = invoiceType.getLong("id");
            DynamicObject invoiceBizType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                    "CommonHelperService", "getInvoiceBizType", new Object[]{invoiceTypeId, appId});
            if (invoiceBizType != null) {
                bill.setValue("invoicebiztype", invoiceBizType);
            }
            else {
                bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
            }
        }
        else {
            bill.setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
        }
        Object bizFunction = supplier.get("bizfunction");
        Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
        DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            // Per row, a dedicated invoice or receiving supplier wins; otherwise the supplier
            // itself fills invoicesupplier when bizfunction contains '2', receivesupplier for '3'
            // and providersupplier for '1'. Example: bizfunction '1,2' with no dedicated suppliers
            // sets invoicesupplier and providersupplier to the supplier and receivesupplier to
            // null. A null or empty bizfunction leaves all three fields untouched.
            if (bizFunction != null && !bizFunction.toString().isEmpty()) {
                String bizFunctionStr = bizFunction.toString();
                bill.setValue("invoicesupplier", invoiceSupplier == null ? (bizFunctionStr.contains("2") ? supplier.getPkValue() : null)
                        : invoiceSupplier.getPkValue(), rowIndex);
                bill.setValue("receivesupplier",
                        receivingSupplier == null ? (bizFunctionStr.contains("3") ? supplier.getPkValue() : null)
                                : receivingSupplier.getPkValue(),
                        rowIndex);
                bill.setValue("providersupplier", bizFunctionStr.contains("1") ? supplier.getPkValue() : null, rowIndex);
            }
            // Owner, outowner, keeper and outkeeper follow the supplier only on rows whose
            // matching type is bd_supplier; rows with other types keep their values.
            String type = (String) bill.getValue("ownertype", rowIndex);
            if ("bd_supplier".equals(type)) {
                bill.setValue("owner", supplierId, rowIndex);
            }
            String outOwnerType = (String) bill.getValue("outownertype", rowIndex);
            if ("bd_supplier".equals(outOwnerType)) {
                bill.setValue("outowner", supplierId, rowIndex);
            }
            String keeperType = (String) bill.getValue("keepertype", rowIndex);
            if ("bd_supplier".equals(keeperType)) {
                bill.setValue("keeper", supplierId, rowIndex);
            }
            String outKeeperType = (String) bill.getValue("outkeepertype", rowIndex);
            if ("bd_supplier".equals(outKeeperType)) {
                bill.setValue("outkeeper", supplierId, rowIndex);
            }
            // Address and contact are the supplier's defaults, computed once before the loop and
            // written to every row.
            bill.setValue("provideraddress", providerAddress, rowIndex);
            bill.setValue("providerlinkman", linkman, rowIndex);
        }
    }

    private void changeProviderSupplier(DynamicObject providerSupplier, int rowIndex) {

    }

    /**
     * taxpayertype is filled only for an organisation owner, from the owner's cached bos_org
     * record; it is cleared for any other owner type or an empty owner. When the cache returns no
     * record, setTaxPayerType leaves the previous value.
     */
    private void changeOwner(DynamicObject owner, int rowIndex) {
        Object ownerType = this.getModel().getValue("ownertype", rowIndex);
        if ("bos_org".equals(ownerType)) {
            if (owner != null) {
                Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org",
                        "taxpayertype", new QFilter("id", "=", owner.getPkValue()).toArray());
                this.setTaxPayerType(rowIndex, owner, cacheOwners);
            }
            else {
                this.getModel().setValue("taxpayertype", null, rowIndex);
            }
        }
        else {
            this.getModel().setValue("taxpayertype", null, rowIndex);
        }
    }

    /**
     * Re-runs the owner logic for the row, which refreshes its taxpayertype.
     */
    private void changeInvType(int rowIndex) {
        DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", rowIndex);
        this.changeOwner(owner, rowIndex);
    }

    private void changeInvScheme() {
        // Recomputes taxpayertype for every row after a scheme change, since owners may have
        // changed type.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
            this.changeOwner(owner, i);
        }
    }

    /**
     * 单据体新增行监听方法
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // initOutWarehouse runs over all rows, new ones included, before the supplier defaults
        // below are written.
        this.initOutWarehouse();
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("billentry".equals(entryName)) {
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
            DynamicObject invoiceSupplier = null;
            DynamicObject receivingSupplier = null;
            DynamicObject deliverSupplier = null;
            // Supplier roles are derived with the same bizfunction rule as changeSupplier but kept
            // as objects; with no header supplier all three stay null and the new rows get empty
            // supplier fields.
            if (supplier != null) {
                String bizFunction = supplier.get("bizfunction") == null ? "" : supplier.get("bizfunction").toString();
                invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
                invoiceSupplier = invoiceSupplier == null ? (bizFunction.contains("2") ? supplier : null)
                        : invoiceSupplier;
                receivingSupplier = supplier.getDynamicObject("receivingsupplierid");
                receivingSupplier = receivingSupplier == null ? (bizFunction.contains("3") ? supplier : null)
                        : receivingSupplier;
                deliverSupplier = bizFunction.contains("1") ? supplier : null;
            }

            boolean isTax = (Boolean) this.getModel().getValue("istax");
            boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
            // 供应商地址默认值
            Object providerAddress = SupplierHelper.getValidDefaultMultilingualAddress(supplier);
            DynamicObject linkman = SupplierHelper.getDefaultLinkMan(supplier);
            boolean isFarmBillType = FarmProductsHelper.isFarmBillType(this.getModel().getDataEntity());
            // Each new row gets its price-field enable state, supplier roles, cleared return and
            // join quantities, taxpayer type, address and contact; deductiblerate and intercostamt
            // are editable only on farm bill types.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.initPriceField(isTax, inputAmount, rowIndex);
                // 设置默认值
                this.initNewEntry(rowIndex, invoiceSupplier, receivingSupplier, deliverSupplier);
                this.getModel().setValue("provideraddress", providerAddress, rowIndex);
                this.getModel().setValue("providerlinkman", linkman, rowIndex);
                getView().setEnable(isFarmBillType, rowIndex, "deductiblerate", "intercostamt");
            }
        }
    }

    /**
     * taxrate is copied from the selected rate. deductiblerate is maintained only when
     * isPurInBillType holds: it equals the tax rate when the row's taxpayertype is '1' and the
     * invoice business type is DEFAULT_INVOICE_BIZ or PROFORMA_INVOICE_BIZ, and is zero in every
     * other case, including a missing invoice type. Example: rate 13 with taxpayertype '2' gives
     * taxrate 13 and deductiblerate 0.
     */
    private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
        DynamicObject bill = getBill();
        boolean purInBillType = InvoiceBizHelper.isPurInBillType(bill);

        // Clearing the rate sets taxrate to 0, and deductiblerate to zero on purchase-in bill
        // types.
        if (taxRateID == null) {
            this.getModel().setValue("taxrate", 0, rowIndex);
            if (purInBillType) {
                this.getModel().setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
            }
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        if (purInBillType) {
            DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
            if (invoiceBiz != null) {
                Long invoiceBizId = invoiceBiz.getLong("id");
                Object taxPayerType = model.getValue("taxpayertype", rowIndex);
                if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId)
                        || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                    model.setValue("deductiblerate", taxRateID.get("taxrate"), rowIndex);

                }
                else {
                    model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
                }
            }
            else {
                model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
            }
        }

    }

    /**
     * Any discount type change wipes both discount values first, so a value entered under one type
     * is not read under another; the two fields are locked only for the NULL type.
     */
    private void changeDiscountType(Object newValue, int rowIndex) {

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.setValue("discountrate", null, rowIndex);
        model.setValue("discountamount", null, rowIndex);
        if (DiscountTypeEnum.NULL.getValue().equals(newValue)) {
            view.setEnable(Boolean.FALSE, rowIndex, "discountrate");
            view.setEnable(Boolean.FALSE, rowIndex, "discountamount");
        }
        else {
            view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            view.setEnable(Boolean.TRUE, rowIndex, "discountamount");
        }
    }

    /**
     * discountrate is a percentage for DISRATE and a per-unit amount for UNITDIS and DISAMT, so
     * each type has its own upper bound; on violation the field named by fieldName gets oldValue
     * back and an error is shown. A null rate is checked as zero.
     */
    private void changeDisCountRate(String fieldName, Object oldValue, int rowIndex) {

        IDataModel model = getModel();
        // Default scale 10 is replaced by the settlement currency's priceprecision when one is
        // set.
        int discountRateScale = 10;
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate == null) {
            discountRate = BigDecimal.ZERO;
        }
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        if (null != settleCurrency) {
            discountRateScale = settleCurrency.getInt("priceprecision");
        }
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // Rounding mode 4 is BigDecimal's half-up constant, and the rounded value is written
            // back before the check. Example: priceprecision 2 turns an input of 99.995 into
            // 100.00, which equals 100 and marks the row as a gift; an input of 100.01 exceeds 100
            // and is reverted.
            discountRate = discountRate.setScale(discountRateScale, 4);
            model.setValue("discountrate", discountRate, rowIndex);
            if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
                model.setValue(fieldName, oldValue, rowIndex);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)不能大于100%。",
                                "PurInBillEditPlugin_4", "scmc-im-formplugin"));
            }
            // 折扣方式折扣率为100%,自动勾选赠品标记
            else if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
                model.setValue("ispresent", true, rowIndex);
            }
        }
        else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            boolean isTax = (Boolean) model.getValue("istax");
            BigDecimal amount = discountRate;
            // With tax the per-unit discount may not exceed priceandtax, without tax it may not
            // exceed price. Example: priceandtax 20 with a discount of 25 is reverted.
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (amount.compareTo(priceAndTax) > 0) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                            "PurInBillEditPlugin_5", "scmc-im-formplugin"));
                    return;
                }
            }
            else {
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                if (amount.compareTo(price) > 0) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
                            "PurInBillEditPlugin_6", "scmc-im-formplugin"));
                    return;
                }
            }
            // An accepted value is written back as a Double of the same number.
            model.setValue("discountrate", Double.valueOf(discountRate.doubleValue()), rowIndex);
        }
        else if (DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
            // DISAMT uses the same bounds as UNITDIS, with its own messages.
            boolean isTax = (Boolean) model.getValue("istax");
            BigDecimal amount = discountRate;
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (amount.compareTo(priceAndTax) > 0) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于含税单价。",
                            "IM-E-766203", "scmc-im-formplugin"));
                    return;
                }
            }
            else {
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                if (amount.compareTo(price) > 0) {
                    model.setValue(fieldName, oldValue, rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于单价。",
                            "IM-E-442141", "scmc-im-formplugin"));
                    return;
                }
            }
            model.setValue("discountrate", Double.valueOf(discountRate.doubleValue()), rowIndex);
        }

    }

    /**
     * Non-Boolean values are ignored. Switching tax mode re-derives every row's price field enable
     * state and passes each row to the inherited checkAndSetDiscountRate with the new mode and the
     * scale from getDiscountRateScale.
     */
    private void changeIsTax(Object newValue) {
        boolean isTax;
        if (newValue instanceof Boolean) {
            isTax = (Boolean) newValue;
        }
        else {
            return;
        }
        IDataModel model = getModel();
        boolean inputAmount = (Boolean) model.getValue("inputamount");
        int discountRateScale = getDiscountRateScale();
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            this.initPriceField(isTax, inputAmount, i);
            this.checkAndSetDiscountRate(isTax, model, discountRateScale, i);
        }
    }

    /**
     * A gift row locks tax rate and discount type; discount rate and amount also need a non-NULL
     * discount type. Without tax, actualprice (and amount when inputamount) are editable; with
     * tax, actualtaxprice, taxamount (and amountandtax when inputamount). Example: istax true,
     * inputamount false, not a gift leaves actualtaxprice and taxamount editable and locks
     * amountandtax, actualprice and amount.
     */
    protected void initPriceField(boolean isTax, boolean inputAmount, int rowIndex) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean isPresent = (Boolean) model.getValue("ispresent", rowIndex);
        view.setEnable((!isPresent), rowIndex, "taxrateid");
        view.setEnable((!isPresent), rowIndex, "discounttype");
        boolean isDiscount = DiscountTypeEnum.NULL.getValue().equals(model.getValue("discounttype", rowIndex));
        view.setEnable((!isDiscount && !isPresent), rowIndex, "discountrate");
        view.setEnable((!isDiscount && !isPresent), rowIndex, "discountamount");
        boolean isEnable = !isPresent && !isTax;
        view.setEnable(isEnable, rowIndex, "actualprice");
        view.setEnable(isEnable && inputAmount, rowIndex, "amount");
        isEnable = !isPresent && isTax;
        view.setEnable(isEnable, rowIndex, "actualtaxprice");
        view.setEnable(isEnable && inputAmount, rowIndex, "amountandtax");
        view.setEnable(isEnable, rowIndex, "taxamount");
        // In amount-entry mode on a non-gift row both unit prices are locked outright; otherwise
        // the inherited setPriceEnable decides from the gift and tax flags.
        if (inputAmount && !isPresent) {
            view.setEnable(false, rowIndex, "price");
            view.setEnable(false, rowIndex, "priceandtax");
        }
        else {
            setPriceEnable(isPresent, isTax, rowIndex);
        }
    }

    /**
     * Reapplies the row's enable state first, then hands the current price to presentChange with
     * the new flag.
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        boolean isPresent = (Boolean) newValue;
        boolean isTax = (Boolean) model.getValue("istax");
        boolean inputAmount = (Boolean) model.getValue("inputamount");
        this.initPriceField(isTax, inputAmount, rowIndex);
        Object price = model.getValue("price", rowIndex);
        this.presentChange(price, isPresent, rowIndex);
    }

    /**
     * Localised display name of the bizorg field, used to fill the %1$s placeholder of the
     * missing-organisation message.
     */
    private String getBizOrgDisplayName() {
        BasedataEdit bizOrgEdit = (BasedataEdit) this.getControl("bizorg");
        IDataEntityProperty orgProp = bizOrgEdit.getProperty();
        LocaleString displayName = orgProp.getDisplayName();
        return displayName.toString();
    }

    /**
     * A new organisation clears both the chosen operator and group; clearing the organisation
     * keeps them.
     */
    private void changeBizOrg(Object newValue) {
        DynamicObject bizOrg = (DynamicObject) newValue;
        if (bizOrg != null) {
            getModel().setValue("bizoperator", null);
            getModel().setValue("bizoperatorgroup", null);
        }
    }

    private void changeBizDept(Long orgId) {
        List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
        if (deptIds != null && deptIds.size() > 0) {
            this.getModel().setValue("bizdept", deptIds.get(0));
            return;
        }
        deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
        if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
            this.getModel().setValue("bizdept", orgId);
        }
        else {
            this.getModel().setValue("bizdept", null);
        }
    }

    private void changeBizOperatorGroup(DynamicObject bizGrp) {

        // Removing the group also removes the operator; choosing a group leaves the operator as it
        // is.
        if (bizGrp == null) {
            this.getModel().setValue("bizoperator", null);
        }
    }

    /**
     * Selecting an operator fills its group and, when bizorg is set, the first department returned
     * for the operator's user; clearing it empties group and department. Values are written inside
     * beginInit/endInit and then pushed to the screen with updateView.
     */
    private void changeBizOperator(DynamicObject bizOperator) {
        if (bizOperator != null) {
            // The selected value is reloaded from cache to read operatorgrpid and operatorid.
            bizOperator = BusinessDataServiceHelper.loadSingleFromCache(bizOperator.getPkValue(), "bd_operator");
            this.getModel().beginInit();
            this.getModel().setValue("bizoperatorgroup", bizOperator.get("operatorgrpid"));
            this.getModel().endInit();
            this.getView().updateView("bizoperatorgroup");
            DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");
            if (bizOrg == null) {
                return;
            }
            List<Long> userdeptIds = UserServiceHelper.getUserDepartments(
                    (Long) bizOperator.getDynamicObject("operatorid").getPkValue(), true, false);
            if (CollectionUtils.isNotEmpty(userdeptIds)) {
                this.getModel().beginInit();
                this.getModel().setValue("bizdept", userdeptIds.get(0));
                this.getModel().endInit();
                this.getView().updateView("bizdept");
            }
        }
        else {
            this.getModel().beginInit();
            this.getModel().setValue("bizoperatorgroup", null);
            this.getModel().setValue("bizdept", null);
            this.getModel().endInit();
            this.getView().updateView("bizoperatorgroup");
            this.getView().updateView("bizdept");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New bills take currency and exchange rate table from the organisation, exratedate from
        // biztime, an empty settlement type, deductible rates, taxpayer types and, unless created
        // through the web API, the default invoice business type.
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            this.initCurrencyAndExrateTable((Long) org.getPkValue());
        }
        // 汇率日期默认为业务日期
        Date bizDate = (Date) this.getModel().getValue("biztime");
        this.getModel().setValue("exratedate", bizDate);

        this.initSettleType();
        this.initDeductibleRate();
        this.initTaxPayerType();

        boolean fromWebApi = ((BillModel) getModel()).isFromWebApi();
        if (!fromWebApi) {
            this.getModel().setValue("invoicebiztype", DEFAULT_INVOICE_BIZ);
        }
        this.initOutWarehouse();
    }

    @Override
    public void afterBindData(EventObject e) {
        // On every data bind the outbound columns' visibility and the out-location enable state
        // are refreshed from the loaded scheme and warehouses.
        super.afterBindData(e);
        this.handleOutWarehouseVisible();
        this.initOutWarehouse();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        IDataModel dataModel = this.getView().getModel();
        // Only the first row's source entity is read; a bill drawn from mal_returnreq cannot get
        // new rows.
        Object srcBillEntity = dataModel.getValue("srcbillentity", 0);// 校验源单字段值
        if ("mal_returnreq".equals(srcBillEntity)) {
            this.getView().setEnable(Boolean.FALSE, "addrow");
        }

        List<RowDataEntity> rows = e.getRows();
        boolean isFarmBillType = FarmProductsHelper.isFarmBillType(this.getModel().getDataEntity());
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            // deductiblerate and intercostamt are editable only on farm bill types, reapplied for
            // each bound row.
            getView().setEnable(isFarmBillType, rowIndex, "deductiblerate", "intercostamt");
        }
        setClientViewScale();
    }

    private void initDeductibleRate() {
        FarmProductsHelper.setDeductibleRate(this.getModel().getDataEntity(true));
    }

    /**
     * Two passes keep lookups to one cache query: the first collects the owner ids of bos_org
     * rows, and the second writes each such row's taxpayertype from the cached records. Rows of
     * other owner types are not touched.
     */
    private void initTaxPayerType() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        // A set, so an owner shared by several rows is queried once.
        Set<Object> ownerIds = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            String ownerType = entry.getString("ownertype");
            if ("bos_org".equals(ownerType)) {
                DynamicObject owner = entry.getDynamicObject("owner");
                // When only owner_id is loaded, a bos_org stub carrying that id is set on the row
                // so its id reaches ownerIds.
                if (owner == null) {
                    Object ownerId = entry.get("owner_id");
                    if (ownerId != null) {
                        owner = BusinessDataServiceHelper.newDynamicObject(ownerType);
                        owner.set("id", ownerId);
                        entry.set("owner", owner);
                    }

                }
                if (owner != null) {
                    ownerIds.add(owner.getPkValue());
                }

            }
        }
        Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org", "taxpayertype",
                new QFilter("id", "in", ownerIds).toArray());
        int rowCount = entrys.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Object ownerType = this.getModel().getValue("ownertype", i);
            if ("bos_org".equals(ownerType)) {
                DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", i);
                this.setTaxPayerType(i, owner, cacheOwners);
            }
        }
    }

    /**
     * Writes only when both the owner and its cached record exist; otherwise the row's
     * taxpayertype is left unchanged.
     */
    private void setTaxPayerType(int rowIndex, DynamicObject owner, Map<Object, DynamicObject> cacheOwners) {
        if (owner != null) {
            DynamicObject cacheOwner = cacheOwners.get(owner.getPkValue());
            if (cacheOwner != null) {
                this.getModel().setValue("taxpayertype", cacheOwner.get("taxpayertype"), rowIndex);
            }
        }
    }

    private void initSettleType() {
        // Settlement type starts empty on new bills; changeSupplier fills it later.
        this.getModel().setValue("settletype", null);
    }

    /**
     * 单据复制粘贴时触发
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets fresh currency, exchange rate table and exratedate from the current
        // organisation and biztime, then a rate fetched for currency, settlecurrency and table at
        // biztime.
        super.afterCopyData(e);
        IDataModel model = this.getModel();

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            this.initCurrencyAndExrateTable((Long) org.getPkValue());
        }
        // 汇率日期默认为业务日期
        Date bizDate = (Date) this.getModel().getValue("biztime");
        model.setValue("exratedate", bizDate);

        SetValueForBotpWBHelper.purInAfterCopyData(model);
        // 自动调用获取汇率
        Map<String, Object> exchangeRateMap = ExchangeRateHelper.getExRateMap(getModel().getValue("currency"),
                getModel().getValue("settlecurrency"), getModel().getValue("exratetable"), bizDate);
        if (exchangeRateMap != null) {
            Object quoteType = exchangeRateMap.get("quoteType");
            Object exchangeRate = exchangeRateMap.get("exchangeRate");
            // quoteType is a Boolean mapped to quotation '1' for true and '0' for false;
            // exchangerate is written even when the map holds no rate.
            if (quoteType != null) {
                this.getModel().setValue("quotation", (boolean) quoteType ? "1" : "0");
            }
            this.getModel().setValue("exchangerate", exchangeRate);
        }
        // checkExchangeRate receives the fetched rate, or null when no map came back, and
        // calByChange then reruns amounts for the exchangerate change.
        this.checkExchangeRate(true, exchangeRateMap == null ? null : exchangeRateMap.get("exchangeRate"));
        this.getAlgorithm().calByChange("exchangerate");

        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject bill = model.getDataEntity();
        InvoiceBizHelper.handleInvoiceBizNull(bill, appId);

        // Taxpayer types are recomputed last, after invoice business type handling.
        this.initTaxPayerType();
    }

    private void change4BizOrg(DynamicObject bizOrg) {

    }

    /**
     * 表体 entryreqorg 变化时，货主类型为组织则重取默认货主
     */
    @SuppressWarnings("deprecation")
    private void changeEntryReqOrg(DynamicObject newValue, int rowIndex) {
        IDataModel model = this.getModel();
        String type = (String) model.getValue("ownertype", rowIndex);
        if ("bos_org".equals(type)) {
            Object defalutOwner = this.getInvSchemeService().getDefalutOwner(type, rowIndex);
            model.setValue("owner", defalutOwner, rowIndex);
        }
    }

    /**
     * The discount amount is bounded by the row's gross amount at the settlement currency's
     * amtprecision (2 when none): qty × priceandtax with tax, or qty × price × (1 + taxrate/100)
     * without. Example: qty 10, price 10, taxrate 13 gives 113.00, so 120 or -1 revert to
     * oldValue. Null qty, price, priceandtax or taxrate count as zero; dividing by 100 always
     * terminates, so the exact divide cannot throw.
     */
    private void changeDiscountAmount(String fieldName, Object oldValue, BigDecimal discountAmount, int rowIndex) {

        IDataModel model = getModel();
        boolean isTax = (Boolean) model.getValue("istax");
        BigDecimal amoutAndTax = BigDecimal.ZERO;
        BigDecimal qty = model.getValue("qty", rowIndex) == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("qty", rowIndex);
        int amountPrecision = 2;
        DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
        if (currency != null) {
            amountPrecision = currency.getInt("amtprecision");
        }

        if (isTax) {
            BigDecimal taxPrice = model.getValue("priceandtax", rowIndex) == null ? BigDecimal.ZERO
                    : (BigDecimal) model.getValue("priceandtax", rowIndex);
            amoutAndTax = qty.multiply(taxPrice).setScale(amountPrecision, RoundingMode.HALF_UP);
        }
        else {
            BigDecimal taxRate = model.getValue("taxrate", rowIndex) == null ? BigDecimal.ZERO
                    : (BigDecimal) model.getValue("taxrate", rowIndex);
            BigDecimal price = model.getValue("price", rowIndex) == null ? BigDecimal.ZERO : (BigDecimal) model.getValue("price", rowIndex);
            amoutAndTax = qty.multiply(price).multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"))))
                    .setScale(amountPrecision, RoundingMode.HALF_UP);
        }

        if (discountAmount.compareTo(amoutAndTax) > 0 || discountAmount.compareTo(BigDecimal.ZERO) < 0) {
            model.setValue("discountamount", oldValue, rowIndex);
            // With zero quantity the bound is zero, so the tip names the zero quantity instead of
            // the discount rule.
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                this.getView().showTipNotification(
                        CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTYISZERO()));
            }
            else {
                this.getView().showTipNotification(
                        CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
            }
        }
    }

    /**
     * Without tax any value passes. The check reads the taxamount already stored in the model
     * rather than newValue, and on failure restores oldValue. Example: amountandtax 113 accepts 13
     * but rejects 120 and -1.
     */
    private void changeTaxMount(String fieldName, Object oldValue, Object newValue, int rowIndex) {

        IDataModel model = getModel();
        boolean isTax = (Boolean) model.getValue("istax");
        // 含税金额
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
        // 税额
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        // 含税时税额须在0和价税合计之间
        boolean taxAmountCheck = isTax
                && (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
        if (taxAmountCheck) {
            model.setValue("taxamount", oldValue, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("税额不能小于0且不能大于价税合计。",
                    "PurInBillEditPlugin_7", "scmc-im-formplugin"));
            return;
        }
    }

    /**
     * Both header fields come from CurrencyHelper's map for the organisation, under baseCurrencyID
     * and exchangeRateTableID; a null id or a null map clears both.
     */
    private void initCurrencyAndExrateTable(Long orgId) {
        IDataModel model = this.getModel();
        if (orgId == null) {
            model.setValue("currency", null);
            model.setValue("exratetable", null);
            return;
        }

        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (map == null) {
            model.setValue("currency", null);
            model.setValue("exratetable", null);
            return;
        }
        model.setValue("currency", map.get("baseCurrencyID"));

        Object exRateTableId = map.get("exchangeRateTableID");
        model.setValue("exratetable", exRateTableId);
    }

    /**
     * Order: supplier roles, then cleared return and join quantities, then taxpayertype from an
     * organisation owner.
     */
    private void initNewEntry(int rowIndex, DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
            DynamicObject deliverSupplier) {
        this.setDefaultSupplierInfo(invoiceSupplier, receivingSupplier, deliverSupplier, rowIndex);
        this.setDefaultQty(rowIndex);
        this.setDefaultTaxPayerType(rowIndex);
    }

    private void setDefaultTaxPayerType(int rowIndex) {
        Object ownerType = this.getModel().getValue("ownertype", rowIndex);
        if ("bos_org".equals(ownerType)) {
            DynamicObject owner = (DynamicObject) this.getModel().getValue("owner", rowIndex);
            if (owner != null) {
                Map<Object, DynamicObject> cacheOwners = BusinessDataServiceHelper.loadFromCache("bos_org",
                        "taxpayertype", new QFilter("id", "=", owner.getPkValue()).toArray());
                this.setTaxPayerType(rowIndex, owner, cacheOwners);
            }
        }
    }

    /**
     * Return and price-join quantities start empty on every added row.
     */
    private void setDefaultQty(int rowIndex) {
        IDataModel bill = this.getModel();
        bill.setValue("returnbaseqty", null, rowIndex);
        bill.setValue("returnqty", null, rowIndex);
        bill.setValue("remainreturnqty", null, rowIndex);
        bill.setValue("remainreturnbaseqty", null, rowIndex);
        bill.setValue("joinpriceqty", null, rowIndex);
        bill.setValue("remainjoinpriceqty", null, rowIndex);

    }

    /**
     * A null role object clears the matching field rather than keeping a previous value.
     */
    private void setDefaultSupplierInfo(DynamicObject invoiceSupplier, DynamicObject receivingSupplier,
            DynamicObject deliverSupplier, int rowIndex) {
        this.getModel().setValue("providersupplier", deliverSupplier == null ? null : deliverSupplier.getPkValue(),
                rowIndex);
        this.getModel().setValue("invoicesupplier", invoiceSupplier == null ? null : invoiceSupplier.getPkValue(),
                rowIndex);
        this.getModel().setValue("receivesupplier",
                receivingSupplier == null ? null : receivingSupplier.getPkValue(), rowIndex);

    }

    /**
     * For UNITDIS and DISAMT discounts the stored discountrate is a per-unit amount, so price may
     * not fall below it. Example: discount 5 and a new price of 4 restores oldValue and shows a
     * tip; with no discount rate nothing is checked.
     */
    protected void changePrice(int rowIndex, Object newValue, Object oldValue) {
        IDataModel model = getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            if (price != null && discountRate != null && price.compareTo(discountRate) < 0) {
                model.setValue("price", oldValue, rowIndex);
                this.getView().showTipNotification(
                        ResManager.loadKDString("当折扣方式为单位折扣额时，单价不能小于单位折扣（率）。",
                                "IM-E-721006", "scmc-im-formplugin"));
                return;
            }
        }
        if (discountRate != null && DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
            BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            if (price != null && discountRate != null && price.compareTo(discountRate) < 0) {
                model.setValue("price", oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于单价。",
                        "IM-E-442141", "scmc-im-formplugin"));
                return;
            }
        }
    }

    /**
     * Same rule for the tax-inclusive unit price.
     */
    protected void changePriceAndTax(int rowIndex, Object newValue, Object oldValue) {
        IDataModel model = getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
                model.setValue("priceandtax", oldValue, rowIndex);
                this.getView().showTipNotification(
                        ResManager.loadKDString("当折扣方式为单位折扣额时，含税单价不能小于单位折扣（率）。",
                                "IM-E-214401", "scmc-im-formplugin"));
                return;
            }
        }
        if (discountRate != null && DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
            BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            if (priceAndTax != null && discountRate != null && priceAndTax.compareTo(discountRate) < 0) {
                model.setValue("priceandtax", oldValue, rowIndex);
                this.getView().showTipNotification(
                        ResManager.loadKDString("当折扣方式为折扣额时，单位折扣（率）不能大于含税单价。",
                                "IM-E-766203", "scmc-im-formplugin"));
                return;
            }
        }
    }

    /**
     * actualprice may not exceed price; an accepted value sets a unit discount type on rows that
     * had none.
     */
    protected void changeActualPrice(int rowIndex, Object newValue, Object oldValue) {
        IDataModel model = getModel();
        BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
        BigDecimal actualPrice = (BigDecimal) newValue;
        if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
            model.setValue("actualprice", oldValue, rowIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("实际单价不得高于单价。",
                            "PurInBillEditPlugin_9", "scmc-im-formplugin"));
            return;
        }
        this.setDefaultDiscountType(rowIndex);
    }

    /**
     * Tax-inclusive counterpart; the revert goes through the inherited setValue with false rather
     * than the model directly.
     */
    protected void changeActualTaxPrice(Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = getModel();
        BigDecimal price = (BigDecimal) model.getValue("priceandtax", rowIndex);
        BigDecimal actualPrice = (BigDecimal) newValue;
        if (price != null && actualPrice != null && price.compareTo(actualPrice) < 0) {
            this.setValue("actualtaxprice", oldValue, rowIndex, false);
            this.getView().showTipNotification(
                    ResManager.loadKDString("实际含税单价不能大于含税单价。",
                            "PurInBillEditPlugin_10", "scmc-im-formplugin"));
            return;
        }
        this.setDefaultDiscountType(rowIndex);
    }

    /**
     * Only an empty or NULL discount type is replaced by UNITDIS, written inside beginInit/endInit
     * and redrawn through BillViewHelper, after which both discount fields are unlocked; an
     * existing type is kept.
     */
    private void setDefaultDiscountType(int i) {

        IDataModel model = getModel();
        IFormView view = getView();
        String discountType = (String) model.getValue("discounttype", i);
        if (StringUtils.isEmpty(discountType) || DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            model.beginInit();
            model.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), i);
            model.endInit();
            BillViewHelper.updateViewField(getView(), i, "discounttype", new String[0]);
            view.setEnable(Boolean.TRUE, i, "discountrate");
            view.setEnable(Boolean.TRUE, i, "discountamount");
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel bill = this.getModel();
        // 是否来自WebAPI
        boolean isFromWebApi = ((BillModel) bill).isFromWebApi();
        // 导入类型是否为新增
        boolean isNew = "new".equals(e.getOption().get("importtype"));
        // All adjustments below apply only to web API imports; other imports keep the values as
        // imported.
        if (!isFromWebApi) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        @SuppressWarnings("unchecked")
        // 新增导入且源数据未指定部门时，清空带出的部门
        Map<String, Object> bizDept = (Map<String, Object>) sourceData.get("bizdept");
        Object bizDeptObj = this.getModel().getValue("bizdept");
        if (isNew && (bizDept == null || StringUtils.isBlank((String) bizDept.get("number"))) && bizDeptObj != null) {
            this.getModel().setValue("bizdept", null);
        }

        Object entryObj = sourceData.get("billentry");
        // 源数据的分录不是JSON数组时，按WebAPI规则补充赋值
        if (!(entryObj instanceof JSONArray)) {
            SetValueForBotpWBHelper.purInSetValueByWabApi(bill);
        }
        // 按货主设置纳税人类型
        this.initTaxPayerType();
    }

    @Override
    protected void setHeadEnable() {
        super.setHeadEnable();
        IFormView view = this.getView();
        DynamicObject bill = this.getBill();
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");

        // 如果本位币'与'结算币别'不相等'，则汇率可以录入，否则不能录入
        boolean isEnable = currency == null || settleCurrency == null || !(currency.getPkValue().equals(settleCurrency.getPkValue()));
        // Example: base currency and settlement currency with the same primary key lock
        // exchangerate; a missing currency on either side leaves it editable.
        view.setEnable(isEnable, "exchangerate");

    }

    @Override
    protected void setEnable4IsDraw(boolean isDraw) {
        super.setEnable4IsDraw(isDraw);
        IFormView view = this.getView();
        // On drawn bills the header fields tied to the source are locked; otherwise only supplier
        // is explicitly unlocked and other fields keep the base class state.
        if (isDraw) {
            view.setEnable(Boolean.FALSE, "billtype", "settlecurrency", "bizorg", "supplier", "exchangerate",
                            "exratetable");
        }
        else {
            // 非拉单时供应商可编辑
            view.setEnable(Boolean.TRUE, "supplier");
        }
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity entry) {
        // Recomputes one row's state: the price matrix, the discount fields for the NULL type,
        // keeper fields for supplier or customer keeper types, and outlocation from the
        // outwarehouse's isopenlocation flag. A null keeper type leaves that keeper field's state
        // as it was.
        super.setBillEntryEnable(entry);
        DynamicObject bill = this.getBill();
        IFormView view = this.getView();
        int index = entry.getRowIndex();

        boolean isTax = bill.getBoolean("istax");
        boolean inputAmount = bill.getBoolean("inputamount");

        this.initPriceField(isTax, inputAmount, index);

        String discountType = (String) this.getModel().getValue("discounttype", index);
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            view.setEnable(Boolean.FALSE, index, "discountrate");
            view.setEnable(Boolean.FALSE, index, "discountamount");
        }
        // 保管者类型为供应商或客户时保管者才可编辑
        String keeperType = entry.getDataEntity().getString("keepertype");
        if (keeperType != null) {
            boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(keeperType)
                    || "bd_customer".equalsIgnoreCase(keeperType);
            view.setEnable(isAccountOrg, index, "keeper");
        }
        String outKeeperType = entry.getDataEntity().getString("outkeepertype");
        if (outKeeperType != null) {
            boolean isAccountOrg = "bd_supplier".equalsIgnoreCase(outKeeperType)
                    || "bd_customer".equalsIgnoreCase(outKeeperType);
            view.setEnable(isAccountOrg, index, "outkeeper");
        }
        // 根据出库仓库列设置货位可编辑不可编辑
        DynamicObject warehouse = entry.getDataEntity().getDynamicObject("outwarehouse");
        if (warehouse != null) {// 仓库非空
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            view.setEnable(isopenlocation, index, "outlocation");
        }
        else {
            view.setEnable(Boolean.FALSE, index, "outlocation");
        }

    }

    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        super.setBillEntryEnable4IsDraw(row, isDraw);
        // Drawn rows lock fields that must match the source; lot number and dates are locked only
        // when srcbillentity is im_purinbill.
        if (isDraw) {
            IFormView view = this.getView();
            int index = row.getRowIndex();
            view.setEnable(Boolean.FALSE, index, "model", "unit", "ownertype", "owner", "entrysettleorg", "taxrate", "providersupplier");

            IDataModel dataModel = view.getModel();
            Object srcbillentity = dataModel.getValue("srcbillentity");
            if ("im_purinbill".equals(srcbillentity)) {
                // 锁定单据体批号、生产及制造日期、有效期至，其他单据拉单，允许编辑上述字段
                view.setEnable(Boolean.FALSE, index, "lotnumber", "producedate", "expirydate");
            }

        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        // Posting any of these price or amount fields first runs checkSettleCurrencyNotNull with
        // the event; other keys pass through untouched.
        switch (key) {
            case "price" :
            case "priceandtax" :
            case "actualprice" :
            case "actualtaxprice" :
            case "amount" :
            case "taxamount" :
            case "discountrate" :
            case "amountandtax" :
                this.checkSettleCurrencyNotNull(e);
                break;
        }
    }
}
