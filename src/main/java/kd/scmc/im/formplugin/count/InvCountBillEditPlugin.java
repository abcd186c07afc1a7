/*
 * Drives the edit page of an inventory count bill: it reacts to platform form events (initialize,
 * listener registration, data binding, property changes, row add and delete, import, toolbar and
 * field clicks, dialog close callbacks) by reading and writing the bill model and toggling view
 * state. Property changes and F7 filtering go to InvCountBillPropChanged and
 * InvCountBillBeforeF7Select, built fresh on each event. Toolbar actions open modal forms for
 * count adjustment, serial-number entry and lot selection. Their close callbacks, routed by action
 * id, write results back into billentry rows and their subentryentity serial rows and recompute
 * gain and loss quantities. Across calls the plugin keeps a cached bill data entity and a cache of
 * unit conversion rates.
 */
package kd.scmc.im.formplugin.count;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.consts.SnCountEntryModel;
import kd.scmc.im.consts.SnCountParamModel;
import kd.scmc.im.consts.SnCountSubEntryModel;
import kd.scmc.im.enums.InvCountInfoSourceEnum;
import kd.scmc.im.utils.FormUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Description: 盘点单据编辑插件
 * 1.盘点单据界面
 *
 * </p>
 *
 */
@SdkDeprecated
public class InvCountBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
        ItemClickListener, ClickListener, RowClickEventListener, EntryGridBindDataListener {

    /**
     * Used when the serial-number callback throws and when a unit conversion rate cannot be found.
     */
    private static final Log log = LogFactory.getLog(InvCountBillEditPlugin.class);
    // 聚合字段的属性名
    private static final String[] aggreProps = new String[]{"id", "seq", "material1", "auxpty1", "warehouse1", "location1", "lotnum1", "sn", "countstatus", "srctype", "entrseq", "material1_id", "auxpty1_id", "warehouse1_id", "location1_id"};
    /**
     * Filled lazily by getBill on first use and then reused for the plugin's lifetime.
     */
    private DynamicObject bill;
    private Set<String> allEntryField = null;
    /**
     * Registered as an item on TOP_PANEL, and itemClick sends it to the lot main-file handling.
     */
    private static final String BARITEM_GENERATE_LOT = "generatelot";// 生成批号

    private static final List<String> listEnableFields = Arrays.asList("qty", "checkqty",
            "entrycomment");// 可编辑字段

    /**
     * Disabled in entryGridBindData on every bound row whose sourceflag matches
     * InvCountInfoSourceEnum.CREATE, so those rows keep quantities and comments editable but not
     * their inventory dimensions or book and gain/loss figures.
     */
    private static final List<String> listDisableFieldsOnCreate = Arrays.asList("material", "materialname",
            "model", "auxpty", "lotnumber",
            "producedate", "expirydate", "unit",
            "qtyacc", "adjustqty", "gainqty", "lossqty",
            "baseunit", "baseqty", "checkbaseqty", "baseqtyacc", "adjustbaseqty", "basegainqty", "baselossqty",
            "unit2nd", "qty2ndacc", "adjustqtyunit2nd",
            "gainqty2nd", "lossqty2nd", "warehouse", "location",
            "invtype", "invstatus", "ownertype", "owner", "keepertype", "keeper",
            "tracknumber", "project", "configuredcode", "projectname", "wbs", "invaccid");

    /**
     * Fields that resetEntryData copies from the saved bill back onto model rows after a Web API
     * import, so imported rows keep the persisted dimension, unit and book or adjustment values.
     */
    protected final static List<String> removeList = Arrays.asList("ownertype", "keepertype", "material", "auxpty", "lotnumber", "producedate", "expirydate",
            "unit", "baseunit", "unit2nd", "warehouse", "location", "invtype", "invstatus", "owner", "keeper", "project", "wbs", "qtyacc", "adjustqty",
            "baseqtyacc", "adjustbaseqty", "qty2ndacc", "adjustqtyunit2nd");

    /**
     * Toolbar whose item clicks are registered; only the generate-lot item is added from here.
     */
    private static final String TOP_PANEL = "advcontoolbarap2";    // 下拉栏
    private static final String ADJUST = "adjust";    // 盘点调整
    private static final String CLEARADJUSTQTY = "clearadjustqty";    // 清空调整数

    /**
     * Conversion cache keyed "materialId_unitId_baseUnitId". Each value is a single-entry map from
     * numerator to denominator. A rate is stored only when its numerator is non-zero, so the later
     * division never divides by zero. Keys that found no rate are queried again on the next serial
     * callback.
     */
    private Map<String, Map<Integer, Integer>> unitRateConv = new HashMap<>();

    @Override
    public void initialize() {
        // Attaches this plugin as the bind listener of billentry when the grid exists, so
        // entryGridBindData runs as rows are bound.
        super.initialize();
        EntryGrid entryGrid = this.getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The F7 fields listed here all route into beforeF7Select; the toolbar item goes to
        // itemClick and a click on lotnumber goes to click.
        super.registerListener(e);
        // ①注册F7控件的事件监听
        FormUtils.addF7Listener(this, new String[]{"material", "unit", "operatorgroup", "operator", "dept",
                "owner", "warehouse", "location", "checker", "checker2nd", "lot", "configuredcode", "tracknumber",
                "wbs"});

        // 增加工具界面按钮的事件监听
        this.addItemClickListeners(TOP_PANEL, BARITEM_GENERATE_LOT);
        // 批号字段点击事件监听
        this.addClickListeners("lotnumber");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A new helper is made per event and bound to the current view, so no filter state carries
        // over between selections.
        InvCountBillBeforeF7Select f7Select = new InvCountBillBeforeF7Select(this.getView());
        f7Select.beforeF7Select(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handling runs first, then the count-specific reaction to the changed field.
        super.propertyChanged(e);
        InvCountBillPropChanged propChanged = new InvCountBillPropChanged(this.getView(), this);
        propChanged.propertyChanged(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Registers the grid bind listener again before every data bind.
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getControl("billentry");
        entryGrid.addDataBindListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // operatorgroup is locked on every bind, whatever the bill state.
        this.getView().setEnable(false, "operatorgroup");
        this.setChecker2ndVisible();
        this.setEnableSnCount();
        IDataModel bill = this.getModel();
        String billcretype = (String) bill.getValue("billcretype");
        // Only bills with creation type "1" get their row dimensions locked. afterAddRow and
        // afterDeleteRow set the type to "0", so after a manual row edit the next bind leaves
        // those fields editable.
        if (!billcretype.equals("1")) {
            return;
        } else {
            this.setFieldEnable();
        }
    }

    private void setFieldEnable() {
        // Locks the dimension and unit fields on every billentry row, including lot, but leaves
        // quantity fields editable.
        int rowCount = this.getModel().getEntryRowCount("billentry");

        IFormView view = this.getView();
        for (int i = 0; i < rowCount; i++) {
            view.setEnable(false, i, new String[] { "ownertype", "keepertype", "material", "auxpty", "lotnumber", "producedate",
                    "expirydate", "unit", "baseunit", "unit2nd", "warehouse", "location", "invtype", "invstatus", "owner", "keeper", "project", "wbs","lot" });
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Only Web API imports are reworked; imports from other channels keep whatever values they
        // brought in.
        IDataModel bill = this.getModel();
        BillModel billModel = (BillModel) bill;
        boolean isFromWebApi = billModel.isFromWebApi();
        if (!isFromWebApi) {
            return;
        }
        this.resetImportData(billModel);

    }

    private void resetImportData(BillModel billModel) {
        // Loads the saved bill by the model's primary key and pairs saved and model rows by index.
        // Only the first min(saved, model) rows are reset from storage, and each surplus model row
        // is handed to handleNewImportEntry. Example: 3 saved rows and 5 model rows reset rows 0
        // to 2, and rows 3 and 4 are handled as new.
        Object id = billModel.getPKValue();
        DynamicObject invcountBill = BusinessDataServiceHelper.loadSingle(id, "im_invcountbill");
        DynamicObjectCollection loadEntrys = invcountBill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection modelEntrys = billModel.getEntryEntity("billentry");

        int resetEntrySize = loadEntrys.size() > modelEntrys.size() ? modelEntrys.size() : loadEntrys.size();

        for (int i = 0; i < resetEntrySize; i++) {
            DynamicObject loadEntryEntity = loadEntrys.get(i);
            DynamicObject modelEntry = modelEntrys.get(i);
            this.resetEntryData(modelEntry, loadEntryEntity);
        }

        if (modelEntrys.size() > loadEntrys.size()) {
            InvCountBillPropChanged propChanged = new InvCountBillPropChanged(this.getView(), this);
            for (int i = resetEntrySize; i < modelEntrys.size(); i++) {
                propChanged.handleNewImportEntry(i);
            }
        }

    }

    private void resetEntryData(DynamicObject modelEntry, DynamicObject loadEntry) {
        // Writes straight onto the row data entity rather than through the model, copying each
        // listed field exactly as it was loaded.
        for (String removeField : removeList) {
            modelEntry.set(removeField, loadEntry.get(removeField));
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        // Unknown item keys fall through and do nothing. The three serial keys share one dialog,
        // and the key itself is passed on as the load type and used to look up the dialog title.
        switch (itemKey) {
            case "queryinvcountscheme":
                this.queryInvCountScheme();
                break;
            case ADJUST:
                // 盘点调整
                this.handleInvCountAdjustLogic();
                break;
            case BARITEM_GENERATE_LOT:
                handleLotMainFileNumber(this, itemKey);
                break;
            case CLEARADJUSTQTY:
                clearAdjustQty();
                break;
            case "loadsn":
            case "addsn":
            case "importsn":
                showPageEnterSNNumber(this.getView(), itemKey);
                break;
        }
    }

    /**
     * 打开序列号录入界面
     *
     * @param view
     */
    private void showPageEnterSNNumber(IFormView view, String itemKey) {

        // Builds a SnCountParamModel with one entry model per billentry row, in row order. Rows
        // without a material or master material carry only id and seq. Serial sub-entries are
        // filled only for materials flagged enableserial. The result is serialized to JSON as the
        // "snParams" custom parameter of the modal im_invcountsn form, whose close callback goes
        // to handleCountSnClosedCallBack.
        IDataModel model = getModel();

        DynamicObject structureEntity = (DynamicObject) model.getDataEntity();
        DynamicObjectCollection billentrys = model.getEntryEntity("billentry");
        // The entry model is added before any skip checks, so the list lines up one-to-one with
        // the bill rows.
        List<SnCountEntryModel> snEntryModels = new ArrayList<>(16);
        // Non-aggregate sub-entry fields travel as otherProps, so the dialog can return them and
        // the callback can write them back.
        Set<String> addSnProps = getAddSnProps();

        boolean isShowSnPage = false;
        for (DynamicObject entry : billentrys) {

            int seq = entry.getInt("seq");
            SnCountEntryModel snEntryModel = SnCountEntryModel.create();
            snEntryModels.add(snEntryModel);
            long entryId = entry.getLong("id");
            snEntryModel.setEntryId(entryId);
            snEntryModel.setSeq(seq);

            DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            DynamicObject masterid = material.getDynamicObject("masterid");
            if (masterid == null) {
                continue;
            }

            boolean enableSerial = material.getBoolean("enableserial");
            snEntryModel.setEnableSn(enableSerial);
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            // Sends the larger of book base quantity and checked base quantity; for example
            // baseqty 5 and checkbaseqty 7 send 7.
            snEntryModel.setBaseQty(baseQty.max(entry.getBigDecimal("checkbaseqty")));
            // The material is identified by its master id, not by the row's material reference.
            snEntryModel.setMaterial(masterid.getLong("id"));

            if (!enableSerial) {
                continue;
            }
            // 到这一步 启用序列号管理
            isShowSnPage = true;
            // Dimension ids let the dialog match serials to this row's auxiliary property,
            // warehouse, location and lot.
            snEntryModel.setAuxpty(entry.getLong("auxpty_id"));
            snEntryModel.setWarehouse(entry.getLong("warehouse_id"));
            snEntryModel.setLocation(entry.getLong("location_id"));
            snEntryModel.setLotNum(entry.getString("lotnumber"));


            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

            // 1-based position of each sub row under its parent. The callback turns it into the
            // index subEntrSeq - 1 when it writes count status back, so source rows must stay in
            // their original positions while the dialog is open.
            int subSeq = 1;
            for (DynamicObject subEntry : subEntrys) {
                String srctype = subEntry.getString("srctype");

                SnCountSubEntryModel snEntryModelSub = SnCountSubEntryModel.create();

                snEntryModelSub.setEntrSeq(seq);
                snEntryModelSub.setSubEntrSeq(subSeq);
                long subEntryId = subEntry.getLong("id");
                snEntryModelSub.setSubEntryId(subEntryId);
                snEntryModelSub.setSn(subEntry.getString("sn"));
                snEntryModelSub.setCountStatus(subEntry.getString("countstatus"));
                snEntryModelSub.setSrcType(srctype);
                if (!addSnProps.isEmpty()) {
                    Map<String, Object> otherProps = snEntryModelSub.getOtherProps();
                    for (String otherProp : addSnProps) {
                        Object otherObj = subEntry.get(otherProp);
                        if (otherObj instanceof DynamicObject) {
                            otherProps.put(otherProp, ((DynamicObject) otherObj).getPkValue());
                        } else {
                            otherProps.put(otherProp, otherObj);
                        }
                    }
                }


                subSeq++;
                // srctype "0" marks source serials, which the callback updates in place. Any other
                // srctype is a new serial, and those rows are deleted and rebuilt on return.
                if ("0".equals(srctype)) {
                    snEntryModel.addSrcSnSubEntry(snEntryModelSub);
                } else {
                    snEntryModel.addNewSnSubEntry(snEntryModelSub);
                }
            }

        }

        // If no row has a serial-enabled material, the user gets a tip and no dialog opens.
        if (!isShowSnPage) {
            getView().showTipNotification(ResManager.loadKDString("不存在任何启用序列号管理的物料，无法处理序列号。", "IM-W-283213",
                    "scmc-im-formplugin", new Object[0]));
            return;
        }


        SnCountParamModel snParams = SnCountParamModel.create();
        snParams.setLoadType(itemKey);
        snParams.setSnEntrys(snEntryModels);

        // 界面标题
        String title = getTitle(itemKey);

        // Modal form whose close callback id matches the case handled in closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(title);
        formShowParameter.setFormId("im_invcountsn");
        formShowParameter.setCustomParam("snParams", SerializationUtils.toJsonString(snParams));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "im_invcountsn"));
        view.showForm(formShowParameter);

    }

    private String getTitle(String itemKey) {
        // Reads the runtime form metadata of this bill's form, takes the first control keyed
        // tbmain as a toolbar, and within its sntool bar item finds the dropdown entry whose key
        // equals itemKey. It returns that entry's localized title. The result is null when there
        // is no tbmain or no matching entry, and a later match overwrites an earlier one.
        MainEntityType entityType = this.getModel().getDataEntityType();
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> tbmains = formMetadata.getItems().stream()
                .filter(v -> v.getKey().equals("tbmain")).collect(Collectors.toList());
        if (tbmains.isEmpty()) {
            return null;
        }
        ToolbarAp toolbarAp = (ToolbarAp) tbmains.get(0);
        String title = null;
        for (ControlAp<?> item : toolbarAp.getItems()) {
            if (item.getKey().equals("sntool")) {
                List<DropdownItem> dropDownItems = ((BarItemAp) item).getDropdownItems();
                if (dropDownItems != null) {
                    for (DropdownItem dropdownItem : dropDownItems) {
                        if (dropdownItem.getKey().equals(itemKey)) {
                            title = dropdownItem.getTitle().getLocaleValue();
                        }
                    }
                }
            }
        }
        return title;
    }


    private void clearAdjustQty() {
        // Needs at least one selected row. Each selected row gets its three adjustment quantities
        // zeroed and its gain and loss recomputed, and the grid is refreshed once at the end.
        EntryGrid billentry = (EntryGrid) this.getView().getControl("billentry");
        int[] selectRows = billentry.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一行分录处理。", "InvCountBillEditPlugin_2",
                    "scmc-im-formplugin", new Object[0]));
            return;
        }
        for (int index : selectRows) {
            DynamicObject entryRowData = (DynamicObject) this.getModel().getEntryEntity("billentry")
                    .get(index);
            entryRowData.set("adjustqty", BigDecimal.ZERO);
            entryRowData.set("adjustbaseqty", BigDecimal.ZERO);
            entryRowData.set("adjustqtyunit2nd", BigDecimal.ZERO);
            this.updateGainAndLoseQty(entryRowData);
        }
        this.getView().updateView("billentry");
    }

    /**
     * 处理批号主档
     *
     * @param plugin
     * @param itemKey
     */
    private void handleLotMainFileNumber(AbstractBillPlugIn plugin, String itemKey) {
        // Passes the whole bill, its rows, the clicked item key, the lot id path "billentry.lot"
        // and the lot number field to LotMainFileHelper, which does the actual lot main-file work.
        IDataModel model = plugin.getView().getModel();
        DynamicObject bill = (DynamicObject) model.getDataEntity();
        String lotID = "lot";
        String lotnumber = "lotnumber";
        String lotidField = "billentry" + "." + lotID;
        IFormView view = plugin.getView();
        DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
        LotMainFileHelper.handleLotMainFileNumber(view, bill, entryEntity, itemKey, lotidField, lotnumber);
    }

    /**
     * 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Action ids match the CloseCallBack ids used when the dialogs were opened. Any exception
        // from the serial callback is logged and shown as a tip instead of propagating; unmatched
        // ids are ignored.
        super.closedCallBack(e);
        String actionId = e.getActionId();

        switch (actionId) {
            case "im_count_adjust":
                handleCountAdjustClosedCallBack(e);
                break;
            case "msmod_selectlot":
                this.closedSelectedLot(e);
                break;
            case "im_invcountsn":
                try {
                    handleCountSnClosedCallBack(e);
                } catch (Exception ex) {
                    log.error(ex);
                    this.getView().showTipNotification(ex.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 序列号编号界面关闭回调
     *
     * @param e
     */
    private void handleCountSnClosedCallBack(ClosedCallBackEvent e) {
        // A null or empty return leaves the bill unchanged.
        String returnData = (String) e.getReturnData();
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        SnCountParamModel snParams = SerializationUtils.fromJsonString(returnData, SnCountParamModel.class);

        List<SnCountEntryModel> snEntrys = snParams.getSnEntrys();

        IDataModel model = getModel();
        DynamicObjectCollection billEntrys = model.getEntryEntity("billentry");
        // Maps each bill row's 1-based position to the row, which is then looked up by the seq
        // each returned entry carries.
        Map<Integer, DynamicObject> subEntryMap = new HashMap<>(billEntrys.size());

        int eSeq = 1;
        for (DynamicObject billEntry : billEntrys) {
            subEntryMap.put(eSeq, billEntry);
            eSeq++;
        }

        Set<String> addSnProps = getAddSnProps();
        // Counters keyed by 0-based row index. add counts status "1" source serials plus every new
        // serial; sub counts status "2"; count counts statuses "0" and "1" plus every new serial.
        // Example: source statuses 0, 1, 2 and two new serials give add 3, sub 1, count 4.
        Map<Integer, Integer> addQtyMap = new HashMap<>(16);
        Map<Integer, Integer> subQtyMap = new HashMap<>(16);
        Map<Integer, Integer> countQtyMap = new HashMap<>(16);

        // Model writes between beginInit and endInit are made without firing change events, so the
        // bulk serial rewrite does not trigger per-cell reactions.
        model.beginInit();
        for (SnCountEntryModel snEntry : snEntrys) {
            long entryId = snEntry.getEntryId();
            int seq = snEntry.getSeq();

            // Entries not flagged for serials and entries with seq -1 are left untouched.
            if (!snEntry.isEnableSn() || seq == -1) {
                continue;
            }
            List<SnCountSubEntryModel> srcSnSubEntrys = snEntry.getSrcSnSubEntrys();

            for (SnCountSubEntryModel srcSnSubEntry : srcSnSubEntrys) {
                String countStatus = srcSnSubEntry.getCountStatus();
                if ("1".equals(countStatus)) {
                    addQtyMap.put(seq - 1, addQtyMap.getOrDefault(seq - 1, 0) + 1);
                    countQtyMap.put(seq - 1, countQtyMap.getOrDefault(seq - 1, 0) + 1);
                } else if ("0".equals(countStatus)) {
                    countQtyMap.put(seq - 1, countQtyMap.getOrDefault(seq - 1, 0) + 1);
                } else if ("2".equals(countStatus)) {
                    subQtyMap.put(seq - 1, subQtyMap.getOrDefault(seq - 1, 0) + 1);
                }
                int subEntrSeq = srcSnSubEntry.getSubEntrSeq();

                Map<String, Object> otherProps = srcSnSubEntry.getOtherProps();
                // Updates the source sub row in place by its opening position under parent row seq
                // - 1.
                model.setValue("countstatus", countStatus, subEntrSeq - 1, seq - 1);
                for (Entry<String, Object> otherEntry : otherProps.entrySet()) {
                    String key = otherEntry.getKey();
                    Object value = otherEntry.getValue();

                    // Only keys that are still non-aggregate sub-entry fields are written, so
                    // props unknown to the current metadata are dropped.
                    if (addSnProps.contains(key)) {
                        model.setValue(key, value, subEntrSeq - 1, seq - 1);
                    }
                }
            }

            List<SnCountSubEntryModel> newSnSubEntrys = snEntry.getNewSnSubEntrys();


            // If no bill row sits at that position, the new serials for this entry are discarded.
            DynamicObject billEntry = subEntryMap.get(seq);
            if (billEntry == null) {
                continue;
            }
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("subentryentity");

            // Collects the positions of every srctype "1" sub row under this parent, so the
            // new-serial list returned by the dialog replaces the previous one instead of adding
            // to it.
            Iterator<DynamicObject> it = subEntrys.iterator();
            int subIndex = 0;
            List<Integer> delRows = new ArrayList<>(16);
            while (it.hasNext()) {
                DynamicObject subEntry = it.next();
                if ("1".equals(subEntry.getString("srctype"))) {
                    delRows.add(subIndex);
                }
                subIndex++;
            }

            // The sub-entry delete and create calls act on the current parent row, so the parent
            // is made current first.
            model.setEntryCurrentRowIndex("billentry", seq - 1);
            model.deleteEntryRows("subentryentity", delRows.stream().mapToInt(Integer::intValue).toArray());
            for (SnCountSubEntryModel newSnSubEntry : newSnSubEntrys) {
                int entryRow = model.createNewEntryRow("subentryentity");
                model.setValue("sn", newSnSubEntry.getSn(), entryRow, seq - 1);
                model.setValue("srctype", newSnSubEntry.getSrcType(), entryRow, seq - 1);
                model.setValue("countstatus", newSnSubEntry.getCountStatus(), entryRow, seq - 1);
                model.setValue("entrseq", seq, entryRow, seq - 1);
                // Each new serial row copies the parent's master material, auxiliary property,
                // warehouse, location and lot number, and stores the parent seq in entrseq.
                model.setValue("material1", billEntry.get("material.masterid"), entryRow, seq - 1);
                model.setValue("auxpty1", billEntry.get("auxpty"), entryRow, seq - 1);
                model.setValue("warehouse1", billEntry.get("warehouse"), entryRow, seq - 1);
                model.setValue("location1", billEntry.get("location"), entryRow, seq - 1);
                model.setValue("lotnum1", billEntry.get("lotnumber"), entryRow, seq - 1);
                addQtyMap.put(seq - 1, addQtyMap.getOrDefault(seq - 1, 0) + 1);
                countQtyMap.put(seq - 1, countQtyMap.getOrDefault(seq - 1, 0) + 1);


                Map<String, Object> otherProps = newSnSubEntry.getOtherProps();
                for (Entry<String, Object> otherEntry : otherProps.entrySet()) {
                    String key = otherEntry.getKey();
                    Object value = otherEntry.getValue();

                    if (addSnProps.contains(key)) {
                        model.setValue(key, value, entryRow, seq - 1);
                    }
                }
            }
        }
        model.endInit();

        // The views are refreshed explicitly because the writes made during init did not notify
        // them.
        this.getView().updateView("billentry");
        this.getView().updateView("subentryentity");

        // Converts each row's serial counts into unit quantities. Rows are skipped when they have
        // no material, no unit, no master material, or a material not flagged enableserial.
        for (int i = 0; i < billEntrys.size(); i++) {
            Integer addQty = addQtyMap.getOrDefault(i, 0);
            Integer subQty = subQtyMap.getOrDefault(i, 0);
            Integer countQty = countQtyMap.getOrDefault(i, 0);


            DynamicObject unit = (DynamicObject) model.getValue("unit", i);
            DynamicObject materialInfo = (DynamicObject) model.getValue("material", i);

            if (materialInfo == null) {
                continue;
            }
            if (unit == null) {
                continue;
            }


            DynamicObject material = materialInfo.getDynamicObject("masterid");


            if (!materialInfo.getBoolean("enableserial")
                    || material == null) {
                continue;
            }
            DynamicObject baseUnit = material.getDynamicObject("baseunit");


            // The rounding scale comes from the row's unit, not from the base unit.
            int precision = unit.getInt("precision");

            // One conversion per material, row unit and base unit combination is fetched and
            // cached.
            String key = material.getPkValue() + "_" + unit.getPkValue() + "_" + baseUnit.getPkValue();
            if (!unitRateConv.containsKey(key)) {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)
                                material.getPkValue(), (Long) unit.getPkValue(), (Long) baseUnit.getPkValue());
                if (muConv != null) {
                    if (muConv.getInt("numerator") != 0) {
                        unitRateConv.put(key, Collections.singletonMap(muConv.getInt("numerator"),
                                muConv.getInt("denominator")));
                    }
                }
            }
            Map<Integer, Integer> rateMap = unitRateConv.get(key);
            // With no usable rate, the row's quantities are left as they were and only a log line
            // is written.
            if (rateMap == null) {
                log.info("请检查或维护计量单位的换算率:" + material.getString("number"));
                continue;
            }
            Entry<Integer, Integer> rateEntry = rateMap.entrySet().iterator().next();

            // Each quantity is the serial count times denominator / numerator, and only the
            // result is rounded to the unit's precision. With numerator 2, denominator 1 and
            // precision 2, 3 serials give 1.50. With numerator 3, denominator 1 and precision 2,
            // 10 serials give 3.33.
            BigDecimal qty = BigDecimal.valueOf(countQty).multiply(new BigDecimal(rateEntry.getValue()))
                    .divide(new BigDecimal(rateEntry.getKey()), precision, BigDecimal.ROUND_HALF_UP);
            BigDecimal gainQty = BigDecimal.valueOf(addQty).multiply(new BigDecimal(rateEntry.getValue()))
                    .divide(new BigDecimal(rateEntry.getKey()), precision, BigDecimal.ROUND_HALF_UP);
            BigDecimal lossQty = BigDecimal.valueOf(subQty).multiply(new BigDecimal(rateEntry.getValue()))
                    .divide(new BigDecimal(rateEntry.getKey()), precision, BigDecimal.ROUND_HALF_UP);

            // These two fields receive the raw serial counts without conversion; for example 3
            // gained serials store 3 even when serialgainqty becomes 1.50.
            model.setValue("snlossbaseqty", BigDecimal.valueOf(subQty), i);
            model.setValue("sngassbaseqty", BigDecimal.valueOf(addQty), i);

            model.setValue("serialgainqty", gainQty, i);
            model.setValue("seriallossqty", lossQty, i);

            // These writes come after endInit, so unlike the sub-entry writes above they go
            // through normal model change handling.
            model.setValue("qty", qty, i);
            // Each converted cell is refreshed on its own row.
            this.getView().updateView("seriallossqty", i);
            this.getView().updateView("serialgainqty", i);
            this.getView().updateView("snlossbaseqty", i);
            this.getView().updateView("sngassbaseqty", i);
            this.getView().updateView("qty", i);
        }

    }

    /**
     * 新增行后界面动作处理
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // For new billentry rows, configuredcode, auxpty and both book quantity fields are
        // disabled, dates are cleared and the default owner is set. The bill is then marked as
        // manually created for any added row, whichever entry it belongs to.
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"configuredcode"});
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"auxpty"});
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"qty2ndacc"});
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"qtyacc"});

                // Every new row starts with empty production and expiry dates.
                this.getView().getModel().setValue("producedate", null, rowIndex);
                this.getView().getModel().setValue("expirydate", null, rowIndex);
            }
        }
        // The header org is read once and shared by all rows added in this event.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The default owner is applied to each newly added bill row.
        if ("billentry".equals(entryName)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                this.dealOwnerAfterCreateOrAddRow(org, false, row.getRowIndex());
            }
        }

        // Marking the bill manual stops afterBindData from locking row dimensions on later binds.
        getModel().setValue("billcretype", "0");// 手工新增
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting any row also marks the bill manual, as adding does.
        getModel().setValue("billcretype", "0");// 手工新增
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs != null && rowIndexs.length > 0 && "billentry".equals(e.getEntryProp().getName())) {
            // Row seq values shift after a bill-row delete, so every sub row's entrseq is rewritten
            // from its parent's current seq. Change events are suppressed while this happens.
            this.updateEntrySeq();
        }
    }

    /**
     * 更新分录行号到子分录
     */
    private void updateEntrySeq() {
        // Walks every billentry row inside init and copies the row's seq onto each of its sub
        // rows' entrseq, writing directly on the data entities. Rows whose sub-entry collection is
        // null are skipped. Both grids are refreshed afterwards because no change events fired.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("billentry");
        DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
        model.beginInit();
        for (int i = 0; i < rowCount; i++) {
            model.setEntryCurrentRowIndex("billentry", i);
            DynamicObject entry = (DynamicObject) billentrys.get(i);
            if (entry != null) {
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                if (subEntrys == null) {
                    continue;
                }
                for (DynamicObject subEntry : subEntrys) {
                    subEntry.set("entrseq", entry.get("seq"));

                }
            }
        }
        model.endInit();
        this.getView().updateView("billentry");
        this.getView().updateView("subentryentity");
    }

    @Override
    @SdkDeprecated
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs for the rows being bound and recomputes their enable state from row data each time,
        // so changes made elsewhere take effect on the next bind. The INV0009 parameter is read
        // once per bind event.
        boolean enablecheck = (Boolean) this.getModel().getValue("enablecheck");
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        IFormView view = this.getView();
        for (RowDataEntity rowDataEntity : e.getRows()) {
            int rowIndex = rowDataEntity.getRowIndex();
            DynamicObject rowDy = (DynamicObject) rowDataEntity.getDataEntity();
            Object sourceFlag = rowDy.get("sourceflag");
            // Rows created in this form get only the fixed disable list. All other rows take their
            // editability from material, warehouse and configuration settings.
            if (InvCountInfoSourceEnum.CREATE.getValue().equals(sourceFlag.toString())) {
                // 当为手动新增数据，设置字段禁用
                getView().setEnable(false, rowIndex, listDisableFieldsOnCreate.toArray(new String[0]));
            } else {
                // 根据物料档案设置辅助属性字段是否可编辑
                boolean isUseAuxpty = rowDy.getBoolean("material.masterid.isuseauxpty");
                view.setEnable(isUseAuxpty, rowIndex, new String[]{"auxpty"});

                // 根据物料档案设置批号字段是否编辑
                boolean enablelot = rowDy.getBoolean("material.enablelot");
                view.setEnable(enablelot, rowIndex, new String[]{"lotnumber"});
                view.setEnable(enablelot, rowIndex, new String[]{"lot"});

                // 账存数量字段设置不可编辑
                view.setEnable(false, rowIndex, new String[]{"qty2ndacc"});
                view.setEnable(false, rowIndex, new String[]{"qtyacc"});

                // 根据仓库档案设置库位字段是否可编辑
                DynamicObject warehouse = rowDy.getDynamicObject("warehouse");
                // location is editable only when a warehouse is set and that warehouse has
                // location management switched on.
                boolean isopenlocation = (warehouse != null) && warehouse.getBoolean("isopenlocation");
                view.setEnable(isopenlocation, rowIndex, new String[]{"location"});

                // 根据物料档案设置配置属性字段是否可编辑
                DynamicObject masterMaterial = rowDy.getDynamicObject("material.masterid");
                // A missing master material yields "", which disables configuredcode; only
                // configproperties "2" enables it.
                String configproperties = masterMaterial == null ? "" :
                        String.valueOf(masterMaterial.get("configproperties"));
                view.setEnable("2".equals(configproperties), rowIndex, new String[]{"configuredcode"});
            }

            // When INV0009 is on, the unit stays locked. The adjust callback likewise switches the
            // row to its base unit and takes the base adjustment as adjustqty.
            if (isBaseUtilUpdInv) {
                view.setEnable(false, rowIndex, new String[]{"unit"});// 单位
            }

            // 根据物料档案设置辅助单位字段是否可编辑
            DynamicObject isUseAuxptyUnit = rowDy.getDynamicObject("material.masterid.auxptyunit");
            // The secondary quantity is editable only when the material has an auxptyunit. The
            // checked secondary quantity also needs the header enablecheck flag.
            view.setEnable(isUseAuxptyUnit != null, rowIndex, new String[]{"qtyunit2nd"});
            view.setEnable(isUseAuxptyUnit != null && enablecheck, rowIndex, new String[]{"checkqtyunit2nd"});

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // For "MaterialLifeDate", the custom value is a JSON list of maps holding newExpiryDate,
        // newProduceDate and a row index. Yes applies both parsed dates to that row and any other
        // answer clears them. Every write passes false for isTriggerChangeEvent.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // 处理保质期问题
        if ("MaterialLifeDate".equals(callBackId)) {
            String customVaule = e.getCustomVaule();
            // 进行反序列化获取Map列表
            List<Map<String, Object>> alertMsgList =
                    (List<Map<String, Object>>) SerializationUtils.fromJsonString(customVaule, List.class);
            for (int i = 0; i < alertMsgList.size(); i++) {
                Map<String, Object> params = alertMsgList.get(i);
                Date newExpirydate = this.parseDate((String) params.get("newExpiryDate"));
                Date newProducedate = this.parseDate((String) params.get("newProduceDate"));
                int rowIndex = (int) params.get("index");
                if (MessageBoxResult.Yes.equals(result)) {
                    this.setValue("expirydate", newExpirydate, rowIndex, false);
                    this.setValue("producedate", newProducedate, rowIndex, false);
                } else {
                    this.setValue("producedate", null, rowIndex, false);
                    this.setValue("expirydate", null, rowIndex, false);
                }
            }
        }
    }

    /**
     * 设置复盘人字段显示隐藏
     */
    private void setChecker2ndVisible() {
        // Reads enablecheck from the cached bill entity, so it reflects that entity's value at the
        // time of binding.
        boolean enablecheck = (boolean) getBill().get("enablecheck");
        this.getView().setVisible(enablecheck, new String[]{"checker2nd"});
    }

    /**
     * 设置字段值
     *
     * @param key
     * @param value
     * @param i                    行索引
     * @param isTriggerChangeEvent
     */
    private void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        // Delegates to DataChangeHelper, which takes the flag that controls whether change events
        // fire.
        DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
    }

    /**
     * 解析日期
     *
     * @param dateStr
     * @return
     */
    private Date parseDate(String dateStr) {
        // A null or empty string gives null. Otherwise the text must match year-month-day with
        // dashes, and a parse failure becomes a KDBizException with a localized message.
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sd.parse(dateStr);

            return date;
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期转换错误，请联系管理员。", "ImBillEditPlugin_10",
                    "scmc-im-formplugin", new Object[0]));
        }

    }

    private void setJsonObjectParams(JSONObject jsonObject, int rowIndex) {
        // Builds the im_count_adjust parameter from the given row's inventory dimensions plus
        // header settings. Reference fields are sent as primary keys and absent values are
        // omitted. A row without material throws KDBizException, so the dialog never opens for it.
        DynamicObject entryRowData = (DynamicObject) this.getModel().getEntryEntity("billentry")
                .get(rowIndex);
        // ① 组装业务组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            jsonObject.put("org", org.getPkValue());
        }

        // ②组装库存信息
        DynamicObject material = (DynamicObject) entryRowData.getDynamicObject("material");
        if (material != null) {
            // The material is sent as its master id, matching what the serial dialog receives.
            jsonObject.put("material", material.getLong("masterid.id"));
        } else {
            throw new KDBizException(ResManager.loadKDString("该分录物料必须填写。", "InvCountBillEditPlugin_0",
                    "scmc-im-formplugin", new Object[0]));
        }

        DynamicObject auxpty = (DynamicObject) entryRowData.getDynamicObject("auxpty");
        if (auxpty != null) {
            jsonObject.put("auxpty", auxpty.getPkValue());
        }

        DynamicObject unit = (DynamicObject) entryRowData.getDynamicObject("unit");
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        // The unit is withheld when INV0009 is enabled, matching the unit lock applied on binding.
        if (unit != null && !isBaseUtilUpdInv) {
            jsonObject.put("unit", unit.getPkValue());
        }

        DynamicObject unit2nd = (DynamicObject) entryRowData.getDynamicObject("unit2nd");
        if (unit2nd != null) {
            jsonObject.put("unit2nd", unit2nd.getPkValue());
        }

        String lotnumber = entryRowData.getString("lotnumber");
        if (!lotnumber.isEmpty()) {
            jsonObject.put("lotnumber", lotnumber);
        }

        Date producedate = entryRowData.getDate("producedate");
        if (producedate != null) {
            jsonObject.put("producedate", producedate);
        }

        Date expirydate = entryRowData.getDate("expirydate");
        if (expirydate != null) {
            jsonObject.put("expirydate", expirydate);
        }

        DynamicObject WAREHOUSE = (DynamicObject) entryRowData.getDynamicObject("warehouse");
        if (WAREHOUSE != null) {
            jsonObject.put("warehouse", WAREHOUSE.getPkValue());
        }

        DynamicObject location = (DynamicObject) entryRowData.getDynamicObject("location");
        if (location != null) {
            jsonObject.put("location", location.getPkValue());
        }

        DynamicObject invtype = (DynamicObject) entryRowData.getDynamicObject("invtype");
        if (invtype != null) {
            jsonObject.put("invtype", invtype.getPkValue());
        }

        DynamicObject invstatus = (DynamicObject) entryRowData.getDynamicObject("invstatus");
        if (invstatus != null) {
            jsonObject.put("invstatus", invstatus.getPkValue());
        }

        String ownertype = (String) entryRowData.getString("ownertype");
        if (ownertype != null && !ownertype.isEmpty()) {
            jsonObject.put("ownertype", ownertype);
        }

        DynamicObject owner = (DynamicObject) entryRowData.getDynamicObject("owner");
        if (owner != null) {
            jsonObject.put("owner", owner.getPkValue());
        }

        String keepertype = (String) entryRowData.getString("keepertype");
        if (keepertype != null && !keepertype.isEmpty()) {
            jsonObject.put("keepertype", keepertype);
        }

        DynamicObject keeper = (DynamicObject) entryRowData.getDynamicObject("keeper");
        if (keeper != null) {
            jsonObject.put("keeper", keeper.getPkValue());
        }

        DynamicObject project = (DynamicObject) entryRowData.getDynamicObject("project");
        if (project != null) {
            jsonObject.put("project", project.getPkValue());
        }

        DynamicObject wbs = (DynamicObject) entryRowData.getDynamicObject("wbs");
        if (wbs != null) {
            jsonObject.put("wbs", wbs.getPkValue());
        }

        DynamicObject configuredcode = (DynamicObject) entryRowData.getDynamicObject("configuredcode");
        if (configuredcode != null) {
            jsonObject.put("configuredcode", configuredcode.getPkValue());
        }

        DynamicObject tracknumber = (DynamicObject) entryRowData.getDynamicObject("tracknumber");
        if (tracknumber != null) {
            jsonObject.put("tracknumber", tracknumber.getPkValue());
        }

        // Header values are put even when null, unlike the row fields above.
        jsonObject.put("filterdate", this.getModel().getValue("invaccdate")); // 账存日期
        jsonObject.put("accessnode", this.getModel().getValue("accessnode"));
        jsonObject.put("excludeenddate", this.getModel().getValue("excludeenddate"));
        jsonObject.put("backupcondition", this.getModel().getValue("backupcondition"));   // 账存条件

    }

    /**
     * 盘点调整
     */
    private void handleInvCountAdjustLogic() {
        // Exactly one selected row is required, because the close callback reads the first
        // selected row again to apply the result.
        EntryGrid billentry = (EntryGrid) this.getView().getControl("billentry");
        int[] selectRows = billentry.getSelectRows();
        if (selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行分录处理选单。", "InvCountBillEditPlugin_1",
                    "scmc-im-formplugin", new Object[0]));
            return;
        }

        JSONObject jsonObject = new JSONObject();
        this.setJsonObjectParams(jsonObject, selectRows[0]);

        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("im_count_adjust");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCustomParam("param", jsonObject);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "im_count_adjust"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Writes the adjustment returned by the dialog onto the row selected at close time, so the
     * same row is assumed still selected. A null return changes nothing. With INV0009 enabled,
     * adjustqty takes the base adjustment and the row unit is switched to the base unit; gain and
     * loss are then recomputed and only that row is refreshed.
     */
    private void handleCountAdjustClosedCallBack(ClosedCallBackEvent e) {

        JSONObject jsonObject = (JSONObject) e.getReturnData();
        if (jsonObject == null) {
            return;
        }

        EntryGrid billentry = (EntryGrid) this.getView().getControl("billentry");
        int[] selectRows = billentry.getSelectRows();

        DynamicObject entryRowData = (DynamicObject) this.getModel().getEntryEntity("billentry")
                .get(selectRows[0]);
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        if (isBaseUtilUpdInv) {
            entryRowData.set("adjustqty", jsonObject.get("adjustbaseqty"));
            entryRowData.set("unit", entryRowData.get("baseunit"));// 自动切换单位为基本单位
        } else {
            entryRowData.set("adjustqty", jsonObject.get("adjustqty"));
        }
        entryRowData.set("adjustbaseqty", jsonObject.get("adjustbaseqty"));
        entryRowData.set("adjustqtyunit2nd", jsonObject.get("adjustqtyunit2nd"));

        this.updateGainAndLoseQty(entryRowData);

        this.getView().updateView("billentry", selectRows[0]);
    }

    private void updateGainAndLoseQty(DynamicObject entryRowData) {
        // Uses checked quantities when enablecheck is on, otherwise counted ones. For each of the
        // unit, base unit and secondary unit it takes counted minus book minus adjustment: a
        // positive difference is a gain, otherwise its absolute value is a loss. Example: checkqty
        // 10, qtyacc 8, adjustqty 1 gives gain 1, loss 0; checkqty 6 gives loss 3. A zero
        // difference yields gain 0 and loss 0.
        boolean enablecheck = (Boolean) this.getModel().getValue("enablecheck");

        BigDecimal participateCalQty = null;
        BigDecimal participateCalBaseQty = null;
        BigDecimal participateCalQty2nd = null;
        if (enablecheck) {
            participateCalQty = entryRowData.getBigDecimal("checkqty");
            participateCalBaseQty = entryRowData.getBigDecimal("checkbaseqty");
            participateCalQty2nd = entryRowData.getBigDecimal("checkqtyunit2nd");
        } else {
            participateCalQty = entryRowData.getBigDecimal("qty");
            participateCalBaseQty = entryRowData.getBigDecimal("baseqty");
            participateCalQty2nd = entryRowData.getBigDecimal("qtyunit2nd");
        }
        BigDecimal qtyAcc = entryRowData.getBigDecimal("qtyacc");
        BigDecimal baseqtyAcc = entryRowData.getBigDecimal("baseqtyacc");
        BigDecimal qty2ndacc = entryRowData.getBigDecimal("qty2ndacc");

        BigDecimal gainQtyOrLossqty = participateCalQty.subtract(qtyAcc)
                .subtract(entryRowData.getBigDecimal("adjustqty"));
        BigDecimal gainQtyOrLossBaseqty = participateCalBaseQty.subtract(baseqtyAcc)
                .subtract(entryRowData.getBigDecimal("adjustbaseqty"));
        BigDecimal gainQtyOrLossQty2nd = participateCalQty2nd.subtract(qty2ndacc)
                .subtract(entryRowData.getBigDecimal("adjustqtyunit2nd"));

        if (gainQtyOrLossqty.compareTo(BigDecimal.ZERO) > 0) {
            entryRowData.set("gainqty", gainQtyOrLossqty);
            entryRowData.set("lossqty", 0);
        } else {
            entryRowData.set("gainqty", 0);
            entryRowData.set("lossqty", gainQtyOrLossqty.abs());
        }
        if (gainQtyOrLossBaseqty.compareTo(BigDecimal.ZERO) > 0) {
            entryRowData.set("basegainqty", gainQtyOrLossBaseqty);
            entryRowData.set("baselossqty", 0);
        } else {
            entryRowData.set("basegainqty", 0);
            entryRowData.set("baselossqty", gainQtyOrLossBaseqty.abs());
        }
        if (gainQtyOrLossQty2nd.compareTo(BigDecimal.ZERO) > 0) {
            entryRowData.set("gainqty2nd", gainQtyOrLossQty2nd);
            entryRowData.set("lossqty2nd", 0);
        } else {
            entryRowData.set("gainqty2nd", 0);
            entryRowData.set("lossqty2nd", gainQtyOrLossQty2nd.abs());
        }
    }

    private void queryInvCountScheme() {
        IDataModel model = this.getModel();
        // schemeid must be set, since toString is called on it directly.
        String sechemeid = model.getValue("schemeid").toString();

        // Opens the linked count scheme by id in a new main tab, leaving this bill open.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("im_invcountscheme");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPkId(sechemeid);
        this.getView().showForm(baseShowParameter);

    }

    /**
     * 获取盘点单分录的所有字段名
     *
     * @return
     */
    private Set<String> getAllEntryField() {
        // Reads the field keys of billentry from the im_invcountbill entity metadata.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_invcountbill");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get("billentry");
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        Set<String> keySet = fields.keySet();
        return keySet;
    }

    /**
     * 设置默认货主
     *
     * @param org
     * @param isCreateNew
     * @param rowIndex
     */
    private void dealOwnerAfterCreateOrAddRow(DynamicObject org, boolean isCreateNew, int rowIndex) {
        // The default owner comes from OwnerHelper for the header org, or 0 when there is no org.
        // On the new-row path, only a row whose owner type is "bos_org" gets this owner; other
        // owner types keep their value.
        Long ownerID = 0L;
        if (org != null) {
            // 配置默认货主
            ownerID = OwnerHelper.getDefaultOwner((Long) org.getPkValue());
        }

        //新增单据时，所有行的货主设置为业务单元
        if (isCreateNew) {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                Object OwnerType = this.getModel().getValue("ownertype", i);
                if ("bos_org".equals(OwnerType)) {
                    this.getModel().setValue("owner", ownerID, rowIndex);
                }
            }
        } else { //新增行，对当前新增的这行设置货主
            Object OwnerType = this.getModel().getValue("ownertype", rowIndex);
            if ("bos_org".equals(OwnerType)) {
                this.getModel().setValue("owner", ownerID, rowIndex);
            }

        }
    }

    protected DynamicObject getBill() {
        // Shortcut that asks for the bill without entries.
        return getBill(false);
    }

    protected DynamicObject getBill(boolean hasEntry) {
        // Only the first call reads the model; later calls return that same entity whatever
        // hasEntry they pass.
        if (bill == null) {
            bill = (DynamicObject) getModel().getDataEntity(hasEntry);
        }

        return bill;
    }

    /**
     * 按钮事件
     */
    @Override
    public void click(EventObject evt) {
        // Only the lotnumber field is handled; clicks on other controls are ignored.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "lotnumber":
                openPageSelectLotMainfile(key);
                break;
        }
    }

    /**
     * 打开批号主档选择界面并带出参数
     *
     * @param fieldKey
     */
    private void openPageSelectLotMainfile(String fieldKey) {
        // Uses the billentry row that is current at click time and hands the field path
        // "billentry.lotnumber" to LotMainFileHelper, which opens the lot main-file list.
        IDataModel model = this.getModel();
        DynamicObject bill = (DynamicObject) model.getDataEntity();
        int rowIndex = model.getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = (DynamicObject) model.getEntryRowEntity("billentry", rowIndex);
        String lotnumField = "billentry" + "." + fieldKey;
        LotMainFileHelper.showPageLotMainfileList(this, this.getView(), bill, selectEntry, lotnumField);

    }

    /**
     * 批号主档选择界面关闭回调
     *
     * @param e
     */
    private void closedSelectedLot(ClosedCallBackEvent e) {
        // Only Map results are applied. The returned lotid goes into the field named by lotidfield
        // on the billentry row that is current when the dialog closes.
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("billentry");
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;
            String lotidfield = (String) lotAttr.get("lotidfield");
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * 账存条件为账存时才显示序列号管理页签
     */
    private void setEnableSnCount() {
        // Called from afterBindData, so a later change to backupcondition does not show or hide
        // the tab from here.
        this.getView().setVisible("invacc".equals(this.getModel().getValue("backupcondition")), "countsn");
    }

    /**
     * 获取序列号子分录上的所有非聚合字段
     *
     * @return
     */
    private Set<String> getAddSnProps() {
        // Reads the properties of the subentryentity item type from the model metadata and keeps
        // every name not in aggreProps. Example: a sub-entry with sn, countstatus and one custom
        // field yields just the custom field. The set is rebuilt on each call, both when the
        // serial dialog opens and when its result returns.
        Set<String> aggrePropSet = new HashSet<>(Arrays.asList(aggreProps));
        Set<String> addSnProps = new HashSet<>(16);
        IDataEntityProperty entityProp = this.getModel().getDataEntityType().findProperty("subentryentity");
        SubEntryProp subeEntryProp = (SubEntryProp) entityProp;
        DataEntityPropertyCollection properties = subeEntryProp.getItemType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (aggrePropSet.contains(propName)) {
                continue;
            }

            addSnProps.add(propName);
        }


        return addSnProps;
    }
}
