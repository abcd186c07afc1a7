package kd.scmc.im.business.workbench;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * The inventory workbench card's state, kept in its page cache: the selected config's entity types and field mapping,
 * the target bills behind the grid rows (serialized, by bill id), load times, and the grid &lt;-&gt; bill mapping.
 */
public class WorkbenchServiceHelper {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TAR_ENTITY_TYPE = "tarEntityType";
    private static final String SRC_ENTITY_TYPE = "srcEntityType";
    private static final String INTERFACE_FIELD_CACHE = "interfaceFieldCache";
    private static final String DATA_FROM_BOTP = "dataFromBOTP";
    private static final String DETAIL_PAGE_ID = "detailPageId";
    private static final String DATA_LOAD_TIME = "data_load_time";
    private static final String BILL_NO_LOAD_TIME = "bill_no_load_time";
    private static final String TAR_ENTITY_DYNAMIC = "tarEntityDynamic";
    private static final String FOCUS_LINE_INDEX = "focusLineIndex";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private WorkbenchServiceHelper() {
    }

    public static boolean isDataFromBOTP(IFormView view) {
        return "true".equals(view.getPageCache().get(DATA_FROM_BOTP));
    }

    public static String getTargetEntityType(IFormView view) {
        return view.getPageCache().get(TAR_ENTITY_TYPE);
    }

    public static String getSrcEntityType(IFormView view) {
        return view.getPageCache().get(SRC_ENTITY_TYPE);
    }

    public static List<InterfaceCfgField> getFieldsMappingList(IFormView view) {
        String json = view.getPageCache().get(INTERFACE_FIELD_CACHE);
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(json, InterfaceCfgField.class);
    }

    /** One item per row of the config's field entry, in its order. */
    public static List<InterfaceCfgField> getInterfaceFieldList(DynamicObject interfaceCfg) {
        List<InterfaceCfgField> list = new ArrayList<>();
        for (DynamicObject row : interfaceCfg.getDynamicObjectCollection(ENTRY_ENTITY)) {
            InterfaceCfgField field = new InterfaceCfgField();
            field.setInterfaceField(row.getString("interfacefield"));
            field.setTarBillField(row.getString("tarbillfield"));
            field.setTab(row.getString("tab"));
            field.setLock(row.getBoolean("islock"));
            field.setMustInput(row.getBoolean("ismustinput"));
            list.add(field);
        }
        return list;
    }

    /** The target bill's entry the mapping reaches ("billentry" of "billentry.qty"); "" when it maps head fields only. */
    public static String getTarBillEntryKey(List<InterfaceCfgField> list) {
        for (InterfaceCfgField field : list) {
            String tarBillField = field.getTarBillField();
            if (StringUtils.isNotBlank(tarBillField) && tarBillField.contains(".")) {
                return tarBillField.substring(0, tarBillField.indexOf('.'));
            }
        }
        return "";
    }

    public static InterfaceCfgField getInterfaceFieldByKey(List<InterfaceCfgField> list, String interfaceField) {
        for (InterfaceCfgField field : list) {
            if (interfaceField.equals(field.getInterfaceField())) {
                return field;
            }
        }
        return null;
    }

    /** A new target bill, not saved: an id, status A, the user's org, today's dates, and one entry row when an entry is mapped. */
    public static DynamicObject newTarBill(String targetEntity, IFormView view) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        MainEntityType type = EntityMetadataCache.getDataEntityType(targetEntity);
        bill.set("id", DB.genGlobalLongId());
        long orgId = RequestContext.get().getOrgId();
        for (String orgField : new String[]{"org", "bizorg"}) {
            if (orgId != 0L && type.getProperty(orgField) instanceof BasedataProp) {
                bill.set(orgField, orgId);
            }
        }
        for (String dateField : new String[]{"biztime", "bookdate"}) {
            if (type.getProperty(dateField) != null) {
                bill.set(dateField, parseDate(new SimpleDateFormat(DATE_FORMAT).format(new Date())));
            }
        }
        String entryKey = getTarBillEntryKey(getFieldsMappingList(view));
        if (StringUtils.isNotBlank(entryKey)) {
            DynamicObject entry = bill.getDynamicObjectCollection(entryKey).addNew();
            entry.set("id", DB.genGlobalLongId());
            entry.set("seq", 1);
        }
        return bill;
    }

    /** Appends one grid row per bill entry (one per head-only bill) and caches each bill; the first new row gets the focus. */
    public static void addEntryRowData(List<DynamicObject> tarBills, IFormView view) {
        IDataModel model = view.getModel();
        List<InterfaceCfgField> list = getFieldsMappingList(view);
        String entryKey = getTarBillEntryKey(list);
        Map<String, String> cache = getCacheDataMap(view);
        int first = -1;
        for (DynamicObject bill : tarBills) {
            if (bill.getLong("id") == 0L) {
                bill.set("id", DB.genGlobalLongId());
            }
            List<DynamicObject> entries = StringUtils.isBlank(entryKey) ? Collections.singletonList(null)
                    : bill.getDynamicObjectCollection(entryKey);
            int seq = 1;
            for (DynamicObject entry : entries) {
                long entryId = 0L;
                if (entry != null) {
                    if (entry.getLong("id") == 0L) {
                        entry.set("id", DB.genGlobalLongId());
                    }
                    entry.set("seq", seq++);
                    entryId = entry.getLong("id");
                }
                int row = model.createNewEntryRow(ENTRY_ENTITY);
                first = first < 0 ? row : first;
                appendRowByTarBillEntry(list, bill, entry, entryId, row, view);
            }
            cache.put(bill.getString("id"), serialize(bill));
        }
        putCacheDataMap(view, cache);
        view.getPageCache().put(FOCUS_LINE_INDEX, String.valueOf(first));
        view.updateView(ENTRY_ENTITY);
    }

    public static void clearEntryData(IFormView view) {
        view.getModel().deleteEntryData(ENTRY_ENTITY);
        view.getPageCache().remove(TAR_ENTITY_DYNAMIC);
        view.getPageCache().remove(FOCUS_LINE_INDEX);
        view.updateView(ENTRY_ENTITY);
    }

    /** Bill id to serialized bill, mutable; empty when nothing is cached. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getCacheDataMap(IFormView view) {
        String json = view.getPageCache().get(TAR_ENTITY_DYNAMIC);
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(json)) {
            map.putAll(SerializationUtils.fromJsonString(json, Map.class));
        }
        return map;
    }

    private static void putCacheDataMap(IFormView view, Map<String, String> map) {
        view.getPageCache().put(TAR_ENTITY_DYNAMIC, SerializationUtils.toJsonString(map));
    }

    /** A fresh copy of the cached bill on every call; null when that id is not cached. */
    public static DynamicObject getEntryRowDynamicData(IFormView view, String billId) {
        String text = getEntryRowStrData(view, billId);
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Object[] bills = DynamicObjectSerializeUtil.deserialize(text, EntityMetadataCache.getDataEntityType(getTargetEntityType(view)));
        return bills == null || bills.length == 0 ? null : (DynamicObject) bills[0];
    }

    public static String getEntryRowStrData(IFormView view, String billId) {
        return StringUtils.isBlank(billId) ? null : getCacheDataMap(view).get(billId);
    }

    public static void updateDynamicObjCache(IFormView view, DynamicObject bill) {
        Map<String, String> cache = getCacheDataMap(view);
        cache.put(bill.getString("id"), serialize(bill));
        putCacheDataMap(view, cache);
    }

    private static String serialize(DynamicObject bill) {
        return DynamicObjectSerializeUtil.serialize(new Object[]{bill}, bill.getDynamicObjectType());
    }

    /** Mirrors a grid value into the row's cached bill (head, or the entry whose id is the row's rowid). */
    public static void setTarDynamicObjectValue(int row, String interfaceField, Object value, IFormView view) {
        InterfaceCfgField field = getInterfaceFieldByKey(getFieldsMappingList(view), interfaceField);
        if (field == null || StringUtils.isBlank(field.getTarBillField())) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject bill = getEntryRowDynamicData(view, (String) model.getValue("billid", row));
        if (bill == null) {
            return;
        }
        String tarBillField = field.getTarBillField();
        DynamicObject entry = null;
        if (tarBillField.contains(".")) {
            entry = findEntry(bill, tarBillField.substring(0, tarBillField.indexOf('.')), (String) model.getValue("rowid", row));
            if (entry == null) {
                return;
            }
        }
        setValue(bill, entry, tarBillField, value);
        updateDynamicObjCache(view, bill);
    }

    private static DynamicObject findEntry(DynamicObject bill, String entryKey, String entryId) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            if (entry.getString("id").equals(entryId)) {
                return entry;
            }
        }
        return null;
    }

    public static Object getValue(DynamicObject bill, DynamicObject entry, String targetField) {
        if (targetField.contains(".")) {
            return entry == null ? null : entry.get(targetField.substring(targetField.indexOf('.') + 1));
        }
        return bill.get(targetField);
    }

    public static void setValue(DynamicObject bill, DynamicObject entry, String targetField, Object value) {
        if (targetField.contains(".")) {
            if (entry != null) {
                entry.set(targetField.substring(targetField.indexOf('.') + 1), value);
            }
        } else {
            bill.set(targetField, value);
        }
    }

    /** Fills grid row `row` from the bill head and entry by the mapping, without change events; billid and rowid point back. */
    public static void appendRowByTarBillEntry(List<InterfaceCfgField> list, DynamicObject bill, DynamicObject entry, long entryId,
                                               int row, IFormView view) {
        IDataModel model = view.getModel();
        model.beginInit();
        for (InterfaceCfgField field : list) {
            if (StringUtils.isNotBlank(field.getTarBillField()) && hasField(model, field.getInterfaceField())) {
                model.setValue(field.getInterfaceField(), getValue(bill, entry, field.getTarBillField()), row);
            }
        }
        model.setValue("billid", bill.getString("id"), row);
        model.setValue("rowid", entry == null ? "" : String.valueOf(entryId), row);
        model.endInit();
        view.getPageCache().put(FOCUS_LINE_INDEX, String.valueOf(row));
    }

    private static boolean hasField(IDataModel model, String key) {
        return model.getDataEntityType().findProperty(key) != null;
    }

    /** Enables each mapped cell of every row unless the config or the row's state locks it; colours the statuses. */
    public static void setPageShowProperty(IFormView view, boolean dataFromBOTP) {
        IDataModel model = view.getModel();
        List<InterfaceCfgField> list = getFieldsMappingList(view);
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < model.getEntryRowCount(ENTRY_ENTITY); row++) {
            DynamicObject entryRow = model.getEntryRowEntity(ENTRY_ENTITY, row);
            for (InterfaceCfgField field : list) {
                if (!hasField(model, field.getInterfaceField())) {
                    continue;
                }
                boolean lock = field.getLock() || WorkbenchFieldsConditionShowAndLockHelper.isLock(entryRow, dataFromBOTP, field.getInterfaceField());
                view.setEnable(!lock, row, field.getInterfaceField());
            }
            rows.add(row);
        }
        setStatusFieldColor(view, rows);
    }

    public static int getFocusLineIndex(IFormView view) {
        String index = view.getPageCache().get(FOCUS_LINE_INDEX);
        return StringUtils.isBlank(index) ? -1 : Integer.parseInt(index);
    }

    public static void selectedFocusRow(IFormView view) {
        int index = getFocusLineIndex(view);
        if (index >= 0) {
            EntryGrid grid = view.getControl(ENTRY_ENTITY);
            grid.selectRows(index);
        }
    }

    /** Saved rows grey, submitted orange, audited green. */
    public static void setStatusFieldColor(IFormView view, List<Integer> rows) {
        IDataModel model = view.getModel();
        if (!hasField(model, "billstatus")) {
            return;
        }
        List<CellStyle> styles = new ArrayList<>(rows.size());
        for (int row : rows) {
            Object status = model.getValue("billstatus", row);
            CellStyle style = new CellStyle();
            style.setRow(row);
            style.setFieldKey("billstatus");
            style.setForeColor("C".equals(status) ? "#1BA854" : "B".equals(status) ? "#FF991C" : "#666666");
            styles.add(style);
        }
        EntryGrid grid = view.getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);
    }

    /** The open detail page is told to show another row (rowId, rowData). */
    public static void sendRowChangeEvent(IFormView view, Map<String, Object> params) {
        sendDetailEvent(view, "rowChangeEvent", params);
    }

    public static void sendPropertyChangeEvent(IFormView view, String key, Object value) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("key", key);
        params.put("val", value);
        sendDetailEvent(view, "propertyChangedEvent", params);
    }

    private static void sendDetailEvent(IFormView view, String eventId, Map<String, Object> params) {
        IFormView detail = view.getViewNoPlugin(view.getPageCache().get(DETAIL_PAGE_ID));
        if (detail != null) {
            detail.getPageCache().put(eventId, SerializationUtils.toJsonString(params));
            view.sendFormAction(detail);
        }
    }

    /** The current user's to-do tasks of that type and source entity, of the given source bill numbers (space separated) if any. */
    public static DynamicObjectCollection getCurrentUserTaskDataByTaskTypeId(long taskTypeId, String srcEntity, String billNos) {
        QFilter filter = new QFilter("taskstatus", QCP.equals, "A");
        filter.and("bizuser.operatorid", QCP.equals, UserServiceHelper.getCurrentUserId());
        filter.and("tasktype", QCP.equals, taskTypeId);
        filter.and("srcobj.number", QCP.equals, srcEntity);
        if (StringUtils.isNotBlank(billNos)) {
            filter.and("srcbillno", QCP.in, billNos.split(" "));
        }
        return QueryServiceHelper.query("msbd_wb_task_manage", "id,srcid,srcentryid,srcentrykey,srcbillno,tasktype",
                filter.toArray(), "id");
    }

    /** The tasks' source rows (of the given bill numbers, when any) converted by the rule; the bills are not saved. */
    public static List<DynamicObject> getTarBillByBOTP(DynamicObjectCollection tasks, String billNos, DynamicObject botpRule, IFormView view) {
        Set<String> billNoSet = StringUtils.isBlank(billNos) ? null : new HashSet<>(Arrays.asList(billNos.split(" ")));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject task : tasks) {
            if (billNoSet == null || billNoSet.contains(task.getString("srcbillno"))) {
                ListSelectedRow row = new ListSelectedRow(task.getLong("srcid"));
                row.setEntryPrimaryKeyValue(task.getLong("srcentryid"));
                rows.add(row);
            }
        }
        return push(rows, botpRule, view);
    }

    public static List<DynamicObject> getTarBillByBOTP(List<Object> srcBillIds, DynamicObject botpRule, IFormView view) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : srcBillIds) {
            rows.add(new ListSelectedRow(id));
        }
        return push(rows, botpRule, view);
    }

    private static List<DynamicObject> push(List<ListSelectedRow> rows, DynamicObject botpRule, IFormView view) {
        if (rows.isEmpty()) {
            return new ArrayList<>();
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(getSrcEntityType(view));
        args.setTargetEntityNumber(getTargetEntityType(view));
        args.setRuleId(botpRule.getString("id"));
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return new ArrayList<>(result.getTargetDataObjects());
    }

    public static void setDataLoadTime(IFormView view) {
        view.getPageCache().put(DATA_LOAD_TIME, String.valueOf(System.currentTimeMillis()));
    }

    public static long getDataLoadTime(IFormView view) {
        String time = view.getPageCache().get(DATA_LOAD_TIME);
        return StringUtils.isBlank(time) ? 0L : Long.parseLong(time);
    }

    public static void setBillNoLoadTime(IFormView view, String[] billNos) {
        Map<String, Long> map = getBillNoLoadTimeMap(view);
        long now = System.currentTimeMillis();
        for (String billNo : billNos) {
            map.put(billNo, now);
        }
        view.getPageCache().put(BILL_NO_LOAD_TIME, SerializationUtils.toJsonString(map));
    }

    /** Source bill number to the millis of its last load. */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> getBillNoLoadTimeMap(IFormView view) {
        String json = view.getPageCache().get(BILL_NO_LOAD_TIME);
        Map<String, Long> map = new HashMap<>();
        if (StringUtils.isNotBlank(json)) {
            ((Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class))
                    .forEach((billNo, time) -> map.put(billNo, Long.valueOf(time.toString())));
        }
        return map;
    }

    public static Date parseDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Sets a grid value without change events, shows it and mirrors it into the cached bill. */
    public static void setValueNoChange(String field, Object value, int row, IFormView view) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(field, value, row);
        model.endInit();
        view.updateView(field, row);
        setTarDynamicObjectValue(row, field, value, view);
    }

    /**
     * Closes the to-do tasks of the given source rows ({id, rowid}) that an audited target bill of this task type's
     * configs now holds (the config maps sourcerowid to the target field carrying the source row id). Returns
     * {success: "true"/"false", num: tasks closed}.
     */
    public static Map<String, Object> doTaskComplete(List<Map<String, String>> tasks, String srcEntity, long taskTypeId) {
        QFilter cfgFilter = new QFilter("enable", QCP.equals, "1");
        cfgFilter.and("tasktype", QCP.equals, taskTypeId);
        cfgFilter.and("srcbill.number", QCP.equals, srcEntity);
        Set<String> rowIds = new HashSet<>();
        tasks.stream().filter(task -> StringUtils.isNotBlank(task.get("rowid"))).forEach(task -> rowIds.add(task.get("rowid")));
        Set<String> doneRowIds = new HashSet<>();
        for (DynamicObject cfg : BusinessDataServiceHelper.load("im_wb_interfacecfg", "id,tarbill,entryentity", cfgFilter.toArray())) {
            InterfaceCfgField srcRowField = getInterfaceFieldByKey(getInterfaceFieldList(cfg), "sourcerowid");
            if (srcRowField == null || StringUtils.isBlank(srcRowField.getTarBillField()) || rowIds.isEmpty()) {
                continue;
            }
            String target = cfg.getString("tarbill.number");
            QFilter done = new QFilter("billstatus", QCP.equals, "C");
            done.and(srcRowField.getTarBillField(), QCP.in, rowIds.stream().map(Long::valueOf).toArray());
            for (DynamicObject row : QueryServiceHelper.query(target, srcRowField.getTarBillField() + " as srcrowid", done.toArray())) {
                doneRowIds.add(row.getString("srcrowid"));
            }
        }
        List<Map<String, String>> doneTasks = new ArrayList<>();
        tasks.stream().filter(task -> doneRowIds.contains(task.get("rowid"))).forEach(doneTasks::add);
        Map<String, Object> result = new HashMap<>(2);
        if (doneTasks.isEmpty()) {
            result.put("success", "true");
            result.put("num", 0);
            return result;
        }
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WbTaskCompleteService", "taskComplete",
                doneTasks, srcEntity, taskTypeId);
    }
}
