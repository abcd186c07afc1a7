/*
 * Runs a four-tab wizard that switches lot and shelf-life management on for chosen material
 * inventory records, or off in "unopenlot" mode. Registered listeners send toolbar clicks, F7
 * lookups, hyperlinks, grid binding, tab selection and progress polls to private helpers. The page
 * cache carries the shared state: operateMode, a bill-check flag keyed by page id, the
 * modify-record id, and the background task's progress and result JSON. Steps run in tab order:
 * material choice, a querybill check, stock rows loaded from im_inv_realbalance (skipped when
 * un-enabling), then a MidwayOpenLotTask whose cached result fills the result grid.
 */
package kd.scmc.im.formplugin.midwaylot;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.midwaylot.MidWayMatInvInfoScopeHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayEntryRowSplitHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayModifyRecordHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayOpenLotTask;
import kd.scmc.im.business.helper.midwaylot.MidwayQtyConvertHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayShowParameterHelper;
import kd.scmc.im.entity.MidwayOpenLotBillCheckModel;
import kd.scmc.im.entity.MidwayOpenLotResultModel;
import kd.scmc.im.helper.MidwayF7FilterHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * @Description: 中途启用批号/保质期功能
 */
public class MidwayOpenLotPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener, ProgresssListener, TabSelectListener, EntryGridBindDataListener, ICloseCallBack {
    /**
     * Platform logger used for modify-record save failures and for the skip messages written by
     * loadRealBalAndFillEntry.
     */
    private static final Log logger = LogFactory.getLog(MidwayOpenLotPlugin.class);

    /**
     * 操作模式
     */
    private static final String MODE_OPENLOT = "openlot";
    /**
     * 操作模式
     */
    private static final String MODE_UNOPENLOT = "unopenlot";
    /**
     * 上一步
     */
    private static final String PREV_STEP = "prevstep";
    /**
     * 下一步
     */
    private static final String NEXT_STEP = "nextstep";
    /**
     * 取消
     */
    private static final String CANCEL = "cancel";
    /**
     * 完成
     */
    private static final String FINISH = "finish";
    /**
     * 批量填充
     */
    private static final String BATCH_FILL = "batchfill";
    /**
     * 实时库存调整前分录批量填充
     */
    private static final String REAL_BAL_BATCH_FILL = "realbalbatchfill";
    /**
     * 即时库存查询
     */
    private static final String QUERY_REAL_BAL = "queryrealbal";
    /**
     * 负库存查询
     */
    private static final String QUERY_NEGATIVE = "querynegative";
    /**
     * 拆分行
     */
    private static final String SPLIT_ROW = "splitrow";
    /**
     * 删除行
     */
    private static final String DELETE_ROW = "deleterow";
    /**
     * 拆分行回调标识
     */
    private static final String SPLIT_ROW_ACTION_ID = "midwayopenlot_splitrow_callback";

    /**
     * 物料tab key
     */
    private static final String TAB_MATERIAL = "tab_material";
    /**
     * 单据校验tab key
     */
    private static final String TAB_BILL_CHECK = "tab_billcheck";
    /**
     * 库存参数调整tab key
     */
    private static final String TAB_CHANGE = "tab_change";
    /**
     * 执行结果tab key
     */
    private static final String TAB_RESULT = "tab_result";

    private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(MidwayOpenLotPlugin.class);
    /**
     * tab cell keys 顺序
     */
    List<String> TAB_KEY_LIST = new ArrayList<String>() {
        {
            // The list order is the wizard order: tabChange moves by index plus or minus one, so
            // inserting or reordering a tab here changes which tab Next and Previous reach.
            add(TAB_MATERIAL);
            add(TAB_BILL_CHECK);
            add(TAB_CHANGE);
            add(TAB_RESULT);
        }
    };

    // 注册监听器
    @Override
    public void registerListener(EventObject e) {
        // Each grid, toolbar, progress bar and tab lookup is null-checked before a listener is
        // attached, while the two F7 fields below are cast and used directly, so materialinfo and
        // org must exist on the form.
        super.registerListener(e);
        // 物料分录绑定数据监听，用来控制行级字段的可编辑状态
        EntryGrid matEntryGrid = getView().getControl("materialentryentity");
        if (matEntryGrid != null) {
            matEntryGrid.addDataBindListener(this);
        }
        // 单据分录绑定单据编号点击事件
        EntryGrid entryGrid = getView().getControl("billentryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // 操作结果分录绑定操作结果点击事件
        EntryGrid operateEntryGrid = getView().getControl("operateentryentity");
        if (operateEntryGrid != null) {
            // packageData runs as rows of the result grid are packaged for display and removes the
            // operatecount hyperlink where the result is false or the count is not positive.
            operateEntryGrid.addPackageDataListener(this::packageData);
            operateEntryGrid.addHyperClickListener(this);
        }
        // 主工具栏绑定点击事件
        Toolbar toolbar = getView().getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        // 物料分录绑定点击事件
        Toolbar entryToolBar = getView().getControl("advcontoolbarap");
        if (entryToolBar != null) {
            entryToolBar.addItemClickListener(this);
        }
        // 实时库存调整前分录绑定点击事件
        Toolbar realBalToolBar = getView().getControl("advcontoolbarap2");
        if (realBalToolBar != null) {
            realBalToolBar.addItemClickListener(this);
        }
        // 负库存分录绑定点击事件
        Toolbar negativeToolBar = getView().getControl("advcontoolbarap3");
        if (negativeToolBar != null) {
            negativeToolBar.addItemClickListener(this);
        }

        // 物料库存信息基础资料字段过滤
        BasedataEdit materialCtl = (BasedataEdit) this.getControl("materialinfo");
        // Both lookups report to beforeF7Select, which picks the filter by the field name of the
        // event.
        materialCtl.addBeforeF7SelectListener(this);
        BasedataEdit orgCtl = (BasedataEdit) this.getControl("org");
        orgCtl.addBeforeF7SelectListener(this);

        // 进度条
        ProgressBar progressBar = getView().getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }

        // 标签页点击监听
        Tab tab = getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        // 页面按钮事件绑定
        this.addClickListeners(new String[]{BATCH_FILL, PREV_STEP, NEXT_STEP, CANCEL, FINISH});

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter row is found by number; only a found row whose enable is false blocks the
        // wizard, by showing an error and disabling Next. When no such row exists, setup continues
        // as if the feature were enabled.
        super.afterCreateNewData(e);
        // 检查中途启用批号/保质期参数是否维护
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingle("sbs_scmcapplevelparam", new QFilter[]{new QFilter("number", "=", "SCMC_MIDWAYOPENLOT")});
        if (null != scmParam && scmParam.getBoolean("enable") == false) {
            this.getView().showErrorNotification(ResManager.loadKDString("中途启用批号/保质期参数未开启，该功能不可用。", "MidwayOpenLotPlugin_20", "scmc-im-formplugin"));
            getView().setEnable(false, NEXT_STEP);
            return;
        }
        // The mode is cached because every later handler re-reads operateMode from the page cache;
        // any value other than "unopenlot", including none at all, is treated as the enabling mode
        // by the MODE_UNOPENLOT comparisons.
        String mode = (String) this.getView().getFormShowParameter().getCustomParam("midwayOpenLotMode");
        if (StringUtils.isNotEmpty(mode)) {
            // 操作模式：unopenlot为反启用批号/保质期
            this.getPageCache().put("operateMode", mode);
        }
        // Column visibility depends on the cached mode, so it must run after the put above;
        // init4LinkOpen also reads the mode when it builds its filter and fills rows.
        setMaterialEntryColumnVisible();
        this.getView().setVisible(true, new String[]{"materialentryentity"});

        init4LinkOpen();
    }


    // 点击事件
    @Override
    public void itemClick(ItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            // 上一步
            case PREV_STEP:
                // Previous first clears the data of the tab being left and then moves back; Next
                // moves only when nextStepCheck finds no errors on the current tab.
                beforePrevStep();
                tabChange(itemKey);
                break;
            // 下一步
            case NEXT_STEP:
                if (nextStepCheck()) {
                    tabChange(NEXT_STEP);
                }
                break;
            // 取消
            case CANCEL:
                cancelClick();
                break;
            // 完成
            case FINISH:
                this.getView().close();
                break;
            // 物料分录批量填充
            case BATCH_FILL:
                entryBatchFill("materialentryentity");
                break;
            // 实时库存调整前分录批量填充
            case REAL_BAL_BATCH_FILL:
                entryBatchFill("realbalentryentity");
                break;
            // 实时库存调整前分录拆分行
            case SPLIT_ROW:
                // Splitting is two-phase: the dialog opens here, and the rows are split later in
                // closedCallBack once the dialog returns its answer.
                splitRealBalEntry();
                break;
            // 实时库存调整前分录删除行
            case DELETE_ROW:
                deleteRealBalEntryRows();
                break;
            // 即时库存查询
            case QUERY_REAL_BAL:
                showRealBalReport("realbalentryentity", "realbalid", "realbalorg");
                break;
            // 负库存查询
            case QUERY_NEGATIVE:
                showRealBalReport("negativeentity", "negativeid", "negativeorg");
                break;
            default:
                break;
        }
    }

    // F7过滤事件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        switch (propName) {
            // 过滤物料
            case "materialinfo":
                beforeMaterialF7(evt);
                break;
            // 过滤组织
            case "org":
                beforeOrgF7(evt);
                break;
            default:
                break;
        }
    }


    /**
     * 转换配置：批号辅助单位数量相关字段
     */
    private static final MidwayQtyConvertHelper.QtyConvertConfig LOT_QTY_CFG = MidwayQtyConvertHelper.QtyConvertConfig.of("qty", "baseqty", "qty2nd", "realbalinvunit", "realbalbaseunit", "realbalunit2nd");

    /**
     * 是否正在转换数量
     */
    private boolean qtyChanging = false;


    // 字段值发生变更回调事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first ChangeData of the event is read, so the row index and values below come
        // from that entry alone.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        // 如果新旧值相等，则不处理
        if ((newValue != null && newValue.equals(oldValue) || (newValue == null && oldValue == null))) {
            return;
        }
        int rowIndex = changeSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            // 物料
            case "material":
                changeMaterial(newValue, rowIndex);
                break;
            // 物料库存信息
            case "materialinfo":
                // Copying the inventory info into material raises a material change, which
                // changeMaterial handles by clearing and refilling the row from that record.
                this.getModel().setValue("material", newValue, rowIndex);
                break;
            // 组织
            case "org":
                // A new organisation invalidates the chosen record, so both material fields are
                // reset; the material reset reaches changeMaterial with null, which only clears
                // the row.
                this.getModel().setValue("materialinfo", null, rowIndex);
                this.getModel().setValue("material", null, rowIndex);
                break;
            // 实时库存调整前分录调整后生产日期
            case "realbalproducedate":
                changeProduceDate((Date) newValue, rowIndex);
                break;
            // 实时库存调整前分录调整后到期日期
            case "realbalexpirydate":
                changeExpiryDate((Date) newValue, rowIndex);
                break;
            // 启用批号
            case "enablelot":
                changeEnableLot(newValue, rowIndex);
                break;
            // 启用保质期
            case "enableshelf":
                changeEnableShelf(newValue, rowIndex);
                break;
            // 计算方向
            case "caldirection":
                String calDirection = newValue == null ? "" : (String) newValue;
                // caldirection "4" empties and locks calculationforenddate; checkMaterialChoice
                // and materialEntryBatchFill also exempt that value from needing a calculation
                // method.
                if ("4".equals(calDirection)) {
                    // 计算方向为4时，「到期日计算方式」清空并不可编辑
                    this.getModel().setValue("calculationforenddate", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "calculationforenddate");
                } else {
                    this.getView().setEnable(true, rowIndex, "calculationforenddate");
                }
                break;
            // 到期日计算方式
            case "calculationforenddate":
                // 到期日计算方式为1时启用天数
                String calculationForEndDate = newValue == null ? "" : (String) newValue;
                // 是否启用保质期
                boolean enableShelf = (Boolean) this.getModel().getValue("enableshelf", rowIndex);
                // 原始启用保质期
                boolean ogEnableShelf = (Boolean) this.getModel().getValue("ogenableshelf", rowIndex);
                // daynumber is only touched on rows where shelf life is newly enabled (enableshelf
                // true, ogenableshelf false): method "1" seeds it with 1 and unlocks it, any other
                // method empties and locks it. Rows whose shelf life was already on are left as
                // they are.
                if (enableShelf && !ogEnableShelf && "1".equals(calculationForEndDate)) {
                    this.getModel().setValue("daynumber", 1, rowIndex);
                    this.getView().setEnable(true, rowIndex, "daynumber");
                } else if (enableShelf && !ogEnableShelf) {
                    this.getModel().setValue("daynumber", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "daynumber");
                }
                break;
            // 启用预警提前期
            case "enablewarnlead":
                Boolean enableWarnLead = (Boolean) newValue;
                // 是否启用保质期
                boolean enableShelfForWarn = (Boolean) this.getModel().getValue("enableshelf", rowIndex);
                // 原始启用保质期
                boolean ogEnableShelfForWarn = (Boolean) this.getModel().getValue("ogenableshelf", rowIndex);
                // Same rule for the warning lead time: on a row with shelf life newly enabled, a
                // ticked warning box unlocks warnleadtime and an unticked one empties and locks
                // it.
                if (enableShelfForWarn && !ogEnableShelfForWarn && Boolean.TRUE.equals(enableWarnLead)) {
                    this.getView().setEnable(true, rowIndex, "warnleadtime");
                } else if (enableShelfForWarn && !ogEnableShelfForWarn) {
                    this.getModel().setValue("warnleadtime", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "warnleadtime");
                }
                break;
            // 数量(qty)编辑后，自动换算出 基本数量(baseqty)、辅助单位数量(qty2nd)
            case "qty":
                // qtyChanging guards re-entry: the helper writes the other quantity fields of the
                // row, and any propertyChanged raised while it runs stops here instead of
                // converting back. The finally block clears the flag even if conversion throws, so
                // later edits still convert.
                if (qtyChanging) {
                    break;
                }
                DynamicObject matForQty = (DynamicObject) this.getModel().getValue("realbalmaterial", rowIndex);
                DynamicObject unitForQty = (DynamicObject) this.getModel().getValue("realbalinvunit", rowIndex);
                // Conversion from qty needs both the stock material and its inventory unit; with
                // either missing the typed value stays and nothing else is recalculated.
                if (matForQty == null || unitForQty == null) {
                    break;
                }
                qtyChanging = true;
                try {
                    MidwayQtyConvertHelper.changeChgBaseQtyAnd2ndQty(this.getView(), rowIndex, changeSet[0], matForQty, LOT_QTY_CFG);
                } finally {
                    qtyChanging = false;
                }
                break;
            // 基本数量(baseqty)编辑后，自动换算出 数量(qty)、辅助单位数量(qty2nd)
            case "baseqty":
                if (qtyChanging) {
                    break;
                }
                DynamicObject matForBase = (DynamicObject) this.getModel().getValue("realbalmaterial", rowIndex);
                // Base-quantity edits only require the material here; unlike the qty and qty2nd
                // cases no unit is checked before the helper converts.
                if (matForBase == null) {
                    break;
                }
                qtyChanging = true;
                try {
                    MidwayQtyConvertHelper.changeChgQtyAnd2ndQty(this.getView(), rowIndex, changeSet[0], matForBase, LOT_QTY_CFG);
                } finally {
                    qtyChanging = false;
                }
                break;
            // 辅助单位数量(qty2nd)编辑后，自动换算出 基本数量(baseqty)、数量(qty)
            case "qty2nd":
                if (qtyChanging) {
                    break;
                }
                DynamicObject matFor2nd = (DynamicObject) this.getModel().getValue("realbalmaterial", rowIndex);
                DynamicObject unit2ndFor2nd = (DynamicObject) this.getModel().getValue("realbalunit2nd", rowIndex);
                // Converting from the second-unit quantity requires realbalunit2nd; on a row
                // without a second unit the edit stays unconverted.
                if (matFor2nd == null || unit2ndFor2nd == null) {
                    break;
                }
                qtyChanging = true;
                try {
                    MidwayQtyConvertHelper.changeChgBaseQtyAndQty(this.getView(), rowIndex, changeSet[0], matFor2nd, LOT_QTY_CFG);
                } finally {
                    qtyChanging = false;
                }
                break;
            default:
                break;
        }

    }


    // 分录数据源绑定事件
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Rows without an entity type are skipped, and only material-entry rows have their cell
        // editability recomputed, so lock states follow each row's stored flags every time rows
        // are bound.
        List<RowDataEntity> entities = e.getRows();
        for (RowDataEntity rowDataEntity : entities) {
            if (rowDataEntity.getDataEntity() == null || rowDataEntity.getDataEntity().getDataEntityType() == null) {
                continue;
            }
            if ("materialentryentity".equals(rowDataEntity.getDataEntity().getDataEntityType().getName())) {
                setMaterialEntryEnable(rowDataEntity);
            }
        }
    }

    // 处理afterDoOperation事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // Only a successful querybill operation is handled; a failed or missing result leaves the
        // previous check grids and the bill-check flag as they were.
        if (args.getOperateKey().equals("querybill")) {
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            // 单据检查
            this.afterQueryBill(operationResult);
        }
    }

    // 超链接点击事件
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 获取点击的超链接的字段
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            // 单据编号
            case "billno":
                BillShowParameter formShowParameter = new BillShowParameter();
                // The bill entity's number is used as the form id and billid as the primary key,
                // opening the checked bill in a new main tab; a row without billentity does
                // nothing.
                DynamicObject billEntity = (DynamicObject) this.getModel().getValue("billentity", evt.getRowIndex());
                if (billEntity == null) {
                    return;
                }
                formShowParameter.setFormId(billEntity.getString("number"));
                formShowParameter.setPkId(this.getModel().getValue("billid", evt.getRowIndex()));
                // 设置页面在新标签页中显示
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(formShowParameter);
                break;
            // 操作结果
            case "operatecount":
                operateEntryResultHyperLink(evt);
                break;
            default:
                break;
        }
    }

    // 后台任务进度条返回
    @Override
    public void onProgress(ProgressEvent arg) {
        // Progress comes from the page cache, defaulting to 0 when the key is empty; each poll
        // reports whatever number is cached at that moment.
        int progress = 0;
        String cacheProgress = this.getPageCache().get("progress_midwayopenlot");
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        arg.setProgress(progress);
        String progressText = MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode")) ? ResManager.loadKDString("中途反启用批号/保质期处理中...", "MidwayOpenLotPlugin_36", "scmc-im-formplugin") : ResManager.loadKDString("中途启用批号/保质期处理中...", "MidwayOpenLotPlugin_12", "scmc-im-formplugin");
        arg.setText(progressText);
        // 进度==100，停止进度显示，执行结果区域可见
        if (progress >= 100) {
            ProgressBar bar = getControl("progressbarap");
            bar.stop();
            this.getView().setVisible(true, new String[]{"resultflex"});
            this.getView().setVisible(false, new String[]{"progressflex"});
            // 填充操作结果
            this.fillOperateEntry();
        }
    }

    // 二次确认 事件
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only the confirm raised by cancelClick, with callback id CANCEL, is handled, and only a
        // Yes answer closes the page.
        if (CANCEL.equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // 关闭当前页面
                this.getView().close();
            }
        }
    }


    /**
     * 关闭回调：处理拆分行弹窗返回结果
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Closed callbacks from other dialogs are ignored by action id. The split dialog must
        // return a map holding both rowcount and createtype; if the map or either key is missing,
        // nothing is split.
        if (!SPLIT_ROW_ACTION_ID.equals(actionId)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            return;
        }
        Object rowCountObj = returnData.get("rowcount");
        Object createTypeObj = returnData.get("createtype");
        if (rowCountObj == null || createTypeObj == null) {
            return;
        }
        // rowcount is read through Number so any numeric type returned by the dialog works;
        // createtype is passed on as its string form.
        int rowCount = ((Number) rowCountObj).intValue();
        String createType = createTypeObj.toString();
        doSplitRow(rowCount, createType);
    }


    // 分页标签页选中事件
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // Selecting the stock tab reapplies row lock states from the four stored flags of each
        // stock row.
        if (TAB_CHANGE.equals(tabKey)) {
            // 切换到库存调整时刷新分录批号、日期字段的可编辑状态
            refreshAllRealBalEntryEnable();
        } else if (TAB_BILL_CHECK.equals(tabKey)) {
            String pageCacheBillCheck = this.getPageCache().get("pc_billcheck" + this.getView().getPageId());
            // Entering bill check with no flag, or with "false", clicks the querybill button so
            // the check runs and afterQueryBill fills both grids and stores "true"; beforePrevStep
            // removes the flag, so coming back re-runs the check.
            if (StringUtils.isEmpty(pageCacheBillCheck) || Boolean.FALSE.toString().equalsIgnoreCase(pageCacheBillCheck)) {
                // 防御未触发检查，自动触发一次
                Button btn = (Button) this.getView().getControl("querybill");
                btn.click();
            }
        }
    }

    /**
     * 过滤物料
     *
     * @param evt
     */
    private void beforeMaterialF7(BeforeF7SelectEvent evt) {
        // 获取当前行的库存组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org", evt.getRow());
        // 物料分录集合
        DynamicObjectCollection entry = this.getModel().getEntryEntity("materialentryentity");
        // 不能选择已经录入到分录的物料
        Set<Long> matIds = entry.stream().filter(item -> item.getDynamicObject("materialinfo") != null).map(item -> item.getDynamicObject("material").getLong("id")).collect(Collectors.toSet());
        QFilter filter;
        // Unopen mode lists records with lot or shelf life switched on, something there to turn
        // off; the enabling mode lists records with at least one of the two still off.
        if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
            filter = new QFilter("enablelot", "=", true).or("enableshelflifemgr", "=", true);
        } else {
            filter = new QFilter("enablelot", "=", false).or("enableshelflifemgr", "=", false);
        }
        // 物料库存信息主键等于物料主数据
        filter.and(new QFilter("id", "=", "mbdmasterid", true));
        // 含有组织
        if (org != null) {
            filter.and("createorg", "=", org.getLong("id"));
        }
        // 不能选择已经录入到分录的物料
        if (CollectionUtils.isNotEmpty(matIds)) {
            filter.and("id", "not in", matIds);
        }
        // 设置列表显示参数
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Approved-only display and org isolation are switched off, so the list is governed by
        // this filter and the permission-org filter added next.
        listShowParameter.setShowApproved(false);
        listShowParameter.setIsolationOrg(false);
        // 物料库存信息按当前应用的用户权限组织过滤
        QFilter permOrgFilter = MidwayF7FilterHelper.buildPermOrgFilter(this.getView().getFormShowParameter().getAppId(), "bd_materialinventoryinfo", "createorg");
        // A null permission filter means no extra org restriction is added.
        if (permOrgFilter != null) {
            filter.and(permOrgFilter);
        }
        evt.getCustomQFilters().add(filter);
    }


    /**
     * 过滤组织
     *
     * @param evt
     */
    private void beforeOrgF7(BeforeF7SelectEvent evt) {
        // 按当前应用的用户权限组织过滤
        QFilter permOrgFilter = MidwayF7FilterHelper.buildPermOrgFilter(this.getView().getFormShowParameter().getAppId(), "bd_materialinventoryinfo", "id");
        // The same permission helper is keyed on the org's own id here, limiting the org lookup to
        // orgs the user may use in this app; null adds no restriction.
        if (permOrgFilter != null) {
            evt.getCustomQFilters().add(permOrgFilter);
        }
    }

    /**
     * 物料发生变化
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeMaterial(Object newValue, int rowIndex) {
        // Clearing runs for both a new material and a null one, so a replaced or removed material
        // never keeps flags from the previous pick. Unopen mode has only the two un-enable flags
        // to clear; the enabling mode clears the whole lot and shelf-life setup.
        List<String> clearFieldList = new ArrayList<>(20);
        if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
            clearFieldList.add("unenablelot");
            clearFieldList.add("unenableshelf");
        } else {
            // 清空启用批号信息
            clearFieldList.add("enablelot");
            clearFieldList.add("lotcoderule");
            // 清空启用保质期信息
            clearFieldList.add("enableshelf");
            clearFieldList.add("shelflifeunit");
            clearFieldList.add("shelflife");
            clearFieldList.add("caldirection");
            clearFieldList.add("calculationforenddate");
            clearFieldList.add("daynumber");
            clearFieldList.add("leadtimeunit");
            clearFieldList.add("dateofoverdueforin");
            clearFieldList.add("dateofoverdueforout");
            clearFieldList.add("enablewarnlead");
            clearFieldList.add("warnleadtime");
        }
        // 原始启用批号清空
        clearFieldList.add("ogenablelot");
        // 原始启用保质期清空
        clearFieldList.add("ogenableshelf");
        // 清空处理
        this.clearFields(rowIndex, clearFieldList);
        // 如果选择了物料，将物料库存信息赋值给分录
        if (newValue == null) {
            return;
        }
        DynamicObject matInv = (DynamicObject) newValue;
        // 原始值
        boolean ogEnableLot = matInv.getBoolean("enablelot");
        boolean ogEnableShelf = matInv.getBoolean("enableshelflifemgr");
        // The row is written in init mode and refreshed with updateView afterwards; outside init
        // mode the org write would pass through propertyChanged, whose org case nulls materialinfo
        // and material again.
        this.getModel().beginInit();
        this.getModel().setValue("materialinfo", matInv, rowIndex);
        this.getModel().setValue("org", matInv.getDynamicObject("createorg"), rowIndex);
        // 原始启用批号
        this.getModel().setValue("ogenablelot", matInv.getBoolean("enablelot"), rowIndex);
        // 原始启用保质期
        this.getModel().setValue("ogenableshelf", matInv.getBoolean("enableshelflifemgr"), rowIndex);

        if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
            // In unopen mode the un-enable boxes start at the original flags and are locked here;
            // setMaterialEntryEnable unlocks a box on rebinding where its original flag is true.
            this.getModel().setValue("unenablelot", ogEnableLot, rowIndex);
            this.getModel().setValue("unenableshelf", ogEnableShelf, rowIndex);
            this.getView().setEnable(false, rowIndex, "unenablelot", "unenableshelf");
        } else {
            // The enabling mode copies the current lot and shelf-life setup of the record, so the
            // user edits from the stored values.
            this.getModel().setValue("enablelot", matInv.getBoolean("enablelot"), rowIndex);
            this.getModel().setValue("lotcoderule", matInv.getDynamicObject("lotcoderule"), rowIndex);
            this.getModel().setValue("enableshelf", matInv.getBoolean("enableshelflifemgr"), rowIndex);
            this.getModel().setValue("shelflifeunit", matInv.getString("shelflifeunit"), rowIndex);
            this.getModel().setValue("shelflife", matInv.getInt("shelflife"), rowIndex);
            this.getModel().setValue("caldirection", matInv.getString("caldirection"), rowIndex);
            this.getModel().setValue("calculationforenddate", matInv.getString("calculationforenddate"), rowIndex);
            this.getModel().setValue("daynumber", matInv.getInt("daynumber"), rowIndex);
            this.getModel().setValue("leadtimeunit", matInv.getString("leadtimeunit"), rowIndex);
            this.getModel().setValue("dateofoverdueforin", matInv.getInt("dateofoverdueforin"), rowIndex);
            this.getModel().setValue("dateofoverdueforout", matInv.getInt("dateofoverdueforout"), rowIndex);
            this.getModel().setValue("enablewarnlead", matInv.getBoolean("enablewarnlead"), rowIndex);
            this.getModel().setValue("warnleadtime", matInv.getInt("warnleadtime"), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("materialentryentity", rowIndex);
    }


    /**
     * 物料分录字段清空
     *
     * @param rowIndex
     * @param clearFieldList
     */
    private void clearFields(int rowIndex, List<String> clearFieldList) {
        if (CollectionUtils.isEmpty(clearFieldList)) {
            return;
        }
        for (String fieldKey : clearFieldList) {
            this.getModel().setValue(fieldKey, null, rowIndex);
        }
    }

    /**
     * 分录批量填充
     *
     * @param entryKey
     */
    private void entryBatchFill(String entryKey) {
        // The grid's focused column decides what is filled, and its property is looked up in the
        // form's main entity type to check that it allows multi-fill.
        EntryGrid entryGrid = getView().getControl(entryKey);
        // 获取选择的字段的标识
        String selKey = entryGrid.getEntryState().getFocusField();
        String name = this.getModel().getDataEntityType().getName();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(name);
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        IDataEntityProperty property = allFields.get(selKey);
        int currentRow = this.getModel().getEntryCurrentRowIndex(entryKey);
        // -1 means no current row, and a null or "0" focus key means no cell is focused; either
        // case shows a tip and fills nothing.
        if (currentRow == -1 || selKey == null || "0".equals(selKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单元格。", "MidwayOpenLotPlugin_0", "scmc-im-formplugin"));
            return;
        }
        if (!(property instanceof IFieldHandle) || !((IFieldHandle) property).isMultiFillable()) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "MidwayOpenLotPlugin_1", "scmc-im-formplugin"));
            return;
        }
        // 从当前行下面开始填充
        Object selValue = this.getModel().getValue(selKey, currentRow);
        switch (entryKey) {
            // 物料分录
            case "materialentryentity":
                materialEntryBatchFill(selKey, currentRow, selValue);
                break;
            // 实时库存调整前分录
            case "realbalentryentity":
                realBalEntryBatchFill(selKey, currentRow, selValue);
                break;
            default:
                break;
        }

    }

    /**
     * 物料分录批量填充
     *
     * @param selKey
     * @param currentRow
     * @param selValue
     */
    private void materialEntryBatchFill(String selKey, int currentRow, Object selValue) {
        // 物料列表
        int rowCount = this.getModel().getEntryRowCount("materialentryentity");
        // Example: focus on daynumber holding 5 on row 0 of four rows. Rows 1 to 3 are checked; a
        // row with enableshelf true, ogenableshelf false, method "1" and daynumber 0 becomes 5,
        // while a row already holding 3 or using method "2" keeps its value.
        for (int i = currentRow + 1; i < rowCount; i++) {
            boolean canFill = true;
            // In unopen mode the two un-enable boxes are never batch-filled; any other focused key
            // may fill.
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                if ("unenablelot".equals(selKey) || "unenableshelf".equals(selKey)) {
                    canFill = false;
                }
            } else {
                // 尝试填写
                Boolean enableLot = (Boolean) this.getModel().getValue("enablelot", i);
                Boolean ogEnableLot = (Boolean) this.getModel().getValue("ogenablelot", i);
                Boolean enableShelf = (Boolean) this.getModel().getValue("enableshelf", i);
                Boolean ogEnableShelf = (Boolean) this.getModel().getValue("ogenableshelf", i);
                switch (selKey) {
                    case "enablelot":
                        // 仅未启用批号的行可填充
                        canFill = !enableLot;
                        break;
                    case "lotcoderule":
                        // 启用批号且原始未启用批号时可填充
                        canFill = enableLot && !ogEnableLot;
                        break;
                    case "enableshelf":
                        // 仅未启用保质期的行可填充
                        canFill = !enableShelf;
                        break;
                    case "shelflifeunit":
                    case "shelflife":
                    case "caldirection":
                        // 启用保质期且原始未启用保质期时可填充
                        canFill = enableShelf && !ogEnableShelf;
                        break;
                    case "calculationforenddate":
                        // 计算方向非空且不为4时可填充
                        String calEndData = (String) this.getModel().getValue("caldirection", i);
                        boolean canFillCalDir = StringUtils.isNotEmpty(calEndData) && !"4".equals(calEndData);
                        canFill = enableShelf && !ogEnableShelf && canFillCalDir;
                        break;
                    case "daynumber":
                        // 到期日计算方式为1时可填充
                        String calculationForEndDate = (String) this.getModel().getValue("calculationforenddate", i);
                        canFill = enableShelf && !ogEnableShelf && "1".equals(calculationForEndDate);
                        break;
                    case "leadtimeunit":
                        // 启用保质期且原始未启用保质期，且填充值非空时可填充
                        canFill = enableShelf && !ogEnableShelf && selValue != null;
                        break;
                    case "dateofoverdueforin":
                    case "dateofoverdueforout":
                    case "enablewarnlead":
                        //启用保质期可编辑时（根据原始启用保质期决定）可填充。
                        canFill = enableShelf && !ogEnableShelf;
                        break;
                    case "warnleadtime":
                        //启用保质期可编辑时（根据原始启用保质期决定）可填充。
                        //启用预警提前期可编辑时（根据启用预警提前期决定）可填充。
                        Boolean enableWarnLead = (Boolean) this.getModel().getValue("enablewarnlead", i);
                        canFill = enableShelf && !ogEnableShelf && Boolean.TRUE.equals(enableWarnLead);
                        break;
                    default:
                        break;
                }
            }

            // 结果为true时，判断值是否已经填写了（存在值时不填充）
            if (canFill) {
                Object currentValue = this.getModel().getValue(selKey, i);
                // 判读值是否为空 或者为 0 或者为 false
                boolean isEmpty = currentValue == null || (currentValue instanceof String && StringUtils.isEmpty((String) currentValue)) || (currentValue instanceof Boolean && !(Boolean) currentValue) || (currentValue instanceof Number && ((Number) currentValue).intValue() == 0);
                if (isEmpty) {
                    this.getModel().setValue(selKey, selValue, i);
                }
            }
        }
    }

    /**
     * 实时库存调整前分录批量填充
     *
     * @param selKey
     * @param currentRow
     * @param selValue
     */
    private void realBalEntryBatchFill(String selKey, int currentRow, Object selValue) {
        // 实时库存调整前分录列表
        int rowCount = this.getModel().getEntryRowCount("realbalentryentity");
        for (int i = currentRow + 1; i < rowCount; i++) {
            boolean canFill = true;
            // Lot fills only rows where lot management is newly enabled, and the two dates only
            // rows where shelf life is newly enabled; any other focused column fills every row
            // below.
            if ("realballot".equals(selKey)) {
                //启用批号且原始未启用批号时可填充。
                canFill = (Boolean) this.getModel().getValue("realbalenablelot", i) && !(Boolean) this.getModel().getValue("realbalogenablelot", i);
            } else if ("realbalexpirydate".equals(selKey) || "realbalproducedate".equals(selKey)) {
                //启用保质期且原始未启用保质期时可填充。
                canFill = (Boolean) this.getModel().getValue("realbalenableshelf", i) && !(Boolean) this.getModel().getValue("realbalogenableshelf", i);
            }
            // 结果为true时，判断值是否已经填写了（存在值时不填充）
            if (canFill) {
                Object existValue = this.getModel().getValue(selKey, i);
                // 判读值是否为空
                if (existValue == null || (existValue instanceof String && ((String) existValue).isEmpty())) {
                    this.getModel().setValue(selKey, selValue, i);
                }
            }
        }
    }


    /**
     * 删除实时库存调整前分录行
     * <p>
     * 规则：原始行不允许删除，只允许删除新建行（基本数量为0的行）
     */
    private void deleteRealBalEntryRows() {
        String entryKey = "realbalentryentity";
        EntryGrid grid = this.getView().getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "MidwayOpenLotPlugin_38", "scmc-im-formplugin"));
            return;
        }
        IDataModel model = this.getModel();
        List<Integer> originalRows = new ArrayList<>();
        List<Integer> deletableRows = new ArrayList<>();
        // A zero or missing realbalbaseqty marks a row added by splitting, because rows loaded
        // from stock come only from records whose baseqty is above 0.
        for (int rowIndex : selectRows) {
            // 基本数量为0的行为新建行，可以删除
            Object baseQty = model.getValue("realbalbaseqty", rowIndex);
            if (baseQty == null || getBigDecimal(baseQty).compareTo(BigDecimal.ZERO) == 0) {
                deletableRows.add(rowIndex);
            } else {
                originalRows.add(rowIndex);
            }
        }
        // A single original row in the selection blocks the whole deletion; none of the selected
        // rows is removed.
        if (!originalRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的行包含原始行，原始行不允许删除。", "MidwayOpenLotPlugin_39", "scmc-im-formplugin"));
            return;
        }
        if (deletableRows.isEmpty()) {
            return;
        }
        model.beginInit();
        // 倒序删除，避免索引变化
        deletableRows.sort((a, b) -> b - a);
        for (int rowIndex : deletableRows) {
            model.deleteEntryRow(entryKey, rowIndex);
        }
        model.endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * 实时库存调整前分录：弹出拆分行弹窗
     * <p>
     * 调用 MidwayEntryRowSplitHelper.showSplitRowDialog 完成弹窗展示；
     * 弹窗关闭后通过 closedCallBack 回调 doSplitRow 执行实际拆分逻辑。
     */
    private void splitRealBalEntry() {
        MidwayEntryRowSplitHelper.showSplitRowDialog(this.getView(), this, "realbalentryentity", "realbalmaterial", SPLIT_ROW_ACTION_ID);
    }

    /**
     * 实际执行拆分行（弹窗确认后由 closedCallBack 回调）
     * <p>
     * 委托给 MidwayEntryRowSplitHelper.doSplitRow 通用方法完成。
     *
     * @param rowCount 拆分份数
     * @param addType  拆分类型
     */
    private void doSplitRow(int rowCount, String addType) {
        // The config names the editable quantity fields, the loaded snapshot quantity fields and
        // the id pair that ties split rows to their source record; checkRealBalEntry builds the
        // same config so splitting and validation group rows alike.
        MidwayEntryRowSplitHelper.SplitConfig config = MidwayEntryRowSplitHelper.SplitConfig.of("realbalentryentity")
                .chgQty("qty", "baseqty", "qty2nd")
                .realBalQty("realbalqty", "realbalbaseqty", "realbalqty2nd")
                .realBalId("realbalid", "realbalmaterial");
        MidwayEntryRowSplitHelper.doSplitRow(this.getView(), config, rowCount, addType);
        // 拆分完成后重新设置批号、日期字段的可编辑状态
        refreshAllRealBalEntryEnable();
    }

    /**
     * tab标签切换
     *
     * @param opKey
     */
    private void tabChange(String opKey) {
        Tab tab = this.getView().getControl("tabap");
        // 当前选中的tabKey
        String currTabKey = tab.getCurrentTab();
        String futureTabKey = currTabKey;
        // isUnopen drives both the skipping of the stock tab and the direct start of the task from
        // bill check.
        boolean isUnopen = MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"));
        if (PREV_STEP.equals(opKey)) {
            // 根据tab key顺序取上一个
            futureTabKey = TAB_KEY_LIST.get(TAB_KEY_LIST.indexOf(currTabKey) - 1);
            // 中途反启用批号/保质期：跳过库存参数调整Tab
            if (isUnopen && TAB_CHANGE.equalsIgnoreCase(futureTabKey)) {
                futureTabKey = TAB_BILL_CHECK;
            }
        } else {
            // In unopen mode Next from tab_billcheck would reach tab_change and is redirected to
            // tab_result, which also starts the background task below.
            futureTabKey = TAB_KEY_LIST.get(TAB_KEY_LIST.indexOf(currTabKey) + 1);
            // 中途反启用批号/保质期：跳过库存参数调整Tab
            if (isUnopen && TAB_CHANGE.equalsIgnoreCase(futureTabKey)) {
                futureTabKey = TAB_RESULT;
            }
        }
        tab.activeTab(futureTabKey);
        this.getView().updateView("tabap");
        // Next is hidden on the result tab and Previous on the material tab, so index arithmetic
        // on TAB_KEY_LIST is only reached from tabs that have a neighbour in that direction.
        if (TAB_RESULT.equalsIgnoreCase(futureTabKey)) {
            // 执行结果面板，不显示下一步
            this.getView().setVisible(false, NEXT_STEP);
        } else {
            this.getView().setVisible(true, NEXT_STEP);
        }
        // 第一个tab不显示上一步
        if (TAB_MATERIAL.equalsIgnoreCase(futureTabKey)) {
            this.getView().setVisible(false, PREV_STEP);
        } else {
            this.getView().setVisible(true, PREV_STEP);
        }
        // 如果从单据校验切换到实时库存调整前，  则需要获取即时库存数据并填入分录
        if (TAB_CHANGE.equalsIgnoreCase(futureTabKey) && TAB_BILL_CHECK.equalsIgnoreCase(currTabKey)) {
            // 记录中途修改基础数据日志
            saveMidwayModifyRecord();
            // 获取即时库存数据并填入分录
            loadRealBalAndFillEntry();
        }
        // 进入执行结果面板，启动后台处理
        if (TAB_RESULT.equalsIgnoreCase(futureTabKey) && (TAB_CHANGE.equalsIgnoreCase(currTabKey) || (isUnopen && TAB_BILL_CHECK.equalsIgnoreCase(currTabKey)))) {
            // The task starts only when the result tab is reached from the stock tab, or directly
            // from bill check in unopen mode.
            this.startProgress();
        }
    }

    /**
     * 上一步前，清除数据
     */
    private void beforePrevStep() {
        // Leaving bill check backwards empties both check grids and removes the check flag, so the
        // next visit re-runs querybill through tabSelected; leaving the stock tab backwards drops
        // its rows, which reload on the next forward move.
        Tab tab = this.getView().getControl("tabap");
        // 当前选中的tabKey
        String currTabKey = tab.getCurrentTab();
        switch (currTabKey) {
            case TAB_BILL_CHECK:
                this.getModel().deleteEntryData("billentryentity");
                this.getModel().deleteEntryData("negativeentity");
                this.getPageCache().remove("pc_billcheck" + this.getView().getPageId());
                break;
            case TAB_CHANGE:
                this.getModel().deleteEntryData("realbalentryentity");
                break;
            default:
                break;
        }
    }


    /**
     * 下一步检查
     *
     * @return boolean
     */
    private boolean nextStepCheck() {
        Tab tab = this.getView().getControl("tabap");
        // 当前选中的tabKey
        String currTabKey = tab.getCurrentTab();
        // 校验异常消息
        List<String> errMessages = new ArrayList<>();
        // Only the first three tabs have checks; any other tab yields an empty list and passes.
        // All messages appear together, one per line, and Next proceeds only when there are none.
        switch (currTabKey) {
            case TAB_MATERIAL:
                errMessages = checkMaterialChoice();
                break;
            case TAB_BILL_CHECK:
                errMessages = checkBillEntry();
                break;
            case TAB_CHANGE:
                errMessages = checkRealBalEntry();
                break;
            default:
                break;
        }
        if (CollectionUtils.isNotEmpty(errMessages)) {
            this.getView().showMessage("", String.join("\n", errMessages), MessageTypes.Default);
        }
        return errMessages.size() <= 0;
    }


    /**
     * 校验物料明细是否已选物料，有则校验明细数据
     *
     * @return 校验异常消息列表
     */
    private List<String> checkMaterialChoice() {
        // Rows with no data are dropped first so they neither count toward the limit nor raise row
        // errors.
        List<String> errMessages = new ArrayList<>();
        // 删除空行
        this.getModel().clearNoDataRow();
        // 物料明细
        DynamicObjectCollection entry = this.getModel().getEntryEntity("materialentryentity");
        // 未选择
        if (CollectionUtils.isEmpty(entry)) {
            errMessages.add(ResManager.loadKDString("请至少选择一条物料。", "MidwayOpenLotPlugin_2", "scmc-im-formplugin"));
        }
        // More than 50 rows returns at once with only the limit message; for example 51 rows give
        // one error and no row checks.
        final int materialMax = 50;
        // 超过50个
        if (entry.size() > materialMax) {
            errMessages.add(String.format(ResManager.loadKDString("物料总数不能超过%1$s个。", "MidwayOpenLotPlugin_22", "scmc-im-formplugin"), materialMax));
            return errMessages;
        }
        // 校验所有分录
        for (DynamicObject entryRow : entry) {
            // 校验物料是否已经设置库存信息
            if (entryRow.getDynamicObject("materialinfo") == null) {
                errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，物料库存信息不能为空。", "MidwayOpenLotPlugin_44", "scmc-im-formplugin"), entryRow.getInt("seq")));
            }
            // 校验组织是否存在
            if (entryRow.getDynamicObject("org") == null) {
                errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，库存组织不能为空。", "MidwayOpenLotPlugin_5", "scmc-im-formplugin"), entryRow.getInt("seq")));
            }
            // 反启用批号/保质期时的校验
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                boolean unEnableLot = entryRow.getBoolean("unenablelot");
                boolean unEnableShelf = entryRow.getBoolean("unenableshelf");
                boolean ogEnableLot = entryRow.getBoolean("ogenablelot");
                boolean ogEnableShelf = entryRow.getBoolean("ogenableshelf");
                if (unEnableLot && !ogEnableLot) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，原未启用批号，不允许反启用批号。", "MidwayOpenLotPlugin_45", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
                if (unEnableShelf && !ogEnableShelf) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，原未启用保质期管理，不允许反启用保质期管理。", "MidwayOpenLotPlugin_46", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
                if (!unEnableLot && !unEnableShelf) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，反启用批号或反启用保质期管理至少勾选一项。", "MidwayOpenLotPlugin_47", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
                continue;
            }
            // 启用批号/启用保质期至少变更一项
            boolean enableLotChange = entryRow.getBoolean("enablelot") != entryRow.getBoolean("ogenablelot");
            boolean enableShelfChange = entryRow.getBoolean("enableshelf") != entryRow.getBoolean("ogenableshelf");
            if (enableShelfChange) {
                // 保质期单位
                if (StringUtils.isEmpty(entryRow.getString("shelflifeunit"))) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，启用保质期管理，请录入“保质期单位”。", "MidwayOpenLotPlugin_30", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
                if (entryRow.getInt("shelflife") == 0) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，启用保质期管理，“保质期”应大于0。", "MidwayOpenLotPlugin_31", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
                // 计算方向
                if (StringUtils.isEmpty(entryRow.getString("caldirection"))) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，启用保质期管理，请录入“计算方向”。", "MidwayOpenLotPlugin_32", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
                // 到期日计算方式
                if (StringUtils.isEmpty(entryRow.getString("calculationforenddate"))) {
                    String calDirection = entryRow.getString("caldirection");
                    // 计算方向不为4时必须录入
                    if (!"4".equals(calDirection)) {
                        errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，启用保质期管理，请录入“到期日计算方式”。", "MidwayOpenLotPlugin_33", "scmc-im-formplugin"), entryRow.getInt("seq")));
                    }
                }
                // 提前期单位
                if (StringUtils.isEmpty(entryRow.getString("leadtimeunit"))) {
                    errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，启用了保质期管理，请填写“提前期单位”。", "MidwayOpenLotPlugin_35", "scmc-im-formplugin"), entryRow.getInt("seq")));
                }
            }

            if (!enableLotChange && !enableShelfChange) {
                errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，启用批号或启用保质期管理至少启用一项。", "MidwayOpenLotPlugin_3", "scmc-im-formplugin"), entryRow.getInt("seq")));
            }
        }
        return errMessages;
    }

    /**
     * 校验单据分录是否存在异常数据
     *
     * @return 校验异常消息列表
     */
    private List<String> checkBillEntry() {
        List<String> errMessages = new ArrayList<>();
        // The flag is written only by afterQueryBill and removed by beforePrevStep, so a missing
        // or "false" value both mean the check has not run on this visit. With the flag set, any
        // row left in either grid blocks the step, e.g. zero bills and one negative-stock row
        // still fails.
        String pageCacheBillCheck = this.getPageCache().get("pc_billcheck" + this.getView().getPageId());
        // 单据检查检查
        if (StringUtils.isEmpty(pageCacheBillCheck)) {
            errMessages.add(ResManager.loadKDString("请先进行单据检查。", "MidwayOpenLotPlugin_6", "scmc-im-formplugin"));
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(pageCacheBillCheck)) {
            errMessages.add(ResManager.loadKDString("请先进行单据检查。", "MidwayOpenLotPlugin_6", "scmc-im-formplugin"));
        } else {
            int billCheckEntryCount = this.getModel().getEntryRowCount("billentryentity");
            int negativeEntryCount = this.getModel().getEntryRowCount("negativeentity");
            // 不存在异常单据、不存在负库存记录，检查通过
            if (billCheckEntryCount > 0 || negativeEntryCount > 0) {
                errMessages.add(ResManager.loadKDString("单据校验或负库存检查未通过，请处理当前页面单据或负库存。", "MidwayOpenLotPlugin_7", "scmc-im-formplugin"));
            }
        }
        return errMessages;
    }


    /**
     * 校验实时库存调整前分录是否存在异常数据
     *
     * @return 校验异常消息列表
     */
    private List<String> checkRealBalEntry() {
        List<String> errMessages = new ArrayList<>();
        // An empty stock grid passes with no messages, so a selection with no positive stock moves
        // on without adjustment rows.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("realbalentryentity");
        if (CollectionUtils.isEmpty(entry)) {
            return errMessages;
        }
        // 校验所有分录
        for (DynamicObject entryRow : entry) {
            // 校验物料是否设置值
            DynamicObject material = entryRow.getDynamicObject("realbalmaterial");
            if (material == null) {
                continue;
            }
            boolean enableLot = entryRow.getBoolean("realbalenablelot");
            boolean ogEnableLot = entryRow.getBoolean("realbalogenablelot");
            boolean enableShelf = entryRow.getBoolean("realbalenableshelf");
            boolean ogEnableShelf = entryRow.getBoolean("realbalogenableshelf");
            // Lot and dates are required only on rows where that management is newly enabled; rows
            // where it was already on keep their stored values. Messages fill the row seq into the
            // {0} placeholders.
            if (enableLot && !ogEnableLot && StringUtils.isEmpty(entryRow.getString("realballot"))) {
                errMessages.add(ResManager.loadKDString("库存调整第{0}行，启用了批号管理，请填写“调整后批号”。", "MidwayOpenLotPlugin_8", "scmc-im-formplugin", new Object[]{entryRow.getInt("seq")}));
            }
            if (enableShelf && !ogEnableShelf) {
                // 生产日期、到期日期
                Date productDate = entryRow.getDate("realbalproducedate");
                Date expiryDate = entryRow.getDate("realbalexpirydate");
                if (productDate == null) {
                    errMessages.add(ResManager.loadKDString("库存调整第{0}行，启用了保质期管理，请填写“调整后生产日期”。", "MidwayOpenLotPlugin_9", "scmc-im-formplugin", new Object[]{entryRow.getInt("seq")}));
                }
                if (expiryDate == null) {
                    errMessages.add(ResManager.loadKDString("库存调整第{0}行，启用了保质期管理，请填写“调整后到期日期”。", "MidwayOpenLotPlugin_10", "scmc-im-formplugin", new Object[]{entryRow.getInt("seq")}));
                }
                // Equal dates pass; only a production date strictly after the expiry date is
                // reported.
                if (productDate != null && expiryDate != null && productDate.after(expiryDate)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    errMessages.add(ResManager.loadKDString("库存调整第{0}行，调整后到期日期“{1}”早于调整后生产日期“{2}”，请修改。", "MidwayOpenLotPlugin_11", "scmc-im-formplugin", new Object[]{entryRow.getInt("seq"), sdf.format(expiryDate), sdf.format(productDate)}));
                }
            }
        }
        // 使用通用方法 MidwayEntryRowSplitHelper.checkRealBalEntryQtyByGroup 按拆分组校验数量
        MidwayEntryRowSplitHelper.SplitConfig splitConfig =
                MidwayEntryRowSplitHelper.SplitConfig.of("realbalentryentity")
                        .chgQty("qty", "baseqty", "qty2nd")
                        .realBalQty("realbalqty", "realbalbaseqty", "realbalqty2nd")
                        .realBalId("realbalid", "realbalmaterial");
        // Quantity consistency of each split group is delegated to the helper with the same config
        // as doSplitRow.
        errMessages.addAll(MidwayEntryRowSplitHelper.checkRealBalEntryQtyByGroup(entry, splitConfig));
        return errMessages;
    }


    /**
     * 单据检查回调，直接接收后台返回的单据检查结果，单据及负库存以分录形式呈现
     *
     * @param operationResult 操作结果
     */
    private void afterQueryBill(OperationResult operationResult) {
        // 先删除单据分录
        this.getModel().deleteEntryData("billentryentity");
        // 负库存分录删除
        this.getModel().deleteEntryData("negativeentity");
        // 反序列化更新库存单据检查数据结果
        if ((Boolean) this.getModel().getValue("cb_updateinvbill") && operationResult.getCustomData().containsKey("updateinvbill")) {
            // Reached only when cb_updateinvbill is ticked and the custom data holds
            // updateinvbill; both grids were emptied just before, so each run replaces the
            // previous results instead of appending.
            String updateInvBillData = (String) operationResult.getCustomData().get("updateinvbill");
            JSONArray resultArray = JSONArray.parseArray(updateInvBillData);
            try {
                this.fillBillCheckEntry(resultArray);
            } catch (IOException e) {
                // A failure while reading rows becomes a business exception, so the check flag at
                // the end is never stored and Next stays blocked.
                throw new KDBizException(ResManager.loadKDString("序列化更新库存单据检查结果失败", "MidwayOpenLotPlugin_24", "scmc-im-formplugin"));
            }
        }
        // 反序列化序列号占用检查数据结果
        if ((Boolean) this.getModel().getValue("cb_billsnoccupy") && operationResult.getCustomData().containsKey("billsnoccupy")) {
            // Serial-number occupancy results go into the same billentryentity grid after any rows
            // added above; each row's checktype comes from its JSON element.
            String snOccupyBillData = (String) operationResult.getCustomData().get("billsnoccupy");
            JSONArray resultArray = JSONArray.parseArray(snOccupyBillData);
            try {
                this.fillBillCheckEntry(resultArray);
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("序列化序列号占用单据检查结果失败", "MidwayOpenLotPlugin_26", "scmc-im-formplugin"));
            }
        }
        // 反序列化未核销采购单据检查数据结果
        if ((Boolean) this.getModel().getValue("cb_notverifycheck") && operationResult.getCustomData().containsKey("unverifybill")) {
            String notVerifyBillData = (String) operationResult.getCustomData().get("unverifybill");
            JSONArray resultArray = JSONArray.parseArray(notVerifyBillData);
            try {
                this.fillBillCheckEntry(resultArray);
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("序列化未核销采购单据检查结果失败", "MidwayOpenLotPlugin_29", "scmc-im-formplugin"));
            }
        }
        // 反序列化负库存检查数据结果
        if ((Boolean) this.getModel().getValue("cb_negativecheck") && operationResult.getCustomData().containsKey("negativecheck")) {
            // Negative stock is the only check written to negativeentity, and rows there block
            // Next in checkBillEntry just as bill rows do.
            String negativeCheckData = (String) operationResult.getCustomData().get("negativecheck");
            JSONArray resultArray = JSONArray.parseArray(negativeCheckData);
            try {
                this.fillNegativeEntry(resultArray);
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("序列化负库存检查结果失败", "MidwayOpenLotPlugin_27", "scmc-im-formplugin"));
            }
        }
        // 单据检查已触发
        this.getPageCache().put("pc_billcheck" + this.getView().getPageId(), Boolean.TRUE.toString());
    }


    /**
     * 保存实际修改的物料日志记录
     */
    private void saveMidwayModifyRecord() {
        try {
            // Reuses the record whose id is cached under recordId, so moving back and forward
            // again updates one record instead of creating another; its entry is cleared and
            // rebuilt from the current material rows.
            String existRecordId = this.getView().getPageCache().get("recordId");
            DynamicObject logObject = null;
            // 已存在的日志记录
            if (StringUtils.isNotEmpty(existRecordId)) {
                DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(existRecordId)}, EntityMetadataCache.getDataEntityType("im_midwaymodifyrecord"));
                logObject = loaded != null && loaded.length > 0 ? loaded[0] : null;
            }
            if (logObject == null) {
                // A new record gets the current user, the current time, the epoch milliseconds as
                // text for billno, and the request trace id.
                logObject = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
                logObject.set("creator", UserServiceHelper.getCurrentUserId());
                logObject.set("createtime", new Date());
                logObject.set("billno", new Date().getTime() + "");
                logObject.set("traceid", RequestContext.get().getTraceId());
            }
            // 单据状态置为A
            logObject.set("billstatus", "A");

            DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
            DynamicObjectCollection matChgEntry = logObject.getDynamicObjectCollection("entryentity");
            // 清空已有数据
            matChgEntry.clear();
            // 保存物料变更行
            for (DynamicObject row : materialEntry) {
                DynamicObject matChgRow = new DynamicObject(matChgEntry.getDynamicObjectType());
                boolean newEnableLot = row.getBoolean("enablelot");
                boolean ogEnableLot = row.getBoolean("ogenablelot");
                boolean newEnableShelf = row.getBoolean("enableshelf");
                boolean ogEnableShelf = row.getBoolean("ogenableshelf");
                // 变更类型判断
                boolean lotChanged = newEnableLot != ogEnableLot;
                boolean shelfChanged = newEnableShelf != ogEnableShelf;
                // Comparing each flag with its original picks the operation code; a row where
                // neither flag differs is saved without an optype.
                if (lotChanged && shelfChanged) {
                    // C: 启用批号&保质期, G: 反启用批号&保质期
                    matChgRow.set("optype", newEnableLot ? "C" : "G");
                } else if (lotChanged) {
                    // A: 启用批号, E: 反启用批号
                    matChgRow.set("optype", newEnableLot ? "A" : "E");
                } else if (shelfChanged) {
                    // B: 启用保质期, F: 反启用保质期
                    matChgRow.set("optype", newEnableShelf ? "B" : "F");
                }
                // 基本信息
                matChgRow.set("org", row.get("org"));
                DynamicObject mat = row.getDynamicObject("material");
                DynamicObject matInvInfo = row.getDynamicObject("materialinfo");
                matChgRow.set("materialinvinfo", matInvInfo);
                // With inventory info present, the master data referenced by the material's
                // masterid is recorded instead of the material value itself.
                if (matInvInfo != null) {
                    // 记录material字段为物料的主数据
                    DynamicObject materialMaster = mat.getDynamicObject("masterid");
                    matChgRow.set("material", materialMaster);
                } else {
                    matChgRow.set("material", mat);
                }
                matChgRow.set("modifydate", new Date());
                // 变更后值
                matChgRow.set("enablelot", row.getBoolean("enablelot"));
                matChgRow.set("enableshelf", row.getBoolean("enableshelf"));
                // 批号规则可能为空
                DynamicObject lotCodeRule = row.getDynamicObject("lotcoderule");
                if (lotCodeRule != null) {
                    matChgRow.set("lotcoderule", lotCodeRule);
                }
                // 保质期信息
                matChgRow.set("shelflifeunit", row.getString("shelflifeunit"));
                matChgRow.set("shelflife", row.getInt("shelflife"));
                matChgRow.set("caldirection", row.getString("caldirection"));
                matChgRow.set("calculationforenddate", row.getString("calculationforenddate"));
                matChgRow.set("materialstatus", "A");
                matChgEntry.add(matChgRow);
            }
            // 保存
            OperationResult saveResult = SaveServiceHelper.saveOperate("im_midwaymodifyrecord", new DynamicObject[]{logObject}, OperateOption.create());
            // A failed save is logged with every validation message and leaves recordId unchanged;
            // any exception is also only logged, so a failure here never stops the tab change.
            if (!saveResult.isSuccess()) {
                logger.error("保存中途修改基础数据记录日志失败：{}, 详情：{}", saveResult.getMessage(), saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; ")));
                return;
            }
            // 缓存记录id
            String pkValue = logObject.getString("id");
            this.getView().getPageCache().put("recordId", pkValue);
        } catch (Exception e) {
            logger.error("保存中途修改基础数据记录日志失败", e);
        }
    }


    /**
     * 填充单据分录
     *
     * @param resultArray
     */
    private void fillBillCheckEntry(JSONArray resultArray) throws IOException {
        if (resultArray == null || resultArray.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        // 遍历添加单据分录
        for (Object obj : resultArray) {
            JSONObject resultJson = (JSONObject) obj;
            // Each JSON element is cast to MidwayOpenLotBillCheckModel; org, bill type, business
            // type and material are written as ids onto a newly appended row.
            MidwayOpenLotBillCheckModel billCheckModel = JSONUtils.cast(resultJson.toString(), MidwayOpenLotBillCheckModel.class);
            // 新增单据分录行
            int rowIndex = this.getModel().createNewEntryRow("billentryentity");
            // 填充分录
            model.setValue("billid", billCheckModel.getBillId(), rowIndex);
            model.setValue("bizorg", billCheckModel.getBizOrgId(), rowIndex);
            model.setValue("billentity", billCheckModel.getBillEntity(), rowIndex);
            model.setValue("billno", billCheckModel.getBillNo(), rowIndex);
            model.setValue("billstatus", billCheckModel.getBillStatus(), rowIndex);
            model.setValue("billtype", billCheckModel.getBillTypeId(), rowIndex);
            model.setValue("biztype", billCheckModel.getBizTypeId(), rowIndex);
            model.setValue("checktype", billCheckModel.getCheckType(), rowIndex);
            model.setValue("billseq", billCheckModel.getSeq(), rowIndex);
            model.setValue("billmaterial", billCheckModel.getMaterialId(), rowIndex);
        }
    }


    /**
     * 填充负库存分录
     *
     * @param resultArray
     */
    private void fillNegativeEntry(JSONArray resultArray) throws IOException {
        if (resultArray == null || resultArray.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        // Negative rows are added in init mode and the grid is refreshed once at the end with
        // updateView.
        model.beginInit();
        // 遍历添加负库存分录
        for (Object obj : resultArray) {
            JSONObject resultJson = (JSONObject) obj;
            MidwayOpenLotBillCheckModel billCheckModel = JSONUtils.cast(resultJson.toString(), MidwayOpenLotBillCheckModel.class);
            // 新增负库存分录行
            int rowIndex = this.getModel().createNewEntryRow("negativeentity");
            // 填充分录
            model.setValue("negativeid", billCheckModel.getBillId(), rowIndex);
            model.setValue("negativeorg", billCheckModel.getBizOrgId(), rowIndex);
            model.setValue("negativematerial", billCheckModel.getMaterialId(), rowIndex);
            model.setValue("negativewarehouse", billCheckModel.getWarehouseId(), rowIndex);
            model.setValue("negativelocation", billCheckModel.getLocationId(), rowIndex);
            model.setValue("negativebaseunit", billCheckModel.getBaseUnitId(), rowIndex);
            model.setValue("negativebaseqty", billCheckModel.getBaseQty(), rowIndex);
            model.setValue("negativeunit", billCheckModel.getUnitId(), rowIndex);
            model.setValue("negativeqty", billCheckModel.getQty(), rowIndex);
            model.setValue("negativeunit2nd", billCheckModel.getUnit2ndId(), rowIndex);
            model.setValue("negativeqty2nd", billCheckModel.getQty2nd(), rowIndex);
        }
        model.endInit();
        getView().updateView("negativeentity");
    }


    /**
     * 查询即时库存数据并填充到实时库存调整前分录
     * <p>
     * 匹配规则：物料库存信息的主数据 == 实时库存记录的物料（主数据），
     * 且实时库存记录组织在物料库存信息的组织范围内
     */
    private void loadRealBalAndFillEntry() {
        // Rows without inventory info are ignored; the helper returns, per info id, its material
        // master id and the org ids it covers, and an empty map ends the load with no stock rows.
        DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
        // 收集所有物料库存信息ID
        Set<Long> materialInfoIds = new HashSet<>();
        for (DynamicObject row : materialEntry) {
            DynamicObject materialInfo = row.getDynamicObject("materialinfo");
            if (materialInfo != null) {
                materialInfoIds.add(materialInfo.getLong("id"));
            }
        }
        // 获取物料库存信息对应的主数据和组织范围
        Map<Long, MidWayMatInvInfoScopeHelper.MatInvInfoScope> matInfoIdToScope = MidWayMatInvInfoScopeHelper.buildMatInvInfoScopeMap(materialInfoIds);
        if (matInfoIdToScope.isEmpty()) {
            logger.info("No material info scope found, skip loading real balance");
            return;
        }
        // 提取物料主数据ID集合（用于批量查询实时库存）
        Set<Long> matMasterIds = matInfoIdToScope.values().stream().map(scope -> scope.masterId).collect(Collectors.toSet());
        if (matMasterIds.isEmpty()) {
            logger.info("No material master ids found, skip loading real balance");
            return;
        }

        // 建立 物料（主数据）→ 物料分录行 的多值映射，同一主数据可能对应多个物料库存信息（不同组织）
        Map<Long, List<DynamicObject>> masterIdToEntryRows = new HashMap<>(materialEntry.size());
        for (DynamicObject item : materialEntry) {
            DynamicObject matInfo = item.getDynamicObject("materialinfo");
            if (matInfo == null) {
                continue;
            }
            Long mid = matInfoIdToScope.containsKey(matInfo.getLong("id")) ? matInfoIdToScope.get(matInfo.getLong("id")).masterId : null;
            if (mid == null) {
                continue;
            }
            masterIdToEntryRows.computeIfAbsent(mid, k -> new ArrayList<>()).add(item);
        }

        // 查询实时库存数据（按物料主数据ID过滤）
        QFilter filter = new QFilter("material", "in", matMasterIds);
        // Only records with positive base quantity load, which is what lets deleteRealBalEntryRows
        // treat zero-quantity rows as split additions.
        filter.and("baseqty", ">", 0);
        String selectField = "id,material,org,warehouse,location,ownertype,owner,keepertype,keeper,invstatus," + "invtype,auxpty,project,baseunit,unit,unit2nd,tracknumber,qty,baseqty,qty2nd,lotnum,producedate,expirydate";
        DynamicObjectCollection imInvRealbalance = QueryServiceHelper.query(MidwayOpenLotPlugin.class.getName(), "im_inv_realbalance", selectField, new QFilter[]{filter}, null);

        // 填充到分录
        IDataModel model = this.getModel();
        this.getModel().beginInit();
        for (DynamicObject row : imInvRealbalance) {
            Long matMasterId = row.getLong("material");
            long recordOrgId = row.getLong("org");
            // 查找匹配的物料分录行：主数据相同 + 实时库存组织在库存信息组织范围内
            List<DynamicObject> candidates = masterIdToEntryRows.get(matMasterId);
            DynamicObject materialEntryRow = null;
            if (candidates != null) {
                for (DynamicObject item : candidates) {
                    DynamicObject matInfo = item.getDynamicObject("materialinfo");
                    if (matInfo == null) {
                        continue;
                    }
                    Set<Long> orgScope = matInfoIdToScope.containsKey(matInfo.getLong("id")) ? matInfoIdToScope.get(matInfo.getLong("id")).orgScope : null;
                    // The first candidate whose scope contains the record's org wins, and a
                    // candidate with no scope entry accepts any org; a record matching no row is
                    // not shown.
                    if (orgScope != null && !orgScope.contains(recordOrgId)) {
                        continue;
                    }
                    materialEntryRow = item;
                    break;
                }
            }
            if (materialEntryRow == null) {
                continue;
            }
            int rowIndex = this.getModel().createNewEntryRow("realbalentryentity");
            // 设置启用批号/保质期的可编辑
            boolean realBalOgEnableLot = materialEntryRow.getBoolean("ogenablelot");
            boolean realBalOgEnableShelf = materialEntryRow.getBoolean("ogenableshelf");
            boolean realBalEnableLot;
            boolean realBalEnableShelf;
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                // In unopen mode the target flag is false when the un-enable box is ticked and the
                // original flag otherwise; e.g. original lot on with the box ticked gives false,
                // unticked gives true.
                realBalEnableLot = materialEntryRow.getBoolean("unenablelot") ? !materialEntryRow.getBoolean("unenablelot") : realBalOgEnableLot;
                realBalEnableShelf = materialEntryRow.getBoolean("unenableshelf") ? !materialEntryRow.getBoolean("unenableshelf") : realBalOgEnableShelf;
            } else {
                realBalEnableLot = materialEntryRow.getBoolean("enablelot");
                realBalEnableShelf = materialEntryRow.getBoolean("enableshelf");
            }
            model.setValue("realbalenablelot", realBalEnableLot, rowIndex);
            model.setValue("realbalenableshelf", realBalEnableShelf, rowIndex);
            model.setValue("realbalogenablelot", realBalOgEnableLot, rowIndex);
            model.setValue("realbalogenableshelf", realBalOgEnableShelf, rowIndex);
            // Lock states are set right after the flags are stored, before the value fields are
            // written.
            this.setRealBalEntryEnable(rowIndex, realBalEnableLot, realBalOgEnableLot, realBalEnableShelf, realBalOgEnableShelf);
            // 填充其他字段值
            model.setValue("realbalmaterial", matMasterId, rowIndex);
            // The stock record's own id is kept in realbalid, linking split rows back to their
            // source and feeding the report and the result count.
            model.setValue("realbalid", row.getLong("id"), rowIndex);
            setBasedataValue(model, "realbalorg", row.getLong("org"), rowIndex);
            setBasedataValue(model, "realbalwarehouse", row.getLong("warehouse"), rowIndex);
            setBasedataValue(model, "realballocation", row.getLong("location"), rowIndex);
            model.setValue("realbalownertype", row.getString("ownertype"), rowIndex);
            setBasedataValue(model, "realbalowner", row.getLong("owner"), rowIndex);
            model.setValue("realbalkeepertype", row.getString("keepertype"), rowIndex);
            setBasedataValue(model, "realbalkeeper", row.getLong("keeper"), rowIndex);
            setBasedataValue(model, "realbalinvstatus", row.getLong("invstatus"), rowIndex);
            setBasedataValue(model, "realbalinvtype", row.getLong("invtype"), rowIndex);
            setBasedataValue(model, "realbalauxpty", row.getLong("auxpty"), rowIndex);
            setBasedataValue(model, "realbalproject", row.getLong("project"), rowIndex);
            setBasedataValue(model, "realbalbaseunit", row.getLong("baseunit"), rowIndex);
            setBasedataValue(model, "realbalinvunit", row.getLong("unit"), rowIndex);
            setBasedataValue(model, "realbalunit2nd", row.getLong("unit2nd"), rowIndex);
            setBasedataValue(model, "realbaltracknumber", row.getLong("tracknumber"), rowIndex);
            model.setValue("realballot", row.getString("lotnum"), rowIndex);
            model.setValue("realbalproducedate", row.getString("producedate"), rowIndex);
            model.setValue("realbalexpirydate", row.getString("expirydate"), rowIndex);
            // Each quantity is written twice: the realbal fields keep the loaded snapshot, while
            // qty, baseqty and qty2nd are the editable adjusted values that the split config pairs
            // with that snapshot.
            model.setValue("realbalqty", row.getBigDecimal("qty"), rowIndex);
            model.setValue("qty", row.getBigDecimal("qty"), rowIndex);
            model.setValue("realbalbaseqty", row.getBigDecimal("baseqty"), rowIndex);
            model.setValue("baseqty", row.getBigDecimal("baseqty"), rowIndex);
            model.setValue("realbalqty2nd", row.getBigDecimal("qty2nd"), rowIndex);
            model.setValue("qty2nd", row.getBigDecimal("qty2nd"), rowIndex);
        }
        this.getModel().endInit();
        getView().updateView("realbalentryentity");
    }


    /**
     * 设置基础资料字段值
     *
     * @param model
     * @param fieldKey
     * @param id
     * @param rowIndex
     */
    private void setBasedataValue(IDataModel model, String fieldKey, Long id, int rowIndex) {
        // Ids that are null or 0 are skipped, leaving the field empty rather than pointing at id
        // 0.
        if (id != null && id != 0) {
            model.setValue(fieldKey, id, rowIndex);
        }
    }

    private void refreshAllRealBalEntryEnable() {
        // Reads the four flags of every stock row back from the model and reapplies editability;
        // an absent or empty grid does nothing.
        DynamicObjectCollection realBalEntry = this.getModel().getEntryEntity("realbalentryentity");
        if (realBalEntry == null || realBalEntry.isEmpty()) {
            return;
        }
        for (int rowIndex = 0; rowIndex < realBalEntry.size(); rowIndex++) {
            Boolean enableLot = (Boolean) this.getModel().getValue("realbalenablelot", rowIndex);
            Boolean ogEnableLot = (Boolean) this.getModel().getValue("realbalogenablelot", rowIndex);
            Boolean enableShelf = (Boolean) this.getModel().getValue("realbalenableshelf", rowIndex);
            Boolean ogEnableShelf = (Boolean) this.getModel().getValue("realbalogenableshelf", rowIndex);
            this.setRealBalEntryEnable(rowIndex, enableLot, ogEnableLot, enableShelf, ogEnableShelf);
        }
    }

    /**
     * 设置库存调整分录批号、日期字段的可编辑
     *
     * @param rowIndex
     * @param enableLot
     * @param ogEnableLot
     * @param enableShelf
     * @param OgEnableShelf
     */
    private void setRealBalEntryEnable(int rowIndex, boolean enableLot, boolean ogEnableLot, boolean enableShelf, boolean OgEnableShelf) {
        // A field is editable only when its management is newly enabled: original on always locks,
        // new on with original off unlocks, both off locks. For example ogEnableLot false with
        // enableLot true unlocks the lot cell.
        if (ogEnableLot) {
            this.getView().setEnable(false, rowIndex, "realballot");
        } else if (enableLot) {
            this.getView().setEnable(true, rowIndex, "realballot");
        } else {
            this.getView().setEnable(false, rowIndex, "realballot");
        }
        if (OgEnableShelf) {
            this.getView().setEnable(false, rowIndex, "realbalproducedate", "realbalexpirydate");
        } else if (enableShelf) {
            this.getView().setEnable(true, rowIndex, "realbalproducedate", "realbalexpirydate");
        } else {
            this.getView().setEnable(false, rowIndex, "realbalproducedate", "realbalexpirydate");
        }
    }


    /**
     * 启动进度条并执行操作
     */
    private void startProgress() {
        // Hides the result panel and the Cancel and Previous buttons while the task runs, starts
        // the bar, and seeds the cached progress with "0" so onProgress does not finish on a value
        // left from an earlier run.
        this.getView().setVisible(false, new String[]{"resultflex"});
        this.getView().setVisible(true, new String[]{"progressflex"});
        this.getView().setVisible(false, CANCEL, PREV_STEP);
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.start();
        progressBar.run(true);
        String progressText = MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode")) ? ResManager.loadKDString("中途反启用批号/保质期处理中...", "MidwayOpenLotPlugin_36", "scmc-im-formplugin") : ResManager.loadKDString("中途启用批号/保质期处理中...", "MidwayOpenLotPlugin_12", "scmc-im-formplugin");
        Label label = getControl("progresslabel");
        label.setText(progressText);
        progressBar.setPercent(0, progressText);
        this.getPageCache().put("progress_midwayopenlot", "0");
        // 创建后台任务并提交
        MidwayOpenLotTask task = new MidwayOpenLotTask(RequestContext.get(), this.getModel().getDataEntity(true), this.getView().getPageId(), this.getPageCache().get("operateMode"));
        SCMCThread.getDefault().execute(task);
    }


    /**
     * 填充操作结果
     */
    private void fillOperateEntry() {
        // Nothing happens until result JSON is cached; a value that cannot be parsed raises a
        // business exception.
        String resultCache = this.getPageCache().get("progress_result_midwayopenlot");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        MidwayOpenLotResultModel result = null;
        try {
            JSONObject resultJson = JSONObject.parseObject(resultCache);
            result = JSONUtils.cast(resultJson.toString(), MidwayOpenLotResultModel.class);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("序列化处理批号/保质期结果失败", "MidwayOpenLotPlugin_28", "scmc-im-formplugin"));
        }
        // 删除原有操作结果
        this.getModel().deleteEntryData("operateentryentity");
        EntryGrid grid = this.getView().getControl("operateentryentity");
        List<CellStyle> csList = new ArrayList<>();
        // 操作结果分录
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("operateentryentity");
        // 第一行：物料修改操作结果
        DynamicObject matRow = new DynamicObject(entryCollection.getDynamicObjectType());
        // 第二行：单据创建操作结果
        DynamicObject billRow = new DynamicObject(entryCollection.getDynamicObjectType());
        // 第三行：实时库存数据更新操作结果
        DynamicObject realBalRow = new DynamicObject(entryCollection.getDynamicObjectType());
        matRow.set("operatetype", ResManager.loadKDString("修改物料库存信息", "MidwayOpenLotPlugin_13", "scmc-im-formplugin"));
        billRow.set("operatetype", ResManager.loadKDString("批号/保质期转换", "MidwayOpenLotPlugin_15", "scmc-im-formplugin"));
        realBalRow.set("operatetype", ResManager.loadKDString("即时库存查询", "MidwayOpenLotPlugin_17", "scmc-im-formplugin"));
        entryCollection.add(matRow);
        entryCollection.add(billRow);
        entryCollection.add(realBalRow);
        LargeTextEdit lgEdit = this.getView().getControl("operatedetail");

        // 物料修改操作结果行
        CellStyle matCellStyle = new CellStyle();
        matCellStyle.setRow(0);
        matCellStyle.setFieldKey("operateresult");
        // Row 0 succeeds only when both the inventory update and bill creation succeeded; its
        // count is the number of material rows whatever the outcome.
        matRow.set("operateresult", result.isUpdateMatInvSuccess() && result.isCreateBillSuccess());
        matRow.set("operatecount", (Object) this.getModel().getEntryRowCount("materialentryentity"));
        if (result.isUpdateMatInvSuccess()) {
            if (result.isCreateBillSuccess()) {
                matCellStyle.setForeColor("#1BA854");
                matRow.set("operatedetail", String.format(ResManager.loadKDString("批量修改物料库存信息：%s个。", "MidwayOpenLotPlugin_14", "scmc-im-formplugin"), this.getModel().getEntryRowCount("materialentryentity")));
                // The detail text goes both to operatedetail and to the large-text control's tag
                // field, so the full text is held there as well.
                matRow.set(lgEdit.getTagFieldKey(), String.format(ResManager.loadKDString("批量修改物料库存信息：%s个。", "MidwayOpenLotPlugin_14", "scmc-im-formplugin"), this.getModel().getEntryRowCount("materialentryentity")));
            } else {
                matCellStyle.setForeColor("#FB2323");
                matRow.set("operatedetail", ResManager.loadKDString("批量修改物料库存信息失败。", "MidwayOpenLotPlugin_34", "scmc-im-formplugin"));
                matRow.set(lgEdit.getTagFieldKey(), ResManager.loadKDString("批量修改物料库存信息失败。", "MidwayOpenLotPlugin_34", "scmc-im-formplugin"));
            }
        } else {
            matCellStyle.setForeColor("#FB2323");
            matRow.set("operatedetail", result.getUpdateMatInvMessage());
            matRow.set(lgEdit.getTagFieldKey(), result.getUpdateMatInvMessage());
        }
        csList.add(matCellStyle);
        // 单据创建操作结果行
        CellStyle billCellStyle = new CellStyle();
        billCellStyle.setRow(1);
        billCellStyle.setFieldKey("operateresult");
        billRow.set("operateresult", (Object) result.isCreateBillSuccess());
        if (result.isCreateBillSuccess()) {
            billCellStyle.setForeColor("#1BA854");
            // On success the count is the number of created bill ids; on failure it is 0 and the
            // detail lists the error messages one per line, if there are any.
            billRow.set("operatecount", result.getCreateBillIds().size());
            billRow.set("operatedetail", String.format(ResManager.loadKDString("生成形态转换单：%s张。", "MidwayOpenLotPlugin_16", "scmc-im-formplugin"), result.getCreateBillIds().size()));
            billRow.set(lgEdit.getTagFieldKey(), String.format(ResManager.loadKDString("生成形态转换单：%s张。", "MidwayOpenLotPlugin_16", "scmc-im-formplugin"), result.getCreateBillIds().size()));
        } else {
            billCellStyle.setForeColor("#FB2323");
            billRow.set("operatecount", 0);
            if (CollectionUtils.isNotEmpty(result.getCreateBillErrMessages())) {
                billRow.set("operatedetail", String.join("\n", result.getCreateBillErrMessages()));
                billRow.set(lgEdit.getTagFieldKey(), String.join("\n", result.getCreateBillErrMessages()));
            }
        }
        csList.add(billCellStyle);
        // 实时库存数据更新操作结果行
        CellStyle realBalCellStyle = new CellStyle();
        realBalCellStyle.setRow(2);
        realBalCellStyle.setFieldKey("operateresult");
        // The stock row follows bill creation success. Unopen mode counts the chginventry rows of
        // the cached modify record; the enabling mode counts distinct non-zero realbalid values,
        // so three split rows of one record count once.
        if (result.isCreateBillSuccess()) {
            realBalCellStyle.setForeColor("#1BA854");
            realBalRow.set("operateresult", (Object) result.isCreateBillSuccess());
            int realBalCount = 0;
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                // 从日志记录中统计库存变更行数
                String recordId = this.getPageCache().get("recordId");
                if (StringUtils.isNotEmpty(recordId)) {
                    DynamicObject logRecord = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
                    if (logRecord != null) {
                        DynamicObjectCollection invChgEntry = logRecord.getDynamicObjectCollection("chginventry");
                        realBalCount = invChgEntry != null ? invChgEntry.size() : 0;
                    }
                }
            } else {
                // 从实时库存分录统计
                DynamicObjectCollection realBalEntry = this.getModel().getEntryEntity("realbalentryentity");
                if (realBalEntry != null) {
                    Set<Long> realBalIdSet = new HashSet<>();
                    for (DynamicObject realBal : realBalEntry) {
                        Long invId = realBal.getLong("realbalid");
                        if (invId != null && invId != 0) {
                            realBalIdSet.add(invId);
                        }
                    }
                    realBalCount = realBalIdSet.size();
                }
            }
            realBalRow.set("operatecount", realBalCount);
            realBalRow.set("operatedetail", String.format(ResManager.loadKDString("更新即时库存数据：%s条。", "MidwayOpenLotPlugin_18", "scmc-im-formplugin"), realBalCount));
            realBalRow.set(lgEdit.getTagFieldKey(), String.format(ResManager.loadKDString("更新即时库存数据：%s条。", "MidwayOpenLotPlugin_18", "scmc-im-formplugin"), realBalCount));
        } else {
            realBalCellStyle.setForeColor("#FB2323");
            realBalRow.set("operateresult", false);
        }
        csList.add(realBalCellStyle);

        // Styles are applied and the entry cache updated before the refresh, because the rows were
        // added to the collection directly.
        grid.setCellStyle(csList);
        this.getModel().updateEntryCache(entryCollection);
        this.getView().updateView("operateentryentity");
        this.getView().setVisible(true, CANCEL);
        // Finish replaces Cancel only when both steps succeeded; otherwise Cancel stays and
        // Previous reappears so the user can go back.
        if (result.isUpdateMatInvSuccess() && result.isCreateBillSuccess()) {
            this.getView().setVisible(true, FINISH);
            this.getView().setVisible(false, CANCEL);
        } else {
            this.getView().setVisible(true, PREV_STEP);
        }
    }

    /**
     * 操作失败或数量不大于0时，操作数量不显示超链接
     *
     * @param event
     */
    private void packageData(PackageDataEvent event) {
        DynamicObject row = event.getRowData();
        String fieldKey = ((Control) event.getSource()).getKey();
        if ("operatecount".equals(fieldKey)) {
            // operateresult is read as text: null or "false", or a count of 0 or less, removes the
            // link; e.g. a failed bill row, whose count is 0, shows plain text.
            if (row.getString("operateresult") == null) {
                event.getNoLinkKey().add("operatecount");
                return;
            }
            if (row.getString("operateresult").equals(Boolean.FALSE.toString()) || row.getInt("operatecount") <= 0) {
                event.getNoLinkKey().add("operatecount");
            }
        }
    }


    /**
     * 操作结果：产生【物料库存信息】、【形态转换单】、【即时库存查询】超链接
     *
     * @param evt
     */
    private void operateEntryResultHyperLink(HyperLinkClickEvent evt) {
        // A click re-reads the cached result; the clicked row index picks the target, matching the
        // fixed row order of fillOperateEntry.
        String resultCache = this.getPageCache().get("progress_result_midwayopenlot");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        // 反序列化操作结果
        MidwayOpenLotResultModel result = null;
        try {
            JSONObject resultJson = JSONObject.parseObject(resultCache);
            result = JSONUtils.cast(resultJson.toString(), MidwayOpenLotResultModel.class);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("序列化处理批号/保质期结果失败", "MidwayOpenLotPlugin_28", "scmc-im-formplugin"));
        }
        if (result == null) {
            return;
        }
        if (evt.getRowIndex() == 0) {
            // 物料库存信息列表
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentryentity");
            List<Object> pkValues = new ArrayList<>();
            for (DynamicObject materialEntry : entryEntity) {
                DynamicObject materialinfo = materialEntry.getDynamicObject("materialinfo");
                if (materialinfo != null) {
                    pkValues.add(materialinfo.getPkValue());
                }
            }
            MidwayShowParameterHelper.showMaterialInventoryList(this.getView(), pkValues);
        } else if (evt.getRowIndex() == 1) {
            // 形态转换单列表
            MidwayShowParameterHelper.showAdjustBillList(this.getView(), result.getCreateBillIds());
        } else if (evt.getRowIndex() == 2) {
            // 即时库存查询
            // 根据是否反启用批号/保质期获取组织ID和物料ID
            ReportShowParameter rsp = new ReportShowParameter();
            // 设置查询表单
            rsp.setFormId("im_real_bal_rpt");
            // 设置打开方式为主窗口新tab页
            rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置是否下钻
            rsp.setLinkQuery(true);
            rsp.addCustPlugin(MidwayOpenLotRealBalRptPlugin.class.getName());
            // 组织ID集合
            Set<String> orgIds = new HashSet<>(16);
            // 物料ID集合
            Set<String> matIds = new HashSet<>(16);
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                // 从日志记录中收集库存ID，查询即时库存获取组织和物料
                Set<Long> invIds = new HashSet<>();
                String recordId = this.getPageCache().get("recordId");
                if (StringUtils.isNotEmpty(recordId)) {
                    DynamicObject logRecord = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
                    if (logRecord != null) {
                        DynamicObjectCollection invChgEntry = logRecord.getDynamicObjectCollection("chginventry");
                        if (invChgEntry != null) {
                            for (DynamicObject invRow : invChgEntry) {
                                Long invId = invRow.getLong("invid");
                                if (invId != null && invId != 0) {
                                    invIds.add(invId);
                                }
                            }
                        }
                    }
                }
                if (!invIds.isEmpty()) {
                    QFilter invFilter = new QFilter("id", "in", invIds);
                    DynamicObject[] realBals = BusinessDataServiceHelper.load("im_inv_realbalance", "id,org,material", new QFilter[]{invFilter});
                    for (DynamicObject realBal : realBals) {
                        DynamicObject orgObj = realBal.getDynamicObject("org");
                        DynamicObject matObj = realBal.getDynamicObject("material");
                        if (orgObj != null) {
                            orgIds.add(orgObj.getString("id"));
                        }
                        if (matObj != null) {
                            matIds.add(String.valueOf(matObj.getLong("id")));
                        }
                    }
                }
            } else {
                // 从实时库存分录收集
                DynamicObjectCollection realBalEntry = this.getModel().getEntryEntity("realbalentryentity");
                // The enabling mode collects ids from the stock grid rows, including rows added by
                // splitting.
                if (realBalEntry != null) {
                    for (DynamicObject realBalRow : realBalEntry) {
                        DynamicObject orgObj = realBalRow.getDynamicObject("realbalorg");
                        DynamicObject matObj = realBalRow.getDynamicObject("realbalmaterial");
                        if (orgObj != null) {
                            orgIds.add(orgObj.getString("id"));
                        }
                        if (matObj != null) {
                            matIds.add(String.valueOf(matObj.getLong("id")));
                        }
                    }
                }
            }
            rsp.setCustomParam("orgIds", String.join(";", orgIds));
            rsp.setCustomParam("matIds", String.join(";", matIds));
            this.getView().showForm(rsp);
        }
    }

    /**
     * 取消点击事件，提示并关闭页面
     */
    private void cancelClick() {
        Tab tab = this.getView().getControl("tabap");
        // 由【物料选择】界面点击，判断是否已分录物料及组织信息均为空，如是，无提示直接关闭界面
        if (tab.getCurrentTab().equals(TAB_MATERIAL)) {
            DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
            long emptyRowCount = materialEntry.stream().filter(item -> item.getDynamicObject("material") == null && item.getDynamicObject("org") == null).count();
            if (emptyRowCount == materialEntry.size()) {
                this.getView().close();
                return;
            }
        }
        // 弹出提示
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CANCEL, this);
        String confirmTip = ResManager.loadKDString("检测到您有更改的内容，若退出，将丢失这些内容，确定退出？", "MidwayOpenLotPlugin_19", "scmc-im-formplugin");
        this.getView().showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBack);
    }

    /***
     * 关联表单打开
     */
    private void init4LinkOpen() {
        // A caller may pass bizOrgId and a comma-separated list of inventory info ids in
        // midwayOpenLotParam; without the list, or when nothing matches, the first row's org is
        // set to the business org, 0 when absent.
        Object bizOrg = this.getView().getFormShowParameter().getCustomParam("bizOrgId");
        long bizOrgId = 0;
        if (bizOrg != null) {
            bizOrgId = Long.parseLong(bizOrg.toString());
        }
        // 获取数据
        String param = (String) this.getView().getFormShowParameter().getCustomParam("midwayOpenLotParam");
        if (StringUtils.isEmpty(param)) {
            // 没有加载信息时物料库存信息的组织直接赋值表单当前组织
            this.getModel().setValue("org", bizOrgId, 0);
            return;
        }
        // 加载物料库存信息
        String[] matInvIds = param.split(",");
        QFilter filter;
        if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
            filter = new QFilter("enablelot", "=", "1").or("enableshelflifemgr", "=", "1");
        } else {
            filter = new QFilter("enablelot", "=", "0").or("enableshelflifemgr", "=", "0");
        }
        // Each id must parse as a Long; the filter keeps ids suited to the mode whose id equals
        // mbdmasterid.
        filter.and("id", "in", Arrays.stream(matInvIds).map(Long::valueOf).toArray(Long[]::new));
        // 物料库存信息主键等于物料主数据
        filter.and(new QFilter("id", "=", "mbdmasterid", true));
        DynamicObject[] materialInv = BusinessDataServiceHelper.load("bd_materialinventoryinfo", "id,masterid,createorg,enablelot,lotcoderule,enableshelflifemgr,shelflifeunit,shelflife,caldirection,calculationforenddate,daynumber,leadtimeunit,dateofoverdueforin,dateofoverdueforout,enablewarnlead,warnleadtime", new QFilter[]{filter});
        // If fewer records return than ids were passed, a tip says the others are left out; e.g. 3
        // ids with 2 matches.
        if (matInvIds.length > 0 && materialInv.length != matInvIds.length) {
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                this.getView().showTipNotification(ResManager.loadKDString("未启用批号管理和保质期管理的物料不进行处理。", "MidwayOpenLotPlugin_48", "scmc-im-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已同时启用批号管理和保质期管理的物料不进行处理。", "MidwayOpenLotPlugin_49", "scmc-im-formplugin"));
            }
        }
        if (materialInv.length <= 0) {
            // 没有加载信息时物料库存信息的组织直接赋值表单当前组织
            this.getModel().setValue("org", bizOrgId, 0);
            return;
        }
        // Rows with no data, such as a default first row, are removed before one row is appended
        // per loaded record.
        this.getModel().clearNoDataRow();
        for (DynamicObject matInv : materialInv) {
            int rowIndex = this.getModel().createNewEntryRow("materialentryentity");
            this.getModel().setValue("material", matInv, rowIndex);
            this.getModel().setValue("materialinfo", matInv, rowIndex);
            this.getModel().setValue("org", matInv.getDynamicObject("createorg"), rowIndex);
            // 原始值
            boolean ogEnableLot = matInv.getBoolean("enablelot");
            boolean ogEnableShelf = matInv.getBoolean("enableshelflifemgr");
            this.getModel().setValue("ogenablelot", ogEnableLot, rowIndex);
            this.getModel().setValue("ogenableshelf", ogEnableShelf, rowIndex);
            if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
                // In unopen mode both boxes start unticked and are editable only where the
                // original flag is on.
                this.getModel().setValue("unenablelot", false, rowIndex);
                this.getModel().setValue("unenableshelf", false, rowIndex);
                this.getView().setEnable(ogEnableLot, rowIndex, "unenablelot");
                this.getView().setEnable(ogEnableShelf, rowIndex, "unenableshelf");
            } else {
                this.getModel().setValue("enablelot", matInv.getBoolean("enablelot"), rowIndex);
                this.getModel().setValue("enableshelf", matInv.getBoolean("enableshelflifemgr"), rowIndex);
                this.getModel().setValue("lotcoderule", matInv.get("lotcoderule"), rowIndex);
                this.getModel().setValue("shelflifeunit", matInv.getString("shelflifeunit"), rowIndex);
                this.getModel().setValue("shelflife", matInv.getInt("shelflife"), rowIndex);
                this.getModel().setValue("caldirection", matInv.getString("caldirection"), rowIndex);
                this.getModel().setValue("calculationforenddate", matInv.getString("calculationforenddate"), rowIndex);
                this.getModel().setValue("daynumber", matInv.getInt("daynumber"), rowIndex);
                this.getModel().setValue("leadtimeunit", matInv.getString("leadtimeunit"), rowIndex);
                this.getModel().setValue("dateofoverdueforin", matInv.getInt("dateofoverdueforin"), rowIndex);
                this.getModel().setValue("dateofoverdueforout", matInv.getInt("dateofoverdueforout"), rowIndex);
                this.getModel().setValue("enablewarnlead", matInv.getBoolean("enablewarnlead"), rowIndex);
                this.getModel().setValue("warnleadtime", matInv.getInt("warnleadtime"), rowIndex);
                this.getModel().setValue("ogenablelot", matInv.getBoolean("enablelot"), rowIndex);
                this.getModel().setValue("ogenableshelf", matInv.getBoolean("enableshelflifemgr"), rowIndex);
                // The enabling mode unlocks a flag only when it was originally off and locks every
                // detail field; ticking a flag runs its change handler, which unlocks the details.
                this.getView().setEnable(!ogEnableLot, rowIndex, "enablelot");
                this.getView().setEnable(false, rowIndex, "lotcoderule");
                // 保质期信息随着复选框联动
                this.getView().setEnable(!ogEnableShelf, rowIndex, "enableshelf");
                this.getView().setEnable(false, rowIndex, "shelflifeunit", "shelflife", "caldirection", "calculationforenddate");
                this.getView().setEnable(false, rowIndex, "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime");
            }
        }
    }

    /**
     * 设置分录可见控件
     */
    private void setMaterialEntryColumnVisible() {
        // Unopen mode shows only inventory info, org and the two un-enable columns and hides the
        // stock tab; the enabling mode shows the full setup columns and hides the un-enable ones.
        if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
            this.getView().setVisible(false, new String[]{"materialentryentity", "enablelot", "ogenablelot", "lotcoderule", "enableshelf", "ogenableshelf", "shelflifeunit", "shelflife", "caldirection", "calculationforenddate", "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime"});
            this.getView().setVisible(true, new String[]{"materialentryentity", "materialinfo", "org", "unenablelot", "unenableshelf"});
            this.getView().setVisible(false, TAB_CHANGE);
        } else {
            this.getView().setVisible(true, new String[]{"materialentryentity", "materialinfo", "org", "enablelot", "ogenablelot", "lotcoderule", "enableshelf", "ogenableshelf", "shelflifeunit", "shelflife", "caldirection", "calculationforenddate", "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime"});
            this.getView().setVisible(false, new String[]{"materialentryentity", "unenablelot", "unenableshelf"});
        }
    }

    /**
     * 显示实时库存报表
     *
     * @param entryKey 分录key
     * @param idKey    ID字段key
     * @param orgKey   组织字段key
     */
    private void showRealBalReport(String entryKey, String idKey, String orgKey) {
        // Serves both the stock grid and the negative grid, the caller naming the id and org
        // fields; at least one selected row is needed. Orgs are deduplicated by primary key and
        // ids by value, then joined with semicolons for the report.
        EntryGrid entry = this.getView().getControl(entryKey);
        int[] selectRows = entry.getSelectRows();
        if (selectRows == null || selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "MidwayOpenLotPlugin_21", "scmc-im-formplugin"));
            return;
        }
        // 收集选中行的组织和即时库存ID
        Set<String> orgIds = new HashSet<>(selectRows.length);
        Set<String> realBalIds = new HashSet<>(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(orgKey, rowIndex);
            if (org != null) {
                orgIds.add(org.getPkValue().toString());
            }
            realBalIds.add(((Long) this.getModel().getValue(idKey, rowIndex)).toString());
        }
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("im_real_bal_rpt");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.addCustPlugin(MidwayOpenLotRealBalRptPlugin.class.getName());
        rsp.setLinkQuery(true);
        rsp.setCustomParam("orgIds", String.join(";", orgIds));
        rsp.setCustomParam("realBalIds", String.join(";", realBalIds));
        this.getView().showForm(rsp);
    }

    /**
     * 启用批号 修改事件处理
     *
     * @param newValue 新值
     * @param rowIndex 行索引
     */
    private void changeEnableLot(Object newValue, int rowIndex) {
        // A null value, such as the clear done by changeMaterial, changes no lock state. Ticking
        // unlocks the lot code rule on the row; unticking locks it.
        if (newValue == null) {
            return;
        }
        if ((boolean) newValue) {
            // 启用时：可编辑批号规则
            this.getView().setEnable(true, rowIndex, "lotcoderule");
        } else {
            // 未启用时：清空并禁用批号规则
            this.getModel().setValue("lotcoderule", null);
            this.getView().setEnable(false, rowIndex, "lotcoderule");
        }
    }

    /**
     * 启用保质期 修改事件处理
     *
     * @param newValue 新值
     * @param rowIndex 行索引
     */
    private void changeEnableShelf(Object newValue, int rowIndex) {
        if (newValue == null) {
            return;
        }
        // Ticking unlocks the shelf-life and lead-time fields, then sets daynumber and
        // warnleadtime by the same rules as the propertyChanged cases for the method and warning
        // flag; unticking locks all of them.
        if ((boolean) newValue) {
            // 启用时：可编辑保质期相关字段
            this.getView().setEnable(true, rowIndex, "shelflife", "shelflifeunit", "caldirection", "calculationforenddate");
            // 可编辑提前期相关字段
            this.getView().setEnable(true, rowIndex, "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead");
            // 初始化检查到期日计算方式
            String calculationForEndDate = (String) this.getModel().getValue("calculationforenddate", rowIndex);
            // For example method "1" gives daynumber 1 and unlocks it; any other method empties
            // and locks it.
            if ("1".equals(calculationForEndDate)) {
                this.getModel().setValue("daynumber", 1, rowIndex);
                this.getView().setEnable(true, rowIndex, "daynumber");
            } else {
                this.getModel().setValue("daynumber", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "daynumber");
            }
            // 初始化检查启用预警提前期
            Boolean enableWarnLead = (Boolean) this.getModel().getValue("enablewarnlead", rowIndex);
            if (Boolean.TRUE.equals(enableWarnLead)) {
                this.getView().setEnable(true, rowIndex, "warnleadtime");
            } else {
                this.getModel().setValue("warnleadtime", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "warnleadtime");
            }
        } else {
            // 未启用时：清空并禁用保质期相关字段
            this.getModel().setValue("shelflife", 0);
            this.getModel().setValue("shelflifeunit", null);
            this.getModel().setValue("caldirection", null);
            this.getModel().setValue("calculationforenddate", null);
            this.getModel().setValue("daynumber", null);
            this.getModel().setValue("leadtimeunit", null);
            this.getModel().setValue("dateofoverdueforin", null);
            this.getModel().setValue("dateofoverdueforout", null);
            this.getModel().setValue("enablewarnlead", null);
            this.getModel().setValue("warnleadtime", null);
            this.getView().setEnable(false, rowIndex, "shelflife", "shelflifeunit", "caldirection", "calculationforenddate");
            this.getView().setEnable(false, rowIndex, "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime");
        }
    }

    /**
     * 数据绑定到分录时设置物料分录行字段的可编辑状态
     *
     * @param rowDataEntity 行实体数据
     */
    private void setMaterialEntryEnable(RowDataEntity rowDataEntity) {
        // Rows without a material are skipped. Lock states derive only from stored values, so they
        // match what the change handlers set and hold after the grid rebinds.
        DynamicObject entry = rowDataEntity.getDataEntity();
        if (entry == null) {
            return;
        }
        if (entry.getDynamicObject("material") == null) {
            return;
        }
        int rowIndex = rowDataEntity.getRowIndex();
        // 物料分录行可编辑控制
        if (MODE_UNOPENLOT.equals(this.getPageCache().get("operateMode"))) {
            this.getView().setEnable(entry.getBoolean("ogenablelot"), rowIndex, "unenablelot");
            this.getView().setEnable(entry.getBoolean("ogenableshelf"), rowIndex, "unenableshelf");
            return;
        }
        boolean enableLot = entry.getBoolean("enablelot");
        boolean ogEnableLot = entry.getBoolean("ogenablelot");
        boolean enableShelf = entry.getBoolean("enableshelf");
        boolean ogEnableShelf = entry.getBoolean("ogenableshelf");
        // 启用批号可编辑
        this.getView().setEnable(!ogEnableLot, rowIndex, "enablelot");
        // 批号规则可编辑
        this.getView().setEnable((!ogEnableLot && enableLot), rowIndex, "lotcoderule");
        this.getView().setEnable(!ogEnableShelf, rowIndex, "enableshelf");
        // 保质期信息可编辑
        this.getView().setEnable(!ogEnableShelf && enableShelf, rowIndex, "shelflifeunit", "shelflife", "caldirection", "calculationforenddate");

        // The lead-time group follows the shelf flags: originally on, or still off, locks it;
        // newly on unlocks it, with daynumber open only for method "1" and warnleadtime only when
        // the warning flag is set.
        if (ogEnableShelf) {
            // 提前期不可编辑
            this.getView().setEnable(false, rowIndex, "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime");
        } else if (enableShelf) {
            // 提前期可编辑
            this.getView().setEnable(true, rowIndex, "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead");
            // 检查到期日计算方式
            String calculationForEndDate = entry.getString("calculationforenddate");
            if ("1".equals(calculationForEndDate)) {
                this.getView().setEnable(true, rowIndex, "daynumber");
            } else {
                this.getView().setEnable(false, rowIndex, "daynumber");
            }
            // 检查启用预警提前期
            boolean enableWarnLead = entry.getBoolean("enablewarnlead");
            this.getView().setEnable(enableWarnLead, rowIndex, "warnleadtime");
        } else {
            // 提前期不可编辑
            this.getView().setEnable(false, rowIndex, "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout", "enablewarnlead", "warnleadtime");
        }
    }

    /**
     * 修改调整后生产日期事件-重新计算到期日
     *
     * @param date     新值
     * @param rowIndex 行索引
     */
    private void changeProduceDate(Date date, int rowIndex) {
        // A cleared date or a row without material does nothing. The material row used is the
        // first whose material's masterid matches the stock row's material.
        if (date == null) {
            return;
        }
        DynamicObject matMaster = (DynamicObject) this.getModel().getValue("realbalmaterial", rowIndex);
        if (matMaster == null) {
            return;
        }
        DynamicObjectCollection matEntry = this.getModel().getEntryEntity("materialentryentity");
        // 1.找到对应物料
        DynamicObject matEntryRow = matEntry.stream().filter(item -> item.getDynamicObject("material") != null
                && item.getDynamicObject("material").getDynamicObject("masterid") != null
                && item.getDynamicObject("material").getDynamicObject("masterid").getPkValue().equals(matMaster.getPkValue())
        ).findFirst().orElse(null);
        if (matEntryRow == null) {
            return;
        }
        // 计算方向
        String calDire = matEntryRow.getString("caldirection");
        // 不正算到期日时，只校验日期
        if (!isCalcShelfLife(calDire, true)) {
            Date oldExpiryDate = (Date) this.getModel().getValue("realbalexpirydate", rowIndex);
            this.checkShelfLifeDate(date, oldExpiryDate, rowIndex, "realbalproducedate", matMaster);
            return;
        }
        String shelfLifeUnit = matEntryRow.getString("shelflifeunit");
        int shelfLife = matEntryRow.getInt("shelflife");
        // 到期日计算方式
        String calculationForEndDate = matEntryRow.getString("calculationforenddate");
        // 重新计算调整后到期日
        Date expiryDate = ShelfLifeDateUtil.shelflifeDateCal(shelfLifeUnit, shelfLife, date, calculationForEndDate);
        // 校验通过时回写调整后到期日期
        if (checkShelfLifeDate(date, expiryDate, rowIndex, "realbalproducedate", matMaster)) {
            DataChangeHelper.setValue(this.getModel(), "realbalexpirydate", expiryDate, rowIndex, false);
        }
    }

    /**
     * 修改调整后到期日期-重新计算生产日期
     *
     * @param date     新值
     * @param rowIndex 行索引
     */
    private void changeExpiryDate(Date date, int rowIndex) {
        // Mirrors changeProduceDate in reverse, reading the current production date before any
        // recalculation.
        if (date == null) {
            return;
        }
        DynamicObject matMaster = (DynamicObject) this.getModel().getValue("realbalmaterial", rowIndex);
        if (matMaster == null) {
            return;
        }
        // 1.找到对应物料
        DynamicObjectCollection matEntry = this.getModel().getEntryEntity("materialentryentity");
        DynamicObject matEntryRow = matEntry.stream().filter(item -> item.getDynamicObject("material") != null
                && item.getDynamicObject("material").getDynamicObject("masterid") != null
                && item.getDynamicObject("material").getDynamicObject("masterid").getPkValue().equals(matMaster.getPkValue())
        ).findFirst().orElse(null);
        if (matEntryRow == null) {
            return;
        }
        // 获取调整后生产日期
        Date oldProduceDate = (Date) this.getModel().getValue("realbalproducedate", rowIndex);

        String calDire = matEntryRow.getString("caldirection");
        // 不反算生产日期时，只校验日期
        if (!isCalcShelfLife(calDire, false)) {
            this.checkShelfLifeDate(oldProduceDate, date, rowIndex, "realbalexpirydate", matMaster);
            return;
        }
        String shelfLifeUnit = matEntryRow.getString("shelflifeunit");
        int shelfLife = matEntryRow.getInt("shelflife");
        // 到期日计算方式
        String calculationForEndDate = matEntryRow.getString("calculationforenddate");
        Date produceDate = oldProduceDate;
        // 到期日计算方式不为2时反算生产日期
        if (!"2".equals(calculationForEndDate)) {
            produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelfLifeUnit, shelfLife * -1, date, calculationForEndDate);
            DataChangeHelper.setValue(this.getModel(), "realbalproducedate", produceDate, rowIndex, false);
        } else {
            this.checkShelfLifeDate(produceDate, date, rowIndex, "realbalexpirydate", matMaster);
        }
    }

    /**
     * 校验保质期日期（到期日期不能早于生产日期）
     *
     * @param produceDate 生产日期
     * @param expiryDate  到期日期
     * @param rowIndex    行索引
     * @param key         字段key
     * @param matMaster   物料
     * @return
     */
    private boolean checkShelfLifeDate(Date produceDate, Date expiryDate, int rowIndex, String key, DynamicObject matMaster) {
        // Fails only when both dates exist and expiry is strictly before production; equal dates
        // pass. The error names the display row (index plus one) and the material, and the field
        // named by key, the one just edited, is cleared.
        if (expiryDate != null && produceDate != null && expiryDate.before(produceDate)) {
            // 提示后清空被修改的日期
            String expiryDateStr = getDateStr(expiryDate);
            String produceDateStr = getDateStr(produceDate);
            String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的有效期至“%3$s”早于生产日期“%4$s”，请修改或检查第一步物料明细中的“到期日计算方式”设置是否正确。", "MidwayOpenLotPlugin_23", "scmc-im-formplugin"), rowIndex + 1, matMaster.get("name"), expiryDateStr, produceDateStr);
            this.getView().showErrorNotification(msg);
            DataChangeHelper.setValue(this.getModel(), key, null, rowIndex, false);
            return false;
        }
        return true;
    }

    /**
     * 将date转为String
     *
     * @param date
     * @return
     */
    private String getDateStr(Date date) {
        // Returns null for null, otherwise yyyy-MM-dd text built with a new formatter on each
        // call.
        String dateStr = null;
        if (date == null) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = sd.format(date);
        return dateStr;
    }

    /**
     * 判断是否是计算方向
     *
     * @param calDire    计算方向
     * @param isForward  正反向计算 true就是正算  false就是反算
     * @return 判断是否符合计算方向
     */
    private boolean isCalcShelfLife(String calDire, boolean isForward) {
        // Blank or CALBOTH allows both directions and CALNONE neither; CALENDDATE allows only
        // forward and CALSTARTDATE only reverse. For example CALSTARTDATE with isForward true
        // returns false, so changeProduceDate only checks. Any other value returns false.
        if (org.apache.commons.lang3.StringUtils.isBlank(calDire) || CalDirectionEnum.CALBOTH.getValue().equals(calDire)) {
            return true;
        }
        if (CalDirectionEnum.CALNONE.getValue().equals(calDire)) {
            return false;
        }
        if ((isForward && CalDirectionEnum.CALENDDATE.getValue().equals(calDire)) || (!isForward && CalDirectionEnum.CALSTARTDATE.getValue().equals(calDire))) {
            return true;
        }
        return false;
    }


    /**
     * 将任意对象转换为 BigDecimal
     *
     * @param value 待转换的对象
     * @return BigDecimal 值
     */
    private BigDecimal getBigDecimal(Object value) {
        // Delegates to the split helper, so deletion reads quantities with the same conversion as
        // the split checks.
        return MidwayEntryRowSplitHelper.getBigDecimal(value);
    }

    /**
     * 关闭前事件：更新中途修改记录
     * @param e 事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // On close the modify record is updated through the helper, which is given the page cache
        // key holding the task result.
        super.beforeClosed(e);
        MidwayModifyRecordHelper.updateModifyRecordOnClose(this.getView(),"progress_result_midwayopenlot");
    }


}
