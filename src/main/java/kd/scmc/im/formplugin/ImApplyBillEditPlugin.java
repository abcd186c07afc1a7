/*
 * Drives the edit form of an apply bill: it sets up the header and rows, decides which fields and
 * toolbar items are editable or visible, and hands most work to helpers. A new bill gets its
 * business type from the bill type, then currency, applicant, department and a default line type
 * per row. Per-row editability comes from the row's material and warehouse and is worked out in
 * one place, setEntryRowEnable, whether the grid binds rows or a status change refreshes them. Two
 * confirm dialogs come back through confirmCallBack and either apply the header change or restore
 * the old value. Property changes go to ImApplyBillPropChanged and F7 lookups go to one of two
 * listeners chosen by form id.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.transbill.ApplyBillBeforeF7SelectListener;
import kd.scmc.im.formplugin.transbill.TransBillCommonBeforeF7SelectListener;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also listens to F7 selection and entry grid binding itself, so initialize and registerListener
 * attach this instance to the grid and the lookup fields.
 */
public class ImApplyBillEditPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log log = LogFactory.getLog(ImApplyBillEditPlugin.class);
    /**
     * Cached business type shared by getBizTypeByBillType and initNewEntryLineType; the latter
     * overwrites it from the model on each call, so the cache follows the header value.
     */
    private DynamicObject bizType;
    /**
     * Lazily cached data entity; see getBill(boolean) for how the first call fixes it.
     */
    protected DynamicObject bill;
    /**
     * Default line type id, valid only while lineTypeBizTypeId matches the header business type.
     */
    private Long lineType;
    private Long lineTypeBizTypeId;
    /**
     * Passed to InvBillHelper on every WebApi import handled by this plugin instance, so whatever
     * the helper stores there is kept across imports.
     */
    private Map<String, DynamicObject> materialCacheMap = new HashMap<>(16);
    // 序列号相关工具栏按钮的Key
    private final static String BARITEM_ENTER_SNNUMBER = "entersnnumber";
    private final static String BARITEM_IMPORT_SNNUMBER = "importsnnumber";
    private final static String BARITEM_CHECK_SNNUMBER = "checksnnumber";

    private final static String SCMCAVBINVQUERY = "scmcavbinvquery";
    private final static String INSCMCAVBINVQUERY = "inscmcavbinvquery";
    private final static String DRAW = "tbldraw";


    /**
     * Forms whose entry grid is redrawn after a failed submit in afterDoOperation.
     */
    public static final List<String> REFRESH_PROFITCENTERBILL = Arrays
            .asList(new String[] {"im_transapply", "im_materialreqbill"});

    /**
     * The grid may be absent on some layouts, so binding is attached only when the control exists;
     * without it entryGridBindData never runs and row editability is not applied on bind.
     */
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * The twelve field keys get this class as their F7 listener, so beforeF7Select must handle
     * every one of them; auxpty is a flex field and needs its own registration.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, new String[] {"linetype", "unit", "material", "applyuser", "lot", "biztype",
                "org", "mversion", "configuredcode", "tracknumber", "wbs", "inwbs"});
        addClickListeners(new String[] {"lotnumber"});// 批号点击事件
        this.addItemClickListeners(new String[] {"advcontoolbarap"});
        // 辅助属性F7
        FlexEdit auxpty = (FlexEdit)this.getView().getControl("auxpty");
        if (null != auxpty) {
            auxpty.registerBeforeF7SelectListener(this);
        }
    }

    /**
     * Any operation key containing "matchingruleout" is routed to the matching helper before the
     * switch is reached, so such keys never hit the unaudit check.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if (opKey.contains("matchingruleout")) {
            this.doMatchingRuleOut(opKey);
        } else {
            switch (opKey) {
                case "unaudit":
                    this.closeStatusValidate(args, opKey);
                default:
                    // do nothing
                    break;
            }
        }

    }

    /**
     * The loading mask is hidden in finally so it is removed even when the matching helper throws.
     */
    private void doMatchingRuleOut(String opKey) {
        IFormView view = this.getView();
        String formid = this.getModel().getDataEntityType().getName();
        log.info("matchingruleout new");
        try {
            this.matchingRuleOutNew(view, formid, "billentry", opKey);
        } finally {
            view.hideLoading();
        }
    }

    /**
     * Works only on the rows selected in the grid; with no selection it shows a tip and returns
     * without calling the helper.
     */
    private void matchingRuleOutNew(IFormView view, String formid, String entry, String operateKey) {
        EntryGrid control = (EntryGrid)this.getControl(entry);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11", "scmc-im-formplugin"));
            return;
        }
        // The helper takes a List, so the int array of selected indexes is boxed one by one,
        // keeping grid order.
        List<Integer> selectRowList = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            selectRowList.add(selectRows[i]);
        }
        MatchingRuleOutNewHelper.execMatchingFromView(this, formid, entry, operateKey, view, selectRowList);
    }

    /**
     * 已关闭状态的单据不允许反审核 <br>
     * 
     * @param args
     */
    private void closeStatusValidate(BeforeDoOperationEventArgs args, String opKey) {
        // Only status "D" blocks the operation; any other status lets it continue untouched.
        String billStatus = (String)this.getModel().getValue("billstatus");
        if ("D".equals(billStatus)) {
            String billNo = (String)this.getModel().getValue("billno");
            String msg = "";
            if ("unaudit".equals(opKey)) {
                msg = String
                    .format(
                        ResManager.loadKDString("单据“%s”当前单据状态不允许反审核，只有单据状态为已审核时才允许反审核。",
                            "MaterialReqBillPlugin_21", "scmc-im-formplugin"),
                        billNo);
            } else {
                msg = String.format(
                    ResManager.loadKDString("%s单据状态为已关闭，无法修改。", "MaterialReqBillPlugin_20", "scmc-im-formplugin"),
                    billNo);
            }
            // The error is shown first and the operation is then cancelled through args, so the
            // user sees why nothing happened.
            ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null,
                this);
            args.setCancel(true);
        }
    }

    /**
     * Order matters: initBizType must run before afterCreateNewDetailData, because
     * initNewEntryLineType reads biztype from the model and returns early when it is empty.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        this.initBizType();
        this.initCurrency();
        this.applyUserInit();
        this.afterCreateNewDetailData(model);
    }

    /**
     * Runs for every row the grid binds, inside a trace span that try-with-resources closes even
     * if setEntryRowEnable throws.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "entryGridBindData")) {
            List<RowDataEntity> entities = e.getRows();
            entities.forEach(
                entry -> this.setEntryRowEnable(entry.getDataEntity(), entry.getRowIndex(), this.getView()));
        }
    }

    /**
     * Rules for header, toolbar and rows depend on bill status, so they are reapplied after every
     * bind.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleEnable();
    }

    /**
     * Loaded and copied bills both go through initMaterialName so rows with a material but a blank
     * name get filled.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.initMaterialName();
    }

    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.initMaterialName();
    }

    /**
     * 当前单据中物料字段有值，物料名称为空，则将物料基本信息中的名称带入单据中的物料名称 <br>
     */
    private void initMaterialName() {
        // For each row with a material but an empty name, the name is copied from the material's
        // masterid and the name field is enabled only for disposable materials; rows whose
        // material has no masterid are skipped.
        DynamicObjectCollection entrys = getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject materialInvInfo = (DynamicObject)entry.getDynamicObject("material");
            String materialname = entry.getString("materialname");
            // Rows already holding a name are left as they are, so a name typed by the user is
            // never overwritten.
            if (materialInvInfo != null && materialname.equals("")) {
                DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                if (material == null) {
                    continue;
                }
                boolean isdisposable = material.getBoolean("isdisposable");// 查看一次性物料
                // 物料基本资料 的 物料名称
                this.getModel().setValue("materialname", material.getString("name"), i);
                // Disposable materials keep the name editable; other materials lock it to the
                // copied master name.
                this.getView().setEnable(Boolean.valueOf(isdisposable), i, new String[] {"materialname"});
            }
        }
    }

    /**
     * The callback id picks the dialog; for the two clear dialogs the custom value is a JSON map
     * built when the dialog was opened, and a blank value ends the callback with nothing changed.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        String formId = this.getModel().getDataEntityType().getName();
        switch (callBackId) {
            case "cb_matchruleout_new":
                MatchingRuleOutNewHelper.confirmCallBack(this.getView(), e);
                break;
            case "clearSupplierOrEntry":
                String customValue = (String)e.getCustomVaule();
                if (StringUtils.isBlank(customValue)) {
                    return;
                }
                // Keys read from this map are clearSupplier, clearEntryIndexList, newBizDomain,
                // oldBizTypeId, rowIndex and oldLineTypeId.
                Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
                // On Yes the steps run in this order: rows are deleted and, if none remain, a
                // blank one is created before dealWithOwnerType writes values at row index 0.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.dealWithSupplier(confirmInfo);// 货主处理，按需清空货主
                    this.dealWithMaterial(confirmInfo);// 分录处理，删除需清空的分录行
                    this.dealWithOwnerType(confirmInfo, formId);// 货主类型处理，设为供应商
                } else {
                    // On any answer other than Yes the old business type is put back without
                    // firing a change event, so the change handlers do not rerun.
                    Object oldBizTypeId = confirmInfo.get("oldBizTypeId");
                    this.setValue("biztype", oldBizTypeId, false);
                }
                break;
            case "clearMaterial":
                customValue = (String)e.getCustomVaule();
                if (StringUtils.isBlank(customValue)) {
                    return;
                }
                confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
                if (MessageBoxResult.Yes.equals(result)) {
                    // Clearing material fires the change event so dependent fields react, while
                    // the name is cleared silently and then re-enabled for typing.
                    int rowIndex = (int)confirmInfo.get("rowIndex");
                    // 恢复物料名称状态
                    this.setValue("material", null, rowIndex, true);
                    this.setValue("materialname", null, rowIndex, false);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"materialname"});
                } else {
                    Object oldLineTypeId = confirmInfo.get("oldLineTypeId");
                    this.setValue("linetype", oldLineTypeId, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only rows added to billentry are touched: configuration code and name start locked until a
     * material is chosen, and each row gets the cached default line type.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();// 返回分录行的索引位置
                // 设置 配置属性编码、物料名称不可编辑
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"configuredcode", "materialname"});
                this.initNewEntryLineType(rowIndex);
                this.getView().updateView("linetype", rowIndex);// 更新分录的行类型
            }
        }
    }

    /**
     * Runs for the rows a new bill starts with; rows added later get their line type in
     * afterAddRow.
     */
    private void afterCreateNewDetailData(IDataModel bill) {
        DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection)bill.getValue("billentry");
        int entrySize = InvBillEntryList.size();

        for (int i = 0; i < entrySize; i++) {
            this.initNewEntryLineType(i);
        }
    }

    /**
     * Leaves biztype untouched when no business type can be found for the bill type.
     */
    private void initBizType() {
        IDataModel bill = this.getModel();
        DynamicObject bizType = this.getBizTypeByBillType();
        if (bizType != null) {
            bill.setValue("biztype", bizType.getLong("id"));
        }
    }

    /**
     * With no header business type the row's line type stays empty.
     */
    private void initNewEntryLineType(int rowIndex) {
        this.bizType = (DynamicObject)this.getModel().getValue("biztype");
        if (this.bizType == null) {
            return;
        } else {
            // The default line type is looked up per business type and reused for later rows
            // while the business type on the header stays the same.
            Long bizTypeId = this.bizType.getLong("id");
            // For example, with business type 100 the first row triggers one lookup and later rows
            // reuse it; switching the header to 200 makes the next row look up again.
            if (this.lineType == null || !bizTypeId.equals(this.lineTypeBizTypeId)) {
                this.lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
                this.lineTypeBizTypeId = bizTypeId;
            }

            // The value is written between beginInit and endInit, in the model's init mode, not as
            // an ordinary user edit.
            this.getModel().beginInit();
            this.getModel().setValue("linetype", this.lineType, rowIndex);
            this.getModel().endInit();
        }
    }

    private DynamicObject getBizType() {
        String formId = this.getModel().getDataEntityType().getName();
        if (this.bizType == null) {
            List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID(formId);
            if (!bizTypes.isEmpty()) {
                Object value = this.getModel().getValue("billtype");
                DynamicObject type = value == null ? null : BizTypeHelper.getBillType(formId, bizTypes, (DynamicObject)value);
                this.bizType = type == null ? (DynamicObject)bizTypes.get(0) : type;
            }
        }

        return this.bizType;
    }

    /**
     * Looks up by bill type only when nothing is cached yet; a null bill type gives null, and a
     * cached value is returned without a new lookup.
     */
    private DynamicObject getBizTypeByBillType() {
        String formId = this.getModel().getDataEntityType().getName();
        if (this.bizType == null) {
            Object value = this.getModel().getValue("billtype");
            this.bizType = value == null ? null : BizTypeHelper.getBizTypeByBillType(formId, (DynamicObject)value);
        }

        return this.bizType;
    }

    /**
     * An empty map means no dialog data, so no rows are removed.
     */
    private void dealWithMaterial(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        } else {
            IDataModel model = this.getModel();
            // Indexes arrive as a list and are copied to an int array because deleteEntryRows
            // takes one; the list must be present in the map.
            List<Integer> clearEntryIndexList = (List)confirmInfo.get("clearEntryIndexList");
            if (clearEntryIndexList.size() != 0) {
                int[] clearEntryIndex = new int[clearEntryIndexList.size()];

                for (int i = 0; i < clearEntryIndexList.size(); ++i) {
                    clearEntryIndex[i] = (Integer)clearEntryIndexList.get(i);
                }

                // All listed rows go in one call. For example, with rows 0, 1 and 2 and indexes
                // [0, 2], one row is left and nothing is added.
                model.deleteEntryRows("billentry", clearEntryIndex);
                int rowCount = model.getEntryRowCount("billentry");
                // If every row was deleted a blank row is created, so the entry is never left
                // empty after this step.
                if (rowCount == 0) {
                    model.createNewEntryRow("billentry");
                }
            }

        }
    }

    /**
     * Acts only when the new business domain is "6"; other values and other forms change nothing.
     */
    private void dealWithOwnerType(Map<Object, Object> confirmInfo, String formId) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        Object domain = confirmInfo.get("newBizDomain");
        // For the transfer apply form the row 0 owner types and inventory type are set, the latter
        // to the bd_invtype record with number "113"; the material request form only sets the
        // header supply owner type.
        if ("im_transapply".equals(formId) && "6".equals(domain)) {
            DynamicObject VMIInvType = BusinessDataServiceHelper.loadSingleFromCache("bd_invtype", "number",
                new QFilter("number", "=", "113").toArray());
            this.getModel().setValue("ownertype", "bd_supplier", 0);
            this.getModel().setValue("inownertype", "bos_org", 0);
            this.getModel().setValue("invtype", VMIInvType, 0);
        } else if ("im_materialreqbill".equals(formId) && "6".equals(domain)) {
            this.getModel().setValue("supplyownertype", "bd_supplier");
        }
    }

    /**
     * A missing clearSupplier key counts as false, so the supply owner is kept.
     */
    private void dealWithSupplier(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        boolean clearSupplier = false;
        Object clear = confirmInfo.get("clearSupplier");
        if (null != clear) {
            clearSupplier = (boolean)clear;
        }
        if (clearSupplier) {
            this.getModel().setValue("supplyowner", null);// 货主信息清空
        }
    }

    /**
     * Status "D" hides split row and the edit toolbar and disables audit; "A" also refreshes
     * header and row editability and hides the close button; every status other than "D" shows the
     * toolbar and enables audit.
     */
    protected void handleEnable() {
        if ("D".equals(this.getBill().getString("billstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"splitrow"});
            this.handleEnableAndVisible(false);
        } else {
            if ("A".equals(this.getBill().getString("billstatus"))) {
                this.setHeadEnable();
                this.setEntryEnable();
                this.getView().setVisible(Boolean.TRUE, new String[] {"splitrow"});

                // 隐藏关闭按钮
                String entityId = this.getView().getEntityId();
                // The close button key differs by form, so the entity id picks which one to hide.
                String closeBtn = "im_materialreqbill".equals(entityId) ? "bar_closed" : "bar_closestatus";
                this.getView().setVisible(Boolean.FALSE, new String[] {closeBtn});
            }
            this.handleEnableAndVisible(true);
        }

    }

    protected void setHeadEnable() {
        setEnable4IsDraw(this.isDraw());
    }

    /**
     * Runs the same per-row rules as grid binding over the bill's current rows; an empty or
     * missing entry does nothing.
     */
    protected void setEntryEnable() {
        DynamicObject localBill = this.getBill(true);
        DynamicObjectCollection billEntrys = localBill.getDynamicObjectCollection("billentry");
        IFormView view = this.getView();
        if (null != billEntrys && billEntrys.size() != 0) {
            for (int i = 0; i < billEntrys.size(); i++) {
                DynamicObject billEntry = (DynamicObject)billEntrys.get(i);
                setEntryRowEnable(billEntry, i, view);
            }

        }
    }

    /**
     * One flag shows or hides the delete, save, submit and more buttons and enables or disables
     * audit together.
     */
    private void handleEnableAndVisible(Boolean enableAndVisible) {
        this.getView().setVisible(enableAndVisible,
            new String[] {"bar_del", "bar_save", "bar_submit", "bar_submitandnew", "bar_more"});
        this.getView().setEnable(enableAndVisible, new String[] {"bar_audit"});
    }

    /**
     * Later steps can narrow what earlier ones allow. Configuration code and name are first
     * enabled when a material exists; configuration code then stays enabled only when
     * configproperties is "2", and name only when the material is disposable. The draw rule runs
     * last, so it wins over the rest.
     */
    private void setEntryRowEnable(DynamicObject entry, int rowIndex, IFormView view) {

        // 物料分录
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        // 有物料时 配置属性编码、物料名称可以编辑
        this.getView().setEnable(Boolean.valueOf(materialInvInfo != null), rowIndex,
            new String[] {"configuredcode", "materialname"});
        if (materialInvInfo != null) {
            DynamicObject material = materialInvInfo.getDynamicObject("masterid");
            if (material == null) {
                // A row material without a masterid is treated as an error: a business exception
                // is thrown and the rest of this row is not processed.
                String materialErrorMsg =
                    CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV());
                throw new KDBizException(materialErrorMsg);
            }
            // 物料配置属性为"2"时配置属性编码可编辑
            this.getView().setEnable(Boolean.valueOf("2".equals(material.get("configproperties"))), rowIndex,
                new String[] {"configuredcode"});

            // Lot, secondary quantity, auxiliary property, date and serial fields each follow one
            // flag on the material or its inventory info.
            boolean isdisposable = material.getBoolean("isdisposable");// 查看一次性物料
            if (!isdisposable) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"materialname"});
            }

            // 批号
            Boolean enablelot = materialInvInfo.getBoolean("enablelot");
            view.setEnable(enablelot, rowIndex, new String[] {"lotnumber"});
            view.setEnable(enablelot, rowIndex, new String[] {"lot"});

            // 物料设置了辅助单位时，第二单位数量可编辑
            DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
            // Second-unit quantity is editable only when the material has an auxiliary unit set.
            Boolean isUseAuxptyUnit = auxptyUnit != null;
            view.setEnable(isUseAuxptyUnit, rowIndex, new String[] {"qtyunit2nd"});
            // 物料的启用辅助属性时，辅助属性可以编辑
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            view.setEnable(Boolean.valueOf(isUseAuxpty), rowIndex, new String[] {"auxpty"});

            // 生产日期与失效日期的可编辑性由物料的“保质期管理”状态决定:物料的“保质期管理”状态为启用时可编辑
            boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
            view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, new String[] {"producedate"});
            view.setEnable(Boolean.valueOf(isEnableShelfLife), rowIndex, new String[] {"expirydate"});

            // 物料的序列号控制不为“不启用”时，可编辑
            boolean enableSerialNum = SerialNumberHelper.isEnableSerial(materialInvInfo);
            view.setEnable(Boolean.valueOf(enableSerialNum), rowIndex, new String[] {"serialnumber"});
        } else {
            // 无物料 设置 配置属性编码不可编辑
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"configuredcode"});
        }

        // 仓库
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        // Location can be edited only when a warehouse is set and has locations enabled; with no
        // warehouse it is locked.
        if (warehouse != null) {
            boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
            view.setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[] {"location"});
        } else {
            view.setEnable(Boolean.FALSE, rowIndex, new String[] {"location"});
        }
        // Subclass hook for extra row rules; it runs before the draw rule so that rule still has
        // the final word.
        setEntryOtherEnable(entry, rowIndex);
        // isDraw is worked out again for every row, since it reads the first row's links.
        setEntryRowEnable4IsDraw(rowIndex, this.isDraw());
    }

    /**
     * 单据由其他单据下推生成时该设置才会生效
     * 
     * @param isDraw
     */
    protected void setEnable4IsDraw(boolean isDraw) {
        // Only disables adding rows; when false nothing is re-enabled here.
        if (isDraw) {
            IFormView view = this.getView();
            view.setEnable(Boolean.FALSE, new String[] {"addrow"});// 添加行
        }
    }

    /**
     * 单据由其他单据下推生成时该设置才会生效
     * 
     * @param index
     * @param isDraw
     */
    protected void setEntryRowEnable4IsDraw(int index, boolean isDraw) {
        // Locks unit, line type, name, configuration code and track number on the row when the
        // bill was drawn from another; when false, earlier settings stand.
        if (isDraw) {
            IFormView view = this.getView();
            view.setEnable(Boolean.FALSE, index, new String[] {"unit", "linetype", "materialname"
                , "configuredcode", "tracknumber"});// 单位、行类型、物料名称、配置属性编码、跟踪号
        }
    }

    /**
     * Empty by default; subclasses add row editability rules here.
     */
    protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {}

    protected DynamicObject getBill() {
        return this.getBill(false);
    }

    /**
     * The first call fixes the cached entity: later calls return the same object whatever hasEntry
     * they pass.
     */
    protected DynamicObject getBill(boolean hasEntry) {
        if (this.bill == null) {
            this.bill = this.getModel().getDataEntity(hasEntry);
        }

        return this.bill;
    }

    /**
     * Settlement currency is cleared when there is no organization or no currency table for it;
     * otherwise it takes baseCurrencyID.
     */
    private void initCurrency() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("settlecurrency", null);
        } else {
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
            if (map == null) {
                this.getModel().setValue("settlecurrency", null);
            } else {
                this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
            }

        }
    }

    /**
     * DataChangeHelper's thread-local flag can mute change handling: an explicit false skips it,
     * while null or true lets it run.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // A new ImApplyBillPropChanged is built for every change, so it holds no state between
        // events.
        Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal.booleanValue()) {
            return;
        }
        ImApplyBillPropChanged changer = new ImApplyBillPropChanged(this.getView(), this);
        changer.propertyChanged(e);
    }

    /**
     * Every F7 key on the transfer apply form except applyuser uses the transfer listener;
     * applyuser and all keys on other forms use the apply bill listener.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String formId = this.getModel().getDataEntityType().getName();
        BeforeF7SelectListener selector = null;
        String key = e.getProperty().getName();
        if ("im_transapply".equals(formId) && !"applyuser".equals(key)) {
            selector = new TransBillCommonBeforeF7SelectListener(this.getView());
        } else {
            selector = new ApplyBillBeforeF7SelectListener(this.getView());
        }
        selector.beforeF7Select(e);
    }

    /**
     * Unaudit and unsubmit recompute editability because the status has changed; a successful
     * modify on a form opened for edit switches a BillView to edit status.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        String operateKey = e.getOperateKey();
        String billForm = this.getModel().getDataEntityType().getName();
        switch (operateKey) {
            case "unaudit":
            case "unsubmit":
                handleEnable();
                break;
            case "modify":
                if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                    FormShowParameter fps = this.getView().getFormShowParameter();
                    if (fps.getStatus() == OperationStatus.EDIT && this.getView() instanceof BillView) {
                        ((BillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    }
                }
                break;
            case "submit": {
                boolean isSuccess = operationResult.isSuccess();
                // Only a failed submit on a listed form redraws the entry grid; a successful
                // submit changes nothing here.
                if (!isSuccess && REFRESH_PROFITCENTERBILL.contains(billForm)) {
                    this.getView().updateView("billentry");
                }
                break;
            }
            case "scmcavbinvquery":
            case "inscmcavbinvquery":
                InvAvbQtyQueryHelper.setAvbQtyInfo(this.getView());
                break;
            case "batchfillentry":
                FillBatchHelper.afterBatchFillEntry(this.getView(), this);
                break;
        }
    }

    /**
     * Only the fillbatch item is handled; other keys only get the parent's handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fillbatch":
                // 批量填充
                FillBatchHelper.batchFill(getView());
                break;
        }
    }

    /**
     * Lets the batch-fill helper decide which rows a batch fill applies to before it runs.
     */
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        FillBatchHelper.batchSetPredicate(this.getView(), e);
    }

    /**
     * 设置字段值，这是一个工具方法，委托给{@link DataChangeHelper#setValue(IDataModel, String, Object, boolean)}来实现
     * 
     * @param key 字段键值
     * @param value 字段新值
     * @param isTriggerChangeEvent 是否触发change事件
     */
    public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
        // isTriggerChangeEvent decides whether the change handlers fire; confirmCallBack passes
        // false to restore an old value without effects.
        DataChangeHelper.setValue(this.getModel(), key, value, isTriggerChangeEvent);
    }

    /**
     * @see #setValue(String, Object, boolean)
     */
    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
    }

    /**
     * 判断单据是否由other单据下推生成，涉及到单据禁用行为根据这里判断
     * 
     * @return
     */
    protected final boolean isDraw() {
        // Only the first row's link collection is checked: a bill counts as drawn when that row
        // has at least one link; no rows means not drawn.
        DynamicObject bill = this.getBill(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(this.getEntryName());
        // Entry and link collection names come from overridable getters, so subclasses with other
        // entry keys can reuse this check.
        if (entrys != null && entrys.size() != 0) {
            DynamicObjectCollection linkColl =
                ((DynamicObject)entrys.get(0)).getDynamicObjectCollection(this.getEntryLinkName());
            if (linkColl != null && linkColl.size() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected String getEntryLinkName() {
        return "billentry_lk";
    }

    protected String getEntryName() {
        return "billentry";
    }

    /**
     * 描述：导入数据后触发，仅处理来自WebApi的数据：初始化币别、创建类型及其他默认值。
     *
     * @param e 数据导入实体
     */

    public void afterImportData(ImportDataEventArgs e) {
        // The model is cast to BillModel, so this assumes the plugin runs on a bill model.
        IDataModel bill = this.getModel();
        BillModel billModel = (BillModel)bill;
        boolean isFromWebApi = billModel.isFromWebApi();
        if (!isFromWebApi) {
            return;
        }
        DynamicObject org = (DynamicObject)bill.getValue("org");
        if (org == null) {
            return;
        }
        /* 默认 本位币 和 创建类型 */
        // 初始化币别
        this.initCurrency();
        // 初始化创建类型
        String createType = (String)this.getModel().getValue("billcretype");
        // A creation type of "0" is replaced by "3"; any other value is kept.
        if ("0".equals(createType)) {
            this.getModel().setValue("billcretype", "3");
        }
        // Remaining defaults are filled from the source data, with materials cached in
        // materialCacheMap.
        InvBillHelper.handleDefaultValueAfterImport(bill, e.getSourceData(), this.materialCacheMap);
    }

    /**
     * Only lotnumber is registered for clicks, so that is the only key acted on.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "lotnumber":// 选择批号
                this.openPageSelectLotMainfile(key);
                break;
        }
    }

    /**
     * Opens the lot list for the current billentry row, passing the field path
     * billentry.lotnumber; the answer returns through closedCallBack as msmod_selectlot.
     */
    private void openPageSelectLotMainfile(String fieldKey) {
        IDataModel model = this.getModel();
        DynamicObject bill = (DynamicObject)model.getDataEntity();
        // Uses the row that is current when clicked; closedSelectedLot reads the current row again
        // when the list closes.
        int rowIndex = model.getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = (DynamicObject)model.getEntryRowEntity("billentry", rowIndex);
        String lotnumField = "billentry" + "." + fieldKey;
        LotMainFileHelper.showPageLotMainfileList(this, getView(), bill, selectEntry, lotnumField);
    }

    /**
     * Only the lot selection action is handled; other action ids get the parent's handling.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "msmod_selectlot":
                this.closedSelectedLot(e);
                break;
        }

    }

    /**
     * Anything other than a Map, such as null when the list is closed without choosing, leaves the
     * row unchanged.
     */
    private void closedSelectedLot(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // The returned map names both target fields, so the number and id are written to whichever
        // fields the lot page reports, on the current row.
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("billentry");
            Map<String, Object> lotAttr = (Map<String, Object>)returnData;
            String lotidfield = (String)lotAttr.get("lotidfield");
            String lotnumfield = (String)lotAttr.get("lotnumfield");
            model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * The draw item is cancelled with a tip when no applying organization is set.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if (DRAW.equals(key)) {
            Object org = this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择申请组织。", "ImApplyBillEditPlugin_1", "scmc-im-formplugin"));
                evt.setCancel(true);
            }
        } else if ("fillbatch".equals(key)) {
            // The item key is cached as batchBtn before the cancel check, so it is stored even if
            // the helper then cancels the batch fill.
            IPageCache pageCache = this.getView().getPageCache();
            // 将批量填充按钮标识缓存至页面缓存
            pageCache.put("batchBtn", key);
            // 判断是否取消批量填充
            FillBatchHelper.checkCancelBeforeBatchFill(this.getView(), evt);
        }

    }

    /**
     * 删除data行之前触发 清除当前行的匹配信息
     * 
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Match info for each row is cleared from the page cache before the rows are removed,
        // while the indexes still refer to them.
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, this.getView(), "billentry");
        }
    }

    /**
     * With no organization the applicant and department are left as they are; otherwise the
     * current user becomes applicant and the department is the first id from
     * getUserDeptAndOrgDeptUnion, or null if the list is empty.
     */
    protected void applyUserInit() {
        DynamicObject applyOrg = (DynamicObject)this.getModel().getValue("org");
        if (applyOrg == null) {
            return;
        }
        // The user record is loaded through the cache by id so its department entries are there to
        // read.
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {qFilter});
        List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrg);
        this.getModel().setValue("applyuser", user);
        // Index 0 holds a main-job department whenever the user has one; otherwise a part-time one
        // or nothing.
        if (CollectionUtils.isNotEmpty(union)) {
            this.getModel().setValue("applydept", union.get(0));
        } else {
            this.getModel().setValue("applydept", null);
        }
    }

    /**
     * Rows without a department are skipped. Part-time departments are appended and main-job ones
     * inserted at the front, so for rows A main, B part, C main the list is C, A, B.
     */
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, DynamicObject applyOrg) {
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<Long> deptId = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            Boolean isPartJob = dept.getBoolean("ispartjob");
            DynamicObject dpt = (DynamicObject)dept.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");
            // getBoolean returns a boxed value here, so it is unboxed for this test.
            if (isPartJob) {
                deptId.add(id);
            } else {
                deptId.add(0, id);
            }
        }
        return deptId;
    }
}
