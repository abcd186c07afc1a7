/*
 * Runs the inventory workbench edit list, a page where bill numbers or pending tasks are turned
 * into target bills that the user edits in an entry grid. Each enabled interface configuration
 * (im_wb_interfacecfg) becomes a tab, ordered by the user's saved card configuration. Selecting a
 * tab rebuilds the grid columns from that configuration and fills rows in one of three ways: a
 * blank new target bill, bills converted by the configured BOTP rule from pending tasks, or bills
 * converted from the source bills typed into the search box. The focused row's data goes to an
 * embedded detail page. The page cache carries shared state across events: selected configuration
 * id, detail row index, detail page id, entity numbers, field mapping JSON, a data-from-BOTP flag
 * and the recent-record tree. Design mode instead shows selectable task tiles whose order is saved
 * to the card configuration; the page also covers OCR bill creation, quantity splitting and a
 * recent-bill-number tree.
 */
package kd.scmc.im.formplugin.workbench;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.workbench.formplugin.GridCardPlugin;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import kd.mpscmm.msbd.workbench.util.IdentifyUtils;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchBeforeF7SelectHelper;
import kd.scmc.im.business.workbench.WorkbenchFieldsConditionShowAndLockHelper;
import kd.scmc.im.business.workbench.WorkbenchPropertyChangeHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;

/**
 * 库存工作台 编辑列表插件
 *
 */
public class ImWorkbenchCardListFormPlugin extends GridCardPlugin
        implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener, EntryGridBindDataListener,
        TreeNodeClickListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(ImWorkbenchCardListFormPlugin.class);
    /**
     * Page-cache key for the index of the grid row whose data the detail page currently shows;
     * buildDetailPanel skips work when asked for that same index, and property changes on that row
     * are forwarded to the detail page.
     */
    private static final String DETAIL_ROW_INDEX = "detail_row_index";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page-cache keys for the target and source bill entity numbers of the selected configuration,
     * written by cacheNeedInfo and cleared by removeCache.
     */
    private static final String CAKEY_TAR_ENTITY_TYPE_KEY = "tarEntityType";
    private static final String CAKEY_SRC_ENTITY_TYPE_KEY = "srcEntityType";
    /**
     * Page-cache key for a "true"/"false" flag: "true" is written after rows come from BOTP
     * conversion, task selection or the OCR flow, "false" after a blank target bill is created.
     */
    private static final String CACHE_DATA_FROM_BOTP_KEY = "dataFromBOTP";
    private static final String INTERFACE_FIELD = "interfacefield";
    /**
     * Page-cache key for the JSON of the configuration's interface field list; splitQty passes it
     * unchanged to the split form.
     */
    private static final String INTERFACE_FIELD_CACHE = "interfaceFieldCache";
    public static final String OCRBILL = "ocrbill";
    public static final String MSBD_IMAGE_SCANNER = "msbd_image_scanner";
    /**
     * Task type id compared in showOcrBillBtn; only this task type shows the OCR button.
     */
    public static final String KC0101 = "1931214066785723392";
    /**
     * Operation key that afterDoOperation routes to splitQty.
     */
    public static final String SPLITCOUNT = "splitcount";
    /**
     * Form id of the quantity split dialog, reused as its close-callback action id so
     * closedCallBack can route the result to dealSplitResult.
     */
    public static final String IM_WB_SPLITBILL = "im_wb_splitbill";
    /**
     * Grid field holding the id of the target bill a row belongs to; used to fetch the cached
     * target bill data for the detail page and for splitting.
     */
    public static final String BILLID = "billid";
    /**
     * Grid field holding the target bill entry id of a row, used to find the matching entry inside
     * the target bill when splitting.
     */
    public static final String ROWID = "rowid";
    /**
     * 用户授权协议
     */
    public static final String USER_AGREEMENT = "userAgreement";
    /**
     * 租户授权协议
     */
    public static final String TENANT_AGREEMENT = "tenantAgreement";
    /**
     * 登录用户是否同意用户授权协议
     */
    public static final String IS_USER_AGREE = "isUserAgree";
    /**
     * 登录用户是否同意租户授权协议
     */
    public static final String IS_TENANT_AGREE = "isTenantAgree";
    /**
     * 协议类型（用户授权、租户授权）
     */
    public static final String AGREEMENT_TYPE = "agreementType";
    /**
     * gai 隐私声明页面标识
     */
    public static final String GAI_PRIVACY_AGREEMENT = "gai_privacy_agreement";
    /**
     * 租户授权
     */
    public static final String TENANT_AGREE = "tenantAgree";
    /**
     * 用户授权
     */
    public static final String USER_AGREE = "userAgree";
    /**
     * 添加默认AI特性组ID
     */
    public static final long GAI_GROUP_ID = 606L;

    /**
     * 状态：已保存
     */
    public static final String SAVED = "A";
    /**
     * Same literal as the one used by cacheInterfaceCfgId and getSelectedInterfaceCfgId, so all
     * three read and write one cache entry for the selected configuration id.
     */
    private static final String INTERFACE_CFG_ID = "interfaceCfgId";
    /**
     * Close-callback action id of the multi-select pending-task list opened from the search
     * vector.
     */
    private static final String SELECTED_TASK_CALLBACK = "selected_task_callback";
    /**
     * Key prefix of the selection vector inside each design tile; the rest of the key is the
     * interface configuration id, which click() and onGetControl recover by stripping this prefix.
     */
    private static final String VECTOR_PREFIX = "vectorap";
    /**
     * Font classes swapped on a tile's vector to show unselected or selected; the current class is
     * also stored in the page cache under the vector key so click() knows which way to toggle.
     */
    private static final String UNSELECT_FONT = "kdfont kdfont-fuxuankuangweixuanzhong_yuan";
    private static final String SELECTED_FONT = "kdfont kdfont-fuxuankuangxuanzhong_yuan";
    /**
     * Page-cache key for the JSON set of interface configuration ids selected in design mode.
     */
    private static final String SELECTED_TASK_TYPE = "cache_selectedTaskType";
    /**
     * At most 10 bill numbers are shown under each configuration in the recent-record tree, while
     * up to 100 records per user and configuration are kept in the database.
     */
    private static final int MAX_SHOW_OP_RECORD_ROW = 10;
    private static final int MAX_SAVE_OP_RECORD_ROW = 100;
    /**
     * Key prefix of each design tile panel; tiles are deleted by this prefix plus the
     * configuration id.
     */
    private static final String TASK_FLEX_PANEL_PREFIX = "taskflexpanel";
    /**
     * Page-cache key for the map from tile position to "id#name" that mirrors the tiles currently
     * shown in design mode.
     */
    private static final String INTERFACE_CFG_ORDER_MAP_CACHE = "interfaceCfgOrderMapCache";
    /**
     * Key in the user's card configuration map under which the id-to-position order of interface
     * configurations is persisted.
     */
    private static final String INTERFACE_CFG_ORDER_MAP = "interfaceCfgOrderMap";
    /**
     * Key of the search vector that opens the pending-task list; showSearchIcon shows it only when
     * a task-create service configuration exists.
     */
    private static final String SEARCH_VECTOR_AP = "searchvectorap";

    /**
     * AI组件ID
     */
    public static final long AI_GAIR_ID = 2026183729222894592L;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on the grid drive the detail panel, and data-bind events reapply the page
        // show properties.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addDataBindListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        // Adds before-F7 listeners to the grid fields that the field mapping marks as flexible or
        // basedata properties.
        this.setBaseDataF7Listener();
        // The move-up, move-down, reset, first and last buttons are the design-mode ordering
        // buttons; all five are dispatched by control key in click().
        Button moveUpBt = this.getControl("moveupbtap");
        moveUpBt.addClickListener(this);
        Button moveDownBt = this.getControl("movedownbtap");
        moveDownBt.addClickListener(this);
        Button resetBt = this.getControl("resetbtap");
        resetBt.addClickListener(this);
        Button firstBt = this.getControl("firstbtap");
        firstBt.addClickListener(this);
        Button lastBt = this.getControl("lastbtap");
        lastBt.addClickListener(this);
        // Clicking a bill number in the recent-record tree reloads that bill number.
        TreeView tree = this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        Search searchAp = this.getView().getControl("searchap");
        searchAp.addEnterListener(this);
        // The search vector is not in the tile naming scheme, so it is registered here for click()
        // to open the task list.
        Vector searchVector = this.getView().getControl(SEARCH_VECTOR_AP);
        searchVector.addClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        inputBillNoChange(text, true);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        Tab tab = this.getControl("tabap");
        tab.activeTab(key);
        String nodeId = this.getPageCache().get("nodeClickBillNo");
        Search searchAp = this.getView().getControl("searchap");
        // The search key is cleared before taskClassificationChange because loadEditListData and
        // newTarBillByBOTP read the search box, and the previous tab's text would otherwise feed
        // the new configuration.
        searchAp.setSearchKey("");
        // The id must be cached before reloading, because getInterfaceCfg, used by
        // inputBillNoChange, reads it from the page cache.
        this.cacheInterfaceCfgId(key);
        this.taskClassificationChange(key);
        // The waiting bill number is consumed once and removed, with needRecord false because it
        // came from an already recorded tree entry.
        if (StringUtils.isNotBlank(nodeId)) {
            searchAp.setSearchKey(nodeId);
            this.inputBillNoChange(nodeId, false);
            this.getPageCache().remove("nodeClickBillNo");
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        String parentNodeId = (String) evt.getParentNodeId();
        if (StringUtils.isBlank(parentNodeId)) {
            return;
        }
        String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
        // A bill number under the current tab is loaded at once; one under another tab activates
        // that tab and leaves the number in the page cache where tabSelected reads it.
        if (parentNodeId.equals(selectedInterfaceCfgId)) {
            Search searchAp = this.getView().getControl("searchap");
            searchAp.setSearchKey(nodeId);
            this.inputBillNoChange(nodeId, false);
        } else {
            Tab tab = this.getControl("tabap");
            tab.activeTab(parentNodeId);
            this.getPageCache().put("nodeClickBillNo", nodeId);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
    }

    private void cacheInterfaceCfgId(String id) {
        // Writes the same cache entry that INTERFACE_CFG_ID names.
        this.getPageCache().put("interfaceCfgId", id);
    }

    /**
     * Loads the full selected configuration from the database on each call; returns null when no
     * id has been cached yet.
     */
    private DynamicObject getInterfaceCfg() {
        String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
        if (StringUtils.isEmpty(selectedInterfaceCfgId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(selectedInterfaceCfgId), "im_wb_interfacecfg");
    }

    private String getSelectedInterfaceCfgId() {
        return this.getPageCache().get("interfaceCfgId");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    private void loadTaskClassification() {
        // Builds one tab per enabled interface configuration, adds a pending-task count to the tab
        // name when relevant, sorts tabs by the user's saved order and activates the first one.
        List<Map<String, Object>> tabPageItems = new ArrayList<>();
        Map<String, Integer> taskClassOrderMap = getUserInterfaceCfgOrderMap();
        DataSet taskClassificationData = this.getTaskClassificationData();
        try {
            // With no enabled configuration, the user is told, the content panel is disabled, the
            // grid is emptied and buildDetailPanel(-1) hides the detail pane.
            if (CommonUtils.isNull(taskClassificationData) || taskClassificationData.isEmpty()) {
                this.getView().showConfirm(
                        ResManager.loadKDString("没有启用的工作台界面配置，请启用后重试。", "ImWorkbenchCardListFormPlugin_11", "scmc-im-formplugin"),
                        MessageBoxOptions.OK);
                this.getView().setEnable(Boolean.FALSE, "content");
                WorkbenchServiceHelper.clearEntryData(this.getView());
                this.buildDetailPanel(-1);
            } else {
                for (final Row row : taskClassificationData) {
                    // 任务id
                    String id = row.getString("id");
                    // 任务名称
                    String name = row.getString("taskname");
                    // Configurations missing from the saved order get the next free position; for
                    // example with saved order {a:0, b:1}, a new configuration c gets 2 and sorts
                    // last.
                    taskClassOrderMap.computeIfAbsent(id, k -> taskClassOrderMap.size());
                    // 任务创建服务配置数量
                    Integer serviceConfCount = row.getInteger("serviceconfcount");
                    // 任务待办数量
                    Integer taskCount = row.getInteger("taskcount");
                    // The count is appended only when the task type has both a service
                    // configuration and pending tasks; for example name "Receive",
                    // serviceconfcount 1 and taskcount 3 give "Receive（3）".
                    if (serviceConfCount != null && serviceConfCount > 0 && taskCount != null && taskCount > 0) {
                        name = name + "（" + taskCount + "）";
                    }
                    TabPageAp tabPageAp = new TabPageAp();
                    tabPageAp.setName(new LocaleString(name));
                    tabPageAp.setKey(id);
                    final Map<String, Object> map = tabPageAp.createControl();
                    tabPageItems.add(map);
                }
            }
        } finally {
            // The joined DataSet is closed in finally, so it is released even when building a tab
            // throws.
            if (taskClassificationData != null) {
                taskClassificationData.close();
            }
        }

        // Tabs are sorted by the position map before adding; the first sorted tab becomes the
        // cached selection and its data is loaded.
        if (!tabPageItems.isEmpty()) {
            final List<Map<String, Object>> orderDataItems = tabPageItems.stream()
                    .sorted(Comparator.comparingInt(o1 -> taskClassOrderMap.get((String) o1.get("id"))))
                    .collect(Collectors.toList());
            final Tab tab = this.getControl("tabap");
            tab.addControls(orderDataItems);
            Map<String, Object> firstItemMap = orderDataItems.get(0);
            final String id = (String) firstItemMap.get("id");
            this.cacheInterfaceCfgId(id);
            this.taskClassificationChange(id);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith(VECTOR_PREFIX)) {
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (key.startsWith("iconap")) {
            Vector vector = new Vector();
            vector.setKey(VECTOR_PREFIX + key.substring("iconap".length()));
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int focusLineIndex = WorkbenchServiceHelper.getFocusLineIndex(this.getView());
        if (focusLineIndex >= 0) {
            EntryGrid entryGrid = this.getControl("entryentity");
            entryGrid.selectRows(focusLineIndex);
        }
        WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean designMode = this.isDesignMode();
        try {
            if (designMode) {
                this.loadDesignModeData();
            } else {
                this.getView().setVisible(Boolean.FALSE, "edittaskpanelap");
                this.getView().setVisible(Boolean.TRUE, "taskgroupflexpanelap", "toolbarflexpanelap",
                        "splitcontainerap");
                this.loadTaskClassification();
                this.loadRecentOpRecord();
            }
        } catch (Exception ex) {
            logger.error("加载库存工作台任务分类发生异常：", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private void loadDesignModeData() {
        // Shows only the tile editing panel, collapses the left side of the outer split container
        // and lays out tiles in the user's saved order.
        this.getView().setVisible(Boolean.TRUE, "edittaskpanelap");
        this.getView().setVisible(Boolean.FALSE, "taskgroupflexpanelap", "toolbarflexpanelap", "splitcontainerap");
        // 收起左侧面板
        SplitContainer splitControl = this.getControl("splitcontainerap1");
        splitControl.hidePanel(SplitDirection.left, true);
        Map<String, Integer> orderMap = this.getUserInterfaceCfgOrderMap();
        loadEditInterfaceCfgData(orderMap);
    }

    /**
     * Lays out one tile per enabled configuration in the user's order, and caches the resulting
     * position-to-"id#name" map that the ordering buttons work from.
     */
    private void loadEditInterfaceCfgData(Map<String, Integer> userOrderMap) {
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        // Sorted by id descending, so with an empty order map (as after reset) tiles appear in
        // that order, because positions are handed out in iteration order.
        DynamicObjectCollection imInterfaceCfgCollection = QueryServiceHelper.query("im_wb_interfacecfg",
                "id,tasktype.id as taskid,tasktype.number as tasknumber,tasktype.name as taskname", qFilter.toArray(),
                "id desc");
        if (imInterfaceCfgCollection == null || imInterfaceCfgCollection.isEmpty()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("没有启用的工作台界面配置，请启用后重试。", "ImWorkbenchCardListFormPlugin_11", "scmc-im-formplugin"),
                    MessageBoxOptions.OK);
            return;
        }
        for (DynamicObject row : imInterfaceCfgCollection) {
            String id = row.getString("id");
            // 未记录排序的界面配置追加到末尾
            userOrderMap.computeIfAbsent(id, k -> userOrderMap.size());
        }
        List<DynamicObject> orderDataList = imInterfaceCfgCollection.stream()
                .sorted(Comparator.comparingInt(o1 -> userOrderMap.get(o1.getString("id"))))
                .collect(Collectors.toList());
        // Positions in the cached map run from 0 to n-1 in tile order; for example ids 30 and 20
        // named A and B give {0:"30#A", 1:"20#B"}.
        int i = 0;
        List<Map<String, Object>> list = new ArrayList<>(orderDataList.size());
        Map<Integer, String> interfaceCfgOrderMap = new HashMap<>(imInterfaceCfgCollection.size());
        for (DynamicObject row : orderDataList) {
            String id = row.getString("id");
            String name = row.getString("taskname");
            String key = id + "#" + name;
            interfaceCfgOrderMap.put(i, key);
            // Tiles start unselected here; selection state lives only in the page cache.
            FlexPanelAp flexAp = buildTaskFlexPanelAp(id, name, false);
            list.add(flexAp.createControl());
            i++;
        }
        this.getPageCache().put(INTERFACE_CFG_ORDER_MAP_CACHE,
                SerializationUtils.toJsonString(interfaceCfgOrderMap));
        Container control = this.getControl("taskpanelap");
        control.addControls(list);
    }

    private Map<String, Integer> getUserInterfaceCfgOrderMap() {
        // Reads the saved id-to-position map from the card configuration; the value may already be
        // a Map or a JSON string. An absent value, blank value or unparsable JSON yields an empty
        // map, and a parse failure is logged.
        Map<String, String> curCardConfigMap = this.getCurCardConfigMap();
        if (curCardConfigMap == null || curCardConfigMap.isEmpty()) {
            return new HashMap<>(8);
        }
        // 获取保存的界面配置的排序
        Object orderMapStr = curCardConfigMap.get(INTERFACE_CFG_ORDER_MAP);
        Map<String, Integer> orderMap;
        if (StringUtils.isNotBlank(orderMapStr)) {
            if (orderMapStr instanceof Map) {
                orderMap = (Map<String, Integer>) orderMapStr;
            } else {
                try {
                    orderMap = SerializationUtils.fromJsonString(orderMapStr.toString(), Map.class);
                } catch (Exception e) {
                    orderMap = new HashMap<>(8);
                    logger.error(e);
                }
            }
        } else {
            orderMap = new HashMap<>(8);
        }
        return orderMap;
    }

    private FlexPanelAp buildTaskFlexPanelAp(final String key, String name,
                                             boolean isSelected) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(TASK_FLEX_PANEL_PREFIX + key);
        flexAp.setDirection("row");
        flexAp.setAlignItems("center");
        flexAp.setGrow(0);
        flexAp.setJustifyContent("center");
        flexAp.setAlignItems("center");
        flexAp.setShrink(0);
        flexAp.setWidth(new LocaleString("100px"));
        flexAp.setOverflow("hidden");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setLeft("12px");
        margin.setBottom("12px");
        style.setMargin(margin);
        flexAp.setStyle(style);

        // 图标按钮
        IconAp icon = new IconAp();
        icon.setKey("iconap" + key);
        icon.setName(new LocaleString(name));
        // 从服务器取图片
        icon.setImageKey("/icons/pc/application/danjuzhuanhuan_48_48.png");
        icon.setHeight(new LocaleString("48px"));
        icon.setWidth(new LocaleString("48px"));
        icon.setRadius("6px");
        icon.setImageZoom(true);
        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        icon.setStyle(style);

        VectorAp selector = new VectorAp();
        selector.setKey(VECTOR_PREFIX + key);
        selector.setName(new LocaleString());
        // The selected font replaces the unselected one when isSelected is true, so rebuilt tiles
        // keep their selection look.
        selector.setfontClass(UNSELECT_FONT);
        if (isSelected) {
            selector.setfontClass(SELECTED_FONT);
        }
        selector.setFontSize(13);
        selector.setForeColor("#007fff");
        style = selector.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin selectorMargin = new Margin();
        // The negative top margin shifts the selector 35px upward toward the icon.
        selectorMargin.setTop("-35px");
        selectorMargin.setLeft("2px");
        style.setMargin(selectorMargin);
        selector.setStyle(style);
        selector.setAlignSelf("center");

        LabelAp labelMenu = new LabelAp();
        labelMenu.setKey("label_prefix" + key);
        labelMenu.setName(new LocaleString(name));
        labelMenu.setWidth(new LocaleString("90px"));
        labelMenu.setHeight(new LocaleString("31px"));
        labelMenu.setTextAlign("center");
        labelMenu.setAutoTextWrap(true);
        labelMenu.setShrink(0);
        labelMenu.setLineHeight("15px");
        style = labelMenu.getStyle();
        if (style == null) {
            style = new Style();
        }
        Margin labelMargin = new Margin();
        labelMargin.setLeft("-15px");
        labelMargin.setTop("5px");
        style.setMargin(labelMargin);
        labelMenu.setStyle(style);
        flexAp.getItems().add(icon);
        flexAp.getItems().add(selector);
        flexAp.getItems().add(labelMenu);
        return flexAp;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        buildDetailPanel(row);
    }

    private void buildDetailPanel(int row) {
        // An index of -1 hides the lower pane and forgets the detail row, so the next real row is
        // always loaded.
        if (row == -1) {
            SplitContainer control = this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.down, true);
            this.getPageCache().remove(DETAIL_ROW_INDEX);
            return;
        }

        String nowRowIndexStr = String.valueOf(row);
        String oldRowIndexStr = this.getPageCache().get(DETAIL_ROW_INDEX);
        // Clicking the row already shown does not reload the detail page.
        if (nowRowIndexStr.equals(oldRowIndexStr)) {
            return;
        }
        final DynamicObjectCollection entryDataColl = (DynamicObjectCollection) this.getModel()
                .getDataEntity(true)
                .get(ENTRY_ENTITY);
        // With no grid rows the index is not cached and the detail page is left untouched.
        if (entryDataColl == null || entryDataColl.isEmpty()) {
            return;
        }
        // The index is cached before filling, so it stays recorded even when filling fails and
        // only an error notification is shown.
        this.putCache(DETAIL_ROW_INDEX, String.valueOf(row));
        try {
            String interfaceCfgId = this.getPageCache().get(INTERFACE_CFG_ID);
            final DynamicObject entryData = entryDataColl.get(row);
            this.fillDetailData(entryData, interfaceCfgId);
        } catch (Exception e) {
            logger.error("设置详情页数据失败：", e);
            this.getView().showErrorNotification(e.getMessage());
        }
        // Loading the detail page must not mark the form as changed.
        this.clearDataChanged();

    }

    @Override
    protected void registerEventListener() {
        super.registerEventListener();
        this.addEventListener(new String[]{"propertyChangedEvent"});
    }

    @Override
    protected void handleEvent(String eventId, Map<String, Object> eventParams) {
        super.handleEvent(eventId, eventParams);

        if ("propertyChangedEvent".equals(eventId)) {
            // The row index comes from DETAIL_ROW_INDEX; the change always targets the row the
            // detail page shows.
            int index = Integer.parseInt(this.getCache(DETAIL_ROW_INDEX));
            try {
                String key = (String) eventParams.get("key");
                Object val = eventParams.get("val");
                final IDataEntityProperty property = this.getModel().getProperty(key);
                // Keys that are not properties of this model are ignored.
                if (property != null) {
                    // The value is set inside beginInit/endInit so propertyChanged is not raised,
                    // which keeps it from sending the change straight back to the detail page;
                    // updateView then refreshes the cell by hand.
                    this.getModel().beginInit();
                    this.getModel().setValue(key, val, index);
                    this.getModel().endInit();
                    this.getView().updateView(key, index);
                    WorkbenchServiceHelper.setTarDynamicObjectValue(index, key,
                            this.getModel().getValue(key), this.getView());
                    List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
                    DynamicObject entryRowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index);
                    WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(this.getView(), entryRowData, this.isDataFromBOTP(), key, index, fieldsMappingList);
                }
            } catch (Exception e) {
                logger.error("给分录页设置发生异常：", e);
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty()
                .getName();
        final ChangeData[] changeSet = e.getChangeSet();
        final Object newValue = changeSet[0].getNewValue();
        final Object oldValue = changeSet[0].getOldValue();
        final int index = changeSet[0].getRowIndex();
        try {
            // A flexible auxiliary-property value whose primary key is 0 is cleared without
            // raising a new change event.
            if ("auxpty".equals(key) && newValue != null) {
                final DynamicObject auxValue = (DynamicObject) newValue;
                final long pkValue = (Long) auxValue.getPkValue();
                if (pkValue == 0L) {
                    this.getModel().beginInit();
                    this.getModel().setValue(key, null, index);
                    this.getModel().endInit();
                    return;
                }
                final String auxValueStr = auxValue.get("value")
                        .toString();
                try {
                    // 去除空值
                    final Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValueStr, HashMap.class);
                    final Iterator<Map.Entry<String, Object>> iterator = map.entrySet()
                            .iterator();
                    while (iterator.hasNext()) {
                        final Map.Entry<String, Object> entry = iterator.next();
                        final Object value = entry.getValue();
                        if ((value instanceof String && StringUtils.isBlank(value)) || (value instanceof Integer
                                && (((int) value) == 0)) || (value instanceof Long && (((long) value) == 0L))) {
                            iterator.remove();
                        }
                    }
                    auxValue.set("value", SerializationUtils.toJsonString(map));
                    this.getModel().beginInit();
                    this.getModel().setValue(key, auxValue, index);
                    this.getModel().endInit();
                } catch (IOException ext) {
                    logger.error(ext);
                }
            }
            // For "auxpty", newValue is the same object whose "value" was just rewritten, so the
            // tidied JSON is what gets mirrored.
            WorkbenchServiceHelper.setTarDynamicObjectValue(index, key, newValue, this.getView());
            // 变更的是详情页当前行时，通知详情页
            String cacheIndex = this.getCache(DETAIL_ROW_INDEX);
            // The detail page is only told about changes on the row it shows.
            if (StringUtils.isNotBlank(cacheIndex)) {
                int detailIndex = Integer.parseInt(cacheIndex);
                if (index == detailIndex) {
                    WorkbenchServiceHelper.sendPropertyChangeEvent(this.getView(), key, newValue);
                }
            }
            List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
            boolean dataFromBOTP = this.isDataFromBOTP();
            DynamicObject entryRowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index);
            WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(this.getView(), entryRowData, dataFromBOTP, key, index, fieldsMappingList);
            // 处理工作台字段变更逻辑
            WorkbenchPropertyChangeHelper.propertyChange(key, newValue, oldValue, index, this.isDataFromBOTP(), this.getView(), this);
        } catch (final Exception ex) {
            logger.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("propertyChangedEvent".equalsIgnoreCase(operateKey)) {
            final FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
            final String eventId = (String) operate.getOption()
                    .getVariableValue("eventid");
            final String eventParamStr = (String) operate.getOption()
                    .getVariableValue("cache_event_params");
            Map<String, Object> eventParams = new HashMap<>(16);
            // Without params, handleEvent gets an empty map.
            if (StringUtils.isNotEmpty(eventParamStr)) {
                eventParams = SerializationUtils.fromJsonString(eventParamStr, Map.class);
            }

            this.handleEvent(eventId, eventParams);
        } else if (OCRBILL.equals(operateKey)) {
            IdentifyUtils.executeWithCatchException(() -> ocrBill());
        } else if (SPLITCOUNT.equals(operateKey)) {
            IdentifyUtils.executeWithCatchException(() -> splitQty());
        } else if ("deleteentry".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            int selectRow = -1;
            if (selectRows != null && selectRows.length > 0) {
                selectRow = selectRows[0];
            }
            // The cached index is removed first; otherwise, if the row now selected has the same
            // index as before the delete, buildDetailPanel would skip the reload. With no
            // selection, -1 hides the pane.
            this.getPageCache().remove(DETAIL_ROW_INDEX);
            this.buildDetailPanel(selectRow);
        }
    }

    /**
     * Switches to a configuration in this order: load it, complete finished tasks and refresh the
     * tab count, rebuild columns and data, then set the visibility of the OCR button, search
     * vector and configured buttons. An empty id or a missing configuration stops with a tip.
     */
    private void taskClassificationChange(String id) {
        if (StringUtils.isEmpty(id)) {
            this.getView().showTipNotification(ResManager.loadKDString("参数异常，请重新打开页面。", "ImWorkbenchCardListFormPlugin_9", "scmc-im-formplugin"));
            return;
        }
        final DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(id),
                "im_wb_interfacecfg");
        if (imInterfaceCfg == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("找不到对应的任务的界面配置，请确认该任务对应的界面配置是否已被禁用。",
                            "ImWorkbenchCardListFormPlugin_10", "scmc-im-formplugin"));
            return;
        }
        String taskName = imInterfaceCfg.getString("tasktype.name");
        final String srcBillNumber = imInterfaceCfg.getString("srcbill.number");
        // 任务类型
        long taskId = imInterfaceCfg.getLong("tasktype.id");
        boolean existServiceConf = this.isExistTaskCreateServiceConf(taskId);
        this.doTaskComplete(id, taskName, srcBillNumber, taskId, existServiceConf);
        this.buildColumnAndData(imInterfaceCfg);
        String taskTypeId = imInterfaceCfg.getString("tasktype.id");
        // The task type id, not the configuration id, is what showOcrBillBtn compares to KC0101.
        this.showOcrBillBtn(taskTypeId);
        this.showSearchIcon(existServiceConf);
        this.showOpBtn(imInterfaceCfg);
    }

    /**
     * Rebuilds the grid for a configuration; any failure is logged and shown as an error
     * notification without further steps.
     */
    private void buildColumnAndData(final DynamicObject imInterfaceCfg) {
        try {
            // 清空缓存数据
            this.removeCache();
            // 缓存需要共用的数据
            this.cacheNeedInfo(imInterfaceCfg);
            this.createEntryColumn(imInterfaceCfg);
            WorkbenchServiceHelper.clearEntryData(this.getView());
            final SplitContainer control = this.getControl("splitcontainerap");
            // The detail pane stays hidden until a row is loaded and fillDetailData decides to
            // show it.
            control.hidePanel(SplitDirection.down, true);
            loadEditListData(imInterfaceCfg);
            WorkbenchServiceHelper.setDataLoadTime(this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    private void createEntryColumn(final DynamicObject imInterfaceCfg) {
        // Starts from every grid field hidden, then moves the field of configuration entry i into
        // column i and shows it, so configured fields lead in configuration order. For example
        // grid [a,b,c,d] and configuration [c,a]: step 0 swaps c with a giving [c,b,a,d]; step 1
        // swaps a with b giving [c,a,b,d], with c and a shown.
        DynamicObjectCollection interfaceCfgColl = imInterfaceCfg.getDynamicObjectCollection(ENTRY_ENTITY);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        List<GridConfigurationRow> beans = new ArrayList<>(fieldEdits.size());
        for (int j = 0; j < fieldEdits.size(); j++) {
            final FieldEdit fieldEdit = fieldEdits.get(j);
            String fieldKey = fieldEdit.getFieldKey();
            LocaleString fieldName = fieldEdit.getProperty()
                    .getDisplayName();
            GridConfigurationRow bean = new GridConfigurationRow();
            bean.setColWidth(0);
            bean.setFreeze(false);
            bean.setHide(true);
            bean.setTextAlign("default");
            bean.setFieldKey(fieldKey);
            bean.setFieldName(fieldName);
            beans.add(bean);
        }
        int i = 0;
        Set<String> notFindFieldSet = new HashSet<>(8);
        for (DynamicObject interfaceCfg : interfaceCfgColl) {
            final String interfaceField = interfaceCfg.getString(INTERFACE_FIELD);
            for (GridConfigurationRow bean : beans) {
                String fieldKey = bean.getFieldKey();
                LocaleString fieldName = bean.getFieldName();
                // Only keys and names are swapped; the hide flag belongs to the position, so
                // position i becomes visible.
                if (fieldKey.equals(interfaceField)) {
                    GridConfigurationRow gridConfigurationRow = beans.get(i);
                    bean.setFieldKey(gridConfigurationRow.getFieldKey());
                    bean.setFieldName(gridConfigurationRow.getFieldName());
                    gridConfigurationRow.setFieldKey(fieldKey);
                    gridConfigurationRow.setFieldName(fieldName);
                    gridConfigurationRow.setHide(false);
                }
            }
            boolean isMustInput = interfaceCfg.getBoolean("ismustinput");
            // The configured mandatory flag goes on the grid field; fields without a control are
            // collected and reported once, joined by commas.
            final FieldEdit control = this.getControl(interfaceField);
            if (control != null) {
                control.setMustInput(isMustInput);
            } else {
                notFindFieldSet.add(interfaceField);
            }
            i++;
        }
        // 表格中没有对应字段时提示
        if (!notFindFieldSet.isEmpty()) {
            String tpl = ResManager.loadKDString("字段“{0}”，在“库存工作台编辑列表栏”中不存在，请联系管理员增加字段。", "IM-N-448857",
                    "scmc-im-formplugin", new Object[]{String.join(",", notFindFieldSet)});
            this.getView().showTipNotification(tpl);
        }
        // The column layout is saved for this form and grid, re-rendered and the grid rebound so
        // it takes effect at once.
        final GridConfigDAO gridConfigDAO = new GridConfigDAO();

        gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), "entryentity", beans);
        GridConfigRenderUtils.resetGridConfig(this.getView(), "entryentity");
        entryGrid.bindData(new BindingContext(this.getView().getModel().getDataEntity()));
    }

    /**
     * Removes every cache entry tied to the previous configuration: entity types, detail row and
     * page, field mapping and load times.
     */
    private void removeCache() {
        this.getPageCache().remove(CAKEY_TAR_ENTITY_TYPE_KEY);
        this.getPageCache().remove(CAKEY_SRC_ENTITY_TYPE_KEY);
        this.getPageCache().remove(DETAIL_ROW_INDEX);
        this.getPageCache().remove("detailPageId");
        this.getPageCache().remove(INTERFACE_FIELD_CACHE);
        this.getPageCache().remove("data_load_time");
        this.getPageCache().remove("bill_no_load_time");
    }

    /**
     * Caches what later steps share: the interface field list as JSON, the target and source
     * entity numbers, and the configuration id.
     */
    private void cacheNeedInfo(final DynamicObject imInterfaceCfg) {
        List<InterfaceCfgField> interfaceFieldList = WorkbenchServiceHelper.getInterfaceFieldList(imInterfaceCfg);
        String fieldsMapStr = SerializationUtils.toJsonString(interfaceFieldList);
        this.getPageCache().put(INTERFACE_FIELD_CACHE, fieldsMapStr);
        // 目标单据主实体编码
        final String tarEntityNumber = imInterfaceCfg.getString("tarbill.number");
        this.getPageCache().put(CAKEY_TAR_ENTITY_TYPE_KEY, tarEntityNumber);
        // 源单据主实体编码
        final String srcEntityNumber = imInterfaceCfg.getString("srcbill.number");
        this.getPageCache().put(CAKEY_SRC_ENTITY_TYPE_KEY, srcEntityNumber);
        this.getPageCache().put(INTERFACE_CFG_ID, imInterfaceCfg.getString("id"));
    }

    /**
     * Fills the grid for a configuration. Not relation-created: one blank target bill.
     * Relation-created with loadtaskdirect: bills converted from pending tasks. Otherwise: only
     * the bills named in the search box, which after a tab switch is empty, so nothing loads. When
     * rows exist, row 0 is selected and shown in the detail pane.
     */
    private void loadEditListData(final DynamicObject imInterfaceCfg) {
        // 目标单据主实体编码
        final String tarEntityNumber = imInterfaceCfg.getString("tarbill.number");
        // 源单据主实体编码
        final String srcEntityNumber = imInterfaceCfg.getString("srcbill.number");
        // 任务类型
        long taskTypeId = imInterfaceCfg.getLong("tasktype.id");
        // 是否直接加载任务数据直接开立（无查询条件），有查询条件根据输入数据进行BOTP单据转换
        boolean loadTaskDirect = imInterfaceCfg.getBoolean("loadtaskdirect");
        boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
        // BOTP规则
        DynamicObject botp = imInterfaceCfg.getDynamicObject("botp");
        if (!isRelationCreate) {
            this.newTarBill(tarEntityNumber);
        } else if (loadTaskDirect) {
            this.newTarBillByBOTP(srcEntityNumber, taskTypeId, botp);
        } else {
            String billNo = this.getSearchVal();
            this.inputBillNoChange(billNo, false);
        }
        final DynamicObjectCollection entryDataColl = (DynamicObjectCollection) this.getModel()
                .getDataEntity(true)
                .get(ENTRY_ENTITY);
        if (entryDataColl == null || entryDataColl.isEmpty()) {
            return;
        }
        // Index "0" is cached before filling so a later click on row 0 does not reload it.
        this.putCache(DETAIL_ROW_INDEX, "0");
        // 选中第一行
        final EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.selectRows(0);
        this.fillDetailData(entryDataColl.get(0), imInterfaceCfg.getString("id"));
        // Programmatic loading leaves the form unchanged as far as the model's dirty flag is
        // concerned.
        this.clearDataChanged();
    }

    /**
     * Converts the current user's pending tasks of this task type (narrowed by the search text)
     * with the BOTP rule; with no tasks it falls back to converting source bills by number. The
     * BOTP flag is set only when at least one bill results.
     */
    private void newTarBillByBOTP(final String srcEntityNumber, final long taskTypeId, final DynamicObject botp) {
        String billNo = this.getSearchVal();
        final DynamicObjectCollection taskDataColl = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(taskTypeId,srcEntityNumber, billNo);
        List<DynamicObject> pushTarBill = new ArrayList<>(16);
        if (taskDataColl != null && !taskDataColl.isEmpty()) {
            pushTarBill = WorkbenchServiceHelper.getTarBillByBOTP(taskDataColl, billNo, botp, getView());
        } else {
            pushTarBill = this.loadBySrcBill(srcEntityNumber, billNo, taskTypeId, botp, Collections.emptySet());
        }
        if (pushTarBill == null || pushTarBill.isEmpty()) {
            return;
        }
        this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
        WorkbenchServiceHelper.addEntryRowData(pushTarBill, getView());
    }

    /**
     * Converts source bills named in billNo into target bills, dropping entries whose source row
     * is already in the grid. Blank input returns an empty list, and when the task type has a
     * task-create service configuration only tasks may be used, so it reports "not found" and
     * returns empty.
     */
    private List<DynamicObject> loadBySrcBill(final String srcEntityNumber, String billNo, final long taskTypeId,
                                              final DynamicObject botp, final Set<Long> existEntryIds) {
        List<DynamicObject> pushTarBill = Collections.emptyList();
        if (StringUtils.isBlank(billNo)) {
            return pushTarBill;
        }
        // 是否存在任务制单服务配置
        boolean existTaskCreateServiceConf = this.isExistTaskCreateServiceConf(taskTypeId);
        // 存在任务创建服务配置，没有待办任务直接返回数据查询失败
        if (existTaskCreateServiceConf) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。", "ImWorkbenchCardListFormPlugin_0", "scmc-im-formplugin"));
            return pushTarBill;
        }

        // 限制查询1000条数据
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcEntityNumber);
        String numberField = ((BillEntityType) dataEntityType).getBillNo();
        // Numbers are split on single spaces; for example "A001 A002" queries both numbers. At
        // most 1000 source bill ids are returned.
        String[] splitBillNos = billNo.split(" ");
        QFilter srcFilter = new QFilter(numberField, QCP.in, splitBillNos);
        List<Object> srcBillIdList = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, srcFilter.toArray(), null, 1000);
        if (srcBillIdList.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。", "ImWorkbenchCardListFormPlugin_0", "scmc-im-formplugin"));
            return pushTarBill;
        }
        // BOTP转换
        List<DynamicObject> tarBills = WorkbenchServiceHelper.getTarBillByBOTP(srcBillIdList, botp, getView());
        this.removeExistRowData(existEntryIds, tarBills);
        return tarBills;
    }

    /**
     * A blank target bill is not BOTP data, so the flag is "false" before the row is added.
     */
    private void newTarBill(final String tarEntityNumber) {
        this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "false");
        // 封装目标单据
        final DynamicObject bizObj = WorkbenchServiceHelper.newTarBill(tarEntityNumber, this.getView());
        // 添加至列表中
        WorkbenchServiceHelper.addEntryRowData(Collections.singletonList(bizObj), this.getView());
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String controlName = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            controlName = ((Control) source).getKey();
        }
        if (controlName.equals(SEARCH_VECTOR_AP)) {
            this.showSelectedTaskForm();
        } else if (controlName.startsWith(VECTOR_PREFIX)) {
            Vector vectorIcon = (Vector) this.getView().getControl(controlName);
            String vectorUrl = this.getPageCache().get(controlName);
            Set<String> selSet = this.getDesignSelectTaskClass();
            // A tile with no cached state or the unselected font becomes selected; for example the
            // first click on "vectorap30" shows the selected font and adds "30" to the selected
            // set. The set is then saved back as JSON.
            if (StringUtils.isBlank(vectorUrl) || UNSELECT_FONT.equals(vectorUrl)) {
                vectorIcon.setFontClass(SELECTED_FONT);
                this.getPageCache().put(controlName, SELECTED_FONT);
                selSet.add(controlName.substring(VECTOR_PREFIX.length()));
            } else {
                vectorIcon.setFontClass(UNSELECT_FONT);
                this.getPageCache().put(controlName, UNSELECT_FONT);
                selSet.remove(controlName.substring(VECTOR_PREFIX.length()));
            }
            this.getPageCache().put(SELECTED_TASK_TYPE, SerializationUtils.toJsonString(selSet));
        } else if (controlName.equals("moveupbtap")) {
            this.moveTaskClassPosition(true);
        } else if (controlName.equals("movedownbtap")) {
            this.moveTaskClassPosition(false);
        } else if (controlName.equals("resetbtap")) {
            this.resetClassPosition();
        } else if (controlName.equals("firstbtap")) {
            this.moveTaskClassPositionEndOrBegin(false);
        } else if (controlName.equals("lastbtap")) {
            this.moveTaskClassPositionEndOrBegin(true);
        }
    }

    /**
     * Moves all selected tiles as one block to the start or end while unselected tiles keep their
     * relative order, then rebuilds every tile and saves the new order. Nothing happens when all
     * tiles are selected; a tip is shown when none are.
     */
    private void moveTaskClassPositionEndOrBegin(boolean toEnd) {
        // 未选中的保持原顺序，选中的移至首位或末尾
        Set<String> designSelectTaskClassSet = this.getDesignSelectTaskClass();
        if (designSelectTaskClassSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要移动的分类。", "ImWorkbenchCardListFormPlugin_12", "scmc-im-formplugin"));
            return;
        }
        Map<String, String> interfaceCfgOrderMap = this.getInterfaceCfgOrderCacheMap();
        int total = interfaceCfgOrderMap.size();
        if (designSelectTaskClassSet.size() == total) {
            return;
        }
        Map<String, Integer> interfaceCfgIdIndexMap = new HashMap<>(interfaceCfgOrderMap.size());
        Map<String, String> interfaceCfgIdNameMap = new HashMap<>(interfaceCfgOrderMap.size());
        for (final Map.Entry<String, String> integerStringEntry : interfaceCfgOrderMap.entrySet()) {
            final String value = integerStringEntry.getValue();
            // The cached map went through JSON, so its position keys come back as strings and are
            // parsed here.
            final Integer orderNum = Integer.parseInt(integerStringEntry.getKey());
            String[] split = value.split("#");
            interfaceCfgIdIndexMap.put(split[0], orderNum);
            interfaceCfgIdNameMap.put(split[0], split[1]);
        }
        Collection<String> values = interfaceCfgIdIndexMap.keySet();
        List<String> collect = values.stream()
                .sorted(Comparator.comparingInt(p -> interfaceCfgIdIndexMap.get(p)))
                .collect(Collectors.toList());
        collect.removeAll(designSelectTaskClassSet);
        if (toEnd) {
            collect.addAll(designSelectTaskClassSet);
        } else {
            collect.addAll(0, designSelectTaskClassSet);
        }
        // 删除全部任务分类
        this.removeAllDesignClass();
        int i = 0;
        List<Map<String, Object>> list = new ArrayList<>(collect.size());
        Map<Integer, String> newInterfaceCfgOrderMap = new HashMap<>(collect.size());
        Map<String, Integer> interfaceCfgOrderCustomMap = new HashMap<>(interfaceCfgOrderMap.size());
        for (final String interfaceCfgId : collect) {
            final String name = interfaceCfgIdNameMap.get(interfaceCfgId);
            final String key = interfaceCfgId + "#" + name;
            newInterfaceCfgOrderMap.put(i, key);
            interfaceCfgOrderCustomMap.put(interfaceCfgId, i);
            // Rebuilt tiles keep their selected look.
            FlexPanelAp flexAp = buildTaskFlexPanelAp(interfaceCfgId, name, designSelectTaskClassSet.contains(interfaceCfgId));
            list.add(flexAp.createControl());
            i++;
        }
        this.getPageCache().put(INTERFACE_CFG_ORDER_MAP_CACHE, SerializationUtils.toJsonString(newInterfaceCfgOrderMap));
        final Container control = this.getControl("taskpanelap");
        control.addControls(list);
        String interfaceCfgOrderCustomStr = SerializationUtils.toJsonString(interfaceCfgOrderCustomMap);
        Map<String, String> curCardConfigMap = this.getCurCardConfigMap();
        // The id-to-position map is written into the card configuration so the next load of tabs
        // and tiles uses it.
        curCardConfigMap.put(INTERFACE_CFG_ORDER_MAP, interfaceCfgOrderCustomStr);
        this.updateCurCardConfigMap(curCardConfigMap);
    }

    private void resetClassPosition() {
        // 删除所有分类
        this.removeAllDesignClass();
        // The selected set must be read here, before SELECTED_TASK_TYPE is removed on the next
        // step.
        for (String selId : this.getDesignSelectTaskClass()) {
            this.getPageCache().remove(VECTOR_PREFIX + selId);
        }
        this.getPageCache().remove(SELECTED_TASK_TYPE);
        // 重新加载无序的分类数据
        this.loadEditInterfaceCfgData(new HashMap<>(16));
        Map<String, String> curCardConfigMap = this.getCurCardConfigMap();
        curCardConfigMap.remove(INTERFACE_CFG_ORDER_MAP);
        this.updateCurCardConfigMap(curCardConfigMap);
    }

    private void removeAllDesignClass() {
        // Tile keys are derived from the cached position map; with no cached map nothing is
        // deleted.
        Map<String, String> interfaceCfgOrderCacheMap = this.getInterfaceCfgOrderCacheMap();
        List<String> interfaceCfgIdList = new ArrayList<>(16);
        for (final String idAndName : interfaceCfgOrderCacheMap.values()) {
            String[] split = idAndName.split("#");
            if (split.length > 0) {
                final String interfaceCfgId = split[0];
                interfaceCfgIdList.add(TASK_FLEX_PANEL_PREFIX + interfaceCfgId);
            }
        }
        if (!interfaceCfgIdList.isEmpty()) {
            final Container control = this.getControl("taskpanelap");
            control.deleteControls(interfaceCfgIdList.toArray(new String[0]));
        }
    }

    /**
     * Moves each selected tile one step up or down by swapping it with its neighbour, processing
     * selected tiles in ascending position. For example [A,B,C] with B moved up: B's tile is
     * reinserted at 0, map[0] becomes B and A takes B's old slot 1, giving [B,A,C]. Tiles already
     * at the edge are skipped.
     */
    private void moveTaskClassPosition(boolean isMoveUp) {
        Set<String> designSelectTaskClassSet = this.getDesignSelectTaskClass();
        if (designSelectTaskClassSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要移动的分类。", "ImWorkbenchCardListFormPlugin_12", "scmc-im-formplugin"));
            return;
        }
        Map<String, String> interfaceCfgOrderMap = this.getInterfaceCfgOrderCacheMap();
        int total = interfaceCfgOrderMap.size();
        if (designSelectTaskClassSet.size() == total) {
            return;
        }
        Map<String, Integer> interfaceCfgIdIndexMap = new HashMap<>(interfaceCfgOrderMap.size());
        Map<String, String> interfaceCfgIdNameMap = new HashMap<>(interfaceCfgOrderMap.size());
        for (final Map.Entry<String, String> integerStringEntry : interfaceCfgOrderMap.entrySet()) {
            final String value = integerStringEntry.getValue();
            final Integer orderNum = Integer.parseInt(integerStringEntry.getKey());
            String[] split = value.split("#");
            interfaceCfgIdIndexMap.put(split[0], orderNum);
            interfaceCfgIdNameMap.put(split[0], split[1]);
        }
        final List<String> orderSelectIntrefaceCfgIdList = designSelectTaskClassSet.stream()
                .sorted(Comparator.comparingInt(interfaceCfgIdIndexMap::get))
                .collect(Collectors.toList());
        final Container control = this.getControl("taskpanelap");
        // Records the slot each swapped id now holds; when a selected id was itself displaced by
        // an earlier swap, the tile it now swaps with takes that recorded slot instead of the
        // original position.
        Map<String, Integer> changeIndexMap = new HashMap<>(8);
        for (String selectedInterfaceId : orderSelectIntrefaceCfgIdList) {
            String taskName = interfaceCfgIdNameMap.get(selectedInterfaceId);
            int nowIndex = interfaceCfgIdIndexMap.get(selectedInterfaceId);
            int newIndex = getNewIndex(isMoveUp, total, nowIndex);
            if (newIndex == -1) {
                continue;
            }
            control.deleteControls(new String[]{TASK_FLEX_PANEL_PREFIX + selectedInterfaceId});
            FlexPanelAp flexPanelAp = buildTaskFlexPanelAp(selectedInterfaceId, taskName, true);
            Map<String, Object> controlMap = flexPanelAp.createControl();
            List<Map<String, Object>> list = new ArrayList<>(8);
            list.add(controlMap);
            control.insertControls(newIndex, list);
            String newIndexVal = interfaceCfgOrderMap.get(String.valueOf(newIndex));
            String[] split = newIndexVal.split("#");
            interfaceCfgOrderMap.put(String.valueOf(newIndex), selectedInterfaceId + "#" + taskName);
            Integer movedIndex = changeIndexMap.get(selectedInterfaceId);
            if (movedIndex == null) {
                changeIndexMap.put(split[0], nowIndex);
                interfaceCfgOrderMap.put(String.valueOf(nowIndex), newIndexVal);
            } else {
                changeIndexMap.put(split[0], movedIndex);
                interfaceCfgOrderMap.put(String.valueOf(movedIndex), newIndexVal);
            }
            changeIndexMap.put(selectedInterfaceId, newIndex);
        }
        // The updated position map is cached for the next move and also saved to the card
        // configuration as id-to-position.
        String orderMapStr = SerializationUtils.toJsonString(interfaceCfgOrderMap);
        this.getPageCache().put(INTERFACE_CFG_ORDER_MAP_CACHE, orderMapStr);
        Map<String, Integer> interfaceCfgOrderCustomMap = new HashMap<>(interfaceCfgOrderMap.size());
        for (final Map.Entry<String, String> dataEntry : interfaceCfgOrderMap.entrySet()) {
            final String value = dataEntry.getValue();
            final Integer orderNum = Integer.parseInt(dataEntry.getKey());
            String[] split = value.split("#");
            interfaceCfgOrderCustomMap.put(split[0], orderNum);
        }
        String interfaceCfgOrderCustomStr = SerializationUtils.toJsonString(interfaceCfgOrderCustomMap);
        Map<String, String> curCardConfigMap = this.getCurCardConfigMap();
        curCardConfigMap.put(INTERFACE_CFG_ORDER_MAP, interfaceCfgOrderCustomStr);
        this.updateCurCardConfigMap(curCardConfigMap);
    }

    /**
     * Returns the cached position-to-"id#name" map, or an empty map when nothing is cached; keys
     * are position strings.
     */
    private Map<String, String> getInterfaceCfgOrderCacheMap() {
        String interfaceCfgOrderStr = this.getPageCache().get(INTERFACE_CFG_ORDER_MAP_CACHE);
        Map<String, String> interfaceCfgOrderMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(interfaceCfgOrderStr)) {
            interfaceCfgOrderMap = SerializationUtils.fromJsonString(interfaceCfgOrderStr, Map.class);
        }
        return interfaceCfgOrderMap;
    }

    /**
     * Returns -1 when the tile is already first (moving up) or last (moving down); otherwise the
     * neighbouring position. For example total 3: index 1 up gives 0, index 2 down gives -1.
     */
    private int getNewIndex(boolean isMoveUp, int total, int nowIndex) {
        int newIndex;
        // 上移，没有上，不操作，不报错
        if (isMoveUp) { // 上移
            if (nowIndex == 0) {
                return -1;
            }
            newIndex = nowIndex - 1;
            // 上移超过0，变成0
            if (newIndex <= 0) {
                newIndex = 0;
            }
        } else {
            if (nowIndex == total - 1) {
                return -1;
            }
            newIndex = nowIndex + 1;
            // 下移超过长度，变成长度的最后一个
            if (newIndex > total - 1) {
                newIndex = total - 1;
            }
        }
        return newIndex;
    }

    /**
     * Returns a new mutable set of selected configuration ids from the cache, empty when none is
     * cached or the JSON reads as null.
     */
    private Set<String> getDesignSelectTaskClass() {
        String selStr = this.getPageCache().get(SELECTED_TASK_TYPE);
        Set<String> selSet = null;
        if (StringUtils.isNotEmpty(selStr)) {
            selSet = SerializationUtils.fromJsonString(selStr, Set.class);
            if (selSet == null) {
                selSet = new HashSet<>(8);
            }
        } else {
            selSet = new HashSet<>(8);
        }
        return selSet;
    }

    /**
     * Opens a modal 960x580 multi-select lookup list of workbench tasks, limited to status "A",
     * the current user, the selected configuration's task type and, when known, its source entity.
     * The selection returns through SELECTED_TASK_CALLBACK; without a configuration an error is
     * shown and nothing opens.
     */
    private void showSelectedTaskForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("msbd_wb_task_manage");
        listShowParameter.setLookUp(true);
        listShowParameter.setF7Style(0);
        listShowParameter.setMultiSelect(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 只显示工作台任务领域为库存（IM）的待办任务
        listShowParameter.setCustomParam("wbTaskDomain", "IM");
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, SELECTED_TASK_CALLBACK));
        DynamicObject wbInterfaceCfg = this.getInterfaceCfg();
        if (wbInterfaceCfg == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("找不到对应的界面配置信息，请重新打开页面。", "ImWorkbenchCardListFormPlugin_7", "scmc-im-formplugin"));
            return;
        }
        QFilter qFilter = new QFilter("taskstatus", QCP.equals, "A");
        qFilter.and("bizuser.operatorid", QCP.equals, UserServiceHelper.getCurrentUserId());
        qFilter.and("tasktype", QCP.equals, wbInterfaceCfg.getLong("tasktype.id"));
        String srcEntityType = WorkbenchServiceHelper.getSrcEntityType(this.getView());
        if (StringUtils.isNotEmpty(srcEntityType)) {
            qFilter.and("srcobj.number", QCP.equals, srcEntityType);
        }
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);
    }

    private void putCache(final String key, final String value) {
        this.getPageCache().put(key, value);
    }

    private String getCache(final String key) {
        return this.getPageCache().get(key);
    }

    private void clearDataChanged() {
        // Resets the model's dirty flag after programmatic loads.
        this.getModel().setDataChanged(false);
    }

    /**
     * Shows the detail pane only when some mapped field is assigned to a tab; otherwise the pane
     * is hidden.
     */
    private void fillDetailData(final DynamicObject rowData, final String imInterfaceCfgId) {
        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
        Optional<InterfaceCfgField> existTabField = fieldsMappingList.stream()
                .filter(p -> StringUtils.isNotEmpty(p.getTab()))
                .findAny();
        if (!existTabField.isPresent()) {
            SplitContainer control = this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.down, true);
            return;
        }
        SplitContainer control = this.getControl("splitcontainerap");
        control.hidePanel(SplitDirection.down, false);
        // The pane is editable unless the row already has a bill number, so only rows not yet
        // created as bills can be edited there.
        this.getView().setEnable(Boolean.TRUE, "detailflexpanelap");
        String billId = "";
        String rowId = "";
        if (rowData != null) {
            billId = rowData.getString(BILLID);
            rowId = rowData.getString(ROWID);
            String billNo = rowData.getString("billno");
            // 只有预开立的可以编辑页签数据
            if (StringUtils.isNotEmpty(billNo)) {
                this.getView().setEnable(Boolean.FALSE, "detailflexpanelap");
            }
        }
        String entryRowDynamicDataStr = WorkbenchServiceHelper.getEntryRowStrData(this.getView(), billId);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("rowId", rowId);
        paramMap.put("rowData", entryRowDynamicDataStr);
        String detailPageId = this.getPageCache().get("detailPageId");
        // The detail form is opened once into the detail container and its page id cached; later
        // calls only send a row-change event with the row id and the target bill data. Clearing
        // "detailPageId" forces a new form.
        if (StringUtils.isNotBlank(detailPageId)) {
            // 已打开过详情页，发送行切换事件更新详情页数据
            WorkbenchServiceHelper.sendRowChangeEvent(this.getView(), paramMap);
        } else {
            // 未打开过详情页，打开详情页
            paramMap.put("id", imInterfaceCfgId);
            paramMap.put("billId", billId);
            paramMap.put("type", this.getCache(CAKEY_TAR_ENTITY_TYPE_KEY));
            paramMap.put("dataFromBOTP", this.getCache(CACHE_DATA_FROM_BOTP_KEY));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("im_workbench_dltab");
            formShowParameter.getCustomParams()
                    .putAll(paramMap);
            formShowParameter.getOpenStyle()
                    .setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle()
                    .setTargetKey("detailflexpanelap");
            String pageId = formShowParameter.getPageId();
            this.getPageCache().put("detailPageId", pageId);
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean isDataFromBOTP() {
        return WorkbenchServiceHelper.isDataFromBOTP(this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final String key = evt.getProperty()
                .getName();
        String formId = this.getView()
                .getPageCache()
                .get(CAKEY_TAR_ENTITY_TYPE_KEY);
        try {
            WorkbenchBeforeF7SelectHelper.beforeF7Select(key, evt, this.getView(), formId);
        } catch (Exception e) {
            logger.error("字段beforeF7事件发生异常：", e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    private void setBaseDataF7Listener() {
        // Field types come from the im_workbench_modal entity metadata: flexible fields and
        // basedata fields get before-F7 listeners through their respective methods; other types,
        // and fields without a control, get none.
        final List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_workbench_modal");
        for (InterfaceCfgField interfaceCfgField : fieldsMappingList) {
            final String interfaceField = interfaceCfgField.getInterfaceField();
            final IDataEntityProperty property = dataEntityType.findProperty(interfaceField);
            if (property instanceof FlexProp) {
                final FlexEdit flexEdit = this.getControl(interfaceField);
                if (flexEdit != null) {
                    flexEdit.registerBeforeF7SelectListener(this);
                }
            } else if (property instanceof BasedataProp) {
                final BasedataEdit basedataEdit = this.getControl(interfaceField);
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    /**
     * Checks licensing and privacy consent before opening the image scanner. Version 7 or later
     * uses the AI_GAIR_ID license group instead of GAI_GROUP_ID, and 8 or later skips the license
     * check; for example "7.5" checks against AI_GAIR_ID and "8" checks nothing. An unparsable
     * version is logged and the defaults apply.
     */
    private void ocrBill() {
        String productVersion = LicenseServiceHelper.getProductVersion();
        Long aiGropId = GAI_GROUP_ID;
        boolean needCheckLicense = true;
        try {
            BigDecimal proVer = new BigDecimal(productVersion);
            if (proVer.compareTo(new BigDecimal("7")) >= 0) {
                aiGropId = AI_GAIR_ID;
            }
            if (proVer.compareTo(new BigDecimal("8")) >= 0) {
                needCheckLicense = false;
            }
        } catch (Exception ex) {
            logger.info("productVersion:" + productVersion);
            logger.error(ex);
        }
        if (needCheckLicense) {
            LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(
                    RequestContext.get()
                            .getCurrUserId(),
                    aiGropId);
            boolean hasLicense = licenseCheckResult.getHasLicense();
            // Without a license, the platform's notice form is shown instead of the scanner.
            if (!hasLicense) {
                final FormShowParameter formShowParameter = LicenseServiceHelper.buildNoticeFormShowParameter(
                        licenseCheckResult.getMsg(), new ArrayList<>(0));
                this.getView()
                        .showForm(formShowParameter);
                return;
            }
        }
        // 隐私声明弹出
        boolean result = IdentifyUtils.checkGaiPrivacy(this.getView(), this);
        if (!result) {
            return;
        }
        // OCR results are converted with the BOTP rule, so the flag is set before scanning starts.
        this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
        this.showImageScanForm();
    }

    /**
     * Opens the image scanner modally; recognition results come back through closedCallBack under
     * MSBD_IMAGE_SCANNER.
     */
    private void showImageScanForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MSBD_IMAGE_SCANNER);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setCloseCallBack(new CloseCallBack(this, MSBD_IMAGE_SCANNER));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the privacy agreement dialog for either the user or the tenant agreement, with a
     * matching callback id; any other type opens it without a callback.
     */
    private void showGaiPrivacy(String privacyType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GAI_PRIVACY_AGREEMENT);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (IS_USER_AGREE.equals(privacyType)) {
            fsp.setCustomParam(AGREEMENT_TYPE, USER_AGREEMENT);
            fsp.setCloseCallBack(new CloseCallBack(this, USER_AGREEMENT));
        } else if (IS_TENANT_AGREE.equals(privacyType)) {
            fsp.setCustomParam(AGREEMENT_TYPE, TENANT_AGREEMENT);
            fsp.setCloseCallBack(new CloseCallBack(this, TENANT_AGREEMENT));
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        IdentifyUtils.executeWithCatchException(() -> {
            switch (actionId) {
                case MSBD_IMAGE_SCANNER:
                    if (returnData instanceof List && !((List<?>) returnData).isEmpty()) {
                        this.showOcrCreateBillForm((List<IdentifyResultInfo>) returnData);
                    }
                    break;
                case "msbd_ocr_createbill":
                    if (returnData instanceof List && !((List<?>) returnData).isEmpty()) {
                        WorkbenchServiceHelper.addEntryRowData((List<DynamicObject>) returnData, this.getView());
                        WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
                    }
                    break;
                case IM_WB_SPLITBILL:
                    if (returnData instanceof List && !((List<?>) returnData).isEmpty()) {
                        dealSplitResult((List<DynamicObject>) returnData);
                        WorkbenchServiceHelper.selectedFocusRow(getView());
                        WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
                    }
                    break;
                case TENANT_AGREEMENT:
                    if (returnData instanceof String && TENANT_AGREE.equals(returnData)) {
                        boolean userAgree = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", IS_USER_AGREE);
                        if (!userAgree) {
                            showGaiPrivacy(IS_USER_AGREE);
                            break;
                        }
                        showImageScanForm();
                    }
                    break;
                case USER_AGREEMENT:
                    if (returnData instanceof String && USER_AGREE.equals(returnData)) {
                        showImageScanForm();
                    }
                    break;
                case SELECTED_TASK_CALLBACK:
                    this.selectedTaskCallBack((ListSelectedRowCollection) returnData);
                    break;
            }
        });
    }

    /**
     * Turns the tasks picked in the lookup list into target bills, skipping tasks already present
     * in the grid, and adds them as rows.
     */
    private void selectedTaskCallBack(ListSelectedRowCollection returnData) {
        // 根据选中的待办任务转换生成目标单据并加入列表
        Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        final DynamicObject interfaceCfg = this.getInterfaceCfg();
        if (interfaceCfg == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("找不到对应的界面配置信息，请重新打开页面。", "ImWorkbenchCardListFormPlugin_7", "scmc-im-formplugin"));
            return;
        }
        DynamicObject botp = interfaceCfg.getDynamicObject("botp");
        if (botp == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前任务分类绑定的界面配置未配置botp转换规则，请配置后重试。",
                            "ImWorkbenchCardListFormPlugin_8", "scmc-im-formplugin"));
            return;
        }
        DynamicObjectCollection taskDataCollection = QueryServiceHelper.query("msbd_wb_task_manage",
                "id as manangeid,srcid,srcentryid,tasktype,srcentrykey,srcbillno", qFilter.toArray());
        // The source bill numbers are joined with spaces, the same format inputBillNoChange
        // splits, and written into the search box.
        String billNos = taskDataCollection.stream()
                .map(p -> p.getString("srcbillno"))
                .collect(Collectors.joining(" "));
        Search searchAp = this.getView().getControl("searchap");
        searchAp.setSearchKey(billNos);
        DynamicObjectCollection newTaskDataCollection = getNeedNewTaskData(taskDataCollection);
        if (newTaskDataCollection ==null|| newTaskDataCollection.isEmpty()) {
            return;
        }
        // An empty bill-number filter is passed because the task rows are already chosen.
        List<DynamicObject> tarBillList = WorkbenchServiceHelper.getTarBillByBOTP(newTaskDataCollection, "", botp, this.getView());
        this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
        WorkbenchServiceHelper.addEntryRowData(tarBillList, this.getView());
        WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
    }

    /**
     * Replaces the selected grid row with one row per split result. It relies on the selection
     * splitQty enforced before the dialog opened.
     */
    private void dealSplitResult(List<DynamicObject> splitInfos) {
        if (splitInfos == null || splitInfos.isEmpty()) return;
        EntryGrid control = this.getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        int selectRow = selectRows[0];
        String billId = (String) this.getModel().getValue(BILLID, selectRow);
        String entryId = (String) this.getModel().getValue(ROWID, selectRow);
        DynamicObject billInfo = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), billId);
        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
        // Maps interface fields to target bill fields; only split-result properties that are
        // mapped are copied, and "materiel" never is.
        Map<String, String> fieldMap = fieldsMappingList.stream().collect(Collectors.toMap(InterfaceCfgField::getInterfaceField, InterfaceCfgField::getTarBillField));
        String qtyField = fieldMap.get("qty");
        String entityType = WorkbenchServiceHelper.getTargetEntityType(getView());
        DataEntityPropertyCollection properties = splitInfos.get(0).getDataEntityType().getProperties();
        List<String> updateProps = properties.stream()
                .map(prop -> prop.getName())
                .filter(prop -> fieldMap.containsKey(prop)).collect(Collectors.toList());
        updateProps.remove("materiel");
        String entryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
        // When the target bill is cached and the row has an entry id, the bill itself is
        // rewritten: the original entry is removed and clones with new global ids are inserted at
        // its index, in order. For example splitting row 3 into two results gives rows 3 and 4 and
        // two entries at the old entry position.
        if (billInfo != null && StringUtils.isNotBlank(entryId)) {
            DynamicObjectCollection entries = billInfo.getDynamicObjectCollection(entryKey);
            int index = 0;
            for (DynamicObject entry : entries) {
                if (entryId.equals(entry.getString("id"))) {
                    break;
                }
                index++;
            }
            DynamicObject entryInfo = entries.get(index);
            entries.remove(index);
            long[] ids = DB.genGlobalLongIds(splitInfos.size());
            // Each clone starts from the original entry, so unmapped values carry over;
            // recalculation is then driven from the quantity field.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            getModel().deleteEntryRow(ENTRY_ENTITY, selectRow);
            for (int i = 0; i < splitInfos.size(); i++) {
                DynamicObject splitInfo = splitInfos.get(i);
                DynamicObject newEntry = (DynamicObject) cloneUtils.clone(entryInfo);
                newEntry.set("id", ids[i]);
                newEntry.setParent(billInfo);
                for (String updateProp : updateProps) {
                    WorkbenchServiceHelper.setValue(billInfo, newEntry, fieldMap.get(updateProp),
                            splitInfo.get(updateProp));
                }
                reCalEntry(qtyField, entityType, newEntry);
                getModel().insertEntryRow(ENTRY_ENTITY, selectRow);
                WorkbenchServiceHelper.appendRowByTarBillEntry(fieldsMappingList, billInfo,
                        newEntry, ids[i], selectRow, getView());
                entries.add(index, newEntry);
                index++;
                selectRow++;
            }
            // The rewritten bill goes back into the cache and the grid is refreshed once at the
            // end.
            WorkbenchServiceHelper.updateDynamicObjCache(this.getView(), billInfo);
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }
        // Without cached bill data, only grid rows are cloned and the mapped values set through
        // the model.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject selectEntryInfo = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
        this.getModel().deleteEntryRow(ENTRY_ENTITY, selectRow);
        for (DynamicObject splitInfo : splitInfos) {
            DynamicObject newEntryInfo = (DynamicObject) cloneUtils.clone(selectEntryInfo);
            this.getModel().createNewEntryRow(ENTRY_ENTITY, selectRow, newEntryInfo);
            for (String updateProp : updateProps) {
                this.getModel().setValue(updateProp, splitInfo.get(updateProp), selectRow);
            }
            selectRow++;
        }
    }

    /**
     * Recalculates an entry after its quantity changes. A field written as "entry.qty" uses "qty",
     * a plain name is used as is, and a name with more than one dot skips recalculation. Each
     * returned property value is set onto the entry.
     */
    private static void reCalEntry(String qtyField, String entityType, DynamicObject newEntry) {
        String[] split = qtyField.split("\\.");
        if (split.length == 2) {
            qtyField = split[1];
        } else if (split.length != 1) {
            return;
        }
        Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(entityType, newEntry,
                qtyField);
        if (changePropMaps == null || changePropMaps.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> changePropEntry : changePropMaps.entrySet()) {
            String key = changePropEntry.getKey();
            Object value = changePropEntry.getValue();
            newEntry.set(key, value);
        }
    }

    /**
     * Opens the OCR create-bill form with the recognition results and the BOTP rule id of the
     * cached configuration, or a null rule when no configuration id is cached; its result comes
     * back as "msbd_ocr_createbill".
     */
    private void showOcrCreateBillForm(List<IdentifyResultInfo> identifyResultInfos) {

        String interfaceCfgId = this.getPageCache().get(INTERFACE_CFG_ID);
        String botpRuleId = null;
        if (StringUtils.isNotBlank(interfaceCfgId)) {
            DynamicObject configInfo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(interfaceCfgId),
                    "im_wb_interfacecfg");
            botpRuleId = configInfo.getString("botp.id");
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msbd_ocr_createbill");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setCustomParam("identifyresult", identifyResultInfos);
        parameter.setCustomParam("botprule", botpRuleId);
        parameter.setCloseCallBack(new CloseCallBack(this, "msbd_ocr_createbill"));
        this.getView().showForm(parameter);
    }

    /**
     * Validates that exactly one row is selected, then opens the split dialog. Missing quantity,
     * material or bill status mappings, an empty material, or a status other than "A" are
     * collected one per line and shown together.
     */
    private void splitQty() {
        EntryGrid control = this.getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        final boolean syNumberSelectRows = selectRows == null || selectRows.length != 1;
        if (syNumberSelectRows) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一行数据。", "SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin"));
            return;
        }
        int selectRow = selectRows[0];
        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
        Map<String, InterfaceCfgField> fieldMap = fieldsMappingList.stream()
                .collect(Collectors.toMap(InterfaceCfgField::getInterfaceField, cfg -> cfg));
        boolean qtyExists = fieldMap.containsKey("qty");
        String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
        StringBuilder errorMsgBuilder = new StringBuilder();
        // 数量
        if (!qtyExists) {
            errorMsgBuilder.append(ResManager.loadKDString("请先在界面配置中配置数量字段。", "ImWorkbenchCardListFormPlugin_1", "scmc-im-formplugin"))
                    .append("\n");
        }
        // 物料
        if (!fieldMap.containsKey("materiel")) {
            errorMsgBuilder.append(ResManager.loadKDString("请先在界面配置中配置物料编码字段。", "ImWorkbenchCardListFormPlugin_4", "scmc-im-formplugin"))
                    .append("\n");
        } else {
            Object materielId = this.getModel().getValue("materiel", selectRow);
            if (materielId == null) {
                errorMsgBuilder.append(ResManager.loadKDString("请先录入物料编码。", "ImWorkbenchCardListFormPlugin_3", "scmc-im-formplugin"))
                        .append("\n");
            }
        }
        // 单据状态
        if (!fieldMap.containsKey("billstatus")) {
            errorMsgBuilder.append(ResManager.loadKDString("请先在界面配置中配置单据状态字段。", "ImWorkbenchCardListFormPlugin_5", "scmc-im-formplugin"))
                    .append("\n");
        } else {
            Object billStatus = this.getModel().getValue("billstatus", selectRow);
            // An empty status passes; only a set status other than "A" (saved) blocks splitting.
            if (billStatus != null && !SAVED.equals(billStatus)) {
                errorMsgBuilder.append(ResManager.loadKDString("数据已生单不允许拆分数量。","ImWorkbenchCardListFormPlugin_6", "scmc-im-formplugin")).append("\n");
            }
        }
        if (errorMsgBuilder.length() > 0) {
            this.getView()
                    .showConfirm("", errorMsgBuilder.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return;
        }
        final String billId = (String) this.getModel()
                .getValue(BILLID, selectRow);
        String entryId = (String) this.getModel().getValue(ROWID, selectRow);
        String billStr = WorkbenchServiceHelper.getEntryRowStrData(this.getView(), billId);
        String fieldMapStr = this.getPageCache().get(INTERFACE_FIELD_CACHE);

        // A field is locked in the dialog when the lock rules for this row lock it or the
        // configuration marks it locked.
        Map<String, Boolean> fieldLockMap = new HashMap<>(fieldsMappingList.size());
        DynamicObject selectEntryData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
        boolean dataFromBOTP = this.isDataFromBOTP();
        for (InterfaceCfgField cfgField : fieldsMappingList) {
            boolean lock = WorkbenchFieldsConditionShowAndLockHelper.isLock(selectEntryData,
                    dataFromBOTP, cfgField.getInterfaceField());
            fieldLockMap.put(cfgField.getInterfaceField(), lock || cfgField.getLock());
        }
        String entityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
        DynamicObjectType rowType = selectEntryData.getDynamicObjectType();
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setCustomParam("billInfo", billStr);
        formParameter.setCustomParam("entryid", entryId);
        formParameter.setCustomParam("fieldMap", fieldMapStr);
        formParameter.setCustomParam("entryKey", tarBillEntryKey);
        formParameter.setCustomParam("entityType", entityType);
        formParameter.setCustomParam("lockMap", fieldLockMap);
        // The selected row is serialized with its own type so the dialog can rebuild it.
        formParameter.setCustomParam("rowInfo",
                DynamicObjectSerializeUtil.serialize(new Object[]{selectEntryData}, rowType));
        formParameter.setFormId(IM_WB_SPLITBILL);
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        formParameter.setOpenStyle(style);
        formParameter.setCloseCallBack(new CloseCallBack(this, IM_WB_SPLITBILL));
        this.getView().showForm(formParameter);

    }

    @Override
    protected void refreshCard(Map<String, String> cardConfigMap) {
        super.refreshCard(cardConfigMap);
    }

    /**
     * Shows the OCR button only when the given id equals KC0101.
     */
    private void showOcrBillBtn(String interfaceCfgId) {
        // 仅指定的任务类型显示OCR识别按钮
        if (KC0101.equals(interfaceCfgId)) {
            this.getView().setVisible(true, OCRBILL);
        } else {
            this.getView().setVisible(false, OCRBILL);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        final MessageBoxResult result = e.getResult();
        if ("MaterialLifeDate".equals(callBackId)) {
            String customVaule = e.getCustomVaule();
            final List<Map<String, Object>> alertMsgList = SerializationUtils.fromJsonString(customVaule, List.class);
            for (int i = 0; i < alertMsgList.size(); i++) {
                Map<String, Object> params = alertMsgList.get(i);
                Date newExpirydate = WorkbenchServiceHelper.parseDate((String) params.get("newExpiryDate"));
                Date newProducedate = WorkbenchServiceHelper.parseDate((String) params.get("newProduceDate"));
                int rowIndex = (int) params.get("index");
                if (MessageBoxResult.Yes.equals(result)) {
                    WorkbenchServiceHelper.setValueNoChange("producedate", newProducedate, rowIndex, this.getView());
                    WorkbenchServiceHelper.setValueNoChange("expiredate", newExpirydate, rowIndex, this.getView());
                } else {
                    Date oldProduceDate = WorkbenchServiceHelper.parseDate((String) params.get("oldProduceDate"));
                    Date oldExpiryDate = WorkbenchServiceHelper.parseDate((String) params.get("oldExpiryDate"));
                    WorkbenchServiceHelper.setValueNoChange("producedate", oldProduceDate, rowIndex, this.getView());
                    WorkbenchServiceHelper.setValueNoChange("expiredate", oldExpiryDate, rowIndex, this.getView());
                }
            }
        }
    }

    /**
     * Reports the user's pending tasks of this type to the task-complete service and lowers the
     * tab count by the number it completed, floored at 0; for example 5 tasks with num 2 give
     * "Name（3）". With no source entity it does nothing. The tab text changes only when a
     * task-create service configuration exists, and a service failure is logged and the full count
     * kept.
     */
    private void doTaskComplete(final String key, String taskName, final String srcEntityNumber, final long taskTypeId,
                                boolean existTaskCreateServiceConf) {
        if (StringUtils.isEmpty(srcEntityNumber)) {
            return;
        }
        final DynamicObjectCollection taskDataColl = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(taskTypeId, srcEntityNumber, "");
        if (taskDataColl == null || taskDataColl.isEmpty()) {
            if (existTaskCreateServiceConf) {
                this.updateTaskCount(key, taskName, 0);
            }
            return;
        }
        List<Map<String, String>> taskData = new ArrayList<>(taskDataColl.size());
        for (DynamicObject task : taskDataColl) {
            Map<String, String> dataMap = new HashMap<>(2);
            dataMap.put("id", task.getString("srcid"));
            dataMap.put("rowid", task.getString("srcentryid"));
            taskData.add(dataMap);
        }
        Map<String, Object> compulteResMap = Collections.emptyMap();
        int taskCount = taskDataColl.size();
        try {
            compulteResMap = WorkbenchServiceHelper.doTaskComplete(taskData, srcEntityNumber, taskTypeId);
            // A missing "success" counts as "false" and a missing "num" as 0, leaving the count
            // unchanged.
            final String success = (String) compulteResMap.getOrDefault("success", "false");
            final int num = (int) compulteResMap.getOrDefault("num", 0);
            if ("true".equals(success) && num > 0) {
                // 修改显示的可处理的待办任务的数量
                taskCount -= num;
                if (taskCount <= 0) {
                    taskCount = 0;
                }
            }
        } catch (Exception e) {
            logger.error("调用微服务进行工作台任务完成服务发生异常：", e);
        }
        if (existTaskCreateServiceConf) {
            this.updateTaskCount(key, taskName, taskCount);
        }
    }

    /**
     * True when an enabled task service configuration exists in the fixed group for this task
     * type; the same group filter is used in getTaskClassificationData.
     */
    private boolean isExistTaskCreateServiceConf(final long taskTypeId) {
        // 查询是否有对应的任务制单的服务配置,工作台任务创建
        QFilter taskServiceConfQf = new QFilter("enable", QCP.equals, "1");
        taskServiceConfQf.and("group", QCP.equals, 1931298209213604864L);
        taskServiceConfQf.and("taskservicegroup", QCP.equals, taskTypeId);
        return QueryServiceHelper.exists("msbd_task_service_conf", taskServiceConfQf.toArray());
    }

    /**
     * Rewrites the tab title (the tab key is the configuration id) for the current language; a
     * count of 0 or less shows the plain task name.
     */
    private void updateTaskCount(final String key, String taskName, int taskCount) {
        Map<String, Object> map = new HashMap<>(2);
        Map<String, Object> textMap = new HashMap<>(2);
        map.put("text", textMap);
        String taskShowName = taskName + "（" + taskCount + "）";
        if (taskCount <= 0) {
            taskShowName = taskName;
        }
        textMap.put(RequestContext.get()
                .getLang()
                .name(), taskShowName);
        this.getView()
                .updateControlMetadata(key, map);
    }

    /**
     * Returns enabled configurations with two extra columns: the number of service configurations
     * for the task type and the number of the current user's pending tasks. Both joins are left
     * joins, so configurations without either keep a null count. The caller closes the result.
     */
    private DataSet getTaskClassificationData() {
        // 任务分类有待办或者开立服务方案
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        DataSet taskTypeData = QueryServiceHelper.queryDataSet("query_interfaceCfg_data", "im_wb_interfacecfg",
                "id,loadtaskdirect,tasktype.id as taskid,tasktype.number as tasknumber,tasktype.name as taskname,tasktype.isrelationcreate as isrelationcreate,srcbill.number as srcentitynumber",
                qFilter.toArray(), "id desc");
        // 有服务配置
        QFilter taskServiceConfQf = new QFilter("enable", QCP.equals, "1");
        taskServiceConfQf.and(new QFilter("group", QCP.equals, 1931298209213604864L));
        DataSet taskServiceConfData = QueryServiceHelper.queryDataSet("query_taskServiceConf_data", "msbd_task_service_conf", "taskservicegroup", taskServiceConfQf.toArray(), null).groupBy(new String[]{"taskservicegroup"}).count().finish();
        // 有待办任务
        QFilter taskManageQf = new QFilter("taskstatus", QCP.equals, "A");
        taskManageQf.and("bizuser.operatorid", QCP.equals, UserServiceHelper.getCurrentUserId());
        DataSet taskManageData = QueryServiceHelper.queryDataSet("query_taskManage_data", "msbd_wb_task_manage", "tasktype", taskManageQf.toArray(), null).groupBy(new String[]{"tasktype"}).count().finish();
        taskTypeData = taskTypeData.join(taskServiceConfData, JoinType.LEFT)
                .on("taskid", "taskservicegroup")
                .select(new String[]{"id", "loadtaskdirect", "taskid", "tasknumber", "taskname", "isrelationcreate", "srcentitynumber"}, new String[]{"count as serviceconfcount", "taskservicegroup"})
                .finish();
        taskTypeData = taskTypeData.join(taskManageData, JoinType.LEFT)
                .on("taskid", "tasktype")
                .select(new String[]{"id", "loadtaskdirect", "taskid", "tasknumber", "taskname", "isrelationcreate", "srcentitynumber", "serviceconfcount"}, new String[]{"count as taskcount"})
                .finish();
        return taskTypeData;
    }

    /**
     * The task-list vector is shown only when the task type has a task-create service
     * configuration.
     */
    private void showSearchIcon(final boolean existTaskCreateServiceConf) {
        this.getView().setVisible(existTaskCreateServiceConf, SEARCH_VECTOR_AP);
    }

    /**
     * Loads target bills for space-separated bill numbers. Rows already sourced from those numbers
     * are deleted first, so re-entering a number replaces its rows. Pending tasks matching the
     * numbers are converted when present, otherwise the source bills themselves. Empty input, a
     * missing configuration or a missing BOTP rule stop early.
     */
    private void inputBillNoChange(String billNo, boolean needRecord) {
        if (StringUtils.isEmpty(billNo)) {
            return;
        }
        final DynamicObject interfaceCfg = this.getInterfaceCfg();
        if (interfaceCfg == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("找不到对应的界面配置信息，请重新打开页面。", "ImWorkbenchCardListFormPlugin_7", "scmc-im-formplugin"));
            return;
        }
        final long taskTypeId = interfaceCfg.getLong("tasktype.id");
        final String srcEntityNumber = interfaceCfg.getString("srcbill.number");
        DynamicObject botp = interfaceCfg.getDynamicObject("botp");
        if (botp == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前任务分类绑定的界面配置未配置botp转换规则，请配置后重试。",
                            "ImWorkbenchCardListFormPlugin_8", "scmc-im-formplugin"));
            return;
        }
        final DynamicObjectCollection taskDataColl = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(taskTypeId, srcEntityNumber, billNo);
        // 删除有相同任务的源单重新录入
        removeExistEntryRowByBillNo(billNo);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Source row ids left in the grid after the deletion are excluded from the new bills to
        // avoid duplicate rows.
        Set<Long> existEntryIds = entryEntity.stream()
                .map(entry -> entry.getLong("sourcerowid")).collect(Collectors.toSet());
        List<DynamicObject> tarBillList = new ArrayList<>(16);
        if (taskDataColl != null && !taskDataColl.isEmpty()) {
            tarBillList = WorkbenchServiceHelper.getTarBillByBOTP(taskDataColl, billNo, botp, this.getView());
            this.removeExistRowData(existEntryIds, tarBillList);
        } else {
            tarBillList = this.loadBySrcBill(srcEntityNumber, billNo, taskTypeId, botp, existEntryIds);
        }
        if (tarBillList == null || tarBillList.isEmpty()) {
            return;
        }
        this.getPageCache().put(CACHE_DATA_FROM_BOTP_KEY, "true");
        WorkbenchServiceHelper.addEntryRowData(tarBillList, this.getView());
        WorkbenchServiceHelper.setPageShowProperty(this.getView(), this.isDataFromBOTP());
        String[] splitBillNos = billNo.split(" ");
        WorkbenchServiceHelper.setBillNoLoadTime(this.getView(), splitBillNos);
        // The detail pane is hidden after new rows are added.
        this.buildDetailPanel(-1);
        // Only typed searches are recorded; a failure to record is logged and does not affect the
        // loaded rows.
        if (needRecord) {
            // 存入数据库
            try {
                this.inputBillNoRecord(billNo);
            } catch (Exception e) {
                logger.error("记录最近操作记录失败：", e);
            }
        }
    }

    /**
     * Removes, in place, target bill entries whose source entry id is already in the grid. It
     * needs both a target entry key and a "sourcerowid" mapping; without them the bills are left
     * unchanged.
     */
    private void removeExistRowData(Set<Long> existEntryIds, List<DynamicObject> tarBillList) {
        final List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
        final String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
        Optional<InterfaceCfgField> first = fieldsMappingList.stream()
                .filter(field -> "sourcerowid".equals(field.getInterfaceField())).findFirst();
        if (StringUtils.isNotBlank(tarBillEntryKey) && first.isPresent()) {
            final String srcEntryIdField = first.get().getTarBillField();
            for (DynamicObject tarBill : tarBillList) {
                final DynamicObjectCollection entries = tarBill.getDynamicObjectCollection(tarBillEntryKey);
                for (final Iterator<DynamicObject> iterator = entries.iterator(); iterator.hasNext(); ) {
                    final DynamicObject entry = iterator.next();
                    final Object srcEntryId = WorkbenchServiceHelper.getValue(tarBill, entry, srcEntryIdField);
                    if (existEntryIds.contains(srcEntryId)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns the tasks not yet in the grid. Tasks are keyed by srcid + srcentryid concatenated;
     * for example srcid "100" and srcentryid "7" give "1007". With an empty grid every task is
     * returned.
     */
    private DynamicObjectCollection getNeedNewTaskData(DynamicObjectCollection taskDataCollection) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            Map<String, DynamicObject> taskDataMap = taskDataCollection.stream()
                    .collect(Collectors.toMap(data -> data.getString("srcid") + data.getString("srcentryid"),
                            data -> data));
            List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
            for (final DynamicObject entryData : entryEntity) {
                final String id = entryData.getString(BILLID);
                final String sourceId = entryData.getString("sourcebillid");
                final String sourceEntryId = entryData.getString("sourcerowid");
                // Rows without a target bill id are skipped.
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                if (StringUtils.isNotEmpty(sourceId) && StringUtils.isNotEmpty(sourceEntryId)) {
                    taskDataMap.remove(sourceId);
                    String key = sourceId + sourceEntryId;
                    taskDataMap.remove(key);
                } else {
                    // 从目标单据数据中取源单id
                    final DynamicObject entryRowDynamicData = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), id);
                    if (entryRowDynamicData == null) {
                        continue;
                    }
                    final String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
                    final InterfaceCfgField sourBillIdCfg = WorkbenchServiceHelper.getInterfaceFieldByKey(fieldsMappingList, "sourcebillid");
                    final String tarBillIdField = sourBillIdCfg.getTarBillField();
                    if (StringUtils.isEmpty(tarBillIdField)) {
                        continue;
                    }
                    if (StringUtils.isEmpty(tarBillEntryKey)) {
                        final String tarBillId = entryRowDynamicData.getString(tarBillIdField);
                        taskDataMap.remove(tarBillId);
                    } else {
                        final DynamicObjectCollection entryCollection = entryRowDynamicData.getDynamicObjectCollection(tarBillEntryKey);
                        final InterfaceCfgField sourBillRowIdCfg = WorkbenchServiceHelper.getInterfaceFieldByKey(fieldsMappingList, "sourcerowid");
                        final String tarBillRowIdField = sourBillRowIdCfg.getTarBillField();
                        if (StringUtils.isEmpty(tarBillRowIdField)) {
                            continue;
                        }
                        for (final DynamicObject tarEntryData : entryCollection) {
                            final String tarBillRowId = tarEntryData.getString(tarBillRowIdField);
                            String tarBillId;
                            if (tarBillIdField.contains(".")) {
                                String[] split = tarBillIdField.split("\\.");
                                tarBillId = tarEntryData.getString(split[1]);
                            } else {
                                tarBillId = entryRowDynamicData.getString(tarBillIdField);
                            }
                            taskDataMap.remove(tarBillId);
                            String key = tarBillId + tarBillRowId;
                            taskDataMap.remove(key);
                        }
                    }
                }
            }
            return taskDataMap.values()
                    .stream()
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        } else {
            return taskDataCollection;
        }
    }

    /**
     * Sets each configured button's visibility; the OCR button is skipped because showOcrBillBtn
     * decides it, and with no button rows nothing changes.
     */
    private void showOpBtn(final DynamicObject imInterfaceCfg) {
        // 按钮处理
        DynamicObjectCollection btEntryCollection = imInterfaceCfg.getDynamicObjectCollection("entrybtentity");
        // 界面配置未启用按钮显示处理
        if (btEntryCollection == null || btEntryCollection.isEmpty()) {
            return;
        }
        for (final DynamicObject btEntryData : btEntryCollection) {
            final String btn = btEntryData.getString("btn");
            if (OCRBILL.equals(btn)) {
                continue;
            }
            final boolean isbtshow = btEntryData.getBoolean("isbtshow");
            this.getView().setVisible(isbtshow, btn);
        }
    }

    /**
     * Records bill numbers as recent operations for the current user and configuration, after
     * removing duplicates. Existing records get a new createtime and move to the top of the tree;
     * new ones are saved and prepended.
     */
    private void inputBillNoRecord(String billNo) {
        String[] splitBillNos = billNo.split(" ");
        Set<String> billNos = Arrays.stream(splitBillNos).collect(Collectors.toSet());
        String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
        final long interfaceCfgId = Long.parseLong(selectedInterfaceCfgId);

        QFilter qFilter = new QFilter("billno", QCP.in, billNos);
        qFilter.and("creator", QCP.equals, UserServiceHelper.getCurrentUserId());
        qFilter.and("interfacecfg", QCP.equals, interfaceCfgId);
        DynamicObjectCollection existBillNoColl = QueryServiceHelper.query("im_wb_recent_op_record", "id,billno",
                qFilter.toArray());
        Map<String, Long> existBillNoMap = existBillNoColl.stream()
                .collect(Collectors.toMap(p -> p.getString("billno"), p -> p.getLong("id")));
        List<DynamicObject> saveRecentList = new ArrayList<>(splitBillNos.length);
        List<DynamicObject> updateRecentList = new ArrayList<>(splitBillNos.length);
        for (String splitBillNo : billNos) {
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject("im_wb_recent_op_record");
            dynamicObject.set("billno", splitBillNo);
            dynamicObject.set("creator", UserServiceHelper.getCurrentUserId());
            dynamicObject.set("interfacecfg", interfaceCfgId);
            Long id = existBillNoMap.getOrDefault(splitBillNo, 0L);
            if (id > 0) {
                dynamicObject.set("id", id);
                dynamicObject.set("createtime", System.currentTimeMillis());
                updateRecentList.add(dynamicObject);
            } else {
                saveRecentList.add(dynamicObject);
            }
        }
        if (!saveRecentList.isEmpty()) {
            Object[] saveData = SaveServiceHelper.save(saveRecentList.toArray(new DynamicObject[0]));
            addToHeadNode(saveData);
        }
        if (!updateRecentList.isEmpty()) {
            SaveServiceHelper.update(updateRecentList.toArray(new DynamicObject[0]));
            updateNode(updateRecentList);
        }
        // Keeps only the newest 100 records per user and configuration; for example with 103
        // records the three oldest by createtime are deleted.
        QFilter qCountFilter = new QFilter("creator", QCP.equals, UserServiceHelper.getCurrentUserId());
        qCountFilter.and("interfacecfg", QCP.equals, interfaceCfgId);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("im_wb_recent_op_record", qCountFilter.toArray(),
                "createtime asc", -1);
        if (!objects.isEmpty() && objects.size() > MAX_SAVE_OP_RECORD_ROW) {
            int removeCount = objects.size() - MAX_SAVE_OP_RECORD_ROW;
            List<Object> removeIdList = objects.subList(0, removeCount);
            QFilter idF = new QFilter("id", QCP.in, removeIdList);
            DeleteServiceHelper.delete("im_wb_recent_op_record", idF.toArray());
        }
    }

    /**
     * Prepends newly saved bill numbers under the selected configuration's tree node and trims it
     * to 10 children. When the cached tree or that parent is missing, the whole tree is reloaded
     * instead.
     */
    private void addToHeadNode(Object[] saveData) {
        String nodeStr = this.getPageCache().get("recordTreeNodes");
        if (StringUtils.isBlank(nodeStr)) {
            loadRecentOpRecord();
            return;
        }
        List<TreeNode> nodes = new ArrayList<>(saveData.length);
        for (Object saveDatum : saveData) {
            final DynamicObject saveDy = (DynamicObject) saveDatum;
            String interfaceCfg = saveDy.getString("interfacecfg");
            String saveBillNo = saveDy.getString("billno");
            TreeNode treeNode = new TreeNode(interfaceCfg, saveBillNo, saveBillNo);
            nodes.add(treeNode);
        }
        List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(nodeStr, TreeNode.class);
        String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
        Optional<TreeNode> firstInterfaceCfg = treeNodeList.stream()
                .filter(p -> p.getId().equals(selectedInterfaceCfgId))
                .findFirst();
        if (!firstInterfaceCfg.isPresent()) {
            loadRecentOpRecord();
            return;
        }
        TreeNode treeNode = firstInterfaceCfg.get();
        // The parent is removed and appended again so the cached list holds the updated node.
        treeNodeList.removeIf(p -> p.getId().equals(selectedInterfaceCfgId));
        List<TreeNode> children = treeNode.getChildren();
        children.addAll(0, nodes);
        if (children.size() > MAX_SHOW_OP_RECORD_ROW) {
            treeNode.setChildren(children.subList(0, MAX_SHOW_OP_RECORD_ROW));
        }
        TreeView control = this.getControl("treeviewap");
        control.updateNode(treeNode);
        treeNodeList.add(treeNode);
        control.expand(selectedInterfaceCfgId);
        String treeNodeStr = SerializationUtils.toJsonString(treeNodeList);
        this.getPageCache().put("recordTreeNodes", treeNodeStr);
    }

    /**
     * Builds the recent-record tree: the current user's records for enabled configurations, newest
     * first, grouped by configuration and capped at 10 per group. Parents are ordered by the
     * user's saved tab order, with unknown configurations appended.
     */
    private void loadRecentOpRecord() {

        QFilter qFilter = new QFilter("creator", QCP.equals, UserServiceHelper.getCurrentUserId());
        qFilter.and("interfacecfg.enable", QCP.equals, '1');
        Map<String, Integer> orderMap = this.getUserInterfaceCfgOrderMap();
        Map<String, TreeNode> parentNodesMap = new HashMap<>(16);
        DataSet[] dataSets = QueryServiceHelper
                .queryDataSet("im_op_record_count", "im_wb_recent_op_record",
                        "id,billno,interfacecfg.id as interfacecfgid, interfacecfg.tasktype.name as taskname,createtime", qFilter.toArray(), "createtime desc")
                .splitByGroup(new String[]{"interfacecfgid"});
        if (dataSets == null || dataSets.length == 0) {
            return;
        }
        for (final DataSet dataSet : dataSets) {
            // Each limited DataSet is closed by try-with-resources after its rows are read.
            try (final DataSet limitDataSet = dataSet.limit(0, MAX_SHOW_OP_RECORD_ROW)) {
                for (final Row row : limitDataSet) {
                    final String interfaceCfgId = row.getString("interfacecfgid");
                    final String taskName = row.getString("taskname");
                    String billNo = row.getString("billno");
                    // Parent nodes use the configuration id with a blank parent id; children use
                    // the bill number as id and the configuration id as parent, which
                    // treeNodeClick relies on.
                    TreeNode pTreeNode = parentNodesMap.computeIfAbsent(interfaceCfgId, k -> new TreeNode("", interfaceCfgId, taskName));
                    pTreeNode.addChild(new TreeNode(interfaceCfgId, billNo, billNo));
                    orderMap.computeIfAbsent(interfaceCfgId, k -> orderMap.size());
                }
            }
        }
        List<String> orderInterfaceCfgIdList = parentNodesMap.keySet()
                .stream()
                .sorted(Comparator.comparingInt(orderMap::get)).collect(Collectors.toList());
        List<TreeNode> parentNodes = new ArrayList<>(16);
        for (String interfaceCfgId : orderInterfaceCfgIdList) {
            TreeNode treeNode = parentNodesMap.get(interfaceCfgId);
            parentNodes.add(treeNode);
        }
        TreeView control = this.getControl("treeviewap");
        control.addNodes(parentNodes);
        String nodeStr = SerializationUtils.toJsonString(parentNodes);
        this.getPageCache().put("recordTreeNodes", nodeStr);
    }


    /**
     * Deletes grid rows whose source bill number is one of the space-separated numbers; deletion
     * runs in init mode and the grid is refreshed once.
     */
    private void removeExistEntryRowByBillNo(String billNo) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        String[] splitBillNos = billNo.split(" ");
        Set<String> billNoSet = new HashSet<>(Arrays.asList(splitBillNos));
        Set<Integer> delRows = new HashSet<>(8);
        for (int i = 0; i < entryEntity.size(); i++) {
            final DynamicObject entry = entryEntity.get(i);
            String sourceBillNo = entry.getString("sourcebillno");
            if (StringUtils.isNotBlank(sourceBillNo) && billNoSet.contains(sourceBillNo)) {
                delRows.add(i);
            }
        }
        if (!delRows.isEmpty()) {
            int[] array = delRows.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().beginInit();
            this.getModel().deleteEntryRows(ENTRY_ENTITY, array);
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    private String getSearchVal() {
        Search searchAp = this.getView().getControl("searchap");
        return searchAp.getSearchKey();
    }

    /**
     * Moves updated bill numbers to the top under the selected configuration: children with the
     * same number are removed before the new nodes are prepended, so no number appears twice, then
     * the list is trimmed to 10. A missing cache or parent falls back to a full reload.
     */
    private void updateNode(List<DynamicObject> updateNodeData) {
        String nodeStr = this.getPageCache().get("recordTreeNodes");
        if (StringUtils.isBlank(nodeStr)) {
            loadRecentOpRecord();
            return;
        }
        List<TreeNode> nodes = new ArrayList<>(updateNodeData.size());
        Set<String> updateBillNoSet = new HashSet<>(updateNodeData.size());
        for (DynamicObject updateDatum : updateNodeData) {
            String interfaceCfg = updateDatum.getString("interfacecfg");
            String saveBillNo = updateDatum.getString("billno");
            TreeNode treeNode = new TreeNode(interfaceCfg, saveBillNo, saveBillNo);
            nodes.add(treeNode);
            updateBillNoSet.add(saveBillNo);
        }
        List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(nodeStr, TreeNode.class);
        String selectedInterfaceCfgId = this.getSelectedInterfaceCfgId();
        Optional<TreeNode> firstInterfaceCfg = treeNodeList.stream()
                .filter(p -> p.getId().equals(selectedInterfaceCfgId))
                .findFirst();
        if (!firstInterfaceCfg.isPresent()) {
            loadRecentOpRecord();
            return;
        }
        treeNodeList.removeIf(p -> p.getId().equals(selectedInterfaceCfgId));
        TreeNode treeNode = firstInterfaceCfg.get();
        List<TreeNode> children = treeNode.getChildren();
        children.removeIf(p -> updateBillNoSet.contains(p.getId()));
        children.addAll(0, nodes);
        if (children.size() > MAX_SHOW_OP_RECORD_ROW) {
            treeNode.setChildren(children.subList(0, MAX_SHOW_OP_RECORD_ROW));
        }
        TreeView control = this.getControl("treeviewap");
        control.updateNode(treeNode);
        treeNodeList.add(treeNode);
        control.expand(selectedInterfaceCfgId);
        String treeNodeStr = SerializationUtils.toJsonString(treeNodeList);
        this.getPageCache().put("recordTreeNodes", treeNodeStr);
    }
}
