/*
 * Customises the edit form of an inventory outbound bill on top of ImBillEditPlugin, reacting to
 * form events such as new data, binding, row adds, F7 selects and field changes. When the form is
 * opened with the isMeasureAdjust custom parameter, the bill is filled by a tail-adjust helper and
 * the instance flag isMeasureAdjust is set. setBillEntryEnable and setEnable4IsDraw read that flag
 * later to lock most fields. Biz type decides which quantity fields are required, whether the
 * matching rule is editable and which row fields are locked. Price, quantity and amount edits are
 * passed to the parent's calculation methods.
 */
package kd.scmc.im.formplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.MeasureDeviationAdjustHelper;
import kd.scmc.im.business.helper.TailDiffAdjust;
import kd.scmc.im.business.helper.TailDiffAdjustBillHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class OtherOutBillPlugin extends ImBillEditPlugin{

    /**
     * Row fields locked in entryGridBindData when a pushed bill carries the biz type with primary
     * key 688865858117916672.
     */
    private static final String[] conutBillLocks = new String[]{"material", "bizcoopno", "bizcoopentryid", "wbs", "groupnumber",
            "groupseq", "unit", "qty", "unit2nd", "baseunit", "qtyunit2nd", "baseqty",
            "warehouse", "location", "invstatus", "lot", "producedate", "expirydate", "ownertype",
            "keepertype", "owner", "keeper", "lotnumber", "auxpty", "invtype", "project",
            "srcbillentity", "srcbillid", "srcbillentryid", "srcbillnumber", "srcbillentryseq",
            "outinvstatus", "outinvtype", "outownertype", "outowner", "outkeepertype", "outkeeper",
            "logisticsbill", "mversion", "srcsystem", "srcsysbillid", "srcsysbillentryid", "serialnumber", "tracknumber", "configuredcode", "noupdateinvfields", "materialmasterid", "linetype",
            "materialname", "settlecurrency2", "returnqty", "returnbaseqty", "remainreturnqty", "remainreturnbaseqty"};
    private static final String ISMEASUREAJUST = "isMeasureAdjust";
    /**
     * Set only by dealTailAdjust and never reset, so once a form starts in tail-adjust mode, every
     * later enable hook for this plugin instance takes the locked branch.
     */
    private boolean isMeasureAdjust = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Null or false runs the parent's normal new-data setup; true skips it and builds the bill
        // through dealTailAdjust instead.
        if (customParams.get(ISMEASUREAJUST) != null && (boolean) customParams.get(ISMEASUREAJUST)) {
            dealTailAdjust(customParams);
        }else {
            super.afterCreateNewData(e);
        }
        // Runs in both branches, so the settlement currency is set even for adjust bills.
        initCurrency();
        if (isMeasureAdjust) {
            getView().setVisible(false, new String[]{"tbldraw"});
        }
    }

    /**
     * 算尾差调整单处理
     */
    private void dealTailAdjust(Map<String, Object> customParams) {
        // The flag is set before the helper runs, so any enable hooks fired while rows are being
        // filled already see tail-adjust mode.
        this.isMeasureAdjust = true;
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id",
                new QFilter("number", "=", "im_OtherOutBill_STD_BT_S").toArray());
        this.getModel().setValue("billtype", billType);
        boolean idNewAdjust = (customParams.get("isNewAdjust") != null && (boolean) customParams.get("isNewAdjust"));
        // isNewAdjust picks TailDiffAdjustBillHelper; a missing or false value falls back to
        // MeasureDeviationAdjustHelper. Both receive the same view and parameters.
        TailDiffAdjust measureDeviationAdjustHelper = idNewAdjust ? new TailDiffAdjustBillHelper(this.getView(), customParams) : new MeasureDeviationAdjustHelper(this.getView(), customParams);
        measureDeviationAdjustHelper.dealMeasureDeviAdjust();
        // The row count is read after the helper runs, so line type and material name are set on
        // whatever rows it produced.
        int entryRowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i ++) {
            initNewEntryLineType(i);
            initMaterialName(i);
        }
        // Runs last, on the fully built data entity.
        CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners go on three fields, but beforeF7Select adds filters only for owner and
        // outowner; bizdept gets only the parent's handling.
        FormUtils.addF7Listener(this, new String[] { "owner", "outowner", "bizdept" });
    }
    /**
     * 根据所有者类型 货主类型 过滤所有者及货主
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // Each owner field is filtered by its own type field, so an inbound owner and an outbound
        // owner can draw on different base data.
        switch (e.getProperty().getName()) {
        case "owner":
            setOwnerFilter(e, "ownertype");
            break;
        case "outowner":
            setOwnerFilter(e, "outownertype");
            break;
        default:
            break;
        }
    }
    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
        // A null flag means no one has set it on this thread, so handling goes on; only an
        // explicit false skips it, including the parent's handler.
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        super.propertyChanged(e);

        // Only the first change in the set is used, so the handlers below recompute a single row.
        int index = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        // Lower-casing with Locale.ENGLISH keeps the match independent of the server locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
        case "customer": /** 联动修改货主 **/
            this.setDefCoustomer();
            break;
        case "price":
            this.handlePriceChangeEvent(index);
            break;
        case "amount":
            this.handleAmountChangeEvent(index);
            break;
        case "qty":
            this.handleQtyChangeEvent(index);
            break;
        case "qtyunit2nd":
            this.handleQtyunit2ndChangeEvent(index);
            break;
        case "biztype": /** 根据业务类型设置数量必录及可编辑 **/
            this.setQtyMustinput();
            // Runs after setQtyMustinput, so qty is enabled on every row whatever the new biz
            // type.
            this.SetQtyEnable();
            break;
        default:
            break;
        }
    }

    /**
     * 数据绑定后根据业务类型动态设置数量是否必录
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setQtyMustinput();
    }


    /**
     * 新增行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();

        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            IFormView view = this.getView();

            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // Base quantity starts read-only on new rows; setBillEntryEnable locks it again
                // outside adjust mode.
                view.setEnable(Boolean.FALSE, rowIndex, new String[] { "baseqty" });
            }
        }
    }

    /**
     * 根据业务类型控制主数量和库存数量是否必录，以及匹配规则是否可编辑
     */
    private void setQtyMustinput() {
        final String[] inCheckFields = { "qty", "baseqty" };
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject biztype = (DynamicObject) model.getValue("biztype");
        // With no biz type both quantities are required and the matching rule is left as it was.
        if (null == biztype) {
            setControlMustInput(view, true, inCheckFields);
            return;
        }
        String biztypeNum = biztype.getString("number");
        // Number 380 only makes materialname required. It does not change the qty or baseqty
        // must-input state or the matching rule.
        if ("380".equals(biztypeNum)) {
            setControlMustInput(view, true, "materialname");
        } else if ("351".equals(biztypeNum)) {
            setControlMustInput(view, false, inCheckFields);
            //设置匹配规则禁用
            handleMatchingRuleEnable(false);
        } else {
            setControlMustInput(view, true, inCheckFields);
            //负单禁用匹配规则，否则启用
            boolean negativeBill = InverseBillHelper.isNegativeBill(this.getModel());
            if (negativeBill) {
                handleMatchingRuleEnable(false);
            } else {
                handleMatchingRuleEnable(true);
            }
        }
    }

    /**
     * 设置匹配规则是否可编辑
     */
    private void handleMatchingRuleEnable(boolean enable) {
        this.getView().setEnable(enable, new String[] {"matchingruleout"});
    }

    @Override
    protected void setHeadEnable() {
        super.setHeadEnable();

    }

    /**
     * 设置单据体可编辑
     * 根据方案联动货主所有者及库存状态
     */
    @Override
    protected void setEntryEnable(IFormView view, int rowIndex, boolean enable, String... fieldName) {
        super.setEntryEnable(view, rowIndex, enable, fieldName);

        // With no inventory scheme on the bill, only the parent's enable settings apply to the
        // row.
        DynamicObject bill = this.getBill();
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        if (invScheme != null) {
            /*是否根据方案更新库存*/
            boolean isInUpdate = invScheme.getBoolean("isinupdate");
            boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
            boolean isNotUpdate = invScheme.getBoolean("isnotupdate");

            /*入库*/
            view.setEnable(isInUpdate && (!isNotUpdate),rowIndex,new String[]{"invtype","invstatus","owner","ownertype","keeper","keepertype"});
            /*出库*/
            view.setEnable(isOutUpdate && (!isNotUpdate),rowIndex,new String[] { "outinvtype", "outinvstatus", "outownertype", "outowner", "outkeepertype", "outkeeper" });
        }
    }

    /**
     * 表体数据绑定 根据业务类型设置单据体的是否可编辑
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        // 获取行号集合
        List<RowDataEntity> rows = e.getRows();
        // Nothing is bound, so there are no rows to lock.
        if (rows.isEmpty()) {
            return;
        }
        IFormView view = this.getView();
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        // 下推生成且为该业务类型时锁定以下字段
        if (this.isDrawByBOTP() && bizType != null) {
            // The cast assumes the biz type key is a Long; the same key makes isNoCtrlEnable
            // return true.
            long bizTypeId = (Long) bizType.getPkValue();
            if (688865858117916672L == bizTypeId) {
                // Locks every field in conutBillLocks on each bound row, only on pushed bills of
                // this biz type.
                for (int i = 0; i < rows.size(); i++) {
                    for (String key : conutBillLocks) {
                        view.setEnable(false, rows.get(i).getRowIndex(), key);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isNoCtrlEnable() {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        // For this biz type the method always answers true, whatever the parent would decide.
        if (bizType != null && bizType.getPkValue().equals(688865858117916672L)) {
            return true;
        }
        return super.isNoCtrlEnable();
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity row) {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        // Biz type number 380 takes the same locked branch as a form opened in tail-adjust mode,
        // so saved bills of that type stay locked on reopen.
        boolean isMeasureAdjustBizType = bizType != null && ("380").equals(bizType.get("number"));
        IFormView view = getView();
        if (isMeasureAdjust || isMeasureAdjustBizType) {
            int rowIndex = row.getRowIndex();
            view.setEnable(false, rowIndex, new String[]{"material", "auxpty", "unit", "baseunit", "auxpty", "lotnumber", "producedate",
                    "expirydate", "location", "warehouse", "invtype", "invstatus", "ownertype", "owner", "keepertype", "keeper", "outinvtype",
                    "outinvstatus", "outownertype", "outowner", "outkeepertype", "outkeeper", "project", "logisticsbill", "linetype",
                    "materialname", "lot", "tracknumber", "configuredcode", "wbs"});

            //根据数量是否为0设置单据体数量 库存数量 辅助数量是否可编辑
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("billentry");
            // Reads the row by its index in billentry, so the row index must match the model's
            // entry order.
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
            BigDecimal qty = dynamicObject.getBigDecimal("qty");
            BigDecimal baseQty = dynamicObject.getBigDecimal("baseqty");
            BigDecimal qty2nd = dynamicObject.getBigDecimal("qtyunit2nd");
            // Each quantity stays editable only where it already holds a value. For example, qty
            // 5, baseqty 0, qtyunit2nd 0 leaves only qty editable, so no zero quantity can be
            // filled in.
            view.setEnable(qty.compareTo(BigDecimal.ZERO) != 0, rowIndex, new String[]{"qty"});
            view.setEnable(baseQty.compareTo(BigDecimal.ZERO) != 0,rowIndex, new String[]{ "baseqty" });
            view.setEnable(qty2nd.compareTo(BigDecimal.ZERO) != 0,rowIndex, new String[]{ "qtyunit2nd" });
        } else {
            super.setBillEntryEnable(row);
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "baseqty" });
        }
    }

    @Override
    protected void setEnable4IsDraw(boolean isDraw) {
        IFormView view = this.getView();
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        boolean isMeasureAdjustBizType = bizType != null && ("380").equals(bizType.get("number"));
        if (isMeasureAdjust || isMeasureAdjustBizType) {
            // In adjust mode isDraw is ignored. Header fields are fixed, and row-editing tools
            // plus the matching rule are disabled.
            view.setEnable(Boolean.TRUE, new String[]{"dept", "bizdept", "operator", "operatorgroup", "supplier", "biztime", "comment"});
            view.setEnable(Boolean.FALSE, new String[]{"org", "billtype", "biztype", "invscheme", "billstatus", "settlecurrency",
                    "addrow", "splitrow", "fillbatch", "generatelot", "qinvacc", "snnumber", "matchingruleout"});
            view.setVisible(Boolean.FALSE, new String[]{"snnumber", "bar_copy"});
        } else {
            super.setEnable4IsDraw(isDraw);
            /*业务部门始终可编辑*/
            view.setEnable(Boolean.TRUE, new String[]{"bizdept"});
        }
    }

    /**
     * Enables qty on every row, including rows where setBillEntryEnable locked a zero quantity;
     * nothing here disables it again.
     */
    private void SetQtyEnable(){
        int size = this.getModel().getEntryEntity("billentry").size();
        for(int index = 0; index < size; ++index) {
            this.getView().setEnable(Boolean.valueOf(true), index, new String[]{"qty"});
        }
    }

    //数量变化，金额 = 数量 * 单价
    private void handleQtyChangeEvent(int rowIndex){
        this.calAmonutByQtyChange(rowIndex, "price", "qty", "amount", "settlecurrency");
    }
    //辅助单位数量变化，金额 = 数量 * 单价
    private void handleQtyunit2ndChangeEvent(int rowIndex){
        // Passes qty, not the second-unit quantity, so the amount is recomputed from the main
        // quantity and price.
        this.calAmonutByQtyChange(rowIndex, "price", "qty", "amount", "settlecurrency");
    }
    //金额变化，单价 = 金额 / 数量
    private void handleAmountChangeEvent(int rowIndex) {
        // Unlike the other handlers, this one derives price from amount and qty rather than amount
        // from price.
        this.calPriceByAmountChange(rowIndex, "price", "qty", "amount", "settlecurrency");
    }
    //单价变化，金额 = 数量 * 单价
    private void handlePriceChangeEvent(int rowIndex){
        this.calAmonutByPriceChange(rowIndex, "price", "qty", "amount", "settlecurrency");
    }
    //设置货主 货主==主表客户
    protected void setDefCoustomer() {
        // Runs when the customer header changes.
        int index = this.getModel().getEntryRowCount("billentry");

        for(int i = 0; i < index; ++i) {
            // Pushed or drawn rows keep their values; only rows entered by hand are updated.
            if (!this.isPushOrDraw(i)) {
                this.setDefCoustomerByType(i, "ownertype", "owner");
                this.setDefCoustomerByType(i, "outownertype", "outowner");
                this.setDefCoustomerByType(i, "keepertype", "keeper");
                this.setDefCoustomerByType(i, "outkeepertype", "outkeeper");
            }
        }
    }

    protected void setDefCoustomerByType(int row, String type, String basef) {
        // Only fields whose type is bd_customer are overwritten. For example, ownertype
        // bd_customer with keepertype of some other type copies the customer into owner but leaves
        // keeper unchanged.
        if ("bd_customer".equals(this.getModel().getValue(type, row))) {
            this.getModel().setValue(basef, this.getModel().getValue("customer"), row);
        }
    }

    protected void initCurrency() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org the lookup is made with id 0.
        Long orgId = CommonUtils.isNull(org) ? 0L : org.getLong("id");
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        // If the lookup returns null, settlecurrency keeps its current value.
        if (map != null) {
            this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
        }
    }


    /**
     * 根据业务类型初始化分录上的默认行类型
     */
    private void initNewEntryLineType(int rowIndex) {
        List<Long> bizTypes = new ArrayList<>();

        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        // With no biz type the row's line type is left unchanged.
        if (bizType == null) {
            return;
        }
        Long bizTypeId = (Long) bizType.getPkValue();
        Long lineType = null;
        bizTypes.add(bizTypeId);
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);

        // An empty lookup result writes a null line type to the row.
        if (lineTypeByBillType.size() != 0) {
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
            lineType = lineTypeParam.getDeafaultLineType();
        }
        // The value is written between beginInit and endInit, and updateView is then called so the
        // grid shows it.
        this.getModel().beginInit();
        this.getModel().setValue("linetype", lineType, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("linetype", rowIndex);
    }

    private void initMaterialName(int rowIndex) {
        DynamicObject materialInvInfo = (DynamicObject) this.getModel().getValue("material", rowIndex);
        if (materialInvInfo == null) {
            return;
        }
        // The name is read from the material's masterid record; if either record is missing,
        // materialname is left as it was.
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material != null) {
            String materialName = material.getString("name");
            this.getModel().setValue("materialname", materialName, rowIndex);
        }
    }
}
