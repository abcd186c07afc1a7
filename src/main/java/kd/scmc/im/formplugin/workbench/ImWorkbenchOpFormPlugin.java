/*
 * Turns rows of an inventory workbench grid into real target bills, and serves the grid's other
 * toolbar actions: lot-number generation, inventory query, printing and adding rows. Each grid row
 * stands for one entry of a target bill that is kept serialized in the page cache. The interface
 * configuration named by the page-cache key interfaceCfgId, with its field mapping, links grid
 * columns to target-bill fields. itemClick sends each toolbar click to one action method. Posting
 * splits every cached bill into selected and remaining rows, submits and audits the selected part
 * as a new bill, rolls back on failure, then refreshes the rows and the cache.
 */
package kd.scmc.im.formplugin.workbench;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bd.sbd.business.pojo.LotCodeRuleEntryInfo;
import kd.bd.sbd.business.pojo.LotCodeRuleInfo;
import kd.bd.sbd.enums.LotCodeFormatEnum;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.workbench.formplugin.GridCardPlugin;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchPermissionHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;
import kd.scmc.im.formplugin.workbench.pojo.WorkbenchAndBillRowRel;

public class ImWorkbenchOpFormPlugin extends GridCardPlugin {

    private static final Log log = LogFactory.getLog(ImWorkbenchOpFormPlugin.class);

    /**
     * Toolbar item keys, compared with the clicked item's key in itemClick.
     */
    final static String OP_PRINT = "print";
    final static String OP_BATCH_FILL = "batchfill";
    final static String OP_GENERATE_LOT_NUMBER = "genlotnumber";
    final static String OP_SPLIT_COUNT = "splitcount";
    final static String OP_INV_QUERY = "inventoryquery";
    final static String OP_POST = "post";

    /**
     * Key of the toolbar control that registerListener attaches this plugin to.
     */
    private final static String OP_TOOL_BAR = "optoolbarap";
    private final static String DELETE_ENTRY = "deleteentry";
    private final static String NEW_ENTRY = "newentry";
    private final static String EXIT = "exit";
    private final static String ENTRY_ENTITY = "entryentity";
    private final static String COL_ENTRYFIELD = "entryfield";
    private final static String COL_SUBENTRYFIELD = "subentryfield";
    private final static String COL_MATERIAL = "material";
    private final static String COL_LOTMAP = "lotmap";
    /**
     * Value the enable column must hold for getInvQueryCfg to accept a query configuration.
     */
    private final static String NEWCFG_ENABLE = "1";
    /**
     * Keys of the per-field maps that getMapParamFromCfg builds and that the filter, must-input
     * and comparator code read back.
     */
    private final static String KEY_METADATAKEY = "metadatakey";
    private final static String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    private final static String KEY_QFILTER = "qfilter";
    private final static String KEY_UPDATE = "update";
    private final static String KEY_MATCH = "match";
    private final static String KEY_ORDER = "returnorder";
    private final static String KEY_RETURNCLNO = "returncolno";
    private final static String KEY_RETURNCL = "returncol";

    /**
     * Base entity id of the standard material; getDynamicObjectKey treats material fields based on
     * any other entity differently.
     */
    private final static String BD_MATERIAL = "bd_material";

    /**
     * Form opened modally by doInvQuery to show and return inventory.
     */
    private static final String IM_MATERIALINVACC = "im_materialinvacc";
    /**
     * Inventory query configuration entity; the CFG_ constants below are its columns used by
     * getInvQueryCfg.
     */
    private static final String INVQUERYCONF_META = "im_invqueryconf";
    private static final String CFG_SRCBILLOBJ = "srcbillobj";
    private static final String CFG_SRCBILLENTRY = "srcbillentry";
    private static final String CFG_OPERATEKEY = "operatekey";
    private static final String CFG_ENABLE = "enable";

    /**
     * Action id and callback class used as the close callback when the configuration's dealtype is
     * systemdeal.
     */
    private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
    private static final String CLASS_CALLBACK = "kd.scmc.im.formplugin.acc.balance.InventoryQueryWorkbenchCallBack";

    /**
     * 单据状态：A：保存
     */
    private static final String BILL_STATUS_A = "A";   // 单据状态：A：保存

    /**
     * Per-field flag read by checkMustInputFields.
     */
    private static final String KEY_FIELDMUSTINPUT = "fieldmustinput";

    /**
     * Key in settingparam; when true, doInvQuery stops if the grid row's entry cannot be found.
     */
    public static final String MUSTSELECTENTRY = "mustselectentry";
    /**
     * Used twice: as the settingparam key holding the list of QFilter, and as the filter-entry
     * column that holds the inventory filter JSON.
     */
    public static final String INVFILTER = "invfilterjson_tag";
    /**
     * Entity that the inventory filter JSON of each filter entry is built against.
     */
    public static final String IM_INV_REALBALANCE = "im_inv_realbalance";
    public static final String FILTERENTRY = "filterentry";
    public static final String PREFILTERJSON_TAG = "prefilterjson_tag";

    /**
     * Suffix that getKeyMap looks for at the end of a source column to switch the material key to
     * material1.
     */
    public static final String SUBSUFFIX = "1";
    public static final String MATERIALKEY = "materialKey";
    public static final String ENTRYKEY = "entryKey";

    /**
     * 单据状态：C：审核
     */
    public static final String AUDIT = "C";

    /**
     * 单据状态：B：提交
     */
    public static final String SUBMIT = "B";

    /**
     * Grid columns that dealShowData copies back from each newly created bill through the field
     * mapping. A column with no mapped target field is left as it is.
     */
    private static final Set<String> needDealShowFields = new HashSet<>(5);

    static {
        needDealShowFields.add("billno");
        needDealShowFields.add("billstatus");
        needDealShowFields.add("bookdate");
        needDealShowFields.add("bizdate");
    }


    /**
     * Registers this plugin on the operation toolbar, so clicks on its items reach itemClick;
     * without it none of the actions below run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar opToolbar = this.getControl(OP_TOOL_BAR);
        opToolbar.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * Routes a toolbar click by item key to its action. Keys with no case here, including the
     * batch-fill key, get no work beyond the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case OP_PRINT:
                doPrint();
                break;
            case OP_BATCH_FILL:
                break;
            case OP_GENERATE_LOT_NUMBER:
                doGenerateLotNumber();
                break;
            case OP_INV_QUERY:
                doInvQuery();
                break;
            case OP_POST:
                // Any Throwable from doPost is logged and rethrown, so the user sees the failure.
                // This includes the KDBizException doPost raises after its own logging.
                try {
                    doPost();
                } catch (Throwable e) {
                    log.error("生单出错：", e);
                    throw e;
                }
                break;
            case NEW_ENTRY:
                doNewEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Narrows the platform's batch fill so it writes only into rows whose focused column is still
     * empty by the rules of isHaveValue. The existing predicate is kept and combined with AND.
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        DynamicObjectCollection entryEntity = this.getModel().
                getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        String focusField = entryGrid.getEntryState().getFocusField();

        // Each candidate row is looked up by index in the bill's entry collection, so grid row
        // numbers and collection positions must match. Any failure is logged and turned into a
        // user-facing error, which stops the fill.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            try {
                int row = rowItem.getRow();
                DynamicObject entry = entryEntity.get(row);
                Object value = entry.get(focusField);
                return !isHaveValue(value);
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(
                        ResManager.loadKDString("批量填充发生错误，请联系管理员处理。"
                                , "ImWorkbenchOpFormPlugin_16"
                                , "scmc-im-formplugin"));
            }
        }));
    }

    /**
     * Treats null, blank text, a BigDecimal equal to zero, an Integer 0, a blank locale string and
     * Boolean false as having no value; anything else counts. Example: BigDecimal 0.00 compares
     * equal to zero, so a row holding it is still filled.
     */
    private static boolean isHaveValue(Object value) {
        boolean isFalse = value instanceof Boolean && !(Boolean) value;
        boolean isEmpty =
                StringUtils.isBlank(value) ||
                        (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) ||
                        (value instanceof Integer && "0".equals(String.valueOf(value))) ||
                        (value instanceof ILocaleString && StringUtils.isBlank(value.toString()));
        return !isFalse && !isEmpty;
    }

    /**
     * Adds one grid row backed by a fresh target bill. It is refused when the configured task type
     * has isrelationcreate set; otherwise WorkbenchServiceHelper builds a new bill of the target
     * type and appends its rows to the grid.
     */
    private void doNewEntry() {
        String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
        DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(interfaceConfId, "im_wb_interfacecfg");
        boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
        if (isRelationCreate) {
            this.getView().showTipNotification(ResManager.loadKDString("只有任务分类“关联生成=否”才允许增行。", "ImWorkbenchOpFormPlugin_17", "scmc-im-formplugin"));
            return;
        }

        String targetEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
        DynamicObject bizObj = WorkbenchServiceHelper.newTarBill(targetEntityType, this.getView());

        WorkbenchServiceHelper.addEntryRowData(Collections.singletonList(bizObj), this.getView());
    }

    /**
     * Posts the selected rows. The steps run in this order: validate every row, split each cached
     * bill into a clone with the selected entries, stop if a source bill changed since loading,
     * roll back earlier unfinished bills in relation mode, record source-to-target links, submit
     * and audit the clones, refresh load times, drop links of audited bills, then update rows and
     * cache.
     */
    private void doPost() {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中。", "ImWorkbenchOpFormPlugin_37", "scmc-im-formplugin")));
        EntryGrid control = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        // An empty selection stops here, before the try block, so the loading mask shown above
        // must be hidden explicitly.
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ImWorkbenchOpFormPlugin_35", "scmc-im-formplugin"));
            this.getView().hideLoading();
            return;
        }
        try {
            // One new bill and one trimmed cached bill are added per target bill that has selected
            // rows.
            List<DynamicObject> dynamicObjectArrayList = new ArrayList<>(16);
            List<DynamicObject> leaveDynamicObjectArrayList = new ArrayList<>(16);
            String targetEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
            List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());

            // The entry key of the target bill comes from the field mapping. Without it the
            // selected rows cannot be located in the cached bill, so nothing is posted.
            String entryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
            if (null == entryKey || "".equalsIgnoreCase(entryKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("操作失败，请联系管理员。", "ImWorkbenchOpFormPlugin_18", "scmc-im-formplugin"));
                this.getView().hideLoading();
                return;
            }

            // billno must be a grid column, because posted rows are recognised by a filled bill
            // number here and in doPrint and doGenerateLotNumber.
            IDataEntityProperty billNoProperty = this.getModel().getProperty("billno");
            if (billNoProperty == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未在界面配置单据编号。", "ImWorkbenchOpFormPlugin_15", "scmc-im-formplugin"));
                this.getView().hideLoading();
                return;
            }

            // Groups the selected rows by target bill: bill id, then entry id, then the 1-based
            // grid row. Example: grid rows 0 and 3, both from bill 500 with entries 71 and 74,
            // give {500: {71: 1, 74: 4}}.
            Map<String, Map<String, String>> selectRowBillMap = new HashMap<>(16);
            // Grid columns flagged must-input in the interface mapping; each one is checked on
            // every selected row before anything is saved.
            List<String> mustInputList = fieldsMappingList.stream().filter(InterfaceCfgField::getMustInput)
                    .map(InterfaceCfgField::getInterfaceField).collect(Collectors.toList());

            for (int selectRow : selectRows) {
                String billNo = (String) this.getModel().getValue("billno", selectRow);
                String status = (String) this.getModel().getValue("billstatus", selectRow);
                // A row that already has a bill number and audited status was posted before, so
                // the whole post is refused instead of skipping that row.
                if (null != billNo && billNo.length() > 0 && AUDIT.equalsIgnoreCase(status)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在已生单的任务，请重新选择。", "ImWorkbenchOpFormPlugin_21", "scmc-im-formplugin"));
                    this.getView().hideLoading();
                    return;
                }

                // Display names for the missing-field message come from the grid's own entryentity
                // metadata, looked up by the same column key.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                        this.getModel().getDataEntityType().getName());
                EntityType entityType = dataEntityType.getAllEntities().get("entryentity");
                Map<String, IDataEntityProperty> fields = entityType.getFields();
                StringBuilder build = new StringBuilder();

                // All missing fields of the row are collected before stopping, so the user sees
                // every empty column at once. Example: selected row index 2 with an empty column
                // gives a line that names row 3.
                for (String must : mustInputList) {
                    Object mustValue = this.getModel().getValue(must, selectRow);
                    if (isNullValue(mustValue)) {
                        IDataEntityProperty property = fields.get(must);
                        build.append(String.format(ResManager.loadKDString("第%1$s行必录字段%2$s为空。",
                                "ImWorkbenchOpFormPlugin_19", "scmc-im-formplugin"), selectRow + 1, property.getDisplayName().getLocaleValue()));
                        build.append('\n');
                    }
                }

                if (build.length() > 0) {
                    this.getView().showTipNotification(build.toString());
                    this.getView().hideLoading();
                    return;
                }

                // billid and rowid tie the grid row to its cached bill and entry. They are later
                // matched against the entry id strings in that bill.
                String formId = (String) this.getModel().getValue("billid", selectRow);
                String rowId = (String) this.getModel().getValue("rowid", selectRow);
                Map<String, String> rowIdIndexMap = selectRowBillMap.get(formId);
                if (null == rowIdIndexMap) {
                    rowIdIndexMap = new HashMap<>();
                    selectRowBillMap.put(formId, rowIdIndexMap);
                }
                // A second row pointing at the same entry id would overwrite the first mapping.
                // The stored value is the grid row as text, counted from 1.
                rowIdIndexMap.put(rowId, (selectRow + 1) + "");
            }

            // rowRelMap is keyed by the new bill id as text and lets getErrorDetail turn bill row
            // numbers in error messages into grid row numbers. id2CloneIdMap maps each cached bill
            // id to the id of the clone that will be saved.
            Map<String, WorkbenchAndBillRowRel> rowRelMap = new HashMap<>(16);
            Map<Long, Long> id2CloneIdMap = new HashMap<>(16);
            for (Map.Entry<String, Map<String, String>> stringSetEntry : selectRowBillMap.entrySet()) {
                String formId = stringSetEntry.getKey();
                Map<String, String> rowIdIndexMap = stringSetEntry.getValue();
                Set<String> selectRowIdList = rowIdIndexMap.keySet();

                // Reads the cached copy of the target bill for this id. Its entries are then split
                // in the cache's own order.
                DynamicObject dynamicObject = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), formId);

                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection newEntry = new DynamicObjectCollection();
                DynamicObjectCollection leaveEntry = new DynamicObjectCollection();
                // The new bill gets a fresh global id here, so it never shares an id with the
                // cached bill that keeps the remaining rows.
                long id = DB.genGlobalLongId();
                for (DynamicObject entry : entryEntity) {
                    String cacheRowId = entry.getString("id");
                    if (selectRowIdList.contains(cacheRowId)) {
                        // Recomputes the fields that depend on qty for this target bill type and
                        // writes each changed value back into the entry before it is copied.
                        Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(targetEntityType, entry, "qty");
                        if (null != changePropMaps && !changePropMaps.isEmpty()) {
                            for (Map.Entry<String, Object> changePropEntry : changePropMaps.entrySet()) {
                                String key = changePropEntry.getKey();
                                Object value = changePropEntry.getValue();
                                entry.set(key, value);
                            }
                        }
                        newEntry.add(entry);

                        // Records the grid row for this entry on the relation object of the new
                        // bill. The calls happen in the same order in which the entries get their
                        // seq numbers below.
                        String workbenchRow = rowIdIndexMap.get(cacheRowId);
                        WorkbenchAndBillRowRel rel = rowRelMap.get(String.valueOf(id));
                        if (null == rel) {
                            rel = new WorkbenchAndBillRowRel();
                            rowRelMap.put(String.valueOf(id), rel);
                        }
                        rel.setWorkBenchRowByBillRow(workbenchRow);
                    } else {
                        // Unselected entries stay with the original bill and are written back to
                        // the cache after a successful post.
                        leaveEntry.add(entry);
                    }
                }

                // The cached bill now holds only the selected entries, and that is the state that
                // gets cloned.
                dynamicObject.set(entryKey, newEntry);
                CloneUtils cloneUtils = new CloneUtils(true, true);
                // The copy receives the new id, so saving it creates a separate bill instead of
                // changing the cached one.
                DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
                clone.set("id", id);

                // Later steps turn a grid row's billid into the new bill id through this map.
                id2CloneIdMap.put(dynamicObject.getLong("id"), id);

                DynamicObjectCollection oldEntries = dynamicObject.getDynamicObjectCollection(entryKey);
                DynamicObjectCollection newEntries = clone.getDynamicObjectCollection(entryKey);
                // Renumbers the copied entries 1..n and puts back the original entry ids. The
                // grid's rowid then still finds them, and the bill records can use rowid as the
                // target entry id. Example: selected entries with seq 2 and 5 become seq 1 and 2.
                for (int i = 0; i < newEntries.size(); i++) {
                    newEntries.get(i).set("seq", i + 1);
                    newEntries.get(i).set("id", oldEntries.get(i).get("id"));
                }
                dynamicObjectArrayList.add(clone);

                // A second read of the cached bill supplies the unselected entries, because the
                // first object now carries only the selected ones.
                DynamicObject leaveBill = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), formId);
                leaveBill.set(entryKey, leaveEntry);

                leaveDynamicObjectArrayList.add(leaveBill);
            }

            // Checked after splitting but before any write, so a changed source bill stops the
            // post with nothing saved. srcBillHasModify shows its own error.
            if (srcBillHasModify(selectRows)) {
                this.getView().hideLoading();
                return;
            }

            // In relation mode, bills created earlier for the same source entries that never
            // reached audit are unsubmitted or deleted first. Any error text returned stops the
            // post.
            String message = rollbackCompenstion(selectRows, rowRelMap);
            if (StringUtils.isNotBlank(message)) {
                this.getView().showTipNotification(message);
                this.getView().hideLoading();
                return;
            }

            //记录单据记录
            buildBillRecord(selectRows, id2CloneIdMap);

            // Collects error text from submit, audit and their rollbacks, with grid row numbers
            // substituted where known.
            StringBuilder errorMessage = new StringBuilder();
            // Runs submit, then audit. A null result means one of them failed, the created bills
            // were rolled back and the error was already shown.
            OperationResult result = executeDoPostOperate(dynamicObjectArrayList, rowRelMap, targetEntityType, errorMessage);

            // Load times are refreshed whether or not posting succeeded, so the next modification
            // check compares against this moment.
            updateBillLoadTime(selectRows);

            // Runs after the operations, so it can tell from the saved status which links may be
            // removed.
            clearBillRecord(selectRows, id2CloneIdMap);

            // ids holds every new bill id that was attempted, including those rolled back, so
            // dealShowData can reset rows whose bill no longer exists.
            Set<Object> ids = id2CloneIdMap.values().stream().collect(Collectors.toSet());

            //处理其他信息
            dealShowData(targetEntityType, selectRows, id2CloneIdMap, fieldsMappingList, ids);

            // The cache is rewritten only when the operations succeeded; on failure this method
            // leaves the cache untouched.
            if (null != result) {
                //剩余、生成数据更新
                flushCacheData(leaveDynamicObjectArrayList, dynamicObjectArrayList, ids);
            }
        } catch (Exception e) {
            // The catch hides the mask, refreshes load times and rethrows with only the message.
            // The finally block hides the mask again on every path, including the early returns
            // inside the try.
            this.getView().hideLoading();
            updateBillLoadTime(selectRows);
            log.error("错误日志: ", e);
            throw new KDBizException(e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * In relation mode only, deletes the bill-record links of new bills that reached audited
     * status and keeps the links of the rest, which rollbackCompenstion follows on a later post.
     * Example: new bills 11 and 12, where 12 is still submitted, delete only the records with
     * tarbillid 11. Without a billstatus mapping nothing is deleted.
     */
    private void clearBillRecord(int[] selectRows, Map<Long, Long> id2CloneIdMap) {
        String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
        DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(interfaceConfId), "im_wb_interfacecfg");
        boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
        if (!isRelationCreate) {
            return;
        }

        String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
        // Each selected row's billid is turned into its new bill id. Rows of the same bill add the
        // same id only once.
        Set<Long> tarBillIdSet = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            String billId = (String) this.getModel().getValue("billid", selectRow);
            tarBillIdSet.add(id2CloneIdMap.get(Long.parseLong(billId)));
        }

        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
        InterfaceCfgField statusField = WorkbenchServiceHelper.getInterfaceFieldByKey(fieldsMappingList, "billstatus");
        if (statusField == null) {
            return;
        }
        String tarBillStatusField = statusField.getTarBillField();

        // Selects the new bills that did not reach audited status.
        QFilter tarBillFilter = new QFilter(tarBillStatusField, "!=", AUDIT).
                and("id", "in", tarBillIdSet);
        DynamicObjectCollection tarBills = QueryServiceHelper.query(tarEntityType, "id," + tarBillStatusField,
                tarBillFilter.toArray());

        // Bills that are still not audited leave the set, so only audited ones have their links
        // deleted.
        if (tarBills != null && !tarBills.isEmpty()) {
            for (DynamicObject tarBill : tarBills) {
                tarBillIdSet.remove(tarBill.getLong("id"));
            }
        }
        QFilter delFilter = new QFilter("tarbillid", "in", tarBillIdSet);
        DeleteServiceHelper.delete("im_workbench_billrecord", delFilter.toArray());
    }

    /**
     * In relation mode only, saves one im_workbench_billrecord per selected row. Each record links
     * the source bill and entry to the new bill id and to the entry id the row keeps. Because the
     * records are saved before submit, a failed post leaves links for the next post's rollback. A
     * blank source or row id makes parseLong throw, which ends in doPost's catch.
     */
    private void buildBillRecord(int[] selectRows, Map<Long, Long> id2CloneIdMap) {
        String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
        DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(interfaceConfId), "im_wb_interfacecfg");
        boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
        if (!isRelationCreate) {
            return;
        }

        String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
        String srcEntityType = WorkbenchServiceHelper.getSrcEntityType(this.getView());
        Long taskTypeId = imInterfaceCfg.getLong("tasktype.id");
        List<DynamicObject> records = new ArrayList<>(selectRows.length);
        // One record per selected row, so a bill with several selected rows gets several records
        // with the same target bill id.
        for (int selectRow : selectRows) {
            String srcEntryId = (String) this.getModel().getValue("sourcerowid", selectRow);
            String srcBillId = (String) this.getModel().getValue("sourcebillid", selectRow);
            String tarBillId = (String) this.getModel().getValue("billid", selectRow);
            String tarEntryId = (String) this.getModel().getValue("rowid", selectRow);

            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("im_workbench_billrecord");
            record.set("tasktype", taskTypeId);
            record.set("srcbilltype", srcEntityType);
            record.set("srcbillid", Long.parseLong(srcBillId));
            record.set("srcbillentryid", Long.parseLong(srcEntryId));
            record.set("tarbilltype", tarEntityType);
            // The target bill id is the clone's id, not the cached bill id held in the row.
            record.set("tarbillid", id2CloneIdMap.get(Long.parseLong(tarBillId)));
            record.set("tarbillentryid", Long.parseLong(tarEntryId));
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * In relation mode, cleans up bills made by earlier posts for the same source entries and
     * target type that never reached audit. Submitted ones are unsubmitted and then, where that
     * worked, deleted; saved ones are deleted directly. Links are then dropped for every linked
     * bill that is now deleted or audited. Returns the collected error text, or null when nothing
     * was found or relation mode is off.
     */
    private String rollbackCompenstion(int[] selectRows, Map<String, WorkbenchAndBillRowRel> rowRelMap) {
        String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
        DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(interfaceConfId), "im_wb_interfacecfg");
        boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
        if (!isRelationCreate) {
            return null;
        }

        String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());

        // Rows without a source entry id add nothing to the set.
        Set<Long> srcEntryIdSet = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            String sourceBillEntryId = (String) this.getModel().getValue("sourcerowid", selectRow);
            if (StringUtils.isNotBlank(sourceBillEntryId)) {
                srcEntryIdSet.add(Long.parseLong(sourceBillEntryId));
            }
        }
        // Records are matched only by source entry and target type, so links written under any
        // task type with this target type are included.
        QFilter qFilter = new QFilter("srcbillentryid", "in", srcEntryIdSet).and("tarbilltype", "=", tarEntityType);
        DynamicObjectCollection billRecords = QueryServiceHelper.query("im_workbench_billrecord", "tarbillid", qFilter.toArray());
        if (billRecords != null && !billRecords.isEmpty()) {
            // Distinct target bill ids of those links.
            Set<Long> tarBillIdSet = billRecords.stream()
                    .map(billRecord -> billRecord.getLong("tarbillid"))
                    .collect(Collectors.toSet());

            // Without a billstatus mapping the statuses cannot be read, so nothing is rolled back
            // and no message is returned.
            InterfaceCfgField statusField = WorkbenchServiceHelper.getInterfaceFieldByKey(fieldsMappingList, "billstatus");
            if (statusField == null) {
                return null;
            }
            String tarBillStatusField = statusField.getTarBillField();

            // 提交或保存的单据
            QFilter tarBillFilter = new QFilter(tarBillStatusField, "!=", AUDIT).
                    and("id", "in", tarBillIdSet);
            DynamicObjectCollection tarBills = QueryServiceHelper.query(tarEntityType, tarBillStatusField + ",id",
                    tarBillFilter.toArray());
            StringBuilder errMsgBuilder = new StringBuilder();
            // Statuses other than saved (A) or submitted (B) are not touched.
            if (tarBills != null && !tarBills.isEmpty()) {
                Set<Long> submitBillIdSet = new HashSet<>(16);
                Set<Long> saveBillIdSet = new HashSet<>(16);
                for (DynamicObject tarBill : tarBills) {
                    String status = tarBill.getString(tarBillStatusField);
                    // 保存
                    if (BILL_STATUS_A.equals(status)) {
                        saveBillIdSet.add(tarBill.getLong("id"));
                    }
                    // 提交
                    else if (SUBMIT.equals(status)) {
                        submitBillIdSet.add(tarBill.getLong("id"));
                    }
                }
                // The rollback option normally sets ignoreValidation to true; here it is set back
                // to false for these calls, and their outcomes are reported through fillErrorMsg.
                OperateOption operateOption = buildRollBackOption();
                operateOption.setVariableValue("ignoreValidation", "false");
                if (!submitBillIdSet.isEmpty()) {
                    // Deletion runs only for bills whose unsubmit succeeded; the others stay and
                    // their errors are reported.
                    OperationResult result = OperationServiceHelper.executeOperate("unsubmit", tarEntityType, submitBillIdSet.toArray(), operateOption);
                    fillErrorMsg(errMsgBuilder, result, rowRelMap);

                    List<Object> successPkIds = result.getSuccessPkIds();
                    if (successPkIds != null && !successPkIds.isEmpty()) {
                        result = OperationServiceHelper.executeOperate("delete", tarEntityType, successPkIds.toArray(), operateOption);
                        fillErrorMsg(errMsgBuilder, result, rowRelMap);
                    }
                }

                // Saved bills need no unsubmit and are deleted directly.
                if (!saveBillIdSet.isEmpty()) {
                    OperationResult result = OperationServiceHelper.executeOperate("delete", tarEntityType, saveBillIdSet.toArray(), operateOption);
                    fillErrorMsg(errMsgBuilder, result, rowRelMap);
                }
            }
            // Re-queries with the same filter to see which bills are still not audited after the
            // rollback; those keep their links.
            tarBills = QueryServiceHelper.query(tarEntityType, tarBillStatusField + ",id", tarBillFilter.toArray());
            for (DynamicObject tarBill : tarBills) {
                tarBillIdSet.remove(tarBill.getLong("id"));
            }

            // Removes the links of bills that were deleted or are audited.
            if (!tarBillIdSet.isEmpty()) {
                QFilter delFilter = new QFilter("tarbillid", "in", tarBillIdSet);
                DeleteServiceHelper.delete("im_workbench_billrecord", delFilter.toArray());
            }

            // Blank when every operation succeeded, otherwise the joined error messages; doPost
            // stops on any non-blank text.
            return errMsgBuilder.toString();
        }
        return null;
    }

    /**
     * Submits the new bills and, when every submit succeeds, audits the same ids. A partial or
     * full failure in either step unsubmits and deletes the bills that did get through, shows the
     * collected errors and returns null. Success returns the submit result.
     */
    private OperationResult executeDoPostOperate(List<DynamicObject> dynamicObjectArrayList,
                                                 Map<String, WorkbenchAndBillRowRel> rowRelMap,
                                                 String targetEntityType, StringBuilder errorMessage) {
        // Messages and interaction prompts are switched off and WF is set to false, so the outcome
        // is read from the returned results.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isshowmessage", "false");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignoreValidation", "true");
        option.setVariableValue("WF", "false");

        // Every clone starts in saved status before submit, whatever status the cached bill had.
        for (DynamicObject bill : dynamicObjectArrayList) {
            bill.set("billstatus", "A");
        }

        // Submit receives the bill objects themselves; the later steps work on ids only.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityType,
                dynamicObjectArrayList.toArray(new DynamicObject[dynamicObjectArrayList.size()]), option);
        fillErrorMsg(errorMessage, submitResult, rowRelMap);

        // Only ids that submit reported as successful are audited or rolled back.
        Set<Object> ids = submitResult.getSuccessPkIds().stream().collect(Collectors.toSet());
        OperateOption rollbackOption = buildRollBackOption();
        // Any failure, even for one bill, undoes every bill that submit accepted.
        if (!submitResult.isSuccess()) {
            OperationServiceHelper.executeOperate("unsubmit", targetEntityType, ids.toArray(new Long[ids.size()]), rollbackOption);
            OperationServiceHelper.executeOperate("delete", targetEntityType, ids.toArray(new Long[ids.size()]), rollbackOption);
            this.getView().showTipNotification(errorMessage.toString());
            return null;
        }

        // Audit reuses the submit options.
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityType,
                ids.toArray(new Long[ids.size()]), option);
        fillErrorMsg(errorMessage, auditResult, rowRelMap);
        if (!auditResult.isSuccess()) {
            OperationServiceHelper.executeOperate("unsubmit", targetEntityType, ids.toArray(new Long[ids.size()]), rollbackOption);
            OperationServiceHelper.executeOperate("delete", targetEntityType, ids.toArray(new Long[ids.size()]), rollbackOption);
            this.getView().showTipNotification(errorMessage.toString());
            return null;
        }
        return submitResult;
    }

    /**
     * Options for the compensating unsubmit and delete calls: the same silent settings as posting,
     * plus ishasright set to true. A new object is made on each call, so callers may change it, as
     * rollbackCompenstion does.
     */
    private OperateOption buildRollBackOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        operateOption.setVariableValue("isshowmessage", "false");
        operateOption.setVariableValue("ignoreinteraction", "true");
        operateOption.setVariableValue("WF", "false");
        return operateOption;
    }

    /**
     * Writes the outcome of the post back to the selected grid rows. It loads the new bills with
     * the mapped targets of the fields in needDealShowFields. Rows whose bill does not exist
     * return to saved status with no number. For the others it copies those fields, disables the
     * mapped columns and colours the status. Audited rows are reported to WorkbenchServiceHelper
     * as completed tasks of the configured task type.
     */
    private void dealShowData(String targetEntityType, int[] selectRows, Map<Long, Long> id2CloneIdMap,
                              List<InterfaceCfgField> fieldsMappingList, Set<Object> ids) {
        // Maps each interface column to its target-bill field; a later mapping with the same
        // interface column replaces an earlier one.
        Map<String, String> model2BillFieldMap = new HashMap<>(fieldsMappingList.size());
        for (InterfaceCfgField cfgField : fieldsMappingList) {
            model2BillFieldMap.put(cfgField.getInterfaceField(), cfgField.getTarBillField());
        }
        // Comma-separated target fields for the load; only mapped fields are included.
        StringBuilder selectorBuilder = new StringBuilder();
        for (String needDealShowField : needDealShowFields) {
            if (StringUtils.isNotBlank(model2BillFieldMap.get(needDealShowField))) {
                if (selectorBuilder.length() > 0) {
                    selectorBuilder.append(",");
                }
                selectorBuilder.append(model2BillFieldMap.get(needDealShowField));
            }
        }
        // With none of these fields mapped there is nothing to load, so rows, colours and task
        // completion are all left unchanged.
        if (selectorBuilder.length() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] bills = BusinessDataServiceHelper.load(targetEntityType, selectorBuilder.toString(), qFilter.toArray());
        // Indexes the loaded bills by id; ids of bills deleted during rollback are absent.
        Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));

        List<Map<String, String>> taskData = new ArrayList<>(16);
        String sourceEntryKey = "";
        List<Integer> rows = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String billId = (String) this.getModel().getValue("billid", selectRow);
            DynamicObject bill = billMap.get(id2CloneIdMap.get(Long.parseLong(billId)));
            // No bill means the post failed and was rolled back, so the row returns to an unposted
            // state and can be posted again.
            if (null == bill) {
                this.getModel().setValue("billstatus", "A", selectRow);
                this.getModel().setValue("billno", null, selectRow);
            } else {
                // Only an audited bill's id replaces billid, so the row now points at the saved
                // bill instead of the cached one.
                if (AUDIT.equalsIgnoreCase(bill.getString(model2BillFieldMap.get("billstatus")))) {
                    this.getModel().setValue("billid", bill.getString("id"), selectRow);
                }

                for (String needDealShowField : needDealShowFields) {
                    String billField = model2BillFieldMap.get(needDealShowField);
                    if (StringUtils.isNotBlank(billField)) {
                        this.getModel().setValue(needDealShowField, bill.get(billField), selectRow);
                    }
                }
                rows.add(selectRow);
                List<String> fieldList = fieldsMappingList.stream().map(InterfaceCfgField::getInterfaceField).collect(Collectors.toList());

                // Every mapped column of the row is disabled once its bill exists, whatever its
                // status.
                this.getView().setEnable(false, selectRow, fieldList.toArray(new String[0]));

                // Reads the status just copied into the row, so this step depends on billstatus
                // being among the mapped fields.
                if (AUDIT.equalsIgnoreCase((String) this.getModel().getValue("billstatus", selectRow))) {
                    Map<String, String> closeTaskMap = new HashMap<>(16);
                    String sourceBillId = (String) this.getModel().getValue("sourcebillid", selectRow);
                    String sourceRowId = (String) this.getModel().getValue("sourcerowid", selectRow);
                    closeTaskMap.put("id", sourceBillId);
                    closeTaskMap.put("rowid", sourceRowId);
                    taskData.add(closeTaskMap);

                    // The source entity key is taken from the header column sourcebillobj on the
                    // first audited row and reused for the rest.
                    if ("".equalsIgnoreCase(sourceEntryKey) || sourceEntryKey.trim().length() <= 0) {
                        DynamicObject sourceEntry = (DynamicObject) this.getModel().getValue("sourcebillobj");
                        if (sourceEntry != null) {
                            sourceEntryKey = sourceEntry.getString("id");
                        }
                    }
                }
            }
        }

        // Only rows whose bill was found are coloured.
        WorkbenchServiceHelper.setStatusFieldColor(this.getView(), rows);
        this.getView().setEnable(Boolean.FALSE, "detailflexpanelap");

        // Task completion is requested only when at least one row ended audited.
        if (!taskData.isEmpty()) {
            String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
            DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(interfaceConfId, "im_wb_interfacecfg");
            DynamicObject taskType = imInterfaceCfg.getDynamicObject("tasktype");
            WorkbenchServiceHelper.doTaskComplete(taskData, sourceEntryKey, taskType.getLong("id"));
        }
    }

    /**
     * Rewrites the cached target bills after a successful post. Each remaining bill is stored
     * under its original id, so the full bill is replaced by its unselected entries, and each new
     * bill is stored under its new id with status C. Example: bill 500 with entries 71 to 74,
     * where 71 and 74 were posted as bill 900, leaves 500 with 72 and 73 and adds 900 with 71 and
     * 74.
     */
    private void flushCacheData(List<DynamicObject> leaveDynamicObjectArrayList,
                                List<DynamicObject> dynamicObjectArrayList, Set<Object> ids) {
        List<DynamicObject> cacheList = new ArrayList<>(leaveDynamicObjectArrayList.size() + dynamicObjectArrayList.size());
        cacheList.addAll(leaveDynamicObjectArrayList);
        cacheList.addAll(dynamicObjectArrayList);

        Map<String, String> cacheMap = WorkbenchServiceHelper.getCacheDataMap(this.getView());
        for (DynamicObject tarBillData : cacheList) {
            String id = tarBillData.getString("id");
            // ids holds Long values, so the string id is parsed before the lookup. Remaining bills
            // keep their original ids and so keep their status.
            if (ids.contains(Long.parseLong(id))) {
                tarBillData.set("billstatus", "C");
            }
            String dy = DynamicObjectSerializeUtil.serialize(new Object[]{tarBillData}, tarBillData.getDynamicObjectType());
            cacheMap.put(id, dy);
        }
        // The updated map from getCacheDataMap is written back as one JSON string under
        // tarEntityDynamic.
        this.getView().getPageCache().put("tarEntityDynamic", (SerializationUtils.toJsonString(cacheMap)));
    }

    /**
     * Appends the row-level details of an operation result. The result's overall message is used
     * only when there are no details, so the same failure is not reported twice.
     */
    private void fillErrorMsg(StringBuilder error, OperationResult operationResult, Map<String, WorkbenchAndBillRowRel> rowRelMap) {
        StringBuilder errorDetail = getErrorDetail(operationResult, rowRelMap);
        if (errorDetail.length() > 0) {
            error.append(errorDetail);
        }
        if (errorDetail.length() == 0 && StringUtils.isNotBlank(operationResult.getMessage())) {
            error.append(operationResult.getMessage());
            log.info("日志：" + "operationResult.getMessage() " + operationResult.getMessage());
        }
    }

    /**
     * Builds error text from an operation result in two passes. The first keeps every error whose
     * message has a row part, with the bill row replaced by the grid row when the relation of that
     * bill knows it; messages without a row part are dropped. Only if that pass yields nothing are
     * the validation errors and then all error infos appended, separated by line breaks.
     */
    private StringBuilder getErrorDetail(OperationResult result, Map<String, WorkbenchAndBillRowRel> relMap) {
        StringBuilder errorMessage = new StringBuilder();
        String reg = ResManager.loadKDString("(?<=第).*?(?=行)", "ImWorkbenchOpFormPlugin_34", "scmc-im-formplugin");
        // The localized pattern is adjusted before compiling, so a lookbehind written with ≤
        // becomes valid regex syntax.
        reg = handleMultiLanguage(reg);
        Pattern pattern = Pattern.compile(reg);
        // The first run of digits inside the matched row part is taken as the bill row number.
        Pattern patternNum = Pattern.compile("(\\d+)");

        for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
            String message = operateInfo.getMessage();
            Matcher matcher = pattern.matcher(message);

            if (matcher.find()) {
                String billRowStr = matcher.group(); // 提取"第XX行"中的行号部分
                Matcher matcherNum = patternNum.matcher(billRowStr);
                if (matcherNum.find()) {
                    String billRow = matcherNum.group();
                    // Example: a message on bill 900 whose row part is 2, where the relation maps
                    // bill row 2 to grid row 5, has every matched row part replaced with 5. With
                    // no relation or no mapping the message is kept unchanged.
                    Long pkValue = (Long) operateInfo.getPkValue();
                    WorkbenchAndBillRowRel rel = relMap.get(String.valueOf(pkValue));
                    // 非本次生成的单据没有行对应关系
                    String workbenchRow = rel == null ? null : rel.getWorkBenchRowByBillRow(billRow);
                    if (StringUtils.isNotEmpty(workbenchRow)) {
                        message = matcher.replaceAll(workbenchRow);
                    }
                    errorMessage.append(message);
                    errorMessage.append('\n');
                }
            }
        }
        if (errorMessage.length() == 0) {
            ValidateResultCollection validateResult = result.getValidateResult();
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            if (null != validateErrors && validateErrors.size() > 0) {
                for (int i = 0; i < validateErrors.size(); i++) {
                    ValidateResult validateError = validateErrors.get(i);
                    List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                    if (null != allErrorInfo && allErrorInfo.size() > 0) {
                        for (int j = 0; j < allErrorInfo.size(); j++) {
                            OperateErrorInfo operateErrorInfo = allErrorInfo.get(j);
                            errorMessage.append(operateErrorInfo.getMessage());
                            if (i != validateErrors.size() - 1 || j != allErrorInfo.size() - 1) {
                                errorMessage.append('\n');
                            }
                        }
                    }
                }
            }
            // When the first pass found nothing, both of these lists are appended, each joined by
            // line breaks.
            List<OperateErrorInfo> allErrorInfo1 = result.getAllErrorInfo();
            if (!allErrorInfo1.isEmpty()) {
                for (int i = 0; i < allErrorInfo1.size(); i++) {
                    OperateErrorInfo operateErrorInfo = allErrorInfo1.get(i);
                    errorMessage.append(operateErrorInfo.getMessage());
                    if (i != allErrorInfo1.size() - 1) {
                        errorMessage.append('\n');
                    }
                }
            }
        }
        return errorMessage;
    }

    /**
     * 处理多语言替换,将≤替换为<=
     */
    private String handleMultiLanguage(String reg) {
        // Only rebuilds the pattern when a ≤ is actually present, turning (?≤ back into the
        // lookbehind (?<=.
        Pattern less = Pattern.compile("≤");
        Matcher lessMatch = less.matcher(reg);
        if (lessMatch.find()) {
            return lessMatch.replaceAll("<=");
        }
        return reg;
    }

    /**
     * Opens the inventory query form for the first selected grid row. Preconditions are checked in
     * this order: a selection, the upgraded configuration switch, an operate code on the
     * interface's inventory-query button, exactly one enabled query configuration for bill type
     * and code, and parameters on that operation. It then finds the row's entry in the cached
     * bill, checks required fields and kit type, builds the filter values, and opens
     * im_materialinvacc modally.
     */
    private void doInvQuery() {
        try {
            IFormView view = this.getView();
            EntryGrid entryGrid = view.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行分录，再查询库存。", "ImWorkbenchOpFormPlugin_22", "scmc-im-formplugin"));
                return;
            }
            // Only the first selected row is read here; validMultiRows later rejects some
            // multi-row selections.
            String billId = (String) this.getModel().getValue("billid", rows[0]);
            String rowId = (String) this.getModel().getValue("rowid", rows[0]);

            String targetEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());

            if (!isUseNewInvQuery()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请到【供应链云】-【业务设置】-【库存配置】-【库存查询配置】列表界面，点击“升级配置”按钮。",
                                "ImWorkbenchOpFormPlugin_32", "scmc-im-formplugin"));
                return;
            }
            // The operate code comes from the interface configuration's button rows, not from the
            // toolbar key.
            String operateKey = getInvQueryOpKey();
            if (StringUtils.isBlank(operateKey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未配置操作代码，请联系管理员在工作台界面配置中维护后重试。",
                                "IM-D-237075", "scmc-im-formplugin"));
                return;
            }
            DynamicObject cfg = this.getInvQueryCfg(targetEntityType, operateKey);
            if (cfg == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
                                "ImWorkbenchOpFormPlugin_23", "scmc-im-formplugin"));
                return;
            }

            // Parameters stored on the operation metadata seed mapParam; the configuration then
            // fills its settingparam and fielddata.
            Map<String, Object> mapParam = generateMetaFieldKey(targetEntityType, operateKey);
            if (null == mapParam || mapParam.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
                                "ImWorkbenchOpFormPlugin_23", "scmc-im-formplugin"));
                return;
            }

            // The configuration's srcbillentry decides which entry collection of the cached bill
            // is searched and sent to the query form.
            String entryKey = cfg.getString("srcbillentry");
            DynamicObject targetBilLEntity = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), billId);

            getMapParamFromCfg(cfg, entryKey, operateKey, mapParam, targetEntityType, targetBilLEntity);

            // entityRow stays -1 when the grid row's entry id is not in that collection; the later
            // steps then read header values only.
            int entityRow = -1;
            DynamicObjectCollection entryEntity = targetBilLEntity.getDynamicObjectCollection(entryKey);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if (rowId.equalsIgnoreCase(entry.getString("id"))) {
                    entityRow = i;
                    break;
                }
            }
            boolean isDraw = WorkbenchServiceHelper.isDataFromBOTP(view);
            // Without a matching entry, bills from BOTP and configurations that require an entry
            // stop here.
            if (entityRow < 0 && (isDraw || getMustSelectEntry(mapParam))) { // 必选分录行
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择单据体后，再查询库存。",
                                "ImWorkbenchOpFormPlugin_24", "scmc-im-formplugin"));
                return;
            }

            // checkMustInputFields shows its own tip before returning false.
            if (!checkMustInputFields(entityRow, mapParam, targetBilLEntity, entryEntity)) {
                return;
            }

            // checkKitProductType returns the text false to block, a message to pass on as
            // kitResult, or null to carry on.
            String kitResult = checkKitProductType(targetEntityType, entryKey, entityRow, entryEntity);
            if ("false".equals(kitResult)) {
                return;
            }
            JSONObject param = new JSONObject();
            // Filter values from the cached bill keyed by query column. Validation failures inside
            // throw KDBizException, which the catch below rethrows with the same message.
            JSONObject fieldQFilter = getJsonObjectQFilterByBillField(mapParam, entityRow, rows, isDraw, targetBilLEntity);
            param.put("qfilterfield", fieldQFilter);
            log.info("解析之后过滤字段信息:{}", fieldQFilter);

            // The whole cached bill travels serialized in the form parameter, together with its
            // type and the entry index.
            mapParam.put("targetBillEntity", DynamicObjectSerializeUtil.
                    serialize(new Object[]{targetBilLEntity}, targetBilLEntity.getDynamicObjectType()));

            mapParam.put("targetBillType", targetEntityType);
            mapParam.put("row", entityRow);
            // The update-field list is always empty on this path.
            mapParam.put("expandUpdateFields", new ArrayList<>());
            param.put("mapparam", mapParam);

            param.put("isDraw", isDraw);
            if (StringUtils.isNotBlank(kitResult)) {
                param.put("kitResult", kitResult);
            }
            Map<String, Object> settingParam;
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(IM_MATERIALINVACC);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("库存查询", "ImWorkbenchOpFormPlugin_25", "scmc-im-formplugin"));

            parameter.setCustomParam("param", param);
            settingParam = (Map<String, Object>) mapParam.get("settingparam");

            // systemdeal uses the fixed callback class; plugindeal uses the configured plugin name
            // and action id; any other value opens the form with no close callback.
            final String dealType = (String) settingParam.get("dealtype");
            if (Objects.equals(dealType, "systemdeal")) { // 系统处理
                parameter.setCloseCallBack(new CloseCallBack(CLASS_CALLBACK, MATERIALINVACC_CALLBACK));
            } else if (Objects.equals(dealType, "plugindeal")) { // 插件处理
                String pluginName = (String) settingParam.get("pluginname");
                String actionId = (String) settingParam.get("actionid");
                parameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
            }
            view.showForm(parameter);
            // mapParam is also returned to the parent view right after the form is requested.
            view.returnDataToParent(mapParam);
        } catch (Exception e) {
            log.error("错误日志: ", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * <h2>填充扩展过滤条件和回写字段</h2>
     *
     * @param view       表单视图
     * @param param      客户端参数
     * @param entryKey   分录标识
     * @param operateKey 操作代码
     * @param row        行号
     * @param mapParam   查询参数
     */
    private void fillExpandFilterAndUpdateFields(IFormView view, JSONObject param, String entryKey, String operateKey, int row, Map<String, Object> mapParam) {
        String appid = view.getModel().getDataEntityType().getAppId();
        if (!"im".equals(appid) && !"sm".equals(appid)) {
            mapParam.put("expandUpdateFields", Collections.emptyList());
        } else { // 处理扩展filter
            // 获取扩展filter
            QFilter expandQFilter = (QFilter) DispatchServiceHelper.invokeBizService("scmc", appid,
                    "InvqueryService", "getExpandFilter", new Object[]{view, entryKey, row, entryKey});
            QFilter invFilter = getInvFilter(mapParam);
            if (invFilter != null) {
                if (expandQFilter != null) {
                    expandQFilter = expandQFilter.and(invFilter);
                } else {
                    expandQFilter = invFilter;
                }
            }
            if (expandQFilter != null) {
                param.put("expandQFilter", expandQFilter.toSerializedString());
            }
            // 获取填充回写字段集合
            List<Map<String, String>> allUpdateFields = (List<Map<String, String>>) DispatchServiceHelper.
                    invokeBizService("scmc", appid, "InvqueryService", "getExpandUpdateFields", new Object[]{
                            view, entryKey, row, operateKey});
            mapParam.put("expandUpdateFields", allUpdateFields);
        }
    }


    /**
     * 获取筛选条件
     *
     * @param mapParam 查询参数
     * @return {@link QFilter }
     */
    private QFilter getInvFilter(Map<String, Object> mapParam) {
        List<QFilter> invFilters = (List<QFilter>) ((Map) mapParam.get("settingparam")).get(INVFILTER);
        if ((invFilters == null) || (invFilters.isEmpty())) {
            return null;
        }
        ((Map) mapParam.get("settingparam")).remove(INVFILTER);
        QFilter resultFilter = null;
        for (QFilter invFilter : invFilters) {
            if (resultFilter == null) {
                resultFilter = invFilter;
            } else {
                resultFilter = resultFilter.and(invFilter);
            }
        }
        return resultFilter;
    }

    /**
     * Builds a JSON object from query column to filter value for every field flagged qfilter.
     * Entry fields read the selected entry, skip names on its no-update list and validate the
     * selection once; header fields read the bill header; fields with no source column get null.
     * Before that, setNoUpdateFields fills blank no-update values on all entries. Example: org
     * mapped to a header org with id 1 gives {org: 1}.
     */
    private JSONObject getJsonObjectQFilterByBillField(Map<String, Object> mapParam, int row, int[] rows, Boolean isDraw, DynamicObject targetDynamic) {
        // 解析过滤字段
        JSONObject fieldQFilter = new JSONObject();
        List<Map<String, Object>> fields = (List) mapParam.get("fielddata");
        Map<String, Object> settingParam = (Map) mapParam.get("settingparam");
        // The configured name of the entry field that lists fields to leave out of the filter;
        // surrounding spaces are removed.
        String entryNoUpdateFieldkey = (String) settingParam.get("entrynoupdatefieldkey");
        if (null != entryNoUpdateFieldkey) {
            entryNoUpdateFieldkey = entryNoUpdateFieldkey.trim();
        }
        if (fields != null) {
            boolean validMultiRowsFlag = true;
            Map<String, String> keyMap = getKeyMap(fields);
            setNoUpdateFields(targetDynamic, entryNoUpdateFieldkey, fields, keyMap);
            String entryKey = keyMap.get(ENTRYKEY);
            DynamicObjectCollection entryEntity = targetDynamic.getDynamicObjectCollection(entryKey);
            List<String> entryNoUpdateFieldValueList = Collections.emptyList();
            // The no-update list of the selected entry is parsed only when a key is configured and
            // an entry was found; otherwise the list is empty and nothing is skipped.
            if (null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty() && row > -1) {
                DynamicObject entry = entryEntity.get(row);
                String entryNoUpdateFieldValue = entry.getString(entryNoUpdateFieldkey);
                entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
            }
            for (Map<String, Object> field : fields) {
                boolean isQFilter = (Boolean) field.get(KEY_QFILTER);
                if (isQFilter) {
                    String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
                    String metaKey = (String) field.get(KEY_METADATAKEY);
                    // A field with no source column still appears in the JSON, with a null value.
                    if (StringUtils.isBlank(currentKey)) {
                        fieldQFilter.put(metaKey, null);
                    } else {
                        // A dot in the source column marks an entry field; validMultiRows runs
                        // only for the first such field.
                        if (currentKey.indexOf('.') != -1) { // 分录字段
                            if (validMultiRowsFlag) {
                                validMultiRows(targetDynamic.get("billstatus"), rows, isDraw);
                            }
                            setQFilterByEntryField(field, fieldQFilter, currentKey, metaKey, row > -1 ? entryEntity.get(row) : null, entryNoUpdateFieldValueList, row, targetDynamic.getDataEntityType().getName());
                            validMultiRowsFlag = false; // 分录字段只验证一次
                        } else { // 表头字段
                            // Only keys without a dot reach this call, so the value comes from the
                            // bill header.
                            setQFilterByHeadField(field, fieldQFilter, currentKey, metaKey, targetDynamic, row > -1 ? entryEntity.get(row) : null);
                        }
                    }
                }
            }
        }
        return fieldQFilter;
    }

    /**
     * 设置无更新字段
     *
     * @param targetDynamic         目标单据
     * @param entryNoUpdateFieldkey 分录无更新字段标识
     * @param fields                字段
     * @param keyMap                标识映射
     */
    private void setNoUpdateFields(DynamicObject targetDynamic, String entryNoUpdateFieldkey, List<Map<String, Object>> fields, Map<String, String> keyMap) {
        // Asks the base-data NoUpdateInvService for the no-update fields of each material in the
        // bill. The answer is written into entries whose no-update field is still empty; entries
        // that already hold a value, or have no material, are left alone. A blank key skips the
        // writing but not the service call.
        String materialKey = keyMap.get(MATERIALKEY);
        String entryKey = keyMap.get(ENTRYKEY);
        String formId = targetDynamic.getDataEntityType().getName();
        DynamicObjectCollection entryEntity = targetDynamic.getDynamicObjectCollection(entryKey);
        int rowCount = entryEntity.size();
        // Material ids are collected from every entry, not only the selected one.
        HashSet<Object> materialIdSet = new HashSet<>(entryEntity.size());
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject material = entry.getDynamicObject(materialKey);
            if (null != material) {
                materialIdSet.add(material.getPkValue());
            }
        }
        log.info("----------NoUpdateFieldsAnalysisHelper,materialIdSet:" + materialIdSet + ";formId:" + formId + ";entryKey:" + entryKey);
        Map<Object, String> noUpdateFiledsMap = (Map<Object, String>) DispatchServiceHelper.
                invokeBizService("bd", "sbd", "NoUpdateInvService", "getNoUpdateFields",
                        new Object[]{formId, entryKey, materialIdSet});
        log.info("---------------NoUpdateFieldsAnalysisHelper,noUpdateFiledsMap:" + noUpdateFiledsMap);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject material = entry.getDynamicObject(materialKey);
            if (null != material && StringUtils.isNotEmpty(entryNoUpdateFieldkey)) {
                String noUpdateFieldsValue = entry.getString(entryNoUpdateFieldkey);
                if (noUpdateFieldsValue.isEmpty()) {
                    String value = noUpdateFiledsMap.get(material.getPkValue());
                    entry.set(entryNoUpdateFieldkey, value);
                }
            }
        }
    }

    /**
     * 获取物料和分录标识
     *
     * @param fields 字段
     * @return {@link Map }<{@link String }, {@link String }>
     */
    public static Map<String, String> getKeyMap(List<Map<String, Object>> fields) {
        // Takes the entry key and material column from the first field whose source column has two
        // or three dot-separated parts; one-part columns are skipped. The defaults are billentry
        // and material. Example: billentry.material1 gives entry billentry and material key
        // material1, because the last part ends with 1; a.billentry.qty gives entry billentry and
        // material key material.
        Map<String, String> keyMap = new HashMap<>(4);
        String materialKey = COL_MATERIAL;
        String entryKey = "billentry";
        StringBuilder builder = new StringBuilder();
        for (Map<String, Object> fieldMap : fields) {
            String currentKey = (String) fieldMap.get(KEY_CURRENTMETADATAKEY);
            String[] keys = currentKey.split("\\.");
            if (keys.length == 2) {
                if (keys[1].endsWith(SUBSUFFIX)) {
                    builder.append(materialKey).append(SUBSUFFIX);
                }
                entryKey = keys[0];
                break;
            } else if (keys.length == 3) {
                if (keys[2].endsWith(SUBSUFFIX)) {
                    builder.append(materialKey).append(SUBSUFFIX);
                }
                entryKey = keys[1];
                break;
            }
        }
        if (builder.length() > 0) {
            materialKey = builder.toString();
        }
        keyMap.put(MATERIALKEY, materialKey);
        keyMap.put(ENTRYKEY, entryKey);
        return keyMap;
    }

    /**
     * Puts one value into the filter JSON: a base-data value contributes its id, anything else
     * goes in as it is. A null org value throws through validOrgNull.
     */
    private void setQFilterByHeadField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey, String metaKey,
                                       DynamicObject targetBillEntity, DynamicObject entry) {
        String[] split = currentKey.split("\\.");
        Object value = null;
        if (split.length > 1) {
            currentKey = split[1];
            value = entry.get(currentKey); // 取单据体
        } else {
            currentKey = split[0];
            value = targetBillEntity.get(currentKey); // 取单据头
        }
        validOrgNull(field, metaKey, value);
        // Base data is filtered by its id field, not by the whole object.
        if (value instanceof DynamicObject) { // 基础类型获取id
            fieldQFilter.put(metaKey, ((DynamicObject) value).get("id"));
        } else {
            fieldQFilter.put(metaKey, value);
        }
    }

    /**
     * Uses the last part of the source column as the entry field. With no selected entry, or when
     * that field is on the entry's no-update list, the filter value is null.
     */
    private void setQFilterByEntryField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey,
                                        String metaKey, DynamicObject entry, List<String> entryNoUpdateFieldValueList,
                                        int row, String targetBillType) {
        String[] keys = currentKey.split("\\.");
        String key = keys[keys.length - 1];
        if ((row > -1) && (!entryNoUpdateFieldValueList.contains(key))) {
            Object value = entry.get(key);
            validOrgNull(field, metaKey, value);
            if (value instanceof DynamicObject) { // 基础类型获取id
                Object pkid = getDynamicObjectKey(key, value, targetBillType);
                fieldQFilter.put(metaKey, pkid);
            } else {
                fieldQFilter.put(metaKey, value);
            }
        } else {
            fieldQFilter.put(metaKey, null);
        }
    }

    /**
     * Returns the id to filter on for a base-data value. A material field whose base entity is not
     * bd_material uses the primary key of the record's masterid; any other field uses the value's
     * own primary key. Example: such a field holding a record whose masterid has id 42 gives 42.
     */
    private Object getDynamicObjectKey(String key, Object value, String targetBillType) {
        Object pkid = null;
        IDataEntityProperty dataEntityProperty = MetadataServiceHelper.getDataEntityType(targetBillType).getAllFields().get(key);
        if (dataEntityProperty instanceof MaterielProp && !((MaterielProp) dataEntityProperty).getBaseEntityId().equals(BD_MATERIAL)) {
            final DynamicObject material = ((DynamicObject) value).getDynamicObject("masterid");
            pkid = material.getPkValue();
        } else {
            pkid = ((DynamicObject) value).getPkValue();
        }
        return pkid;
    }

    /**
     * Only the org column is required here. A missing org stops the query with a message that
     * names the source column twice.
     */
    private void validOrgNull(Map<String, Object> field, String metaKey, Object value) {
        if ("org".equals(metaKey) && value == null) {
            String orgColname = (String) field.get("currentmetadata");
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能为空,请先维护%2$s数据后再进行库存查询。",
                    "ImWorkbenchOpFormPlugin_26", "scmc-im-formplugin"), orgColname, orgColname));
        }
    }

    /**
     * Selection rules for entry filters. For a BOTP bill in saved status exactly one row is
     * required, and none or several throw different messages. In any other case several rows are
     * rejected and none is allowed. Example: draw true, status A, two rows gives the no-batch
     * message; draw false with zero rows passes.
     */
    private void validMultiRows(Object billStatus, int[] rows, boolean isDraw) {
        if (isDraw && BILL_STATUS_A.equals(billStatus) && (rows.length != 1)) {
            if (rows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择一行数据。",
                        "ImWorkbenchOpFormPlugin_27", "scmc-im-formplugin"));
            } else {
                throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请选择一行数据。",
                        "ImWorkbenchOpFormPlugin_28", "scmc-im-formplugin"));
            }
        } else if (rows.length > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请不选择或者选择一行数据。",
                    "ImWorkbenchOpFormPlugin_29", "scmc-im-formplugin"));
        }
    }

    /**
     * <h2>检验分录产品类型</h2>
     *
     * @param targetBillType 目标元数据类型
     * @param entryKey       分录标识
     * @param row            行
     * @param entryEntity    分录集合
     * @return {@link String }
     */
    private String checkKitProductType(String targetBillType, String entryKey, int row, DynamicObjectCollection entryEntity) {
        // The entry's kitproducttype is preferred over producttype when the entry type declares
        // both. With no entry or neither field, productType stays null and null is returned.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetBillType);
        EntityType entityType = dataEntityType.getAllEntities().get(entryKey);
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        Set<String> filedKeys = fields.keySet();
        Object productType = null;
        DynamicObject entry = row > -1 ? entryEntity.get(row) : null;
        if (entry != null && filedKeys.contains("kitproducttype")) {
            productType = entry.get("kitproducttype");
        } else if (entry != null && filedKeys.contains("producttype")) {
            productType = entry.get("producttype");
        }
        // A kit parent shows the tip here and returns false as text, which stops doInvQuery.
        if ("kitparent".equals(productType)) { // 套件父项不允许库存查询
            String tipMsg = ResManager.loadKDString("所选物料为套件父项，不允许库存查询。",
                    "InventoryQuery_9", "bos-ext-scmc", new Object[0]);
            this.getView().showTipNotification(tipMsg);
            return "false";
        } else if ("kitchild".equals(productType)) { // 销售类单据的套件子项，返回提示语
            // Only for these three sales bill types does a kit child get a message; for other
            // types it passes like any other product.
            if ("sm_salorder".equals(targetBillType)
                    || "sm_returnapply".equals(targetBillType)
                    || "sm_delivernotice".equals(targetBillType)) {
                return ResManager.loadKDString("此单据的套件子项物料不允许库存返回。",
                        "InventoryQuery_10", "bos-ext-scmc", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 校验必录字段
     *
     * @param row
     * @param mapParam
     * @param targetBillEntity
     * @param entryEntity
     * @return boolean
     */
    private boolean checkMustInputFields(int row, Map<String, Object> mapParam, DynamicObject targetBillEntity, DynamicObjectCollection entryEntity) {
        // Checks fields flagged fieldmustinput: header fields always, entry fields only when an
        // entry is selected. Header names come first, then a row prefix with the entry names, each
        // group followed by the cannot-be-empty text. Example: a missing header org and a missing
        // entry lot on row index 0 give the org message, then row 1 with lot.
        List<Map<String, Object>> fields = (List) mapParam.get("fielddata");
        boolean isSelectRow = row > -1;

        List<String> entryNullList = new ArrayList<>();
        List<String> headNullList = new ArrayList<>();
        StringBuilder errorMsg = new StringBuilder(100);

        fields.forEach(field -> {
            if (field.get(KEY_FIELDMUSTINPUT) != null && (Boolean) field.get(KEY_FIELDMUSTINPUT)) {
                String srcBillCol = (String) field.get(KEY_CURRENTMETADATAKEY);
                String srcBillVolNo = (String) field.get("currentmetadata");
                // Entry fields use the last part of both the column key and its display name.
                if (srcBillCol.contains(".")) {// 分录字段
                    if (isSelectRow) {// 选行进行校验
                        String property = getPure(srcBillCol);
                        DynamicObject entry = entryEntity.get(row);
                        Object value = entry.get(property);
                        if (isNullValue(value)) {
                            String fieldName = getPure(srcBillVolNo);
                            entryNullList.add(fieldName);
                        }
                    }
                } else {
                    Object value = targetBillEntity.get(srcBillCol);
                    if (isNullValue(value)) {
                        headNullList.add(srcBillVolNo);
                    }
                }
            }
        });
        if (!headNullList.isEmpty()) {
            errorMsg.append(String.join("、", headNullList));
            errorMsg.append(ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business"));
        }
        if (!entryNullList.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("第%s行", "MatchingRuleOutHandler_3", "scmc-im-business"), row + 1));
            errorMsg.append(String.join("、", entryNullList));
            errorMsg.append(ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business"));
        }
        if (errorMsg.length() > 0) {
            this.getView().showTipNotification(errorMsg.toString());
            return false;
        }
        return true;
    }

    /**
     * 是否空值
     *
     * @param value
     * @return boolean
     */
    private boolean isNullValue(Object value) {
        // Counts as empty: null, an empty string (spaces are not empty), a BigDecimal equal to
        // zero, and an empty array, character sequence, collection or map. Unlike isHaveValue,
        // Boolean false and Integer 0 are not empty.
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        }
        if (value instanceof BigDecimal) {
            return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * 获取纯粹的Key 比如 org.orgid 取orgid
     *
     * @param currentValue
     * @return java.lang.String
     */
    private String getPure(String currentValue) {
        int lastIndex = currentValue.lastIndexOf('.');
        if (lastIndex != -1) {
            return currentValue.substring(lastIndex + 1);
        }
        return currentValue;
    }

    /**
     * 是否必选分录
     *
     * @param mapParam
     * @return boolean
     */
    private boolean getMustSelectEntry(Map<String, Object> mapParam) {
        // A missing flag means an entry is not required.
        boolean mustSelectEntry = false;
        Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
        if (settingParam.get(MUSTSELECTENTRY) != null) {
            mustSelectEntry = (boolean) settingParam.get(MUSTSELECTENTRY);
        }
        return mustSelectEntry;
    }

    /**
     * 判断是否是通过BOTP下推生成的.
     */
    private boolean isDrawByBOTP(String targetBillId, String entryKey, DynamicObject targetBilLEntity) {

        if (entryKey == null || StringUtils.isBlank(entryKey)) {
            return false;
        }

        // 单据分录为空
        DynamicObjectCollection entryList = targetBilLEntity.getDynamicObjectCollection(entryKey);
        if (entryList == null || entryList.size() == 0) {
            return false;
        }

        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(targetBillId);
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }

        String linkEntityKey = getEntryLinkEntityKey(targetBillId, entryKey);
        List<LinkSetItemElement> items = linkSet.getItems();
        for (LinkSetItemElement item : items) {
            // 只取第一个匹配的linkEntityKey
            if (entryKey.equals(item.getParentEntityKey())) {
                linkEntityKey = item.getLinkEntityKey();
                break;
            }
        }

        for (DynamicObject entry : entryList) {

            Object linkEntry = entry.get(linkEntityKey);
            if (linkEntry == null) {
                return false;
            }
        }

        for (DynamicObject entry : entryList) {

            DynamicObjectCollection linkColl = entry.getDynamicObjectCollection(linkEntityKey);
            if (linkColl != null && linkColl.size() > 0) {
                return true;
            }
        }

        return false;
    }

    private String getEntryLinkEntityKey(String billType, String entryKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billType);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (EntityType entity : allEntities.values()) {
            if (entity instanceof LinkEntryType && entryKey.equals(entity.getParent().getName())) {
                return entity.getName();
            }
        }
        return "";
    }

    /**
     * 设置老的参数
     *
     * @param mapParam
     * @param entryKey
     * @param operateKey
     */
    private void setOldMapParam(Map<String, Object> mapParam, String entryKey, String operateKey) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) mapParam.get("fielddata");
        if (fields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询字段映射，请联系管理员处理。",
                    "ImWorkbenchOpFormPlugin_30", "scmc-im-formplugin"));
        }
        for (Map<String, Object> field : fields) {
            String invAccFieldKey = (String) field.get(KEY_METADATAKEY);
            field.put(KEY_ORDER, getDefaultReturnOrder(invAccFieldKey));
        }
        fields.sort(new MapFieldComparator());

        entryKey = getBillEntryKeyFromMeta(fields);

        Map<String, Object> settingParam = (Map<String, Object>) mapParam
                .getOrDefault("settingparam", new HashMap<>(12));
        settingParam.put("entrykey", entryKey);
        settingParam.put("operatekey", operateKey);
        // 都是旧配置,下方默认值
        settingParam.put("unittran", false);
        settingParam.put("middleinsert", false);
        settingParam.put("mustselectentry", false);
    }

    /**
     * 从meta数据中获取单据分录entitykey
     */
    private String getBillEntryKeyFromMeta(List<Map<String, Object>> fields) {

        if (null != fields && fields.size() != 0) {
            for (Map<String, Object> field : fields) {
                String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
                // 分录字段
                if (currentKey != null && currentKey.indexOf('.') != -1) {
                    String[] keys = currentKey.split("\\.");
                    String entityKey = keys[keys.length - 2];
                    EntryGrid entryGrid = this.getView().getControl(entityKey);
                    if (entryGrid != null) {
                        return entityKey;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取默认回写顺序
     *
     * @param key
     * @return int
     */
    private Integer getDefaultReturnOrder(String key) {

        switch (key) {
            case "org":
                return 100;
            case "material":
                return 95;
            case "auxpty":
            case "warehouse":
            case "ownertype":
            case "keepertype":
            case "invtype":
            case "invstatus":
            case "baseunit":
                return 90;
            case "location":
            case "owner":
            case "keeper":
            case "lotnum":
            case "project":
            case "tracknumber":
            case "configuredcode":
            case "unit":
            case "unit2nd":
                return 85;
            case "producedate":
                return 80;
            case "expirydate":
                return 75;
            case "baseqty":
            case "avbbaseqty":
            case "lockbaseqty":
                return 20;
            case "qty":
            case "avbqty":
            case "lockqty":
                return 15;
            case "qty2nd":
            case "avbqty2nd":
            case "lockqty2nd":
                return 10;
            default:
                return 0;
        }
    }

    /**
     * 按照配置填充查询参数
     *
     * @param cfg
     * @param entryKey
     * @param operateKey
     * @param mapParam
     * @param targetEntityType
     * @param targetBilLEntity
     */
    @SuppressWarnings("unchecked")
    private void getMapParamFromCfg(DynamicObject cfg, String entryKey, String operateKey, Map<String, Object> mapParam, String targetEntityType, DynamicObject targetBilLEntity) {
        // Copies the configuration's settings into the settingparam map and fielddata list held by
        // mapParam. fielddata is cleared and rebuilt with one map per configuration entry, then
        // sorted by MapFieldComparator.
        Map<String, Object> settingParam = (Map<String, Object>) mapParam.getOrDefault("settingparam", new HashMap<>(12));
        settingParam.put("entrykey", entryKey);
        settingParam.put("operatekey", operateKey);

        settingParam.put("returntype", cfg.get("returntype"));
        settingParam.put("dealtype", cfg.get("dealtype"));
        settingParam.put("qtyrule", cfg.get("qtyrule"));
        settingParam.put("proqtyfield", cfg.get("proqtyfield"));
        settingParam.put("actionid", cfg.get("actionid"));
        settingParam.put("newdeal", cfg.get("newdeal"));
        settingParam.put("entrynoupdatefieldkey", cfg.get("entrynoupdatefieldkey"));
        settingParam.put("pluginname", cfg.get("pluginname"));
        settingParam.put("filterpluginname", cfg.get("filterpluginname"));
        // 前端配置
        settingParam.put("unittran", cfg.get("unittran"));
        settingParam.put("middleinsert", cfg.get("middleinsert"));
        settingParam.put("mustselectentry", cfg.get("mustselectentry"));
        // The inventory filters whose pre-conditions hold go into settingparam as a list of
        // QFilter.
        List<QFilter> invFilters = getInvFilters(cfg, targetEntityType, targetBilLEntity);
        settingParam.put(INVFILTER, invFilters);
        // fields
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> fields =
                (List<Map<String, Object>>) mapParam.getOrDefault("fielddata", new ArrayList<>(entries.size()));
        fields.clear();
        for (DynamicObject entry : entries) {
            Map<String, Object> field = new HashMap<>(9);
            // seq starts at 1, so row starts at 0; it breaks ties in MapFieldComparator.
            field.put("row", entry.getInt("seq") - 1);
            field.put(KEY_METADATAKEY, entry.get("invacccol"));
            field.put("metadata", entry.get("invacccolno"));
            field.put(KEY_CURRENTMETADATAKEY, entry.get("srcbillcol"));
            field.put("currentmetadata", entry.get("srcbillcolno"));
            field.put(KEY_QFILTER, entry.get(KEY_QFILTER));
            field.put(KEY_UPDATE, entry.get(KEY_UPDATE));
            field.put(KEY_MATCH, entry.get(KEY_MATCH));
            field.put(KEY_ORDER, entry.get(KEY_ORDER));
            field.put(KEY_FIELDMUSTINPUT, entry.get(KEY_FIELDMUSTINPUT));

            field.put(KEY_RETURNCLNO, entry.get(KEY_RETURNCLNO));
            field.put(KEY_RETURNCL, entry.get(KEY_RETURNCL));
            fields.add(field);
        }

        fields.sort(new MapFieldComparator());
    }

    /**
     * Returns one QFilter per filter entry whose pre-condition holds for the target bill. An entry
     * with no pre-condition, or whose pre-condition builds an empty script, always matches. An
     * entry with empty filter JSON adds nothing.
     */
    private List<QFilter> getInvFilters(DynamicObject cfg, String targetEntityType, DynamicObject targetBilLEntity) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityType);
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(IM_INV_REALBALANCE);
        DynamicObjectCollection filterEntries = cfg.getDynamicObjectCollection(FILTERENTRY);
        List<QFilter> invFilters = new ArrayList<>();
        for (DynamicObject filterEntry : filterEntries) {
            // The pre-condition is a saved filter on the target bill type, turned into a formula
            // script whose variables are read from the bill header.
            String preFilterJson = filterEntry.getString(PREFILTERJSON_TAG);
            boolean matchPreFilter = true;
            if (StringUtils.isNotEmpty(preFilterJson)) {
                FilterCondition filterCondition = (FilterCondition)
                        SerializationUtils.fromJsonString(preFilterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
                String filterScript = filterBuilder.buildFilterScript()[0];
                if (!StringUtils.isEmpty(filterScript)) {
                    String[] variables = FormulaEngine.extractVariables(filterScript);
                    Map<String, Object> params = new HashMap<>(16);
                    for (String variable : variables) {
                        params.put(variable, targetBilLEntity.get(variable));
                    }
                    // The formula result must be a Boolean; false drops this entry's inventory
                    // filter.
                    matchPreFilter = (Boolean) FormulaEngine.execExcelFormula(filterScript, params);
                }
            }
            if (matchPreFilter) {
                String invFilterJson = filterEntry.getString(INVFILTER);
                if (StringUtils.isNotEmpty(invFilterJson)) {
                    FilterCondition invFilterCondition = (FilterCondition)
                            SerializationUtils.fromJsonString(invFilterJson, FilterCondition.class);
                    // buildFilter must run before getQFilter reads its result.
                    FilterBuilder builder = new FilterBuilder(balEntityType, invFilterCondition);
                    builder.buildFilter();
                    invFilters.add(builder.getQFilter());
                }
            }
        }
        return invFilters;
    }

    /**
     * Loads from cache the enabled query configurations for this bill type and operate code. None
     * gives null and more than one throws, so a returned configuration is always the only match.
     */
    private DynamicObject getInvQueryCfg(String billType, String operateKey) {
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(INVQUERYCONF_META,
                new QFilter(CFG_SRCBILLOBJ, "=", billType).and(CFG_OPERATEKEY, "=",
                        operateKey).and(CFG_ENABLE, "=", NEWCFG_ENABLE).toArray());
        if (cfgs == null || cfgs.isEmpty()) {
            return null;
        }

        if (cfgs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("单据库存查询配置了多个启用规则，请禁用或者删除多余的规则。",
                    "ImWorkbenchOpFormPlugin_31", "scmc-im-formplugin"));
        }

        return cfgs.values().toArray(new DynamicObject[0])[0];
    }

    /**
     * 判断单据库存查询是否升级配置，只有升级配置了，才能使用
     */
    private boolean isUseNewInvQuery() {
        // Only the stored value 1 turns the upgraded inventory query on; a missing parameter row
        // counts as off.
        DynamicObject invDbParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam", "value",
                new QFilter[]{new QFilter("key", "=", "newInvqryCfg")});
        return invDbParam != null && "1".equals(invDbParam.getString("value"));
    }

    private void doSplitCount(FormShowParameter showParameter) {

    }

    /**
     * 生成批号
     */
    private void doGenerateLotNumber() {
        // Generates lot numbers for grid rows that are not yet posted. The target type must offer
        // a scmcgenlotnum operation whose parameters name the entry, material, lot and seq
        // columns. Each cached bill entry is wrapped in its own one-entry copy of the bill, rows
        // are matched by rowid, and getLotCode builds each number from the material's lot code
        // rule. Numbers go into the lotnumber column; errors are collected into one message.
        try {
            IDataEntityProperty billNoProperty = this.getModel().getProperty("billno");
            if (billNoProperty == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未在界面配置单据编号。", "ImWorkbenchOpFormPlugin_15", "scmc-im-formplugin"));
                return;
            }
            String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tarEntityType);
            List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(tarEntityType);
            // Only the first operation of type scmcgenlotnum is used.
            Optional<Map<String, Object>> genLotNumOp = dataEntityOperate.stream()
                    .filter(p -> "scmcgenlotnum".equals(p.get("type").toString()))
                    .findFirst();
            if (!genLotNumOp.isPresent()) {
                String localeValue = MetadataServiceHelper.getDataEntityType(tarEntityType).getDisplayName().getLocaleValue();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s，不支持生成批号。",
                        "ImWorkbenchOpFormPlugin_33", "scmc-im-formplugin"), localeValue));
                return;
            }

            Map<String, Object> opMetaMap = genLotNumOp.get();

            // The operation keeps its settings as JSON text under parameter inside a parameter
            // map; without it params stays empty and the column keys are null.
            Object objValue = opMetaMap.get("parameter");
            Map<String, Object> paramValue = new HashMap<>();
            if (objValue instanceof Map) {
                paramValue = (Map<String, Object>) objValue;
            }
            Map<String, Object> params = new HashMap<>();
            if (!paramValue.isEmpty()) {
                Object paramJson = paramValue.get("parameter");
                params = (Map<String, Object>) SerializationUtils.fromJsonString((String) paramJson, Map.class);
            }
            String entryEntityKey = (String) params.get("entryfield");
            String materialKey = (String) params.get(COL_MATERIAL);
            String lotKey = (String) params.get(COL_LOTMAP);
            Map<String, String> cacheDataMap = WorkbenchServiceHelper.getCacheDataMap(this.getView());
            // Maps each entry id to a copy of its bill that holds only that entry, so rule values
            // are read from exactly one row.
            Map<String, DynamicObject> entryMap = new HashMap<>();
            for (Map.Entry<String, String> entry : cacheDataMap.entrySet()) {
                String cacheDataDyStr = entry.getValue();
                Object[] cacheData = DynamicObjectSerializeUtil.deserialize(cacheDataDyStr, dataEntityType);
                if (cacheData == null) {
                    continue;
                }
                DynamicObject dynamicObject = (DynamicObject) cacheData[0];
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryEntityKey);
                for (DynamicObject row : entryEntity) {
                    CloneUtils cloneUtils = new CloneUtils(true, false);
                    DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
                    DynamicObjectCollection singleList = new DynamicObjectCollection();
                    singleList.add(row);
                    clone.set(entryEntityKey, singleList);
                    entryMap.put(row.getString("id"), clone);
                }
            }

            StringBuilder sb = new StringBuilder();
            List<Long> ruleIdList = new ArrayList<>();
            Map<Integer, String> result = new HashMap<>();

            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            String targetFormId = WorkbenchServiceHelper.getTargetEntityType(this.getView());

            StringBuilder build = new StringBuilder();
            for (int i = 0; i < this.getModel().getEntryEntity(ENTRY_ENTITY).size(); i++) {
                DynamicObject modelEntry = entity.get(i);
                String billNo = (String) modelEntry.get("billno");
                // Rows with a bill number were posted already; they are listed in a tip and
                // skipped.
                if (null != billNo && billNo.length() > 0) {
                    build.append(String.format(ResManager.loadKDString("第%s行任务已生单，生成批号失败。", "ImWorkbenchOpFormPlugin_14", "scmc-im-formplugin"), i + 1));
                    build.append('\n');
                    continue;
                }

                // Rows with no materiel value in the grid are skipped without a message.
                DynamicObject materiel = modelEntry.getDynamicObject("materiel");
                if (null == materiel) {
                    log.info("日志:{}", "material == null");
                    continue;
                }
                // 获取业务单分录
                String rowId = modelEntry.getString("rowid");
                DynamicObject targetBilLEntity = entryMap.get(rowId);
                if (targetBilLEntity == null) {
                    continue;
                }
                //批号
                String lotNum = modelEntry.getString("lotnumber");
                DynamicObjectCollection rowList = targetBilLEntity.getDynamicObjectCollection(entryEntityKey);
                // 只获取第一行
                DynamicObject row = rowList.get(0);
                // For im_transdirbill the material is replaced by the inventory record of the
                // bill's org, so the rule and flags come from that record.
                if ("im_transdirbill".equals(targetFormId)) {
                    DynamicObject org = targetBilLEntity.getDynamicObject("org");
                    DynamicObject material = row.getDynamicObject(materialKey);
                    if (null == material) {
                        continue;
                    }
                    DynamicObject inMaterial = getInMaterial(org, material);
                    if (null != inMaterial) {
                        row.set(materialKey, inMaterial);
                    }
                }

                DynamicObject material = row.getDynamicObject(materialKey);
                // 物料未启用批号且未录入批号、无物料或已有批号时跳过
                if ((!row.getBoolean(materialKey + ".enablelot") && (lotNum == null || StringUtils.isEmpty(lotNum.trim())))
                        || null == material || StringUtils.isNotBlank(row.getString(lotKey))) {
                    continue;
                }
                // The grid row number becomes the entry's seq, which getLotCode uses as the result
                // key; the loop below writes to row num minus one.
                row.set("seq", (i + 1));
                // The rule id list grows across rows. A material without a rule gives 0, which is
                // removed right away, so 0 is never looked up as a rule.
                ruleIdList.add(getRuleIdByMaterial(material));
                ruleIdList.remove(0L);
                Map<Integer, String> lotCodeMap = getLotCode(targetBilLEntity, ruleIdList, materialKey, lotKey, entryEntityKey, (String) params.get("seq"));
                result.putAll(lotCodeMap);
            }

            if (build.length() > 0) {
                this.getView().showTipNotification(build.toString());
            }
            // Values starting with ERROR carry a message; the others are lot numbers. Example: {3:
            // LOT0001, 5: ERROR plus text} sets row index 2 and adds one message line for row 5.
            for (Map.Entry<Integer, String> row : result.entrySet()) {
                Integer num = row.getKey();
                String value = row.getValue();
                if (value.startsWith("ERROR")) {
                    sb.append(value.substring("ERROR".length()));
                    sb.append('\n');
                } else {
                    this.getView().getModel().setValue("lotnumber", value, num - 1);
                }
            }
            if (sb.length() > 0) {
                this.getView().showMessage(getMsgGenLotCodeNumExp(), sb.toString(), MessageTypes.Commit);
            }
        } catch (Exception e) {
            log.error("错误日志: ", e);
            throw new KDBizException(e.getMessage());
        }
    }

    private static String getMsgGenLotCodeNumExp() {
        return ResManager.loadKDString("生成批号异常。", "ImWorkbenchOpFormPlugin_1", "scmc-im-formplugin");
    }

    /**
     * 按照规则获取单据指定id行的批号
     */
    private Map<Integer, String> getLotCode(DynamicObject cloneDataEntity, List<Long> ruleIdList,
                                            String materialKey, String lotKey, String entryEntityKey, String seqNum) {

        // 流水号缓存的规则实体
        Map<Integer, LotCodeRuleInfo> lotCodeRuleMap = new HashMap<>();
        // Builds lot numbers for the entries of one bill copy that have material and no lot yet.
        // Each entry's rule is resolved first, with errors recorded under its seq as ERROR text.
        // Then each rule becomes a LotCodeRuleInfo, and infos with a serial part are grouped and
        // numbered by getLotCodeNum. Messages override results with the same seq.
        Map<Integer, DynamicObject> materialNumMap = new HashMap<>();
        Map<Integer, DynamicObject> lotMap = new HashMap<>();
        Map<Integer, String> msgMap = new HashMap<>();
        // Groups the seqs that share one serial counter; filled by setSerialSize.
        Map<String, List<Integer>> propSeqMap = new HashMap<>();
        DynamicObjectCollection entry = cloneDataEntity.getDynamicObjectCollection(entryEntityKey);
        // 获取所有选行的批号编码规则
        Map<Object, DynamicObject> ruleMaps = BusinessDataServiceHelper.loadFromCache(
                ruleIdList.toArray(), "bd_lotcoderule");

        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject(materialKey);
            if (null == material || StringUtils.isNotBlank(row.getString(lotKey))) {
                continue;
            }
            DynamicObject lotCodeRule = null;
            String msg = "";
            try {
                // A null rule means the material is not lot-enabled, so that entry is skipped.
                lotCodeRule = getLotCodeRule(material, ruleMaps, row.getInt("seq"));
                if (lotCodeRule == null) {
                    continue;
                }
            } catch (KDBizException e) {
                // 如果已经抛出异常则不再进行其他的逻辑运算 直接设置msg提供给前端使用
                msg = e.getMessage();
            }
            // The material is kept for failed entries too; only entries with a rule reach lotMap.
            materialNumMap.put(row.getInt("seq"), material);
            if (StringUtils.isBlank(msg)) {
                lotMap.put(row.getInt("seq"), lotCodeRule);
            } else {
                msgMap.put(row.getInt("seq"), "ERROR" + msg);
            }
        }
        // 子分录时使用参数中的序号
        int seq = 0;
        // The entry collection is a sub-entry when the header type has no property with that key.
        // Then the seq from the operation parameter feeds the SEQ part of the number; otherwise
        // each entry's own seq does.
        boolean isSubEntry = cloneDataEntity.getDataEntityType().
                getProperties().get(entryEntityKey) == null;
        if (isSubEntry) {
            seq = Integer.parseInt(seqNum);
        }
        // With no usable rule only the messages are returned.
        if (lotMap.size() == 0) {
            return msgMap;
        }

        for (Map.Entry<Integer, DynamicObject> seqEntry : lotMap.entrySet()) {

            DynamicObject lotCodeRule = seqEntry.getValue();
            // 获取编码规则分录
            DynamicObjectCollection lotCodeRuleEntry = lotCodeRule.getDynamicObjectCollection("entryentity");
            Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
            List<Object> lotItemIds = new ArrayList<>();
            boolean enableLotAttr = true;
            ILocaleString lotAttrName = null;
            // One disabled lot property invalidates the whole rule: the collected items are
            // cleared and the error names that property.
            for (DynamicObject row : lotCodeRuleEntry) {
                enableLotAttr = row.getBoolean("lotprop.enable");
                if (!enableLotAttr) {
                    lotAttrName = row.getLocaleString("lotprop.name");
                    lotItemIds.clear();
                    ruleEntryMap.clear();
                    break;
                }
                lotItemIds.add(row.get("lotprop.id"));
                ruleEntryMap.put(row.getString("lotprop.id"), row);
            }
            if (!isSubEntry) {
                seq = seqEntry.getKey();
            }
            // The info carries rule id, the matnumonly flag and material id, which later choose
            // the stored serial counter.
            if (enableLotAttr) {
                LotCodeRuleInfo codeInfo = buildCodeInfo(seq, seqEntry.getKey(),
                        lotItemIds, ruleEntryMap, cloneDataEntity, entry, materialNumMap.get(seqEntry.getKey()), isSubEntry);
                codeInfo.setRuleId(lotCodeRule.get("id"));
                codeInfo.setMatNumOnly(lotCodeRule.getBoolean("matnumonly"));
                // 设置物料id
                codeInfo.setMaterialId(materialNumMap.get(seqEntry.getKey()).get("id"));
                lotCodeRuleMap.put(seqEntry.getKey(), codeInfo);

                // Only valid infos with a serial part are grouped for numbering; valid infos
                // without one are still turned into text by getLotCodeNum.
                if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
                    setSerialSize(propSeqMap, codeInfo);
                }
            } else {
                msgMap.put(seqEntry.getKey(), "ERROR" +
                        String.format(ResManager.loadKDString("第%1$s行%2$s供应链编码规则的供应链编码属性未启用。",
                                        "ImWorkbenchOpFormPlugin_2", "scmc-im-formplugin", new Object[0]),
                                seqEntry.getKey(), lotAttrName));
            }
        }
        // 生成流水号
        Map<Integer, String> result = getLotCodeNum(lotCodeRuleMap, propSeqMap);
        result.putAll(msgMap);
        return result;
    }


    /**
     * 按照operationKey解析操作参数
     */
    private Map<String, Object> generateMetaFieldKey(String targetFormId, String operationKey) {

        // Returns the settings map stored as JSON text under parameter.parameter of the
        // operation's metadata. A missing operation is replaced by a minimal metadata map with no
        // parameters, so the result is empty, which doInvQuery reports as not configured.
        MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        String operateStr = metadataService.loadEntityOperationMeta(targetFormId, operationKey);
        Map<String, Object> opMeta;
        if (!StringUtils.isEmpty(operateStr)) {
            opMeta = (Map<String, Object>) SerializationUtils.fromJsonString(operateStr, Map.class);
        } else {
            opMeta = new HashMap<>(16);
            opMeta.put("type", operationKey);
            opMeta.put("key", operationKey);
            Map<String, Object> name = new HashMap<>(16);
            name.put(Locale.getDefault().toString(), operationKey);
            opMeta.put("name", name);
        }
        Object objValue = opMeta.get("parameter");
        Map<String, Object> paramValue = new HashMap<>();
        if (objValue instanceof Map) {
            paramValue = (Map<String, Object>) objValue;
        }
        Map<String, Object> mapParam = new HashMap<>();

        if (!paramValue.isEmpty()) {
            Object paramJson = paramValue.get("parameter");
            mapParam = (Map<String, Object>) SerializationUtils.fromJsonString((String) paramJson, Map.class);
        }
        return mapParam;
    }

    /**
     * 获取生成的流水号
     */
    private Map<Integer, String> getLotCodeNum(
            Map<Integer, LotCodeRuleInfo> lotCodeRuleMap,
            Map<String, List<Integer>> propSeqMap) {

        // Reserves serial numbers for each group while holding the distributed lock
        // bd/sbd/lotcoderule, so callers using the same lock reserve one after another. The lock
        // is released by try-with-resources even when reservation fails. Then each valid info's
        // parts are joined into a lot number, and each invalid one gives ERROR followed by its
        // message.
        Map<Integer, String> resultMap = new HashMap<>();
        // 求所有流水号起始数值
        try (DLock lock = DLock.create("bd/sbd/lotcoderule")) {
            lock.lock();
            try {
                // Each group first reserves its range in the database, then hands out numbers from
                // the returned start.
                for (List<Integer> seqs : propSeqMap.values()) {
                    Integer serialNum = setMaxSerialNum(lotCodeRuleMap, seqs);
                    setSerialNum(lotCodeRuleMap, seqs, serialNum);
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        for (Map.Entry<Integer, LotCodeRuleInfo> lotCodeRuleMapEntry : lotCodeRuleMap.entrySet()) {
            Integer seq = lotCodeRuleMapEntry.getKey();
            LotCodeRuleInfo info = lotCodeRuleMapEntry.getValue();
            if (info.isRight()) {
                resultMap.put(seq, buildLotCodeNum(info.getEntry()));
            } else {
                resultMap.put(seq, "ERROR" + info.getMsg());
            }
        }
        return resultMap;
    }

    /**
     * 拼接中间的值
     */
    private String buildLotCodeNum(List<LotCodeRuleEntryInfo> entry) {
        // Joins the non-empty part values, putting each later part's own split sign before it.
        // Example: parts A (sign -), an empty part, then 0001 (sign /) give A/0001.
        StringBuilder sb = new StringBuilder();
        for (LotCodeRuleEntryInfo row : entry) {
            if (kd.bd.sbd.utils.StringUtils.isEmpty(row.getPropValue())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(row.getSplitsign());
            }
            sb.append(row.getPropValue());
        }
        return sb.toString();
    }

    /**
     * 设置当前流水号, seqs流水号起始序列, serialNum起始值, 更新lotCodeRuleMap中的流水号
     */
    private void setSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap,
                              List<Integer> seqs, Integer serialNum) {
        // Gives each seq of the group the next serial, adding the rule step each time,
        // left-padding with zeros to the rule length, and writes it into the SERIALNUM part.
        // Example: start 0, step 1, length 4, seqs [3, 5] give 0001 for seq 3 and 0002 for seq 5.
        // A value longer than the length is not cut.
        LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));
        StringBuilder sbnum = new StringBuilder();
        for (int seq : seqs) {
            info = lotCodeRuleMap.get(seq);
            serialNum += info.getStep();
            String seNum = serialNum.toString();
            sbnum.setLength(0);
            for (int i = 0; i < (info.getLenth() - seNum.length()); i++) {
                sbnum.append('0');
            }
            sbnum.append(seNum);
            for (LotCodeRuleEntryInfo entry : info.getEntry()) {
                if (entry.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
                    entry.setPropValue(sbnum.toString());
                    break;
                }
            }
        }
    }

    /**
     * 设置数据库中的maxSerial, 并返回指定对象应该从多少位开始计数
     */
    private Integer setMaxSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap,
                                    List<Integer> seqs) {
        // Reads the stored counter for the group's rule, narrowed by material when matnumonly is
        // set and by propCol when it is present. It advances the counter by step times group size,
        // saves it, and returns the value before the advance. Example: setting value 1, step 1,
        // three seqs and no stored counter: it returns 0 and saves 3.
        LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("lotcoderule", "=", info.getRuleId()));
        // matnumonly keeps a separate counter for each material.
        if (info.isMatNumOnly()) {
            qFilters.add(new QFilter("material", "=", info.getMaterialId()));
        }
        if (kd.bd.sbd.utils.StringUtils.isNotEmpty(info.getPropCol())) {
            qFilters.add(new QFilter("accordprop", "=", info.getPropCol()));
        }

        DynamicObject maxSerialEntity = BusinessDataServiceHelper
                .loadSingle("bd_lotcoderule_maxserial",
                        "id,maxserial", qFilters.toArray(new QFilter[0]));
        Integer serialNum = 0;
        int maxSerialNum = 0;
        if (maxSerialEntity == null) {
            maxSerialEntity = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("bd_lotcoderule_maxserial"));
            // 起始值为设置数值减去步长
            serialNum = Integer.parseInt(info.getSettingValue().trim()) - info.getStep();
            maxSerialEntity.set("lotcoderule", info.getRuleId());
            maxSerialEntity.set("material", info.getMaterialId());
            maxSerialEntity.set("accordprop", info.getPropCol());
        } else {
            serialNum = maxSerialEntity.getInt("maxserial");
        }
        // Saved at once, while the caller still holds the lock, so the whole range is reserved
        // before numbers are assigned.
        maxSerialNum = serialNum + info.getStep() * seqs.size();
        maxSerialEntity.set("maxserial", maxSerialNum);
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{maxSerialEntity});
        return serialNum;
    }

    /**
     * 根据lotCodeRule的编码来源设置流水号数据, propSeqMap值得是流水号所在的组及对应的seq的list
     */
    private void setSerialSize(Map<String, List<Integer>> propSeqMap, LotCodeRuleInfo codeInfo) {
        // The group key is the material id (only when matnumonly is set), then propCol, then the
        // rule id, joined as plain text. Example: material 55, propCol WH, rule 9 gives 55WH9.
        // Seqs with the same key share one counter and are numbered in insertion order.
        String firstKey = (codeInfo.isMatNumOnly()) ? codeInfo.getMaterialId().toString() : "";
        String key = firstKey + codeInfo.getPropCol() + codeInfo.getRuleId();
        List<Integer> seqList = propSeqMap.get(key);
        if (seqList == null) {
            seqList = new ArrayList<>();
            seqList.add(codeInfo.getSeq());
            propSeqMap.put(key, seqList);
        } else {
            seqList.add(codeInfo.getSeq());
        }
    }

    /**
     * 构建编码规则信息实体
     */
    private LotCodeRuleInfo buildCodeInfo(int seq, int afterEntitySeq,
                                          List<Object> lotItemIds, Map<String, DynamicObject> ruleEntryMap,
                                          DynamicObject dataEntity, DynamicObjectCollection entryList, DynamicObject material,
                                          boolean isSubEntry) {

        // Turns one rule into a LotCodeRuleInfo with one part per lot item, in the order of
        // lotItemIds. Text and date parts take a value from the bill field mapped for this bill
        // type; SEQ uses the seq; SERIALNUM records setting, length and step; CONST uses the
        // setting value. Values are cut or padded and case-converted, and failures mark the info
        // invalid with a message.
        LotCodeRuleInfo codeInfo = new LotCodeRuleInfo();
        String entityType = dataEntity.getDataEntityType().getName();
        // Items are loaded from cache by id; each id, as text, is also the key into ruleEntryMap.
        Map<Object, DynamicObject> items = BusinessDataServiceHelper
                .loadFromCache(lotItemIds.toArray(), "bd_lotcodeitem");
        for (Object id : lotItemIds) {
            DynamicObject item = items.get(id);
            String type = item.getString("type");
            Object pvalue = "";
            String endValue = "";
            DynamicObject ruleRow = ruleEntryMap.get(id.toString());
            LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type);
            switch (iEnum) {
                case TXT:
                case DATE:
                    boolean matchCurrentBill = false;
                    DynamicObjectCollection itemEntry = item.getDynamicObjectCollection("entryentity");
                    // Only the first item entry for this bill type supplies the field; entries for
                    // other bill types are ignored.
                    for (DynamicObject itemRow : itemEntry) {
                        matchCurrentBill = itemRow.getString("appbill.id").equals(entityType);
                        if (!matchCurrentBill) {
                            continue;
                        }
                        String prop = itemRow.getString("billfieldid");
                        try {
                            pvalue = getLotPropValue(dataEntity, entryList, seq,
                                    afterEntitySeq, prop, itemRow, isSubEntry);
                        } catch (KDBizException e) {
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(e.getMessage());
                        }
                        break;
                    }

                    // An empty value with isnullgenlot set becomes an empty part. Otherwise, if
                    // this bill type was mapped, the info becomes invalid and no part is added for
                    // the item; an item with no mapping for this bill type adds an empty part.
                    if (pvalue == null || kd.bd.sbd.utils.StringUtils.isEmpty(pvalue.toString().trim())) {
                        if (item.getBoolean("isnullgenlot")) {
                            //空值生单
                            endValue = "";
                        } else {
                            if (matchCurrentBill) {
                                codeInfo.setRight(false);
                                codeInfo.appendMsg(ResManager.loadKDString("物料“{0}”的供应链编码规则，没有获取到“{1}”属性。",
                                        "ImWorkbenchOpFormPlugin_3", "scmc-im-formplugin", new Object[]{getMatName(material), item.getString("name")}));
                                continue;
                            }
                        }
                    } else {
                        // Date parts use the rule entry's format, so yyyyMMdd turns a date into 8
                        // digits. Text parts are cut or padded by delUseMode.
                        if (iEnum == LotCodeItemTypeEnum.DATE) {
                            String format = ruleEntryMap.get(id.toString()).getString("format");
                            SimpleDateFormat sdf = new SimpleDateFormat(format);
                            endValue = sdf.format(pvalue);
                        } else {
                            endValue = delUseMode(pvalue.toString(), ruleRow);
                        }
                    }
                    break;
                // The SEQ part uses the seq passed in, which for sub-entries is the parameter seq.
                case SEQ:
                    endValue = delUseMode(String.valueOf(seq), ruleRow);
                    break;
                // There is no break here: after recording the serial settings, the CONST branch
                // also stores the setting value as the part's placeholder, which setSerialNum
                // later replaces.
                case SERIALNUM:
                    codeInfo.setHaveSerial(true);
                    codeInfo.setSettingValue(ruleRow.getString("settingvalue"));
                    codeInfo.setLenth(ruleRow.getInt("length"));
                    codeInfo.setStep(ruleRow.getInt("step"));
                case CONST:
                    endValue = ruleRow.getString("settingvalue");
                    break;
                default:
                    break;
            }
            // Case conversion applies to every part except dates, including serial and constant
            // parts.
            endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));
            LotCodeRuleEntryInfo entryInfo = new LotCodeRuleEntryInfo(seq, ruleRow.getString("entrysplitsign"),
                    iEnum, endValue, ruleRow.getBoolean("isnumaccord"));
            // 緩存當前seq
            codeInfo.getEntry().add(entryInfo);
            // 存到lotmap中實際取到的seq，供後續設定批號使用
            codeInfo.setSeq(isSubEntry ? afterEntitySeq : seq);
        }
        // 组装流水号提供者标识
        if (codeInfo.isRight()) {
            // propCol joins the values of parts marked isnumaccord; it is built only for valid
            // infos and narrows both the stored serial counter and the group key.
            StringBuilder sb = new StringBuilder();
            for (LotCodeRuleEntryInfo entry : codeInfo.getEntry()) {
                if (entry.isNumAccord()) {
                    sb.append(entry.getPropValue());
                }
            }
            codeInfo.setPropCol(sb.toString());
        }

        return codeInfo;
    }

    /**
     * An inventory-info material carries its name on masterid; other material records carry it
     * directly.
     */
    private String getMatName(DynamicObject material) {
        if (material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo")) {
            return material.getString("masterid.name");
        } else {
            return material.getString("name");
        }
    }

    /**
     * 按格式转大小写
     *
     * @param endValue
     * @param iEnum
     * @param formatValue
     * @return java.lang.String
     */
    private String delString2LowUp(String endValue, LotCodeItemTypeEnum iEnum, String formatValue) {
        // LOW and UP change case; date parts, a blank format or an unknown format leave the value
        // unchanged.
        if (kd.bd.sbd.utils.StringUtils.isNotEmpty(formatValue) && !Objects.requireNonNull(iEnum).equals(LotCodeItemTypeEnum.DATE)) {
            LotCodeFormatEnum key = LotCodeFormatEnum.getLotCodeFormatEnumByValue(formatValue);
            if (key == null) {
                return endValue;
            }
            switch (key) {
                case LOW:
                    endValue = endValue.toLowerCase();
                    break;
                case UP:
                    endValue = endValue.toUpperCase();
                    break;
                default:
                    break;
            }
        }
        return endValue;
    }

    /**
     * 按属性使用方式截取或补位
     */
    private String delUseMode(String value, DynamicObject ruleRow) {

        // With CUT the value is fitted to the rule length: a longer value is cut from the front or
        // back by cutstyle, a shorter one is padded with addchar after or before by addstyle.
        // TOTAL keeps the value, and any other mode yields empty text. Example: length 4 and value
        // 123456 give 1234 when cutstyle is true, else 3456; value 12 with addchar 0 gives 1200
        // when addstyle is true, else 0012.
        String result = "";
        int ruleLength = ruleRow.getInt("length");
        switch (UseModeEnum.getUseModeEnumEnumByValue(ruleRow.getString("attusingmode"))) {
            case CUT:
                if (value.length() == ruleLength) {
                    return value;
                } else if (value.length() > ruleRow.getInt("length")) {
                    if (ruleRow.getBoolean("cutstyle")) {
                        result = value.substring(0, ruleLength);
                    } else {
                        result = value.substring(value.length() - ruleLength);
                    }
                } else {
                    StringBuilder endString = new StringBuilder();
                    String settingvalue = ruleRow.getString("addchar");
                    for (int i = 0; i < ruleLength - value.length(); i++) {
                        endString.append(settingvalue);
                    }
                    if (ruleRow.getBoolean("addstyle")) {
                        result = value + endString;
                    } else {
                        result = endString + value;
                    }
                }
                break;
            case TOTAL:
                result = value;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获取物料信息属性值
     */
    private Object getLotPropValue(DynamicObject dataEntity, DynamicObjectCollection entryList,
                                   int seq, int afterEntitySeq, String prop, DynamicObject itemRow, boolean isSubEntry) {
        // Reads the lot item's field from the one-entry bill copy. The item row's entryentityid
        // chooses the source: billentry reads the first row of the header's billentry, or of the
        // passed entries when the header has none; another key reads the first row of that
        // sub-entry or of the passed entries; no key reads the header. Read errors become a
        // message naming the property path.
        String key = itemRow.getString("entryentityid");
        if (kd.bd.sbd.utils.StringUtils.isNotEmpty(key)) {
            if (key.equalsIgnoreCase("billentry")) {
                // 物料属性映射为“物料”时，可以映射到库存资料物料，需要获取真实属性
                if (prop.indexOf('.') > 0 && prop.indexOf(COL_MATERIAL) == 0) {
                    // Example: material.name becomes material.masterid.name; paths with more than
                    // two parts are used as they are.
                    String[] props = prop.split("\\.");
                    if (props.length == 2) {
                        prop = props[0] + ".masterid." + props[1];
                    }
                }
                if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
                    entryList = dataEntity.getDynamicObjectCollection(key);
                }
                try {
                    // Reads the copy's only entry. Any failure becomes a message naming
                    // the property path.
                    return entryList.get(0).get(prop);
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。",
                            "ImWorkbenchOpFormPlugin_4", "scmc-im-formplugin"), prop));
                }
            } else {
                if (isSubEntry) {
                    entryList = dataEntity.getDynamicObjectCollection(key);
                }

                if (entryList.size() > 0) {
                    try {
                        return entryList.get(0).get(prop);
                    } catch (Exception e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。",
                                "ImWorkbenchOpFormPlugin_4", "scmc-im-formplugin"), prop));
                    }
                } else {
                    // An empty collection yields an empty string, which buildCodeInfo treats as no
                    // value.
                    return "";
                }
            }
        } else {
            // With no entry id the property path is read from the bill header.
            try {
                return dataEntity.get(prop);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。",
                        "ImWorkbenchOpFormPlugin_4", "scmc-im-formplugin"), prop));
            }
        }
    }

    /**
     * 获取批号编码规则
     */
    private DynamicObject getLotCodeRule(DynamicObject material, Map<Object, DynamicObject> ruleMaps, int seq) {
        // Returns null for materials that are not lot-enabled. For lot-enabled ones, a missing
        // rule id (null or 0) or a disabled rule throws with the entry seq in the message. The
        // rule comes from the cache map loaded by the caller.
        DynamicObject rule = null;
        if (material.getBoolean("enablelot")) {
            Long pk = getRuleIdByMaterial(material);
            // lotCodeRuleId
            if (pk == null || pk == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行物料没有设置批号编码规则，请设置编码规则。",
                        "ImWorkbenchOpFormPlugin_5", "scmc-im-formplugin"), seq));
            }
            rule = ruleMaps.get(pk);
            boolean enable = rule.getBoolean("enable");
            if (!enable) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行物料的供应链编码规则未启用，请启用或者手动输入。",
                        "ImWorkbenchOpFormPlugin_6", "scmc-im-formplugin"), seq));
            }
        }
        return rule;
    }

    private Long getRuleIdByMaterial(DynamicObject material) {
        return material.getLong("lotcoderule_id");
    }

    /**
     * 获取组织下的物料库存信息
     */
    private DynamicObject getInMaterial(DynamicObject org, DynamicObject material) {
        // Finds the inventory-info records of the same master material that are visible to the
        // org. The first one is the default; any record whose ctrlstrategy equals 7 replaces it,
        // and the last such record wins.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bd_materialinventoryinfo");
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        DynamicObject[] materialInventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo", String.join(",", selectorSet), new QFilter[]{
                new QFilter("masterid.id", "=", material.getLong("masterid.id")),
                baseDataFilter
        });
        DynamicObject materialInfo = materialInventory[0];
        String privateCtrlStrategy = "7";
        for (DynamicObject dynamicObject : materialInventory) {
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if (privateCtrlStrategy.equals(ctrlStrategy)) {
                materialInfo = dynamicObject;
            }
        }
        return materialInfo;
    }

    private void doBatchFill() {
        String entryKey = ENTRY_ENTITY;
        IDataModel model = this.getView().getService(IDataModel.class);
        int currentRow = model.getEntryCurrentRowIndex(entryKey);
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        AbstractGrid.GridState entryState = entryGrid.getEntryState();
        Control control = this.getView().getControl(entryState.getFocusField());
        if (currentRow < 0 || !(control instanceof FieldEdit)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择单元格。", "ImWorkbenchOpFormPlugin_7", "scmc-im-formplugin"));
            return;
        }
        EntryViewType entryViewType = entryState.getEntryViewType();
        if (EntryViewType.TiledView.equals(entryViewType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("平铺视图不支持批量填充。",
                            "ImWorkbenchOpFormPlugin_8", "scmc-im-formplugin"));
            return;
        }
        String fieldKey = entryState.getFocusField();
        Set<String> permitKeySet = getPermitFieldSet();
        if (!permitKeySet.contains(fieldKey)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("该字段不允许批量填充。",
                            "ImWorkbenchOpFormPlugin_11", "scmc-im-formplugin")));
            return;
        }
        List<IDataEntityProperty> selProps = null;
        Object[] values = null;
        final FieldEdit fieldEdit = (FieldEdit) control;
        try {
            selProps = getSelProperties(fieldEdit);
            if (selProps.isEmpty()) {
                return;
            }
            model.getDataEntity(true);
            values = new Object[selProps.size()];
            for (int i = 0; i < selProps.size(); i++) {
                values[i] = model.getValue(selProps.get(i).getName(), currentRow);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请正确选择值填充。", "ImWorkbenchOpFormPlugin_9", "scmc-im-formplugin"));
            return;
        }

        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        String formId = this.getModel().getDataEntityType().getName();
        Object resultValue = ParameterHelper.getUserOption(Long.parseLong(userId), formId, null, "batchfillnull");
        boolean batchFillNull = resultValue != null && (Boolean) resultValue;
        ArrayList<Integer> rowKeyList = new ArrayList<>(1);
        rowKeyList.add(currentRow);
        List<Integer> filterCurrentRow = model.getFilterIndexByRowKeys(entryKey, rowKeyList);
        if (CollectionUtils.isEmpty(filterCurrentRow)) {
            return;
        }
        currentRow = filterCurrentRow.get(0);
        int realFillCount = this.getView().getModel().batchFillEntry(entryKey, currentRow, selProps, values, batchFillNull);
        int rowCount = model.getFilterEntryRowCount(entryKey);
        boolean isSplitPage = model.getDataEntity().getDataEntityState().isSplitPage();
        int endRowIndex = currentRow + 1 + realFillCount;
        if (isSplitPage && rowCount - endRowIndex > 0) {
            String tip = String.format(ResManager.loadKDString("第%1$s至%2$s行，批量填充处理成功，剩余%3$s行因超出行数限制未填充。",
                    "ImWorkbenchOpFormPlugin_10", "scmc-im-formplugin"), currentRow + 1, endRowIndex, rowCount - endRowIndex);
            this.getView().showTipNotification(tip);
        }
    }

    private Set<String> getPermitFieldSet() {
        Set<String> permitKeySet = new HashSet<>();
        permitKeySet.add("outinvtype");
        permitKeySet.add("outinvstatus");
        permitKeySet.add("ininvtype");
        permitKeySet.add("ininvstatus");
        permitKeySet.add("projectno");
        permitKeySet.add("configuredcode");
        permitKeySet.add("tracknumber");
        return permitKeySet;
    }

    /**
     * 获取批量填充的字段属性
     */
    private List<IDataEntityProperty> getSelProperties(FieldEdit fieldEdit) {
        String caption = fieldEdit.getFieldKey();
        List<IDataEntityProperty> list = new ArrayList<>();
        if (fieldEdit instanceof DateRangeEdit || fieldEdit instanceof TimeRangeEdit) {
            String startDateFieldKey = (fieldEdit instanceof DateRangeEdit) ?
                    ((DateRangeEdit) fieldEdit).getStartDateFieldKey() : ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
            String endDateFieldKey = (fieldEdit instanceof DateRangeEdit) ?
                    ((DateRangeEdit) fieldEdit).getEndDateFieldKey() : ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();
            list.add(this.getModel().getProperty(startDateFieldKey));
            list.add(this.getModel().getProperty(endDateFieldKey));
            if (list.get(0).getDisplayName() != null) {
                caption = list.get(0).getDisplayName().toString();
            }
            if (caption.indexOf('.') >= 0) {
                caption = caption.substring(0, caption.indexOf('.'));
            }
        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
            if (list.get(0).getDisplayName() != null) {
                caption = list.get(0).getDisplayName().toString();
            }
        }
        List<IDataEntityProperty> selProps = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            } else {
                if (property instanceof DynamicProperty && property.getDisplayName() != null) {
                    captions.add(property.getDisplayName().toString());
                } else {
                    captions.add(property.getName());
                }
            }
        }
        if (selProps.isEmpty()) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("该字段不允许批量填充。",
                            "ImWorkbenchOpFormPlugin_11", "scmc-im-formplugin"), caption));
        }
        return selProps;
    }

    /**
     * Prints the bills of the selected rows. Every selected row must be posted (non-blank bill
     * number), and ids come from billid, so rows of the same bill print once. When the target's
     * printpreview operation names a permission, it is checked for all ids. A default template
     * must be found; then the bos_printing form opens modally with one print job covering all ids.
     */
    private void doPrint() {
        IDataEntityProperty billNoProperty = this.getModel().getProperty("billno");
        if (billNoProperty == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未在界面配置单据编号。", "ImWorkbenchOpFormPlugin_15", "scmc-im-formplugin"));
            return;
        }
        EntryGrid control = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "ImWorkbenchOpFormPlugin_20", "scmc-im-formplugin"));
            return;
        }

        Set<Object> billIdSet = new HashSet<>(16);
        for (int selectRow : selectRows) {
            String billNo = (String) this.getModel().getValue("billno", selectRow);
            if (StringUtils.isBlank(billNo)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("存在未生单任务，请生单后进行打印。",
                                "ImWorkbenchOpFormPlugin_12", "scmc-im-formplugin"));
                return;
            }
            String billId = (String) this.getModel().getValue("billid", selectRow);
            // Rows with a bill number but no billid add nothing to print.
            if (null != billId && billId.length() > 0) {
                billIdSet.add(Long.parseLong(billId));
            }
        }
        String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(tarEntityType);
        Optional<Map<String, Object>> printOp = dataEntityOperate.stream().filter(p -> "printpreview".equals(p.get("type").toString())).findFirst();
        if (printOp.isPresent()) {
            Map<String, Object> printOpMap = printOp.get();
            String permissionId = (String) printOpMap.get("permission");
            if (!StringUtils.isBlank(permissionId)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tarEntityType);
                // The permission is checked against all collected bill ids at once.
                boolean havePrintPermission = WorkbenchPermissionHelper.checkPermission(dataEntityType, billIdSet, permissionId);
                if (!havePrintPermission) {
                    String entityName = dataEntityType.getDisplayName().getLocaleValue();
                    String msg = ResManager.loadKDString("无“%1$s”的“打印”权限，请联系管理员。",
                            "ImWorkbenchOpFormPlugin_36", "scmc-im-formplugin");
                    this.getView().showErrorNotification(String.format(msg, entityName));
                    return;
                }
            }
        }

        Map<String, Object> printSetting = getPrintSetting(tarEntityType);
        // Template precedence: the user's print setting, then the enabled preference scheme, then
        // the default template in the print manager.
        String defaultTempId = (String) getDefaultTemplateId(tarEntityType, printSetting);
        if (null == defaultTempId || "".equalsIgnoreCase(defaultTempId.trim())) {
            String errorMsg = ResManager.loadKDString("未设置默认模板，无法打印。",
                    "ImWorkbenchOpFormPlugin_13", "scmc-im-formplugin");
            this.getView().showTipNotification(errorMsg);
            return;
        }

        // 打印
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The app id of this form is passed on to the printing form.
        showParameter.getCustomParams().put("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        String caption = generateCaption();
        showParameter.getCustomParams().put("entityname", caption);
        String printLangStr = generatePrintLangStr(printSetting);

        // The id list follows the set's iteration order; selectrows is the number of distinct
        // bills.
        List<Object> billIdList = new ArrayList<>(billIdSet);
        Map<String, Object> param = buildParam(printLangStr, defaultTempId, tarEntityType, billIdList);

        showParameter.getCustomParams().put("printParam", param);
        showParameter.getCustomParams().put("operateKey", "printpreview");
        showParameter.getCustomParams().put("selectrows", billIdList.size());
        showParameter.setShowTitle(false);
        getView().showForm(showParameter);
    }

    /**
     * A template counts as new when its print-manager record has type B; no record means old.
     */
    private boolean isNewTpl(String tplId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_manageprinttpl",
                "id,type,printtplid_id",
                new QFilter[]{new QFilter("PRINTTPLID", "=", tplId)});
        if (dynamicObject == null) {
            return false;
        } else {
            String type = dynamicObject.getString("type");
            return "B".equals(type);
        }
    }

    /**
     * Protected so subclasses can change the two printing flags, which are both off here.
     */
    protected Map<String, Object> getExtParamMap() {
        Map<String, Object> extParamMap = new HashMap<>(2);
        extParamMap.put("turnoffpaging", Boolean.FALSE);
        extParamMap.put("removemargin", Boolean.FALSE);
        return extParamMap;
    }

    /**
     * Falls back to the current request language when the saved setting has no printlang.
     */
    private String generatePrintLangStr(Map<String, Object> myPrintSetting) {
        String printLangStr = (String) myPrintSetting.get("printlang");
        if (StringUtils.isBlank(printLangStr)) {
            printLangStr = RequestContext.get().getLang().toString();
        }
        return printLangStr;
    }

    private String generateCaption() {
        // 打印任务标题
        String caption = "";
        // Uses the caption of this form's config, or empty text when there is none.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormConfig fc = formShowParameter.getFormConfig();
        if (fc != null && fc.getCaption() != null) {
            caption = fc.getCaption().toString();
        }
        return caption;
    }

    /**
     * Each source is consulted only while the id is still blank, so the result may still be blank
     * and doPrint checks it.
     */
    private Object getDefaultTemplateId(String formId, Map<String, Object> printSetting) {
        Object dTemplateId = null;
        if (printSetting != null && !printSetting.isEmpty()) {
            dTemplateId = printSetting.get("templateid");
        }

        if (StringUtils.isBlank(dTemplateId)) {
            // 查询默认模板
            DynamicObject preferenceScheme = getEnableScheme(formId);
            if (preferenceScheme != null) {
                dTemplateId = preferenceScheme.get("defaulttemplate");
            }
        }

        if (StringUtils.isBlank(dTemplateId)) {
            // 查询默认模板
            dTemplateId = getDefaultTplInManageTool(formId);
        }
        return dTemplateId;
    }

    /**
     * Reads the current user's saved setting under the form id plus _printsetting; for a form id
     * abc the key is abc_printsetting. No saved data gives an empty map.
     */
    private Map<String, Object> getPrintSetting(String formId) {
        Map<String, Object> myPrintSetting = new HashMap<>(8);
        String configKey = formId + "_printsetting";
        long userId = UserServiceHelper.getCurrentUserId();
        String settingData = UserConfigServiceHelper.getSetting(userId, configKey);
        if (StringUtils.isNotBlank(settingData)) {
            myPrintSetting = (Map) SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return myPrintSetting;
    }

    /**
     * Picks one enabled preference scheme for the form, the first value the cache map returns, or
     * null.
     */
    private DynamicObject getEnableScheme(String formId) {
        DynamicObject scheme = null;
        QFilter[] filters = {new QFilter("billformid", "=", formId),
                new QFilter("ispreference", "=", Boolean.TRUE),
                new QFilter("enable", "=", "1")};
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
        if (!schemes.isEmpty()) {
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }
        return scheme;
    }

    /**
     * Returns the template id of the enabled default template for the form, or empty text.
     */
    private String getDefaultTplInManageTool(String formId) {
        String tplId = "";
        QFilter[] qFilters = new QFilter[]{new QFilter("billformid", "=", formId),
                new QFilter("isdefault", "=", Boolean.TRUE),
                new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne("bos_manageprinttpl", "printtplid.id", qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get("printtplid.id");
        }
        return tplId;
    }

    /**
     * Builds the printing parameters: a single job for all bill ids, sorted and merged by
     * PrintOperationHelper, then split into old and new jobs, each list serialized only when
     * non-empty. The default template goes under newDefaultTplId or oldDefaultTplId as isNewTpl
     * decides.
     */
    private Map<String, Object> buildParam(String printLangStr, String defaultTempId, String formId, List<Object> billIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("lang", printLangStr);
        param.put("printdataprovidertype", "");
        param.put("pageid", this.getView().getPageId());
        param.put("formid", formId);
        param.put("entityTypeId", formId);
        param.put("defaulttemplateid", defaultTempId);
        param.put("pkids", "");
        List<PrintJob> printJobs = new ArrayList<>(16);
        PrintJob printJob = new PrintJob();
        printJob.setFormId(formId);
        printJob.setBillIds(billIds);
        printJob.setTemplateId(defaultTempId);
        printJob.setPageId(this.getView().getPageId());
        printJobs.add(printJob);
        printJobs = PrintOperationHelper.sortAndMergeJobs(billIds, printJobs);
        Map extParamMap = PrintOperationHelper.classifyPrintJob(printJobs);

        List<PrintJob> oldPrintJobs = (List) extParamMap.get("oldPrintJobs");
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(oldPrintJobs)) {
            param.put("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
        }
        List<PrintJob> newPrintJobs = (List) extParamMap.get("newPrintJobs");
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(newPrintJobs)) {
            param.put("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
        }

        if (this.isNewTpl(defaultTempId)) {
            param.put("newDefaultTplId", defaultTempId);
        } else {
            param.put("oldDefaultTplId", defaultTempId);
        }

        // The variable is reused: the job classification has already been read, and extParam
        // carries the flags from getExtParamMap.
        extParamMap = getExtParamMap();
        param.put("extParam", extParamMap);
        return param;
    }

    /**
     * Returns the operate code of the first button row whose btn is inventoryquery in the current
     * interface configuration. No config id, no config, no button rows or no such button all give
     * empty text, which doInvQuery reports.
     */
    private String getInvQueryOpKey() {
        String selectedInterfaceCfgId = (String) this.getPageCache().get("interfaceCfgId");
        if (StringUtils.isEmpty(selectedInterfaceCfgId)) {
            return "";
        }
        DynamicObject interfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(selectedInterfaceCfgId),
                "im_wb_interfacecfg", "entrybtentity.btn,entrybtentity.opcode");

        if (interfaceCfg == null) {
            return "";
        }
        DynamicObjectCollection entryBtEntityColl = interfaceCfg.getDynamicObjectCollection("entrybtentity");
        if (entryBtEntityColl == null || entryBtEntityColl.isEmpty()) {
            return "";
        }
        Optional<DynamicObject> firstInventoryBtn = entryBtEntityColl.stream()
                .filter(p -> "inventoryquery".equals(p.getString("btn"))).findFirst();
        if (firstInventoryBtn.isPresent()) {
            DynamicObject btObj = firstInventoryBtn.get();
            return btObj.getString("opcode");
        } else {
            return "";
        }
    }

    /**
     * Reports whether any source bill of the selected rows was modified after it was loaded into
     * the workbench, and shows an error that lists their numbers. Each bill's modifytime is
     * compared with its own load time, or with the page's data load time when none was recorded.
     * Example: loaded at 1000 ms and modified at 1500 ms counts as modified. Types without a
     * modifytime field are never reported.
     */
    private boolean srcBillHasModify(int[] selectRows) {
        Set<Long> srcBillIdSet = new HashSet<>(selectRows.length);
        Set<String> srcBillNoSet = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            String sourceBillId = (String) this.getModel().getValue("sourcebillid", selectRow);
            String sourceBillNo = (String) this.getModel().getValue("sourcebillno", selectRow);
            if (StringUtils.isNotBlank(sourceBillId)) {
                srcBillIdSet.add(Long.parseLong(sourceBillId));
            }
            if (StringUtils.isNotBlank(sourceBillNo)) {
                srcBillNoSet.add(sourceBillNo);
            }
        }
        boolean isModify = false;
        if (srcBillIdSet.isEmpty() && srcBillNoSet.isEmpty()) {
            return isModify;
        }
        String srcEntityType = WorkbenchServiceHelper.getSrcEntityType(this.getView());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcEntityType);
        // Without a modifytime field there is nothing to compare.
        IDataEntityProperty property = dataEntityType.findProperty("modifytime");
        if (property == null) {
            return isModify;
        }

        Map<String, Long> billNoLoadTimeMap = WorkbenchServiceHelper.getBillNoLoadTimeMap(this.getView());
        long dataLoadTime = WorkbenchServiceHelper.getDataLoadTime(this.getView());

        Set<String> hasModifyBillNoSet = new HashSet<>(srcBillIdSet.size());
        try {
            QFilter qFilter = new QFilter("id", "in", srcBillIdSet);
            // The id filter is replaced by a bill-number filter only when no row has a source id.
            if (srcBillIdSet.isEmpty()) {
                qFilter = new QFilter("billno", "in", srcBillNoSet);
            }
            DynamicObjectCollection srcBillColl = QueryServiceHelper
                    .query(srcEntityType, "id, billno, modifytime", qFilter.toArray());
            for (DynamicObject srcBill : srcBillColl) {
                String billNo = srcBill.getString("billno");
                Date modifyTime = srcBill.getDate("modifytime");
                long time = modifyTime.getTime();
                // getOrDefault falls back to the page load time for bills that were not stamped
                // one by one.
                Long billNoLoadTime = billNoLoadTimeMap.getOrDefault(billNo, dataLoadTime);
                if (time > billNoLoadTime) {
                    hasModifyBillNoSet.add(billNo);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Returns true after showing the error, which makes doPost stop before any write.
        if (!hasModifyBillNoSet.isEmpty()) {
            String errorMsg = ResManager.loadKDString("来源单据编号“{0}”，数据已经发生变化，请重新加载后再操作。", "IM-E-508784", "scmc-im-formplugin", String.join(",", hasModifyBillNoSet));
            this.getView().showErrorNotification(errorMsg);
            return true;
        }
        return isModify;
    }

    /**
     * Stamps each distinct source bill number of the selected rows through WorkbenchServiceHelper;
     * srcBillHasModify later compares modifytime against these stamps.
     */
    private void updateBillLoadTime(int[] selectRows) {
        Set<String> srcBillNoSet = new HashSet<>(selectRows.length);
        for (int selectRow : selectRows) {
            String sourceBillNo = (String) this.getModel().getValue("sourcebillno", selectRow);
            if (StringUtils.isNotBlank(sourceBillNo)) {
                srcBillNoSet.add(sourceBillNo);
            }
        }
        if (!srcBillNoSet.isEmpty()) {
            String[] srcBillNoArr = new String[srcBillNoSet.size()];
            int i = 0;
            for (String srcBillNo : srcBillNoSet) {
                srcBillNoArr[i] = srcBillNo;
                i++;
            }
            WorkbenchServiceHelper.setBillNoLoadTime(this.getView(), srcBillNoArr);
        }
    }

    /**
     * Orders field maps by returnorder from high to low, then by row from low to high. Example:
     * orders 100 and 95 put the 100 field first; two fields with order 90 on rows 4 and 2 put row
     * 2 first. Both keys must hold Integer values.
     */
    private static class MapFieldComparator implements Comparator<Map<String, Object>> {

        @Override
        public int compare(Map<String, Object> field1, Map<String, Object> field2) {
            int order1 = (Integer) field1.get(KEY_ORDER);
            int order2 = (Integer) field2.get(KEY_ORDER);

            if (order1 != order2) {
                return order2 - order1;
            } else {
                // 当return_order相同时，按row从小到大排序
                return ((Integer) field1.get("row")).compareTo((Integer) field2.get("row"));
            }
        }
    }
}
