/*
 * Drives an inventory closing screen. It loads one grid row per organisation and warehouse setup
 * record that matches the header filters, lets the user pick close dates, and then closes or
 * reopens those rows. A run happens either synchronously in this request or through a modal
 * progress form. Grid loading, header filtering and both pickers share the same permission and
 * isolation filters, so rows and choices stay within initialized organisations the user may
 * access. A synchronous run validates dates, may ask for confirmation, then takes distributed
 * locks inside a new transaction and hands the rows to a handler. An asynchronous run opens a
 * modal form and copies its per-row results back in closedCallBack, with the checkMap snapshot and
 * the pks key list shared between these steps.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.errorcode.InvHomePageErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 关账处理界面插件
 */
public class CloseAccountPlugin extends AbstractFormPlugin
        implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Snapshot of the four check options (save, submit, OMC to AP, settle status). It is
     * overwritten from the checkboxes right before each close run and reused as the same map
     * object across runs. It is handed to the close handler or to the modal form; unclose runs
     * never fill it.
     */
    private HashMap<String, Boolean> checkMap = new HashMap(4);

    /**
     * 需要关账 / 反关账的 组织+仓库 主键
     */
    private List<Object> pks = new ArrayList<>(128);

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // When the INV0015 supply-chain parameter is off, no rows are loaded on open and the
        // filter panel is left expanded, so the user must query explicitly. Otherwise the grid is
        // filled at once and loadCloseAcctData collapses the panel.
        if (!SupplyChainParameterHelper.getEnableScmParam("INV0015")) {
            Container queryFilterAp = (Container) this.getView().getControl("queryfilterap");
            queryFilterAp.setCollapse(false);
            return;
        }
        loadCloseAcctData();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // A thread-local flag lets other code suppress this handler. Only an explicit false skips
        // it; a null value (never set) still runs the switch below.
        Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        switch (propName) {
            case "orgf": {
                // Changing the selected organisations clears the warehouse selection, because
                // beforeWarehouse computes the warehouse picker's choices from the selected
                // organisations.
                this.getModel().setValue("warehousef", null);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // These header buttons duplicate toolbar actions. querybtn reloads like refreshbtn, and
        // fillbatch fills like fillbatchbtn; toolbar items arrive through itemClick instead.
        this.addClickListeners("querybtn");
        this.addClickListeners("fillbatch");
        this.addItemClickListeners("toolbarap");
        // Both header pickers are routed to beforeF7Select, which attaches the organisation
        // permission filter or the warehouse filter.
        FormUtils.addF7Listener(this, new String[]{"orgf", "warehousef"});
        ((EntryGrid) this.getControl("billentry")).addHyperClickListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "querybtn": {
                this.loadCloseAcctData();
                break;
            }
            case "fillbatch": {
                batchFill();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Copies the close date of the single selected row into every row below it; rows above are
     * untouched. With five rows and row 2 selected, rows 3 and 4 receive row 2's date. Zero or
     * several selected rows only show a tip and change nothing.
     */
    private void batchFill() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据填充。", "CloseAccountPlugin_0",
                    "scmc-im-formplugin", new Object[0]));
            return;
        }
        Object selValue = model.getValue("closedate", rows[0]);
        int rowCount = model.getEntryRowCount("billentry");
        // Starts one past the source row, so the source is not rewritten with its own value;
        // selecting the last row therefore changes nothing.
        for (int i = rows[0] + 1; i < rowCount; i++) {
            model.setValue("closedate", selValue, i);
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // Selection and entry collection are read once up front and shared by every branch of the
        // switch.
        int[] selectRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
        String itemKey = evt.getItemKey();
        DynamicObjectCollection dataEntity = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        switch (itemKey) {
            case "refreshbtn": {
                loadCloseAcctData();
                break;
            }
            case "closeaccountbtn": {
                // Only closing snapshots the four checkbox values into checkMap; unclosing passes
                // null as its check options. A new handler instance is created on each click.
                checkMap.put("checkboxsave", (Boolean) this.getModel().getValue("checkboxsave"));
                checkMap.put("checkboxsubmit", (Boolean) this.getModel().getValue("checkboxsubmit"));
                checkMap.put("checkomctoap", (Boolean) this.getModel().getValue("checkomctoap"));
                checkMap.put("checksettlestatus", (Boolean) this.getModel().getValue("checksettlestatus"));
                execCloseAcctOp(dataEntity, selectRows, itemKey, new CloseAcctHandler(this), checkMap);
                break;
            }
            case "uncloseaccountbtn": {
                execCloseAcctOp(dataEntity, selectRows, itemKey, new UnCloseAcctHandler(this), null);
                break;
            }
            case "fillbatchbtn": {
                batchFill();
                break;
            }
            case "configbtn": {
                clickCloseAcctConfig();
                break;
            }
            case "asynccloseaccountbtn":
            case "asyncuncloseaccountbtn": {
                // Both asynchronous buttons share one path; execAsyncCloseAcctOp tells closing
                // from unclosing by the itemKey.
                execAsyncCloseAcctOp(dataEntity, selectRows, itemKey);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 并行关账 / 反关账操作
     *
     * @param dataEntity   表格数据
     * @param selectRows   选中数据
     * @param itemKey      按钮itemKey
     */
    protected void execAsyncCloseAcctOp(DynamicObjectCollection dataEntity, int[] selectRows, String itemKey) {
        // Returns silently when the passed collection is empty while the model's grid still holds
        // rows. An empty selection is reported by the check just below.
        if (dataEntity.isEmpty() && !this.getModel().getEntryEntity("billentry").isEmpty()) {
            return;
        }
        if (selectRows.length == 0) {
            this.getView().showMessage(new InvHomePageErrorCode().getDATA_SELECT().getMessage());
            return;
        }
        // checkCloseDate fills these lists while closing: rows that passed, rows whose date equals
        // the last close date, and rows that failed. They later travel to the modal form; for
        // unclosing they stay empty.
        List<Integer> successRows = new ArrayList<>(16);
        List<Integer> dateEqualLastDateRows = new ArrayList<>(16);
        List<Integer> checkDateFailRows = new ArrayList<>(16);
        if ("asynccloseaccountbtn".equals(itemKey)) {
            Map<Integer, String> closeDateCheckInfo =
                    CloseAcctHelper.checkCloseDate(dataEntity, selectRows, successRows, dateEqualLastDateRows,
                            checkDateFailRows);
            // Rows whose date check failed get their message and status B written in. If any row
            // failed, the whole run stops here, so one bad date blocks every selected row.
            showCloseDateCheckInfo(EnumBillStatus.B.toString(), closeDateCheckInfo);
            if (!checkDateFailRows.isEmpty()) {
                return;
            }
            // A non-blank result is a warning about the chosen month. The run then waits for the
            // user and resumes in confirmCallBack under the asyncCloseAccount id.
            String execInfo = CloseAcctHelper.checkCloseDateMonth(dataEntity, selectRows);
            if (StringUtils.isNotBlank(execInfo)) {
                Map<Object, Object> confirmInfo = new HashMap<>(4);
                // The payload is serialized to JSON, so the int[] and lists come back as lists of
                // integers. It carries no checkMap, because execAsyncCloseOrUnClose re-reads the
                // checkboxes itself.
                confirmInfo.put("selectRows", selectRows);
                confirmInfo.put("itemKey", itemKey);
                confirmInfo.put("successRows", successRows);
                confirmInfo.put("dateEqualLastDateRows", dateEqualLastDateRows);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("asyncCloseAccount", this);
                this.getView().showConfirm(execInfo, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
            } else {
                execAsyncCloseOrUnClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey);
            }
        } else {
            // Unclosing skips both date checks and goes straight to the modal form with empty
            // result lists.
            execAsyncCloseOrUnClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey);
        }
    }

    /**
     * 并行关账 / 反关账操作
     *
     * @param dataEntity         表格数据
     * @param selectRows         选中的行
     * @param successRows        成功的行
     * @param dateEqualLastDateRows 最新日期等于上次关账的行
     * @param itemKey            按钮itemKey
     */
    private void execAsyncCloseOrUnClose(DynamicObjectCollection dataEntity, int[] selectRows,
                                         List<Integer> successRows, List<Integer> dateEqualLastDateRows,
                                         String itemKey) {
        Map<Integer, Object> rowIdxToDate = new HashMap<>(selectRows.length*2);
        // Old result and reason are cleared on each selected row before the run. The row's current
        // close date is captured by index; for example, selecting rows 0 and 3 yields {0: date0,
        // 3: date3}.
        for (int rowIndex : selectRows) {
            this.getModel().setValue("failreason", null, rowIndex);
            this.getModel().setValue("result", null, rowIndex);
            Object closeDate = this.getModel().getValue("closedate", rowIndex);
            rowIdxToDate.put(rowIndex, closeDate);
        }
        FormShowParameter showParameter = new FormShowParameter();
        if ("asynccloseaccountbtn".equals(itemKey)) {
            // Closing refreshes the check-option snapshot here as well, because the confirm
            // payload from execAsyncCloseAcctOp does not carry it.
            checkMap.put("checkboxsave", (Boolean) this.getModel().getValue("checkboxsave"));
            checkMap.put("checkboxsubmit", (Boolean) this.getModel().getValue("checkboxsubmit"));
            checkMap.put("checkomctoap", (Boolean) this.getModel().getValue("checkomctoap"));
            checkMap.put("checksettlestatus", (Boolean) this.getModel().getValue("checksettlestatus"));
            // The callback id only tags which run finished; closedCallBack applies returned data
            // the same way for both ids.
            showParameter.setCloseCallBack(new CloseCallBack(this, "closingaccount"));
        } else {
            showParameter.setCloseCallBack(new CloseCallBack(this, "unclosingaccount"));
        }
        // im_account_closing is opened modally and receives everything it needs through custom
        // params, including the grid entry key, selection, dates, check options and the current
        // request id.
        showParameter.setFormId("im_account_closing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        params.put("entryKey", "billentry");
        params.put("selectRows", selectRows);
        params.put("itemKey", itemKey);
        params.put("checkMap", checkMap);
        params.put("totalRows", selectRows.length);
        params.put("rowIdxToDate", rowIdxToDate);
        params.put("successRows", successRows);
        params.put("dateEqualLastDateRows", dateEqualLastDateRows);
        String requestId = RequestContext.get().getRequestId();
        params.put("requestId", requestId);
        // Every grid row key is appended to the shared pks list and sent as pks, not only the keys
        // of the selected rows.
        for (DynamicObject dynamicObject : dataEntity) {
            pks.add(dynamicObject.getPkValue());
        }
        params.put("pks", pks);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        switch (e.getProperty().getName()) {
            case "orgf" : {
                // The organisation picker is limited by id to initialized organisations the
                // current user has permission for.
                setF7IdFilter(e, geAllPermOrgsFilter("id"));
                break;
            }
            case "warehousef": {
                // The warehouse picker depends on the selected organisations and is cancelled when
                // none are chosen.
                beforeWarehouse(e);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 点击关账配置
     */
    private void clickCloseAcctConfig() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The current checkbox values are sent as configparam, so the config dialog opens showing
        // them. Its returned map is written back by closeCallAccountConfig when closedCallBack
        // sees closeaccountconfigcb.
        Map<String, Object> paramMap = new HashMap<>(4);
        Object checkSave = model.getValue("checkboxsave");
        Object checkSubmit = model.getValue("checkboxsubmit");
        Object checkAp = model.getValue("checkomctoap");
        Object checkSettle = model.getValue("checksettlestatus");
        paramMap.put("checkboxsave", checkSave);
        paramMap.put("checkboxsubmit", checkSubmit);
        paramMap.put("checkomctoap", checkAp);
        paramMap.put("checksettlestatus", checkSettle);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("im_closeaccount_config");
        showParameter.getCustomParams().put("configparam", paramMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeaccountconfigcb"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A dialog closed without an action id or without returned data changes nothing on the
        // form.
        if (actionId == null || returnData == null) {
            return;
        }
        if ("closeaccountconfigcb".equals(actionId)) {
            closeCallAccountConfig(returnData);
        }
        // Results of the modal run arrive as a map whose returndata entry maps a row index to
        // field values. For example, {"3": {"result": "A", "failreason": null}} sets those two
        // fields on row 3.
        if ("closingaccount".equals(actionId) || "unclosingaccount".equals(actionId)) {
            Map<String, Object> paramMap = (Map<String, Object>) returnData;
            HashMap data = (HashMap) paramMap.get("returndata");
            if (data == null) {
                return;
            }
            IDataModel model = this.getView().getModel();
            for (Object entry : data.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Map.Entry entry1 = (Map.Entry) entry;
                // The index key is converted through toString and parsed, so it works whether it
                // came back as a string or a number.
                Object index = entry1.getKey();
                LinkedHashMap value = (LinkedHashMap) entry1.getValue();
                for (Object subEntry : value.entrySet()) {
                    Map.Entry subEntry1 = (Map.Entry) subEntry;
                    Object key = subEntry1.getKey();
                    Object value1 = subEntry1.getValue();
                    // Each inner key is used directly as a field name on that row, in the order
                    // the linked map holds them.
                    model.setValue((String) key, value1, Integer.parseInt(index.toString()));
                }
            }
        }
    }

    /**
     * 弹窗回来的配置-回写
     */
    private void closeCallAccountConfig(Object returnData) {
        // A key missing from the returned map sets the matching checkbox to null.
        Map<String, Object> paramMap = (Map<String, Object>) returnData;
        this.getModel().setValue("checkboxsave", paramMap.get("checkboxsave"));
        this.getModel().setValue("checkboxsubmit", paramMap.get("checkboxsubmit"));
        this.getModel().setValue("checkomctoap", paramMap.get("checkomctoap"));
        this.getModel().setValue("checksettlestatus", paramMap.get("checksettlestatus"));
    }

    /**
     * 仓库F7过滤
     */
    private void beforeWarehouse(BeforeF7SelectEvent e) {
        // Warehouses can only be offered once at least one organisation is chosen; otherwise the
        // picker is cancelled with a tip.
        List<Long> orgIds = getCheckedIds("orgf");
        if (orgIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "InvOperatorMatPlugin_0",
                    "scmc-im-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        // The isolation filter for the selected organisations is resolved to setup records. Their
        // warehouses' masterid values become the picker filter, so only warehouses that have a
        // setup record under those organisations can be picked.
        QFilter qFilter = WareHouseIsolateHelper.getCAWHIsolateQFilter(this.getView().getFormShowParameter().getAppId(),
                orgIds, entityName, "warehouse");
        Map<Object, DynamicObject> orgWarehouseMap = CloseAcctHelper.getInitWarehouses(qFilter);
        List<Long> warehouseIds = new ArrayList<>(orgWarehouseMap.size());
        Set<Map.Entry<Object, DynamicObject>> entries = orgWarehouseMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            // The warehouse masterid is read through toString and parsed as Long. Duplicates from
            // several organisations are kept, which does not change an in-filter.
            warehouseIds.add(Long.parseLong(entry.getValue().getDynamicObject("warehouse").get("masterid").toString()));
        }
        QFilter qFilter1 = new QFilter("masterid", "in", warehouseIds);
        setF7IdFilter(e, qFilter1);
    }

    /**
     * 获取选择的id的List
     */
    private List<Long> getCheckedIds(String dy) {
        // The field holds a multi-select collection in which each element's fbasedataid is the
        // chosen record; its masterid is parsed as Long. An empty selection returns an empty list,
        // which getHeadFilter treats as no restriction and beforeWarehouse rejects.
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(dy);
        List<Long> orgIds = new ArrayList(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(Long.parseLong(org.getDynamicObject("fbasedataid").getString("masterid")));
        }
        return orgIds;
    }

    /**
     * 超链接处理监听
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the fail-reason column opens the detail panel; other hyperlink fields are ignored.
        if ("failreason".equals(fieldName)) {
            linkReason(evt);
        }
    }

    private void linkReason(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org", rowIndex);
        DynamicObject wareHouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
        String failReason = (String) this.getModel().getValue("failreason", rowIndex);
        String unAuditBillInfo = (String) this.getModel().getValue("unauditbill_tag", rowIndex);
        String unOmcBillInfo = (String) this.getModel().getValue("unomcbill_tag", rowIndex);
        String unSettleBillInfo = (String) this.getModel().getValue("unsettlebill_tag", rowIndex);
        // Nothing is shown unless the row has an organisation, a warehouse and a non-blank reason.
        // Rows that never failed cannot open the panel.
        if (org == null || wareHouse == null || StringUtils.isBlank(failReason)) {
            return;
        }
        String orgName = org.getLocaleString("name").getLocaleValue();
        String warehouseName = wareHouse.getLocaleString("name").getLocaleValue();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> reasonMap = new HashMap<>(6);
        reasonMap.put("orgName", orgName);
        reasonMap.put("warehouseName", warehouseName);
        reasonMap.put("failreason", failReason);
        reasonMap.put("unAuditBillInfo", unAuditBillInfo);
        reasonMap.put("unOmcBillInfo", unOmcBillInfo);
        reasonMap.put("unSettleBillInfo", unSettleBillInfo);
        // The details travel through client local storage under reasonMap as JSON. They include
        // the three tag strings written by showFailReason, after which the slide panel registered
        // in afterCreateNewData is shown.
        proxy.setClientLocalStorage("reasonMap", SerializationUtils.toJsonString(reasonMap));
        showSlideBill(proxy);
    }

    protected void setF7IdFilter(BeforeF7SelectEvent e, QFilter filter) {
        // The picker opens a list, so its show parameter is cast to a list parameter. A null
        // filter leaves the list filter as it is; otherwise any filter already set there is
        // replaced, not combined.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (!CommonUtils.isNull(filter)) {
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 关账反关账操作
     *
     * @param dataEntity   数据体
     * @param selectRows   选中的行
     * @param itemKey      点按钮的key
     * @param closeAcctHandler 关账 / 反关账 处理器
     */
    protected void execCloseAcctOp(DynamicObjectCollection dataEntity, int[] selectRows, String itemKey,
                                   ICloseAcctHandler closeAcctHandler, Map<String, Boolean> checkMap) {
        // Same guard as the asynchronous path: an empty passed collection while the grid still has
        // rows returns silently.
        if (dataEntity.isEmpty() && !this.getModel().getEntryEntity("billentry").isEmpty()) {
            return;
        }
        if (selectRows.length == 0) {
            this.getView().showMessage(new InvHomePageErrorCode().getDATA_SELECT().getMessage());
            return;
        }
        List<Integer> successRows = new ArrayList<>(16);
        List<Integer> dateEqualLastDateRows = new ArrayList<>(16);
        List<Integer> checkDateFailRows = new ArrayList<>(16);

        // Closing validates dates first. Failing rows get status B and their message, and any
        // failure stops the whole run before locks are taken.
        if ("closeaccountbtn".equals(itemKey)) {
            Map<Integer, String> closeDateCheckInfo =
                    CloseAcctHelper.checkCloseDate(dataEntity, selectRows, successRows, dateEqualLastDateRows,
                            checkDateFailRows);
            showCloseDateCheckInfo(EnumBillStatus.B.toString(), closeDateCheckInfo);
            if (!checkDateFailRows.isEmpty()) {
                return;
            }
            // A month warning must be confirmed before closing continues. The payload carries
            // checkMap because the synchronous handler needs the snapshot taken in itemClick, and
            // confirmCallBack resumes under syncCloseAccount.
            String execInfo = CloseAcctHelper.checkCloseDateMonth(dataEntity, selectRows);
            if (StringUtils.isNotBlank(execInfo)) {
                Map<Object, Object> confirmInfo = new HashMap<>(4);
                confirmInfo.put("selectRows", selectRows);
                confirmInfo.put("itemKey", itemKey);
                confirmInfo.put("checkMap", checkMap);
                confirmInfo.put("successRows", successRows);
                confirmInfo.put("dateEqualLastDateRows", dateEqualLastDateRows);
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("syncCloseAccount", this);
                this.getView().showConfirm(execInfo, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
            } else {
                execCloseOrUnCloseAcct(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey,
                        closeAcctHandler, checkMap);
            }
        } else if ("uncloseaccountbtn".equals(itemKey)) {
            // Unclosing skips the date checks and runs at once with empty result lists. Any other
            // itemKey does nothing.
            execCloseOrUnCloseAcct(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey, closeAcctHandler,
                    checkMap);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        String customVaule = event.getCustomVaule();
        // Confirms without a callback id or payload are ignored, so other confirm dialogs of this
        // form pass through untouched.
        if (callBackId == null || customVaule == null) {
            return;
        }
        // The entry collection is re-read from the model, because nothing from before the dialog
        // is kept across the client round trip.
        DynamicObjectCollection dataEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customVaule, Map.class);
        List<Integer> rows = (List<Integer>) confirmInfo.get("selectRows");
        List<Integer> successRows = (List<Integer>) confirmInfo.get("successRows");
        List<Integer> dateEqualLastDateRows = (List<Integer>) confirmInfo.get("dateEqualLastDateRows");
        // JSON turned the int[] into a list of integers; it is rebuilt into an int[] for the
        // shared execution methods.
        int[] selectRows = Arrays.stream(rows.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
        String itemKey = (String) confirmInfo.get("itemKey");
        // Only a Yes result resumes; any other answer leaves rows as the date check left them. The
        // synchronous path always resumes with a close handler, since only closing can raise the
        // month warning.
        if ("syncCloseAccount".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            Map<String, Boolean> checkMap = (Map<String, Boolean>) confirmInfo.get("checkMap");
            CloseAcctHandler closeAcctHandler = new CloseAcctHandler(this);
            execCloseOrUnCloseAcct(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey,
                    closeAcctHandler, checkMap);
        } else if ("asyncCloseAccount".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            execAsyncCloseOrUnClose(dataEntity, selectRows, successRows, dateEqualLastDateRows, itemKey);
        }
    }

    /**
     * 获取锁
     *
     * @param dataEntity   数据体
     * @param selectRows   选中的行
     */
    protected Map<Boolean, List<DLock>> getLocks(DynamicObjectCollection dataEntity, int[] selectRows) {
        Map<Boolean, List<DLock>> result = new HashMap<>();
        List<DLock> locks = new ArrayList<>();
        // CloseAcctHelper.isAllowOp returns a map with one key telling whether the operation may
        // proceed, and the message under false. The locks list it was given is returned under that
        // same key, so the caller can release it in either case.
        Map<Boolean, String> allowOp = CloseAcctHelper.isAllowOp(dataEntity, selectRows, locks);
        // Only the first key is read, relying on the map holding exactly one entry.
        Boolean allow = allowOp.keySet().toArray(new Boolean[0])[0];
        if (!allow) {
            this.getView().showMessage(allowOp.get(false));
        }
        result.put(allow, locks);
        return result;
    }

    /**
     * 关账 / 反关账
     *
     * @param dataEntity   数据体
     * @param selectRows   选中的行
     * @param successRows  关账 / 反关账 成功的
     * @param dateEqualLastDateRows 关账日期等于上次关账的行
     * @param itemKey      按钮itemKey
     */
    protected void execCloseOrUnCloseAcct(DynamicObjectCollection dataEntity, int[] selectRows,
                                          List<Integer> successRows, List<Integer> dateEqualLastDateRows, String itemKey,
                                          ICloseAcctHandler closeAcctHandler, Map<String, Boolean> checkMap) {
        Map<Boolean, List<DLock>> locksMap = getLocks(dataEntity, selectRows);
        Boolean allLocks = locksMap.keySet().toArray(new Boolean[0])[0];
        List<DLock> locks = locksMap.get(allLocks);
        // If the operation is not allowed, any locks in the list are released and no row is
        // processed.
        if (!allLocks) {
            unLocks(locks);
            return;
        }
        // Runs in a new transaction named after the button, e.g. scm/im/closeaccountbtn, separate
        // from any outer transaction. Try-with-resources closes it on every exit.
        try (TXHandle h = TX.requiresNew(String.format("scm/im/%s", itemKey))) {
            try {
                closeAcctHandler.handle(dataEntity, selectRows, successRows, dateEqualLastDateRows, checkMap);
            } catch (Exception e) {
                // A handler failure marks the transaction for rollback and rethrows, so the error
                // still reaches the form.
                h.markRollback();
                throw e;
            }
        } finally {
            // Locks are released on success and on failure alike, after the transaction handle
            // closes.
            unLocks(locks);
        }
    }

    /**
     * After reopening, each successful row looks up its new last close record by organisation pk,
     * a comma and warehouse pk, e.g. "100,200". It then clears the failure fields and shows that
     * record's close date, or null when none remains. Finally it resets the close date to the
     * start of today and sets status C. Each listed row must carry an organisation and a
     * warehouse.
     */
    protected void updateDataAfterUnClose(List<Integer> successRows, Map<String, DynamicObject> lastCloseDateMap) {
        for (Integer item : successRows) {
            DynamicObject orgDyc = (DynamicObject) this.getModel().getValue("org", item);
            DynamicObject warehouseDyc = (DynamicObject) this.getModel().getValue("warehouse", item);
            String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
            DynamicObject record = lastCloseDateMap.get(closeDateKey);
            this.getModel().setValue("failreason", null, item);
            this.getModel().setValue("unauditbill_tag", null, item);
            this.getModel().setValue("unomcbill_tag", null, item);
            this.getModel().setValue("unsettlebill_tag", null, item);
            this.getModel().setValue("lastclosedate", CommonUtils.isNull(record)
                            ? null
                            : record.getDate("closedate"),
                    item);
            this.getModel().setValue("closedate", DateUtils.getDayStartTime(new Date()), item);
            this.getModel().setValue("result", EnumBillStatus.C, item);
        }
    }

    /**
     * After closing, each successful row is cleared of failure details and set to status A, and
     * its entered close date becomes the shown last close date.
     */
    protected void updateDataAfterClose(List<Integer> successRows) {
        for (Integer rowIndex : successRows) {
            this.getModel().setValue("failreason", null, rowIndex);
            this.getModel().setValue("unauditbill_tag", null, rowIndex);
            this.getModel().setValue("unomcbill_tag", null, rowIndex);
            this.getModel().setValue("unsettlebill_tag", null, rowIndex);
            this.getModel().setValue("result", EnumBillStatus.A, rowIndex);
            this.getModel().setValue("lastclosedate",
                    this.getModel().getValue("closedate", rowIndex), rowIndex);
        }
    }

    /**
     * Releases every lock in the list in order; an empty list does nothing.
     */
    protected void unLocks(List<DLock> locks) {
        for (DLock item : locks) {
            item.unlock();
        }
    }

    /**
     * 关账基础数据未升级时取消打开, 并异步执行升级
     *
     * @param e 表单打开前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is allowed only when im_invdbparam holds a record with key updclosedate and
        // value 1.
        boolean exists = QueryServiceHelper.exists("im_invdbparam",
                new QFilter[]{new QFilter("key", "=", "updclosedate"),
                        new QFilter("value", "=", "1")});
        // Without that record the open is cancelled with a message, and an upgrade task is queued
        // on the default SCMC thread pool rather than run in this request.
        if (!exists) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("关账基础数据正在升级中，请稍后再试。", "IM-W-413688",
                    "scmc-im-formplugin", new Object[0]));
            SCMCThread scmcThread = SCMCThread.getDefault();
            scmcThread.execute(new CloseAcctLockTask("upgradleCloseDate"));
        }
    }

    /**
     * 加载表格数据
     */
    protected void loadCloseAcctData() {
        // 获取表头过滤条件
        QFilter headFilter = getHeadFilter();
        // 根据条件获取组织和仓库维度信息
        Map<Object, DynamicObject> orgWarehouseMap = CloseAcctHelper.getInitWarehouses(headFilter);
        // Setup records from the map become grid rows in the map's iteration order.
        DynamicObject[] orgWarehouses = orgWarehouseMap.values().toArray(new DynamicObject[0]);
        // Old rows are removed first, so an empty result leaves the grid empty and returns early
        // without touching the filter panel.
        this.getModel().deleteEntryData("billentry");
        if (CommonUtils.isNull(orgWarehouses)) {
            return;
        }
        // Values are set directly on the entry objects between beginInit and endInit, so the
        // updateView below is needed to show them.
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow("billentry", orgWarehouses.length);
        // pks is replaced with the keys of the freshly loaded setup records, one per grid row in
        // the same order.
        pks = new ArrayList<>(128);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < orgWarehouses.length; i++) {
            pks.add(orgWarehouses[i].getPkValue());
            DynamicObject orgDyc = orgWarehouses[i].getDynamicObject("org");
            DynamicObject warehouseDyc = orgWarehouses[i].getDynamicObject("warehouse");
            ((DynamicObject) entryEntity.get(i)).set("id", orgWarehouses[i].getPkValue());
            ((DynamicObject) entryEntity.get(i)).set("org", orgDyc);
            ((DynamicObject) entryEntity.get(i)).set("warehousesetup", orgWarehouses[i]);
            ((DynamicObject) entryEntity.get(i)).set("warehouse", warehouseDyc);
            // lastclosedate is copied from the setup record only when both organisation and
            // warehouse are present; closedate always defaults to the start of today.
            if (orgDyc != null && warehouseDyc != null) {
                String closeDateKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
                ((DynamicObject) entryEntity.get(i)).set("lastclosedate", orgWarehouses[i].getDate("lastclosedate"));
            }
            // 默认值加载
            ((DynamicObject) entryEntity.get(i)).set("closedate", DateUtils.getDayStartTime(new Date()));
        }
        this.getModel().endInit();
        IFormView view = this.getView();
        view.updateView("billentry");
        // After rows are loaded the filter panel is collapsed; afterBindData leaves it expanded
        // when loading is skipped.
        Container queryFilterAp = (Container) this.getView().getControl("queryfilterap");
        queryFilterAp.setCollapse(true);
    }

    /**
     * 根据组织+仓库获取失败单据信息
     *
     * @param orgId        组织ID
     * @param warehouseId  仓库ID
     * @param dyc  单据集合
     */
    private DynamicObjectCollection getFailBillsByOrgAndWareHouse(Object orgId, Object warehouseId,
                                                                  DynamicObjectCollection dyc) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject item : dyc) {
            if (item.get("org").equals(orgId) && item.get("warehouse").equals(warehouseId)) {
                dynamicObjectCollection.add(item);
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * 获取组织+仓库对应的仓库
     */
    protected List<Object> getWarehouseIds(List<DynamicObject> dyc) {
        // Collects the warehouse primary keys of the given setup records, skipping records without
        // a warehouse. Order follows the input and duplicates are kept.
        List<Object> warehouseIds = new ArrayList<>();
        for (DynamicObject item : dyc) {
            DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
            if (!CommonUtils.isNull(warehouseDyc)) {
                warehouseIds.add(warehouseDyc.getPkValue());
            }
        }
        return warehouseIds;
    }

    /**
     * 显示关账日期存在异常哪些行
     */
    protected void showCloseDateCheckInfo(String result, Map<Integer, String> execInfoMap) {
        // An empty map means every checked row passed, and nothing is written.
        if (execInfoMap.keySet().isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, String> item : execInfoMap.entrySet()) {
            Integer rowIndex = item.getKey();
            // Tag data from an earlier run is cleared, so the hyperlink shows only this date
            // message.
            this.getModel().setValue("unauditbill_tag", null, rowIndex);
            this.getModel().setValue("unomcbill_tag", null, rowIndex);
            this.getModel().setValue("unsettlebill_tag", null, rowIndex);
            this.getModel().setValue("failreason", item.getValue(), rowIndex);
            // Both callers pass the string form of EnumBillStatus.B as the status.
            this.getModel().setValue("result", result, item.getKey());
        }
    }

    /**
     * 显示失败原因
     *
     * @param unAuditCheckMsg  业务表单未审核/暂存 信息
     * @param omcToAPCheckMsg  业务表单未生成暂估应付单 信息
     * @param unSettleCheckMsg 业务表单未结算 信息
     * @param failRows       失败行
     */
    protected void showFailReason(Map<String, Map<String, String>> unAuditCheckMsg,
                                  Map<String, Map<String, String>> omcToAPCheckMsg, Map<String, Map<String, String>> unSettleCheckMsg,
                                  List<Integer> failRows) {
        // Rows without an organisation or warehouse are skipped entirely, and their status stays
        // unchanged.
        for (Integer failRow : failRows) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", failRow);
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", failRow);
            if (org == null || warehouse == null) {
                continue;
            }
            Long orgId = org.getLong("id");
            Long warehouseId = warehouse.getLong("id");
            // The three message maps are keyed by the helper's organisation-warehouse key built
            // from the ids. A row absent from a map gets an empty map.
            String orgWarehouseKey = CloseAcctHelper.getOrgWarehouseKey(orgId.toString(), warehouseId.toString());
            Map<String, String> unAuditInfos = unAuditCheckMsg.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> omcApInfos = omcToAPCheckMsg.getOrDefault(orgWarehouseKey, new HashMap<>());
            Map<String, String> settleInfos = unSettleCheckMsg.getOrDefault(orgWarehouseKey, new HashMap<>());
            // Every remaining failed row is marked B, even when no reason is available and the
            // reason field is left as it was.
            this.getModel().setValue("result", EnumBillStatus.B.toString(), failRow);
            if (CollectionUtils.isEmpty(unAuditInfos) && CollectionUtils.isEmpty(omcApInfos)
                    && CollectionUtils.isEmpty(settleInfos)) {
                //未提示原因,不展示
                continue;
            }
            // The reason joins fixed texts in the order unaudit, OMC-to-AP, settlement. For
            // example, a row with unaudit and settlement messages gets the submit/save text
            // followed by the settlement text.
            StringBuilder failReason = new StringBuilder();
            if (!CollectionUtils.isEmpty(unAuditInfos)) {
                failReason.append(CloseAccountConst.getSubmitOrSaveBill());
            }
            if (!CollectionUtils.isEmpty(omcApInfos)) {
                failReason.append(CloseAccountConst.getOmcBill());
            }
            if (!CollectionUtils.isEmpty(settleInfos)) {
                failReason.append(CloseAccountConst.getSettleBill());
            }
            this.getModel().setValue("failreason", failReason, failRow);
            // The per-bill maps are kept as JSON tags, and linkReason passes them to the detail
            // panel.
            this.getModel().setValue("unauditbill_tag", SerializationUtils.toJsonString(unAuditInfos), failRow);
            this.getModel().setValue("unomcbill_tag", SerializationUtils.toJsonString(omcApInfos), failRow);
            this.getModel().setValue("unsettlebill_tag", SerializationUtils.toJsonString(settleInfos), failRow);
        }
    }

    /**
     * 获取导致关账失败的单据信息
     *
     * @param failInfosMap 失败单据信息
     * @param checkMsg  check信息
     * @param orgId        组织ID
     * @param warehouseId  仓库ID
     */
    private Map<String, String> getFailBillsMapByOrgAndWarehouse(Map<String, DynamicObjectCollection> failInfosMap,
                                                                 String checkMsg, Long orgId, Long warehouseId) {
        Map<String, String> failBillsMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObjectCollection> map : failInfosMap.entrySet()) {
            // 获取暂存提交->(单据No) 未生成暂估应付->(单据No)
            DynamicObjectCollection failBills = getFailBillsByOrgAndWareHouse(orgId, warehouseId, map.getValue());
            if (!failBills.isEmpty()) {
                String entityName = "";
                String tipMsg = "";
                switch (checkMsg) {
                    case "checkboxsubmit": {
                        entityName = map.getKey();
                        tipMsg = getBillStatus(failBills);
                        break;
                    }
                    case "checkomctoap": {
                        entityName = map.getKey();
                        tipMsg = CloseAccountConst.getNotConvertAp();
                        break;
                    }
                    case "checksettlestatus": {
                        String formMsg = map.getKey();
                        String[] splits = formMsg.split(",");
                        entityName = splits[0];
                        String resultMsg = splits[1];
                        tipMsg = getSettleMsg(resultMsg);
                        break;
                    }
                    default:
                        break;
                }
                tipMsg = tipMsg + "#" + entityName;
                // 实体名称转换为多语显示名
                String localEntityName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                Set<Object> numbers = new HashSet<>(16);
                for (DynamicObject failBill : failBills) {
                    String billNo = failBill.getString("billno");
                    numbers.add(billNo);
                }
                String billNo = StringUtils.join(numbers.toArray(), ",");
                failBillsMap.put(String.format(tipMsg, localEntityName), billNo);
            }
        }
        return failBillsMap;
    }

    private String getBillStatus(DynamicObjectCollection dynamicCollection) {
        String billHint = CloseAccountConst.getUNAUDITFORMAT();
        HashSet<String> billStatus = new HashSet<>();
        dynamicCollection.stream().forEach(oneBill -> billStatus.add((String) oneBill.get("billstatus")));
        if (CollectionUtils.isEmpty(billStatus)) {
            return billHint;
        }
        if (billStatus.contains(EnumBillStatus.A.toString()) && billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
        } else if (billStatus.contains(EnumBillStatus.A.toString())) {
            billHint = CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
        } else if (billStatus.contains(EnumBillStatus.B.toString())) {
            billHint = CloseAccountConst.getSUBMITFORMAT();
        }
        return billHint;
    }

    private String getSettleMsg(String resultMSg) {
        String settleMsg = null;
        if ("nosettle".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getNotSETTLE();
        } else if ("settlefail".equals(resultMSg)) {
            settleMsg = CloseAccountConst.getSETTLEFAILED();
        }
        return settleMsg;
    }

    protected QFilter getHeadFilter() {
        // Both pickers are read as master ids; an empty selection means that picker adds no
        // restriction.
        List<Long> orgIds = getCheckedIds("orgf");
        List<Long> warehouseIds = getCheckedIds("warehousef");
        String entityName = this.getModel().getDataEntityType().getName();
        QFilter orgWarehousef;
        // 走表头过滤
        if (!orgIds.isEmpty()) {
            // Selected organisations filter directly. With none selected, all permitted
            // initialized organisations are used.
            orgWarehousef = new QFilter("org", "in", orgIds.toArray());
        } else {
            orgWarehousef = geAllPermOrgsFilter("org");
        }
        // Selected warehouses narrow the organisation filter in place. Without them, the
        // organisation filter built above is replaced by the warehouse isolation filter for the
        // selected organisation ids, which may be an empty list.
        if (!warehouseIds.isEmpty()) {
            orgWarehousef.and("warehouse", "in", warehouseIds.toArray());
        } else {
            // 无仓库过滤按照组织隔离
            orgWarehousef = WareHouseIsolateHelper.getCAWHIsolateQFilter(this
                            .getView()
                            .getFormShowParameter()
                            .getAppId(),
                    orgIds, entityName, "warehouse");
        }
        // A non-empty warehouse enable value adds a condition on the warehouse's enable flag,
        // combined with whichever filter was chosen above.
        String warehouseEnable = (String) this.getModel().getValue("warehouseenable");
        if (StringUtils.isNotEmpty(warehouseEnable)) {
            orgWarehousef = orgWarehousef.and("warehouse.enable", "=", warehouseEnable);
        }
        return orgWarehousef;
    }


    protected QFilter geAllPermOrgsFilter(String field) {
        // Permitted organisations are looked up for the current user on this form's app and
        // entity, using fixed permission arguments.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String entityName = this.getModel().getDataEntityType().getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermOrgResult allPermOrgs =
                PermissionServiceHelper.getAllPermOrgs(userId, "05", appId, entityName, "47150e89000000ac");
        Set<Long> allInitOrgId = WarehouseHelper.getAllInitOrgId();
        // Only initialized organisations are kept. With all-organisation permission every
        // initialized organisation is allowed; otherwise the permitted list is intersected with
        // the initialized set. For example, permitted {1, 2, 3} and initialized {2, 3, 4} give {2,
        // 3}.
        if (allPermOrgs.hasAllOrgPerm()) {
            return new QFilter(field, "in", allInitOrgId);
        } else {
            //只保留已初始化的有权组织
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            // removeIf edits the list taken from the permission result in place.
            hasPermOrgs.removeIf(next -> !allInitOrgId.contains(next));
            return new QFilter(field, "in", hasPermOrgs);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with all four checks switched on, so a close run applies every check
        // unless the config dialog turns some off.
        this.getModel().setValue("checkboxsubmit", true);
        this.getModel().setValue("checkboxsave", true);
        this.getModel().setValue("checkomctoap", true);
        this.getModel().setValue("checksettlestatus", true);
        // Registers im_closeaccount_reason as a slide panel docked on the right with a top offset;
        // linkReason later opens it through showSlideBill.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(2);
        param.put("formId", "im_closeaccount_reason");
        param.put("dc", "right");
        Map<String, Object> offset = new HashMap<>();
        offset.put("top", 83);
        param.put("offsetInAllDC", offset);
        proxy.addAction("setSlideBillFormId", param);
    }

    private void showSlideBill(IClientViewProxy proxy) {
        // Sends the client action that opens the slide panel registered in afterCreateNewData,
        // which shows the details linkReason stored.
        Map<String, Object> param = new HashMap<>(2);
        param.put("formId", "im_closeaccount_reason");
        param.put("show", Boolean.TRUE);
        proxy.addAction("showSlideBill", param);
    }
}
