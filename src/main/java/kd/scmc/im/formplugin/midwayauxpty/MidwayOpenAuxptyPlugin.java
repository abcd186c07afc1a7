/*
 * Runs a four-tab wizard (material, bill check, stock change, result) that either enables or
 * disables the auxiliary property on selected materials part-way through their use.
 * afterCreateNewData stores the mode in the page cache under "operateMode", and almost every later
 * step branches on it. In disable mode the stock-change tab is hidden and skipped. "Next"
 * validates the current tab before tabChange moves on. Moving from bill check to stock change
 * saves a modify record and loads real-balance rows. Entering the result tab starts a background
 * task; onProgress then polls the page cache for progress and builds the result grid from the
 * cached result.
 */
package kd.scmc.im.formplugin.midwayauxpty;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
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
import kd.scmc.im.business.helper.midwaylot.MidwayEntryRowSplitHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayModifyRecordHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayOpenAuxptyTask;
import kd.scmc.im.business.helper.midwaylot.MidwayQtyConvertHelper;
import kd.scmc.im.business.helper.midwaylot.MidwayShowParameterHelper;
import kd.scmc.im.entity.MidwayOpenLotResultModel;
import kd.scmc.im.formplugin.midwaylot.MidwayOpenLotRealBalRptPlugin;
import kd.scmc.im.helper.MidwayF7FilterHelper;
import kd.scmc.im.utils.FormUtils;

/**
 * 中途启用/反启用辅助属性（向导式）
 */
public class MidwayOpenAuxptyPlugin extends AbstractFormPlugin
		implements BeforeF7SelectListener, HyperLinkClickListener, ProgresssListener, TabSelectListener, EntryGridBindDataListener {
	/**
	 * Most branches test for the disable value and treat anything else, including a missing mode,
	 * as enable mode; checkMaterialEntry and saveMidwayModifyRecord test for the enable value
	 * instead.
	 */
	private final static String MODE_OPEN_AUXPTY = "openauxpty"; // 启用辅助属性
	private final static String MODE_UNOPEN_AUXPTY = "unopenauxpty"; // 反启用辅助属性
	// 向导页签key对象
	private final static List<String> TAB_KEY_LIST = new ArrayList<String>() {
		{
			add("tab_material");
			add("tab_billcheck");
			add("tab_change");
			add("tab_result");
		}
	};
	/**
	 * closedCallBack matches this id to route the split dialog's return data to doSplitRow.
	 */
	private static final String SPLIT_ROW_ACTION_ID = "midwayopenauxpty_splitrow_callback";
	// 中途启用处理结果缓存key
	private static final String PROGRESS_RESULT_CACHE = "midwayopenauxpty_result";
	/**
	 * startProgress writes "0" here, and onProgress parses the value as an integer percentage,
	 * treating 100 or more as finished.
	 */
	private final static String PROGRESS_CACHE = "midwayopenauxpty_progress"; // 中途启用处理进度缓存key
	private static final Log logger = LogFactory.getLog(MidwayOpenAuxptyPlugin.class);
	/**
	 * Two loggers are kept: logger records errors and warnings from saving and result parsing,
	 * while log records info messages from the auxiliary-property input popup flow.
	 */
	private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory
			.getLog(MidwayOpenAuxptyPlugin.class);
	// 库存调整分录数量换算配置
	private static final MidwayQtyConvertHelper.QtyConvertConfig AUXPTY_QTY_CFG = MidwayQtyConvertHelper.QtyConvertConfig.of(
			"qty", "baseqty", "qty2nd",
			"realbalinvunit", "realbalbaseunit", "realbalunit2nd");
	/**
	 * Re-entry guard: the conversion helper writes the other two quantity fields, and those writes
	 * would re-enter propertyChanged and convert again without this flag.
	 */
	private boolean qtyChanging;

	/**
	 * Each grid and toolbar is null-checked because the form may not contain every control;
	 * balauxptytext is cast and used without a check, so the form must contain that field.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 待处理物料单据分录
		EntryGrid matEntryGrid = getView().getControl("materialentryentity");
		if (matEntryGrid != null) {
			matEntryGrid.addDataBindListener(this);
		}
		// 待处理物料子单据分录
		EntryGrid subEntryGrid = getView().getControl("subentryentity");
		if (subEntryGrid != null) {
			subEntryGrid.addDataBindListener(this);
		}

		// 单据检查处理结果超链接事件
		EntryGrid billCheckEntryGrid = getView().getControl("billentryentity");
		if (billCheckEntryGrid != null) {
			billCheckEntryGrid.addHyperClickListener(this);
		}

		// 後台处理进度/结果分录
		EntryGrid operateEntryGrid = getView().getControl("operateentryentity");
		if (operateEntryGrid != null) {
			// packageData runs per cell while the result grid is packaged, and hides the count
			// hyperlink on failed or empty rows.
			operateEntryGrid.addPackageDataListener(this::packageData);
			operateEntryGrid.addHyperClickListener(this);
		}

		// 向导工具栏加按钮监听
		Toolbar toolbar = getView().getControl("toolbarap");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}
		// 待处理物料单据分录工具上批量填充按钮监听
		Toolbar entryToolBar = getView().getControl("advcontoolbarap");
		if (entryToolBar != null) {
			entryToolBar.addItemClickListener(this);
		}
		// 辅助属性分录工具栏按钮监听
		Toolbar auxptyToolBar = getView().getControl("advcontoolbarap4");
		if (auxptyToolBar != null) {
			auxptyToolBar.addItemClickListener(this);
		}
		Toolbar realBalToolBar = getView().getControl("advcontoolbarap2");
		if (realBalToolBar != null) {
			realBalToolBar.addItemClickListener(this);
		}
		Toolbar negativeToolBar = getView().getControl("advcontoolbarap3");
		if (negativeToolBar != null) {
			negativeToolBar.addItemClickListener(this);
		}

		// 物料
		BasedataEdit materialCtl = (BasedataEdit) this.getControl("material");
		if (materialCtl != null) {
			materialCtl.addBeforeF7SelectListener(this);
		}
		// 业务组织
		BasedataEdit orgCtl = (BasedataEdit) this.getControl("org");
		if (orgCtl != null) {
			orgCtl.addBeforeF7SelectListener(this);
		}

		// 进度条控件注册
		ProgressBar progressBar = getControl("progressbarap");
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}

		// tab页签监听
		Tab tab = getView().getControl("tabap");
		if (tab != null) {
			tab.addTabSelectListener(this);
		}

		// 按钮注册
		TextEdit auxPty = (TextEdit) this.getControl("balauxptytext");
		// The text field's button click reaches click(), which opens the auxiliary-property input
		// popup.
		auxPty.addButtonClickListener(this);
		// These keys are registered as click sources; the wizard buttons are then routed by key
		// through itemClick.
		this.addClickListeners("batchfill", "prevstep", "nextstep", "cancel", "finish", "realbalbatchfill", "splitrow",
				"deleterow", "queryrealbal", "querynegative", "querybill");
	}

	/**
	 * Only the balauxptytext button is handled here; every other registered key goes through
	 * itemClick.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String clickKey = c.getKey();
		// 库存调整分录辅助属性文本框按钮，打开辅助属性录入框
		if ("balauxptytext".equals(clickKey)) {
			showAuxptyInputForm();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 缓存操作模式（启用/反启用）
		String mode = (String) getView().getFormShowParameter().getCustomParam("midwayOpenAuxptyMode");
		if (StringUtils.isNotEmpty(mode)) {
			getPageCache().put("operateMode", mode);
		}
		// 设置待处理物料分录列是否显示
		setMaterialEntryColumnVisible();
		// 显示待处理物料分录
		getView().setVisible(Boolean.TRUE, "materialentryentity");
		// 业务组织及物料根据来源参数带出
		init4LinkOpen();
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		String itemKey = e.getItemKey();
		// "prevstep" clears the current tab's data before moving back; "nextstep" moves only when
		// validation returns no messages; "querybill" does nothing here because its result is
		// handled in afterDoOperation.
		switch (itemKey) {
			case "prevstep": // 上一步
				beforePrevStep();
				tabChange(itemKey);
				break;
			case "nextstep": // 下一步
				if (nextStepCheck()) {
					tabChange("nextstep");
				}
				break;
			case "cancel":
				cancelClick();
				break;
			case "finish":
				getView().close();
				break;
			case "batchfill": // 物料明细批量填充
				entryBatchFill("materialentryentity");
				break;
			// 库存调整批量填充
			case "realbalbatchfill":
				entryBatchFill("realbalentryentity");
				break;
			case "splitrow":
				splitRealBalEntry();
				break;
			case "deleterow":
				deleteRealBalEntryRows();
				break;
			case "queryrealbal":
				showRealBalReport("realbalentryentity", "realbalid", "realbalorg");
				break;
			case "querynegative":
				showRealBalReport("negativeentity", "negativeid", "negativeorg");
				break;
			case "querybill":
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propName = evt.getProperty().getName();
		if ("material".equals(propName))
			beforeMaterialF7(evt);
		else if ("org".equals(propName))
			beforeOrgF7(evt);
	}

	/**
	 * 字段改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 值未改变不处理
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is examined, and a change whose new value equals the
		// old one is ignored, so setting a field to its current value triggers nothing.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		if ((newValue != null && newValue.equals(oldValue)) || (newValue == null && oldValue == null))
			return;

		int rowIndex = changeSet[0].getRowIndex();
		String propName = e.getProperty().getName();

		switch (propName) {
			// 单据物料分录
			case "material": // 物料
				changeMaterial(newValue, rowIndex);
				break;
			case "org": // 业务组织
				// 物料清空
				this.getModel().setValue("material", null, rowIndex);
				break;
			case "auxpty": // 辅助属性
				// isaffectplan is editable only while an auxiliary property is set; clearing the
				// property also clears the flag so no stale value remains.
				getView().setEnable(newValue != null, rowIndex, "isaffectplan");
				if (newValue == null) {
					getModel().setValue("isaffectplan", null, rowIndex);
				}
				break;
			// 库存调整
			case "balauxptytext": // 添加辅助属性文本框
				// Clearing the display text also clears the stored auxiliary property, keeping the
				// two fields of a stock-change row consistent.
				if (null == newValue || newValue.toString().isEmpty()) {
					getModel().setValue("realbalauxpty", null, rowIndex);
				}
				break;
			case "qty":
				// The inventory-unit quantity changed: with both material and inventory unit
				// present, the helper derives base and second-unit quantities; the finally block
				// resets the guard even if conversion throws.
				if (!qtyChanging) {
					DynamicObject matForQty = (DynamicObject) getModel().getValue("realbalmaterial", rowIndex);
					DynamicObject unitForQty = (DynamicObject) getModel().getValue("realbalinvunit", rowIndex);
					if (matForQty == null || unitForQty == null)
						break;
					qtyChanging = true;
					try {
						MidwayQtyConvertHelper.changeChgBaseQtyAnd2ndQty(
								this.getView(), rowIndex, changeSet[0], matForQty, AUXPTY_QTY_CFG);
					} finally { qtyChanging = false; }
				}
				break;
			case "baseqty":
				// The base quantity changed: only the material is needed, and the helper derives
				// the inventory-unit and second-unit quantities from it.
				if (!qtyChanging) {
					DynamicObject matForBase = (DynamicObject) getModel().getValue("realbalmaterial", rowIndex);
					if (matForBase == null)
						break;
					qtyChanging = true;
					try {
						MidwayQtyConvertHelper.changeChgQtyAnd2ndQty(
								this.getView(), rowIndex, changeSet[0], matForBase, AUXPTY_QTY_CFG);
					} finally { qtyChanging = false; }
				}
				break;
			case "qty2nd":
				// The second-unit quantity changed: material and second unit must both be set
				// before the helper derives base and inventory-unit quantities.
				if (!qtyChanging) {
					DynamicObject matFor2nd = (DynamicObject) getModel().getValue("realbalmaterial", rowIndex);
					DynamicObject unit2ndFor2nd = (DynamicObject) getModel().getValue("realbalunit2nd", rowIndex);
					if (matFor2nd == null || unit2ndFor2nd == null)
						break;
					qtyChanging = true;
					try {
						MidwayQtyConvertHelper.changeChgBaseQtyAndQty(
								this.getView(), rowIndex, changeSet[0], matFor2nd, AUXPTY_QTY_CFG);
					} finally { qtyChanging = false; }
				}
				break;
			default:
		}
	}

	/**
	 * tab切换
	 */
	@Override
	public void tabSelected(TabSelectEvent event) {
		// Row enable states on the stock-change grid are view state rather than data, so they are
		// reapplied each time the tab is shown.
		String tabKey = event.getTabKey();
		if ("tab_change".equals(tabKey)) {
			refreshAllRealBalEntryEnable();
		} else if ("tab_billcheck".equals(tabKey)) {
			// The bill check runs automatically on entering its tab unless the page-specific flag
			// already reads true; beforePrevStep removes the flag, so returning to this tab reruns
			// the check.
			String pageCacheBillCheck = getPageCache().get("pc_billcheck" + getView().getPageId());
			if (StringUtils.isEmpty(pageCacheBillCheck)
					|| Boolean.FALSE.toString().equalsIgnoreCase(pageCacheBillCheck)) {
				getView().invokeOperation("querybill");
			}
		}
	}

	// 分录绑定数据
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Row enable states are reapplied whenever rows are bound: material rows lock their mode
		// flag, and auxiliary-property sub rows enable isaffectplan only when an auxiliary
		// property is filled.
		List<RowDataEntity> entities = e.getRows();
		for (RowDataEntity rowDataEntity : entities) {
			if (rowDataEntity.getDataEntity() != null && rowDataEntity.getDataEntity().getDataEntityType() != null) {
				String entityTypeName = rowDataEntity.getDataEntity().getDataEntityType().getName();
				// 待处理物料分录
				if ("materialentryentity".equals(entityTypeName)) {
					setMaterialEntryEnable(rowDataEntity);
				}
				// 物料辅助属性子分录
				else if ("subentryentity".equals(entityTypeName)) {
					DynamicObject entry = rowDataEntity.getDataEntity();
					boolean hasAuxpty = null != entry.getDynamicObject("auxpty");
					getView().setEnable(hasAuxpty, rowDataEntity.getRowIndex(), "isaffectplan");
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Cancels "newauxptentry" before any popup opens when the current material row is missing,
		// out of range, or has no material selected.
		if ("newauxptentry".equals(FormUtils.getOpKey(args))) {
			// 提前判断，防止弹出窗口
			int materialRowIndex = this.getModel().getEntryCurrentRowIndex("materialentryentity");
			boolean hasMaterial = false;
			if (materialRowIndex >= 0) {
				DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
				if (materialRowIndex < materialEntry.size()) {
					DynamicObject materialRow = materialEntry.get(materialRowIndex);
					hasMaterial = materialRow != null && materialRow.getDynamicObject("material") != null;
				}
			}

			if (!hasMaterial) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料。", "MidwayOpenAuxptyPlugin_29",
						"scmc-im-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only a successful "querybill" result is processed; a failed or missing result leaves the
		// check flag unset, so checkBillEntry keeps blocking "Next".
		OperationResult operationResult = args.getOperationResult();
		// 单据检查操作
		if ("querybill".equals(args.getOperateKey())) {
			if (operationResult == null || !operationResult.isSuccess()) {
				return;
			}
			afterQueryBill(operationResult);
		}
	}

	// 超链接关联实体
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// For a bill-check row, billentity holds a form entity whose number is the form id, and
		// billid is the primary key, so the source bill opens in a new main tab.
		switch (evt.getFieldName()) {
			case "billno":
				BillShowParameter billShowParameter = new BillShowParameter();
				DynamicObject billEntity = (DynamicObject) getModel().getValue("billentity", evt.getRowIndex());
				if (billEntity == null) {
					return;
				}
				billShowParameter.setFormId(billEntity.getString("number"));
				billShowParameter.setPkId(getModel().getValue("billid", evt.getRowIndex()));
				billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(billShowParameter);
				break;
			// 辅助属性处理结果超链接
			case "operatecount":
				// Rows of the result grid open the material list, the created adjustment bills or
				// the real-balance report, depending on which row was clicked.
				this.operateEntryResultHyperLink(evt);
				break;
			default:
				break;
		}
	}

	/**
	 * 处理后台进度条控制
	 */
	@Override
	public void onProgress(ProgressEvent arg) {
		// Called repeatedly while the bar runs; a missing cache value counts as 0, and once 100 is
		// reached the bar stops, the result panel replaces the progress panel and the result grid
		// is built.
		int progress = 0;
		String cacheProgress = this.getPageCache().get(PROGRESS_CACHE);
		if (StringUtils.isNotEmpty(cacheProgress)) {
			progress = Integer.parseInt(cacheProgress);
		}
		arg.setProgress(progress);
		String progressText = MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))
				? ResManager.loadKDString("中途反启用辅助属性处理中...", "MidwayOpenAuxptyPlugin_34",
						"scmc-im-formplugin", new Object[0])
				: ResManager.loadKDString("中途启用辅助属性处理中...", "MidwayOpenAuxptyPlugin_1", "scmc-im-formplugin",
						new Object[0]);
		arg.setText(progressText);
		if (progress >= 100) {
			ProgressBar bar = this.getControl("progressbarap");
			bar.stop();
			// 后台处理中和结果界面切换
			this.getView().setVisible(Boolean.TRUE, "resultflex");
			this.getView().setVisible(Boolean.FALSE, "progressflex");

			fillOperateEntry();
		}
	}

	// 确认框回调监听
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Only the confirm box opened by cancelClick uses the "cancel" id; the form closes only
		// when the user answers Yes.
		String callBackId = evt.getCallBackId();
		if ("cancel".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes)
			this.getView().close();
	}

	// 弹窗回调监听
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The split dialog must return both "rowcount" and "createtype"; if either is missing, or
		// the dialog was closed without data, nothing is split.
		String actionId = e.getActionId();
		if (SPLIT_ROW_ACTION_ID.equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (null == returnData) {
				return;
			}
			Object rowCountObj = returnData.get("rowcount");
			Object createTypeObj = returnData.get("createtype");
			if (null == rowCountObj || null == createTypeObj) {
				return;
			}
			int rowCount = ((Number) rowCountObj).intValue();
			String createType = createTypeObj.toString();
			doSplitRow(rowCount, createType);
		} else if ("midwayopenauxpty_auxptyinput_callback".equals(actionId)) {
			handleAuxptyInputCallback(e);
		}
	}

	/**
	 * 显示辅助属性录入框
	 */
	private void showAuxptyInputForm() {
		// 获取库存调整分录当前行
		int rowIndex = this.getModel().getEntryCurrentRowIndex("realbalentryentity");
		if (rowIndex < 0) {
			log.info("No current row found for the real balance entry.");
			return;
		}
		// 获取物料
		DynamicObject material = (DynamicObject) this.getModel().getValue("realbalmaterial", rowIndex);
		if (material == null) {
			log.info("No material found for the real balance row.");
			return;
		}
		// The material is compared by master id, using its own id when masterid is 0; for example
		// id 101 with masterid 0 yields 101.
		long materialMasterId = material.getLong("masterid") == 0L ? material.getLong("id") : material.getLong("masterid");
		// 获取待处理物料分录中该物料的辅助属性
		List<Long> auxPropertyIds = new ArrayList<>();
		DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
		// Only the first material row whose master id matches supplies the allowed
		// auxiliary-property ids, collected from its sub rows that have an auxiliary property set;
		// the break stops at that row.
		for (DynamicObject matRow : materialEntry) {
			DynamicObject mat = matRow.getDynamicObject("material");
			if (mat == null) {
				continue;
			}
			// 根据物料主数据id（优先使用masterid）进行匹配
			long matMasterId = mat.getLong("masterid") == 0L ? mat.getLong("id") : mat.getLong("masterid");
			if (matMasterId != materialMasterId) {
				continue;
			}
			DynamicObjectCollection subEntry = matRow.getDynamicObjectCollection("subentryentity");
			if (subEntry != null) {
				for (DynamicObject subRow : subEntry) {
					DynamicObject auxpty = subRow.getDynamicObject("auxpty");
					if (auxpty != null) {
						auxPropertyIds.add(auxpty.getLong("id"));
					}
				}
			}
			break;
		}
		// 无辅助属性则不弹窗
		if (auxPropertyIds.isEmpty()) {
			log.info("No aux property found for the material.");
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("im_midwayauxpty_input");
		param.getOpenStyle().setShowType(ShowType.Modal);
		// 将物料的辅助属性范围传递给弹窗
		param.setCustomParam("auxPropertyIds", auxPropertyIds.toArray(new Long[0]));
		// 已填写的辅助属性传递给弹窗
		Object existAuxpty = this.getModel().getValue("realbalauxpty", rowIndex);
		// A previously chosen combination is passed as auxPropertyFlexId so the popup can start
		// from it; an id of 0 is not passed.
		if (existAuxpty instanceof DynamicObject) {
			long flexId = ((DynamicObject) existAuxpty).getLong("id");
			if (flexId != 0L) {
				param.setCustomParam("auxPropertyFlexId", flexId);
			}
		}
		param.setCloseCallBack(new CloseCallBack(this, "midwayopenauxpty_auxptyinput_callback"));
		this.getView().showForm(param);
	}

	/**
	 * 处理辅助属性录入框回调
	 */
	private void handleAuxptyInputCallback(ClosedCallBackEvent e) {
		// 关闭弹窗传递辅助属性分录属性对象
		@SuppressWarnings("unchecked")
		Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
		if (null == returnData) {
			log.info("No return data from the aux property input form.");
			return;
		}
		Object flexIdObj = returnData.get("auxPropertyFlexId");
		if (null == flexIdObj) {
			log.info("No aux property flex id found in the return data.");
			return;
		}
		// The popup returns the chosen combination's id as a Number; zero or negative ids are
		// ignored, and so is an id that does not load from bd_flexauxprop.
		long flexId = ((Number) flexIdObj).longValue();
		if (flexId <= 0) {
			log.info("Invalid aux property flex id.");
			return;
		}
		// 查询选中的辅助属性
		DynamicObject flexAuxprop = BusinessDataServiceHelper.loadSingle(flexId, "bd_flexauxprop");
		if (null == flexAuxprop) {
			log.info("No flex auxprop found for the given flex id.");
			return;
		}
		// 获取库存调整分录当前行
		int rowIndex = this.getModel().getEntryCurrentRowIndex("realbalentryentity");
		// The value is written to the current stock-change row, which must still be the row the
		// popup was opened from; the display text is set only when the popup returns a String.
		this.getModel().setValue("realbalauxpty", flexAuxprop, rowIndex);
		Object displayObj = returnData.get("auxPropertyDisplay");
		if (displayObj instanceof String) {
			this.getModel().setValue("balauxptytext", displayObj, rowIndex);
		}
		// 刷新表格
		this.getView().updateView("realbalentryentity");
	}

	/**
	 * 标签切换
	 */
	private void tabChange(String opKey) {
		Tab tab = getView().getControl("tabap");
		String currTabKey = tab.getCurrentTab();
		// currTabKey is read before the new tab is activated; the side effects below depend on the
		// transition from that tab, not only on the destination.
		String futureTabKey = currTabKey;
        boolean isUnopen = MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"));
		if ("prevstep".equals(opKey)) {
			// In disable mode the change tab is skipped both ways: from tab_result, index 3 - 1 =
			// 2 gives tab_change, which is replaced by tab_billcheck; from tab_billcheck, 1 + 1 =
			// 2 becomes tab_result.
			futureTabKey = TAB_KEY_LIST.get(TAB_KEY_LIST.indexOf(currTabKey) - 1);
            // 反启用辅助属性模式跳过库存调整标签页
            if (isUnopen && "tab_change".equalsIgnoreCase(futureTabKey)) {
                futureTabKey = "tab_billcheck";
            }
		} else {
			futureTabKey = TAB_KEY_LIST.get(TAB_KEY_LIST.indexOf(currTabKey) + 1);
            // 反启用辅助属性模式跳过库存调整标签页
            if (isUnopen && "tab_change".equalsIgnoreCase(futureTabKey)) {
                futureTabKey = "tab_result";
            }
		}
		tab.activeTab(futureTabKey);
		getView().updateView("tabap");
		// 最后一页隐藏下一步按钮
		if ("tab_result".equalsIgnoreCase(futureTabKey)) {
			getView().setVisible(Boolean.FALSE, "nextstep");
		} else {
			getView().setVisible(Boolean.TRUE, "nextstep");
		}
		if ("tab_material".equalsIgnoreCase(futureTabKey)) {
			getView().setVisible(Boolean.FALSE, "prevstep");
		} else {
			getView().setVisible(Boolean.TRUE, "prevstep");
		}
		// 单据检查进入库存调整
		if ("tab_change".equalsIgnoreCase(futureTabKey) && "tab_billcheck".equalsIgnoreCase(currTabKey)) {
			// 保存中途修改记录
			saveMidwayModifyRecord();
			// 拉取并填充即时库存表
			loadRealBalAndFillEntry();
		}
		// 开启后台处理进度
		if ("tab_result".equalsIgnoreCase(futureTabKey) && (
            "tab_change".equalsIgnoreCase(currTabKey) ||
            // 反启用辅助属性模式单据检查后也需要启动后台处理
            (isUnopen && "tab_billcheck".equalsIgnoreCase(currTabKey))
        )) {
			// The background task starts on entering the result tab from the change tab, or from
			// bill check in disable mode, because that mode has no change tab.
			startProgress();
		}
	}

	/**
	 * 上一步前清理当前页签数据
	 */
	private void beforePrevStep() {
		// Runs before the tab moves back and clears data produced on the current tab so it is
		// rebuilt when the user moves forward again.
		Tab tab = getView().getControl("tabap");
		String currTabKey = tab.getCurrentTab();

		switch (currTabKey) {
			case "tab_billcheck": // 单据检查页签，清除单据检查分录数据
				this.getModel().deleteEntryData("billentryentity");
				this.getModel().deleteEntryData("negativeentity");
				// Removing the flag makes tabSelected rerun the bill check and makes
				// checkBillEntry demand it again.
				this.getPageCache().remove("pc_billcheck" + this.getView().getPageId());
				break;
			case "tab_change":
				// 清空即时库存数据
				getModel().deleteEntryData("realbalentryentity");
				break;
			default:
				break;
		}
	}

	/**
	 * 下一步校验
	 */
	private boolean nextStepCheck() {
		// Returns true when the current tab produced no messages; all messages are shown together,
		// one per line, and tabs without a check always pass.
		Tab tab = this.getView().getControl("tabap");
		String currTabKey = tab.getCurrentTab();
		List<String> errMessages = new ArrayList<>();
		switch (currTabKey) {
			case "tab_material": // 物料页签检查
				errMessages = checkMaterialEntry();
				break;
			case "tab_billcheck":
				errMessages = checkBillEntry();
				break;
			case "tab_change": // 库存调整页签校验
				errMessages = checkRealBalEntry();
				break;
			default:
				break;
		}

		if (CollectionUtils.isNotEmpty(errMessages)) {
			getView().showMessage("", String.join("\n", errMessages), MessageTypes.Default);
		}

		return errMessages.size() > 0 ? false : true;
	}

	/**
	 * 取消事件提示
	 */
	private void cancelClick() {
		// On the first tab, closing happens without a prompt when every row has neither material
		// nor org; for example two blank rows give a count of 2 equal to the size, and an empty
		// entry gives 0 equal to 0.
		Tab tab = getView().getControl("tabap");
		if (tab.getCurrentTab().equals("tab_material")) {
			DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
			// 待处理物料分录无数据时，直接退出不提示
			long emptyRowCount = materialEntry.stream().filter(item -> item.getDynamicObject("material") == null && item.getDynamicObject("org") == null).count();
			if (emptyRowCount == materialEntry.size()) {
				this.getView().close();
				return;
			}
		}
		// 页面存在数据需要提示
		ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("cancel", this);
		String confirmTip = ResManager.loadKDString("检测到您有更改的内容，若退出，将丢失这些内容，确定退出？",
				"MidwayOpenAuxptyPlugin_2", "scmc-im-formplugin", new Object[0]);
		this.getView().showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBack);
	}

	/**
	 * 向导界面初始化
	 */
	private void initTabStatus() {
		Tab tab = this.getView().getControl("tabap");
		if (tab != null) {
			tab.activeTab("tab_material");
			getView().updateView("tabap");
		}
		getView().setVisible(Boolean.TRUE, "nextstep");
		getView().setVisible(Boolean.FALSE, "prevstep");
		getView().setVisible(Boolean.FALSE, "finish");
	}

	/**
	 * 物料分录校验
	 */
	private List<String> checkMaterialEntry() {
		List<String> errMessages = new ArrayList<>();
		// 清空空数据行
		getModel().clearNoDataRow();
		DynamicObjectCollection entry = this.getModel().getEntryEntity("materialentryentity");
		if (CollectionUtils.isEmpty(entry)) {
			errMessages.add(ResManager.loadKDString("请至少选择一条物料。", "MidwayOpenAuxptyPlugin_3",
					"scmc-im-formplugin", new Object[0]));
		}
		// More than 50 rows returns that message alone, without per-row messages; for example 51
		// rows gives one message.
		int materialMax = 50;
		if (entry.size() > materialMax) {
			errMessages.add(String.format(ResManager.loadKDString("物料总数不能超过%1$s个。", "MidwayOpenAuxptyPlugin_4",
					"scmc-im-formplugin", new Object[0]), materialMax));
			return errMessages;
		}

		for (DynamicObject entryRow : entry) {

			if (entryRow.getDynamicObject("material") == null) {
				errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，物料不能为空。",
						"MidwayOpenAuxptyPlugin_5", "scmc-im-formplugin", new Object[0]), entryRow.getInt("seq")));
			}
			if (entryRow.getDynamicObject("org") == null) {
				errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，业务组织不能为空。",
						"MidwayOpenAuxptyPlugin_6", "scmc-im-formplugin", new Object[0]), entryRow.getInt("seq")));
			}
			// 启用模式下子分录辅助属性必填
			if (MODE_OPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
				DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
				boolean subEntryBlank = CollectionUtils.isEmpty(subEntry)
						|| subEntry.stream().allMatch(sub -> sub.getDynamicObject("auxpty") == null);
				if (subEntryBlank) {
					errMessages.add(String.format(ResManager.loadKDString("物料明细第%1$s行，请填写辅助属性。",
							"MidwayOpenAuxptyPlugin_28", "scmc-im-formplugin", new Object[0]), entryRow.getInt("seq")));
				}
			}
		}
		return errMessages;
	}

	/**
	 * 单据检查处理结果校验
	 */
	private List<String> checkBillEntry() {
		List<String> errMessages = new ArrayList<>();
		// Fails when the check never ran, or its flag reads false; after a check, any bill or
		// negative-stock row still listed blocks the step.
		String pageCacheBillCheck = this.getPageCache().get("pc_billcheck" + this.getView().getPageId());
		if (StringUtils.isEmpty(pageCacheBillCheck)
				|| Boolean.FALSE.toString().equalsIgnoreCase(pageCacheBillCheck)) {
			errMessages.add(ResManager.loadKDString("请先进行单据检查。", "MidwayOpenAuxptyPlugin_9",
					"scmc-im-formplugin", new Object[0]));
		} else {
			int billCheckEntryCount = this.getModel().getEntryRowCount("billentryentity");
			int negativeEntryCount = this.getModel().getEntryRowCount("negativeentity");
			if (billCheckEntryCount > 0 || negativeEntryCount > 0) {
				errMessages.add(ResManager.loadKDString("单据校验或负库存检查未通过，请处理当前页面单据或负库存。",
						"MidwayOpenAuxptyPlugin_10", "scmc-im-formplugin", new Object[0]));
			}
		}

		return errMessages;
	}

	/**
	 * 库存调整页校验
	 */
	private List<String> checkRealBalEntry() {
		List<String> errMessages = new ArrayList<>();
		// 即时库存分录
		DynamicObjectCollection entry = this.getModel().getEntryEntity("realbalentryentity");
		// An empty stock-change entry passes; rows without material are skipped, and rows flagged
		// balisuseauxpty must carry an adjusted auxiliary property.
		if (CollectionUtils.isEmpty(entry)) {
			return errMessages;
		}
		// 库存调整分录基本校验
		for (DynamicObject entryRow : entry) {
			DynamicObject material = entryRow.getDynamicObject("realbalmaterial");
			// 分录物料为空，跳过校验
			if (material == null) {
				continue;
			}
			// 启用辅助属性检查
			boolean isUseAuxpty = entryRow.getBoolean("balisuseauxpty");
			if (isUseAuxpty) {
				Object auxptyObj = entryRow.get("realbalauxpty");
				if (auxptyObj == null) {
					errMessages.add(String.format(ResManager.loadKDString(
							"库存调整第%1$s行物料“%2$s”启用辅助属性，调整后辅助属性不允许为空，请录入。", "MidwayOpenAuxptyPlugin_11",
							"scmc-im-formplugin", new Object[0]),
							entryRow.getInt("seq"), material.getLocaleString("name").getLocaleValue()));
				}
			}
		}
		// 按物料分组校验库存调整数量
		MidwayEntryRowSplitHelper.SplitConfig splitConfig =
			MidwayEntryRowSplitHelper.SplitConfig.of("realbalentryentity")
				.chgQty("qty", "baseqty", "qty2nd")
				.realBalQty("realbalqty", "realbalbaseqty", "realbalqty2nd")
				.realBalId("realbalid", "realbalmaterial");
		// Quantities are then checked per material group by the split helper, with the same field
		// mapping doSplitRow uses, so split rows and their source rows are validated together.
		errMessages.addAll(MidwayEntryRowSplitHelper.checkRealBalEntryQtyByGroup(entry, splitConfig));

		return errMessages;
	}

	/**
	 * 单据检查完成后处理逻辑
	 */
	private void afterQueryBill(OperationResult operationResult) {
		// Both result grids are cleared before refilling, so rerunning the check replaces earlier
		// results instead of adding to them.
		this.getModel().deleteEntryData("billentryentity");
		this.getModel().deleteEntryData("negativeentity");
		// 更新库存单据
		if ((Boolean) this.getModel().getValue("cb_updateinvbill")
				&& operationResult.getCustomData().containsKey("updateinvbill")) {
			String updateInvBillData = (String) operationResult.getCustomData().get("updateinvbill");
			JSONArray resultArray = JSONArray.parseArray(updateInvBillData);
			fillBillCheckEntry(resultArray);
		}
		// 序列号占用单据
		if ((Boolean) this.getModel().getValue("cb_billsnoccupy")
				&& operationResult.getCustomData().containsKey("billsnoccupy")) {
			String snOccupyBillData = (String) operationResult.getCustomData().get("billsnoccupy");
			JSONArray resultArray = JSONArray.parseArray(snOccupyBillData);
			fillBillCheckEntry(resultArray);
		}
		// 未审核单据
		if ((Boolean) this.getModel().getValue("cb_notverifycheck")
				&& operationResult.getCustomData().containsKey("unverifybill")) {
			String notVerifyBillData = (String) operationResult.getCustomData().get("unverifybill");
			JSONArray resultArray = JSONArray.parseArray(notVerifyBillData);
			fillBillCheckEntry(resultArray);
		}
		// 负库存
		if ((Boolean) this.getModel().getValue("cb_negativecheck")
				&& operationResult.getCustomData().containsKey("negativecheck")) {
			String negativeCheckData = (String) operationResult.getCustomData().get("negativecheck");
			JSONArray resultArray = JSONArray.parseArray(negativeCheckData);
			fillNegativeEntry(resultArray);
		}
		// The flag is set true even when no section produced rows, which lets checkBillEntry pass
		// on empty grids.
		this.getPageCache().put("pc_billcheck" + this.getView().getPageId(), Boolean.TRUE.toString());
	}

	/**
	 * 填充单据检查数据到实体
	 */
	private void fillBillCheckEntry(JSONArray resultArray) {
		// Each JSON object becomes one bill-check row; billEntity is stored for the hyperlink,
		// where its number is used as the form id.
		if (resultArray == null || resultArray.size() == 0) {
			return;
		}
		IDataModel model = this.getModel();
		for (Object obj : resultArray) {
			JSONObject resultJson = (JSONObject) obj;
			int rowIndex = this.getModel().createNewEntryRow("billentryentity");
			model.setValue("billid", resultJson.getLong("billId"), rowIndex);
			model.setValue("bizorg", resultJson.getLong("bizOrgId"), rowIndex);
			model.setValue("billentity", resultJson.getString("billEntity"), rowIndex);
			model.setValue("billno", resultJson.getString("billNo"), rowIndex);
			model.setValue("billstatus", resultJson.getString("billStatus"), rowIndex);
			model.setValue("billtype", resultJson.getLong("billTypeId"), rowIndex);
			model.setValue("biztype", resultJson.getLong("bizTypeId"), rowIndex);
			model.setValue("checktype", resultJson.getString("checkType"), rowIndex);
			model.setValue("billseq", resultJson.getString("seq"), rowIndex);
			model.setValue("billmaterial", resultJson.getLong("materialId"), rowIndex);
		}
	}

	/**
	 * 填充负库存检查分录数据到实体
	 */
	private void fillNegativeEntry(JSONArray resultArray) {
		if (resultArray == null || resultArray.size() == 0) {
			return;
		}
		IDataModel model = this.getModel();
		// Rows are loaded between beginInit and endInit as initial data, so the grid is refreshed
		// explicitly afterwards with updateView.
		this.getModel().beginInit();
		for (Object obj : resultArray) {
			JSONObject resultJson = (JSONObject) obj;
			int rowIndex = this.getModel().createNewEntryRow("negativeentity");
			// 单据id
			model.setValue("negativeid", resultJson.getLong("billId"), rowIndex);
			// 业务组织id
			model.setValue("negativeorg", resultJson.getLong("bizOrgId"), rowIndex);
			// 物料id
			model.setValue("negativematerial", resultJson.getLong("materialId"), rowIndex);
			// 仓库id
			model.setValue("negativewarehouse", resultJson.getLong("warehouseId"), rowIndex);
			// 仓位id
			model.setValue("negativelocation", resultJson.getLong("locationId"), rowIndex);
			// 基本单位id
			model.setValue("negativebaseunit", resultJson.getLong("baseUnitId"), rowIndex);
			// 基本单位数量
			model.setValue("negativebaseqty", resultJson.getBigDecimal("baseQty"), rowIndex);
			// 计量单位id
			model.setValue("negativeunit", resultJson.getLong("unitId"), rowIndex);
			// 数量
			model.setValue("negativeqty", resultJson.getBigDecimal("qty"), rowIndex);
			// 辅助单位id
			model.setValue("negativeunit2nd", resultJson.getLong("unit2ndId"), rowIndex);
			// 辅助单位数量
			model.setValue("negativeqty2nd", resultJson.getBigDecimal("qty2nd"), rowIndex);
		}
		this.getModel().endInit();
		this.getView().updateView("negativeentity");
	}

	private void beforeMaterialF7(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org", evt.getRow());
		DynamicObjectCollection entry = this.getModel().getEntryEntity("materialentryentity");
		// 过滤掉已选择的物料
		Set<Long> matIds = entry.stream().filter(item -> item.getDynamicObject("material") != null).map(item -> item.getDynamicObject("material").getLong("id")).collect(Collectors.toSet());
		QFilter filter;
		// Enable mode lists only materials not yet using the auxiliary property, and disable mode
		// only those that use it; the row's org, when set, restricts the list to materials created
		// by it.
		if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
			filter = new QFilter("isuseauxpty", "=", true);
		} else {
			filter = new QFilter("isuseauxpty", "=", false);
		}
		if (org != null) {
			filter.and("createorg","=", org.getLong("id"));
		}
		if (CollectionUtils.isNotEmpty(matIds)) {
			filter.and("id","not in", matIds);
		}

		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		listShowParameter.setShowApproved(false);
		// A permission filter on the material's create org is added when the helper returns one,
		// and then every condition is attached to the lookup.
		QFilter permOrgFilter = MidwayF7FilterHelper.buildPermOrgFilter(this.getView().getFormShowParameter().getAppId(), "bd_material", "createorg");
		if (permOrgFilter != null) {
			filter.and(permOrgFilter);
		}
		evt.getCustomQFilters().add(filter);
	}

	/**
	 * 业务组织F7过滤
	 */
	private void beforeOrgF7(BeforeF7SelectEvent evt) {
		// 基础权限过滤
		QFilter permOrgFilter = MidwayF7FilterHelper.buildPermOrgFilter(this.getView().getFormShowParameter().getAppId(), "bd_material", "id");
		if (permOrgFilter != null) {
			evt.getCustomQFilters().add(permOrgFilter);
		}
	}

	/**
	 * 物料值改变
	 */
	private void changeMaterial(Object newValue, int rowIndex) {
		// 清空所有关联字段
		List<String> clearFieldList = new ArrayList<>();
		// The mode flag is cleared first so that removing the material also resets the row; with a
		// null material the method stops there.
		if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
			clearFieldList.add("unisuseauxpty");
		} else {
			clearFieldList.add("isuseauxpty");
		}
		clearFields(rowIndex, clearFieldList);
		if (newValue == null) {
			return;
		}
		DynamicObject matInv = (DynamicObject) newValue;
		// The org and the flag are set inside beginInit so these writes do not re-enter
		// propertyChanged; the "org" case would otherwise clear the material just chosen.
		getModel().beginInit();
		this.getModel().setValue("org", matInv.getDynamicObject("createorg"), rowIndex);

		// 启用和反启用分别设置字段
		if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
			// The flag is forced true and locked, so each selected row always carries the mode's
			// action; setMaterialEntryEnable keeps it locked when rows are rebound.
			this.getModel().setValue("unisuseauxpty", Boolean.TRUE, rowIndex);
			this.getView().setEnable(Boolean.FALSE, rowIndex, "unisuseauxpty");
		} else {
			this.getModel().setValue("isuseauxpty", Boolean.TRUE, rowIndex);
			this.getView().setEnable(Boolean.FALSE, rowIndex, "isuseauxpty");
		}
		getModel().endInit();
		getView().updateView("materialentryentity", rowIndex);
	}

	private void clearFields(int rowIndex, List<String> clearFieldList) {
		if (CollectionUtils.isEmpty(clearFieldList)) {
			return;
		}

		for (String fieldKey : clearFieldList) {
			this.getModel().setValue(fieldKey, null, rowIndex);
		}
	}

	private void setMaterialEntryColumnVisible() {
		// In disable mode the enable flag column, the advconap4 panel and the stock-change tab are
		// hidden; enable mode shows the enable flag and hides the disable flag.
		if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
			// 反启用模式显示反启用字段，隐藏库存调整页签
			this.getView().setVisible(Boolean.FALSE, "materialentryentity", "isuseauxpty");
			this.getView().setVisible(Boolean.TRUE, "materialentryentity", "org", "material", "materialname", "unisuseauxpty");
			this.getView().setVisible(Boolean.FALSE, "advconap4");
			getView().setVisible(false, "tab_change");
		} else {
			this.getView().setVisible(Boolean.TRUE, "materialentryentity", "org", "material", "materialname", "isuseauxpty");
			this.getView().setVisible(Boolean.FALSE, "materialentryentity", "unisuseauxpty");
		}
	}

	/**
	 * Rows without a material keep the flag editable; rows with one have the mode's flag locked.
	 */
	private void setMaterialEntryEnable(RowDataEntity rowDataEntity) {
		DynamicObject entry = rowDataEntity.getDataEntity();
		if (entry == null) {
			return;
		}
		if (entry.getDynamicObject("material") == null) {
			return;
		}
		int rowIndex = rowDataEntity.getRowIndex();
		// 启用反启用分别控制字段是否可编辑
		if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, "unisuseauxpty");
		} else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, "isuseauxpty");
		}
	}

	/**
	 * 刷新所有库存调整页物料分录控件禁用状态
	 */
	private void refreshAllRealBalEntryEnable() {
		DynamicObjectCollection realBalEntry = this.getModel().getEntryEntity("realbalentryentity");
		if (realBalEntry == null || realBalEntry.isEmpty()) {
			return;
		}
		// Each stock-change row's enable state follows its own balisuseauxpty value, which
		// loadRealBalAndFillEntry sets from the material row.
		for (int rowIndex = 0; rowIndex < realBalEntry.size(); rowIndex++) {
			Boolean isUseAuxpty = (Boolean) getModel().getValue("balisuseauxpty", rowIndex);
			setRealBalEntryEnable(rowIndex, isUseAuxpty);
		}
	}

	/**
	 * 库存调整页物料分录控件禁用状态
	 */
	private void setRealBalEntryEnable(int rowIndex, boolean isUseAuxpty) {
		// The auxiliary-property field and its text box are enabled or disabled together, so the
		// user never edits one without the other.
		if (isUseAuxpty) {
			getView().setEnable(Boolean.TRUE, rowIndex, "realbalauxpty");
			getView().setEnable(Boolean.TRUE, rowIndex, "balauxptytext");
		} else {
			getView().setEnable(Boolean.FALSE, rowIndex, "realbalauxpty");
			getView().setEnable(Boolean.FALSE, rowIndex, "balauxptytext");
		}
	}

	/**
	 * 分录批量填充
	 */
	private void entryBatchFill(String entryKey) {
		EntryGrid entryGrid = this.getView().getControl(entryKey);
		// The focused cell's field key is looked up among all fields of the form's main entity to
		// decide whether batch fill is allowed.
		String selKey = entryGrid.getEntryState().getFocusField();
		String name = this.getModel().getDataEntityType().getName();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(name);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		IDataEntityProperty property = allFields.get(selKey);
		int currentRow = this.getModel().getEntryCurrentRowIndex(entryKey);
		// No current row, no focused field, or a focus value of "0" counts as no selected cell;
		// the field must also be a multi-fillable field.
		if (currentRow == -1 || selKey == null || "0".equals(selKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单元格。", "MidwayOpenAuxptyPlugin_15",
					"scmc-im-formplugin", new Object[0]));
			return;
		}
		if (!(property instanceof IFieldHandle) || !((IFieldHandle) property).isMultiFillable()) {
			this.getView().showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "MidwayOpenAuxptyPlugin_16",
					"scmc-im-formplugin", new Object[0]));
			return;
		}
		Object selValue = this.getModel().getValue(selKey, currentRow);
		if ("materialentryentity".equals(entryKey)) {
			materialEntryBatchFill(selKey, currentRow, selValue);
		} else if ("realbalentryentity".equals(entryKey)) {
			realBalEntryBatchFill(selKey, currentRow, selValue);
		}
	}

	/**
	 * 物料分录批量填充
	 */
	private void materialEntryBatchFill(String selKey, int currentRow, Object selValue) {
		// 当前仅支持业务组织字段批量填充
		if (!"org".equals(selKey)) {
			return;
		}
		int rowCount = this.getModel().getEntryRowCount("materialentryentity");
		for (int i = currentRow + 1; i < rowCount; ++i) {
			Object orgValue = this.getModel().getValue("org", i);
			if (orgValue == null) {
				this.getModel().setValue(selKey, selValue, i);
			}
		}
	}

	/**
	 * 即时库存分录批量填充
	 */
	private void realBalEntryBatchFill(String selKey, int currentRow, Object selValue) {
		// Only rows below the current one that use the auxiliary property, share its material and
		// have blank text are filled; the text and the stored auxiliary property are copied
		// together.
		int rowCount = this.getModel().getEntryRowCount("realbalentryentity");
		Object auxptyId = this.getModel().getValue("realbalauxpty", currentRow);
		Object currentMaterial = this.getModel().getValue("realbalmaterial", currentRow);
		// 遍历选中行下方分录行进行填充
		for (int i = currentRow + 1; i < rowCount; ++i) {
			boolean canFill = (Boolean) this.getModel().getValue("balisuseauxpty", i);
			if (!canFill) {
				continue;
			}
			Object rowMaterial = this.getModel().getValue("realbalmaterial", i);
			// 物料相同且辅助属性文本框填充
			if (Objects.equals(currentMaterial, rowMaterial) && "balauxptytext".equals(selKey)) {
				String existValue = (String) this.getModel().getValue(selKey, i);
				if (StringUtils.isBlank(existValue)) {
					this.getModel().setValue(selKey, selValue, i);
					this.getModel().setValue("realbalauxpty", auxptyId, i);
				}
			}
		}
	}

	/**
	 * 保存记录
	 */
	private void saveMidwayModifyRecord() {
		try {
			// A record id cached by an earlier save is reloaded so that moving forward again
			// updates the same record instead of creating another.
			String existRecordId = this.getView().getPageCache().get("recordId");
			// 已有记录则直接修改，避免重复生成
			DynamicObject logObject = null;
			if (StringUtils.isNotEmpty(existRecordId)) {
				DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(existRecordId)},
						EntityMetadataCache.getDataEntityType("im_midwaymodifyrecord"));
				logObject = loaded != null && loaded.length > 0 ? loaded[0] : null;
			}
			if (logObject == null) {
				logObject = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
				logObject.set("creator", UserServiceHelper.getCurrentUserId());
				logObject.set("createtime", new Date());
				// A new record's bill number is the current time in milliseconds as a string, and
				// the request trace id is stored with it.
				logObject.set("billno", new Date().getTime() + "");
				logObject.set("traceid", RequestContext.get().getTraceId());
			}
			logObject.set("billstatus", "A");

			// 获取物料分录
			DynamicObjectCollection materialEntry = getModel().getEntryEntity("materialentryentity");
			DynamicObjectCollection matChgEntry = logObject.getDynamicObjectCollection("entryentity");
			// Detail rows are rebuilt from the current material entry each time, so a reused
			// record reflects the latest selection; "D" marks enable and "H" marks disable.
			matChgEntry.clear();
			for (DynamicObject row : materialEntry) {
				DynamicObject matChgRow = new DynamicObject(matChgEntry.getDynamicObjectType());
				boolean isOpenMode = MODE_OPEN_AUXPTY.equals(this.getPageCache().get("operateMode"));
				matChgRow.set("optype", isOpenMode ? "D" : "H"); // 启用D，反启用H
				matChgRow.set("org", row.get("org"));
				DynamicObject mat = row.getDynamicObject("material");
				if (mat != null) {
					matChgRow.set("material", mat);
				}
				matChgRow.set("modifydate", new Date());
				matChgRow.set("materialstatus", "A");
				matChgEntry.add(matChgRow);
			}

			OperationResult saveResult = SaveServiceHelper.saveOperate("im_midwaymodifyrecord", new DynamicObject[]{logObject}, OperateOption.create());
			// On a failed save the errors are logged and recordId is not cached; exceptions are
			// caught and logged too, so the wizard continues either way.
			if (!saveResult.isSuccess()) {
				logger.error("保存中途修改基础数据记录日志失败（辅助属性）：{}, 详情：{}", saveResult.getMessage(), saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; ")));
				return;
			}
			// 修改数据标识写回页面缓存
			String pkValue = logObject.getString("id");
			// The cached id is later used by fillOperateEntry and operateEntryResultHyperLink in
			// disable mode to read the record's stock-change rows.
			this.getView().getPageCache().put("recordId", pkValue);
		} catch (Exception e) {
			logger.error("保存中途修改基础数据记录日志失败", e);
		}
	}

	/**
	 * 拉取即时库存并填充实体
	 */
	private void loadRealBalAndFillEntry() {
		DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("materialentryentity");
		// Materials are matched by id, both here and in the per-row lookup below; without any
		// chosen material nothing is queried.
		Set<Long> matMasterIds = materialEntry.stream().filter(item -> item.getDynamicObject("material") != null).map(item -> item.getDynamicObject("material").getLong("id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(matMasterIds)) {
			return;
		}
		// 仅显示库存大于0的数据
		QFilter filter = new QFilter("material", "in", matMasterIds);
		// Only real-balance rows with a positive base quantity are loaded; deleteRealBalEntryRows
		// relies on this to tell original rows from split rows.
		filter.and("baseqty", ">", 0);
		String selectField = "id,material,org,warehouse,location,ownertype,owner,keepertype,keeper,invstatus,invtype,auxpty,project,baseunit,unit,unit2nd,tracknumber,qty,baseqty,qty2nd,lotnum,producedate,expirydate";
		// 即时库存表
		DynamicObjectCollection imInvRealbalance = QueryServiceHelper.query(MidwayOpenAuxptyPlugin.class.getName(), "im_inv_realbalance", selectField,
				new QFilter[]{filter}, null);
		IDataModel model = this.getModel();
		// Values are set as initial data, so the quantity cases in propertyChanged do not convert
		// while rows are filled.
		this.getModel().beginInit();
		for (DynamicObject row : imInvRealbalance) {
			int rowIndex = this.getModel().createNewEntryRow("realbalentryentity");
			Long matMasterId = row.getLong("material");
			DynamicObject materialEntryRow = (DynamicObject) materialEntry.stream().filter(item -> item.getDynamicObject("material") != null && item.getDynamicObject("material").getLong("id") == matMasterId).findFirst().orElse(null);
			// 根据物料分录设置是否启用辅助属性及辅助属性字段是否可编辑
			if (materialEntryRow != null) {
				boolean balIsUseAuxpty;
				if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
					// In disable mode the row's flag is the inverse of the material's disable
					// flag: a material marked true gives false, and the row's auxiliary-property
					// fields are locked.
					balIsUseAuxpty = !materialEntryRow.getBoolean("unisuseauxpty");
				} else {
					balIsUseAuxpty = materialEntryRow.getBoolean("isuseauxpty");
				}

				model.setValue("balisuseauxpty", balIsUseAuxpty, rowIndex);
				setRealBalEntryEnable(rowIndex, balIsUseAuxpty);
			}

			model.setValue("realbalmaterial", matMasterId, rowIndex);
			model.setValue("realbalid", row.getLong("id"), rowIndex);
			// Basedata fields are set only for non-zero ids, leaving a field empty when the
			// balance has no value for it.
			setBasedataValue(model, "realbalorg", row.getLong("org"), rowIndex);
			setBasedataValue(model, "realbalwarehouse", row.getLong("warehouse"), rowIndex);
			setBasedataValue(model, "realballocation", row.getLong("location"), rowIndex);
			model.setValue("realbalownertype", row.getString("ownertype"), rowIndex);
			setBasedataValue(model, "realbalowner", row.getLong("owner"), rowIndex);
			model.setValue("realbalkeepertype", row.getString("keepertype"), rowIndex);
			setBasedataValue(model, "realbalkeeper", row.getLong("keeper"), rowIndex);
			setBasedataValue(model, "realbalinvstatus", row.getLong("invstatus"), rowIndex);
			setBasedataValue(model, "realbalinvtype", row.getLong("invtype"), rowIndex);
			setBasedataValue(model, "realbalproject", row.getLong("project"), rowIndex);
			setBasedataValue(model, "realbaltracknumber", row.getLong("tracknumber"), rowIndex);
			model.setValue("realbalproducedate", row.getString("producedate"), rowIndex);
			model.setValue("realbalexpirydate", row.getString("expirydate"), rowIndex);
			model.setValue("realballot", row.getString("lotnum"), rowIndex);
			setBasedataValue(model, "realbalbaseunit", row.getLong("baseunit"), rowIndex);
			setBasedataValue(model, "realbalinvunit", row.getLong("unit"), rowIndex);
			setBasedataValue(model, "realbalunit2nd", row.getLong("unit2nd"), rowIndex);
			model.setValue("realbalqty", row.getBigDecimal("qty"), rowIndex);
			// Each change quantity starts equal to the current balance quantity; split rows and
			// user edits adjust the change quantities, while the realbal* fields keep the original
			// values.
			model.setValue("qty", row.getBigDecimal("qty"), rowIndex);
			model.setValue("realbalbaseqty", row.getBigDecimal("baseqty"), rowIndex);
			model.setValue("baseqty", row.getBigDecimal("baseqty"), rowIndex);
			model.setValue("realbalqty2nd", row.getBigDecimal("qty2nd"), rowIndex);
			model.setValue("qty2nd", row.getBigDecimal("qty2nd"), rowIndex);
		}
		this.getModel().endInit();
		this.getView().updateView("realbalentryentity");
	}

	/**
	 * 启动后台进度条
	 */
	private void startProgress() {
		// 后台处理中和结果界面切换
		getView().setVisible(Boolean.FALSE, "resultflex");
		// Swaps the result panel for the progress panel and hides "Cancel" and "Previous" so the
		// user cannot leave or step back while the task runs.
		getView().setVisible(Boolean.TRUE, "progressflex");
		// 隐藏取消和上一步按钮
		getView().setVisible(Boolean.FALSE, "cancel", "prevstep");
		// 界面进度条
		ProgressBar progressBar = getView().getControl("progressbarap");
		progressBar.start();
		progressBar.run(true);
		String progressText = MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))
				? ResManager.loadKDString("中途反启用辅助属性处理中...", "MidwayOpenAuxptyPlugin_34",
						"scmc-im-formplugin", new Object[0])
				: ResManager.loadKDString("中途启用辅助属性处理中...", "MidwayOpenAuxptyPlugin_17", "scmc-im-formplugin",
						new Object[0]);
		Label label = getView().getControl("progresslabel");
		label.setText(progressText);
		progressBar.setPercent(0, progressText);
		// Resetting the cached progress to "0" keeps onProgress from reading a finished value left
		// by an earlier run.
		this.getPageCache().put(PROGRESS_CACHE, "0");

		// 开启后台任务
		MidwayOpenAuxptyTask task = new MidwayOpenAuxptyTask(RequestContext.get(),
				this.getModel().getDataEntity(true), this.getView().getPageId(), this.getPageCache().get("operateMode"));
		SCMCThread.getDefault().execute(task);
	}

	/**
	 * 结果分录组装
	 */
	private void fillOperateEntry() {
		// 从缓存读取处理结果
		String resultCache = this.getPageCache().get(PROGRESS_RESULT_CACHE);
		// With no cached result nothing is built, and the grid keeps whatever it showed before; an
		// unreadable result raises a business exception.
		if (StringUtils.isEmpty(resultCache)) {
			return;
		}
		MidwayOpenLotResultModel result = null;
		try {
			JSONObject resultJson = JSONObject.parseObject(resultCache);
			result = JSONUtils.cast(resultJson.toString(), MidwayOpenLotResultModel.class);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("序列化处理辅助属性结果失败。", "MidwayOpenAuxptyPlugin_33",
					"scmc-im-formplugin", new Object[0]));
		}
		// 清空结果分录
		this.getModel().deleteEntryData("operateentryentity");

		EntryGrid grid = this.getView().getControl("operateentryentity");
		List<CellStyle> csList = new ArrayList<>();
		DynamicObjectCollection entryCollection = getModel().getEntryEntity("operateentryentity");
		// Three rows are built in fixed order: 0 for material changes, 1 for created bills, 2 for
		// real-balance updates; the cell styles and operateEntryResultHyperLink rely on these
		// indexes.
		DynamicObject matRow = new DynamicObject(entryCollection.getDynamicObjectType());
		DynamicObject billRow = new DynamicObject(entryCollection.getDynamicObjectType());
		DynamicObject realBalRow = new DynamicObject(entryCollection.getDynamicObjectType());
		// 行赋值操作
		matRow.set("operatetype", ResManager.loadKDString("修改物料", "MidwayOpenAuxptyPlugin_18", "scmc-im-formplugin", new Object[0]));
		billRow.set("operatetype", ResManager.loadKDString("辅助属性转换", "MidwayOpenAuxptyPlugin_19",
				"scmc-im-formplugin", new Object[0]));
		realBalRow.set("operatetype", ResManager.loadKDString("即时库存查询", "MidwayOpenLotPlugin_17", "scmc-im-formplugin",
				new Object[0]));
		entryCollection.add(matRow);
		entryCollection.add(billRow);
		entryCollection.add(realBalRow);
		// 长文本控件
		LargeTextEdit lgEdit = this.getView().getControl("operatedetail");
		// 结果单元格颜色
		CellStyle matCellStyle = new CellStyle();
		matCellStyle.setRow(0);
		matCellStyle.setFieldKey("operateresult");
		// The material row counts as successful only when both the material update and bill
		// creation succeeded; its count is the number of material rows.
		matRow.set("operateresult", result.isUpdateMatInvSuccess() && result.isCreateBillSuccess());
		matRow.set("operatecount", this.getModel().getEntryRowCount("materialentryentity"));
		if (result.isUpdateMatInvSuccess()) {
			if (result.isCreateBillSuccess()) {
				matCellStyle.setForeColor("#1BA854");
				matRow.set("operatedetail",
						String.format(ResManager.loadKDString("批量修改物料：%s个。", "MidwayOpenAuxptyPlugin_20",
								"scmc-im-formplugin", new Object[0]), this.getModel().getEntryRowCount("materialentryentity")));
				if (lgEdit != null) {
					// When the large text control exists, the same detail text is also written to
					// its tag field so the full text is shown.
					matRow.set(lgEdit.getTagFieldKey(),
							String.format(ResManager.loadKDString("批量修改物料：%s个。", "MidwayOpenAuxptyPlugin_20", "scmc-im-formplugin",
									new Object[0]), this.getModel().getEntryRowCount("materialentryentity")));
				}
			} else {
				matCellStyle.setForeColor("#FB2323");
				matRow.set("operatedetail", ResManager.loadKDString("批量修改物料失败。", "MidwayOpenAuxptyPlugin_32",
						"scmc-im-formplugin", new Object[0]));
				if (lgEdit != null) {
					matRow.set(lgEdit.getTagFieldKey(),
							ResManager.loadKDString("批量修改物料失败。", "MidwayOpenAuxptyPlugin_32", "scmc-im-formplugin",
									new Object[0]));
				}
			}
		} else {
			matCellStyle.setForeColor("#FB2323");
			matRow.set("operatedetail", result.getUpdateMatInvMessage());
			if (lgEdit != null) {
				matRow.set(lgEdit.getTagFieldKey(), result.getUpdateMatInvMessage());
			}
		}
		csList.add(matCellStyle);
		CellStyle billCellStyle = new CellStyle();
		billCellStyle.setRow(1);
		billCellStyle.setFieldKey("operateresult");
		// The bill row's count is the number of created bill ids on success and 0 on failure,
		// where the error messages are joined one per line.
		billRow.set("operateresult", result.isCreateBillSuccess());
		if (result.isCreateBillSuccess()) {
			billCellStyle.setForeColor("#1BA854");
			billRow.set("operatecount", result.getCreateBillIds().size());
			billRow.set("operatedetail",
					String.format(ResManager.loadKDString("生成形态转换单：%s张。", "MidwayOpenLotPlugin_16", "scmc-im-formplugin",
							new Object[0]), result.getCreateBillIds().size()));
			if (lgEdit != null) {
				billRow.set(lgEdit.getTagFieldKey(),
						String.format(ResManager.loadKDString("生成形态转换单：%s张。", "MidwayOpenLotPlugin_16",
								"scmc-im-formplugin", new Object[0]), result.getCreateBillIds().size()));
			}
		} else {
			billCellStyle.setForeColor("#FB2323");
			billRow.set("operatecount", 0);
			if (CollectionUtils.isNotEmpty(result.getCreateBillErrMessages())) {
				billRow.set("operatedetail", String.join("\n", result.getCreateBillErrMessages()));
				if (lgEdit != null) {
					billRow.set(lgEdit.getTagFieldKey(),
							String.join("\n", result.getCreateBillErrMessages()));
				}
			}

		}
		csList.add(billCellStyle);

		CellStyle realBalCellStyle = new CellStyle();
		realBalCellStyle.setRow(2);
		realBalCellStyle.setFieldKey("operateresult");
		if (result.isCreateBillSuccess()) {
			realBalCellStyle.setForeColor("#1BA854");
			realBalRow.set("operateresult", result.isCreateBillSuccess());
			int realBalCount = 0;
			// In disable mode the count is the number of stock-change rows in the saved modify
			// record; without a cached record id, or a record that does not load, it stays 0.
			if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
				// 反启用模式：从修改记录日志中的即时库存变更分录获取数量
				String recordId = this.getPageCache().get("recordId");
				if (StringUtils.isNotEmpty(recordId)) {
					DynamicObject logRecord = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
					if (logRecord != null) {
						DynamicObjectCollection invChgEntry = logRecord.getDynamicObjectCollection("chginventry");
						realBalCount = invChgEntry != null ? invChgEntry.size() : 0;
					}
				}
			} else {
				// 启用模式：从库存调整分录统计即时库存数量
				DynamicObjectCollection realBalEntry = getModel().getEntryEntity("realbalentryentity");
				if (realBalEntry != null) {
					// 根据即时库存id去重计数
					Set<Long> realBalIdSet = new HashSet<>();
					for (DynamicObject realBal : realBalEntry) {
						Long invId = realBal.getLong("realbalid");
						if (invId != null && invId != 0L) {
							realBalIdSet.add(invId);
						}
					}
					realBalCount = realBalIdSet.size();
				}
			}
			realBalRow.set("operatecount", realBalCount);
			realBalRow.set("operatedetail",
					String.format(ResManager.loadKDString("更新即时库存数据：%s条。", "MidwayOpenLotPlugin_18",
							"scmc-im-formplugin", new Object[0]), realBalCount));
			if (lgEdit != null) {
				realBalRow.set(lgEdit.getTagFieldKey(),
						String.format(ResManager.loadKDString("更新即时库存数据：%s条。", "MidwayOpenLotPlugin_18",
								"scmc-im-formplugin", new Object[0]), realBalCount));
			}
		} else {
			realBalCellStyle.setForeColor("#FB2323");
			realBalRow.set("operateresult", false);
		}
		csList.add(realBalCellStyle);

		grid.setCellStyle(csList);
		// The rows were added directly to the entry collection, so the model cache is updated
		// before the grid is refreshed.
		getModel().updateEntryCache(entryCollection);
		getView().updateView("operateentryentity");
		getView().setVisible(Boolean.TRUE, "cancel");
		// 全部成功
		if (result.isUpdateMatInvSuccess() && result.isCreateBillSuccess()) {
			getView().setVisible(Boolean.TRUE, "finish");
			getView().setVisible(Boolean.FALSE, "cancel");
		} else {
			getView().setVisible(Boolean.TRUE, "prevstep");
		}
	}

	private void packageData(PackageDataEvent event) {
		DynamicObject row = event.getRowData();
		String fieldKey = ((Control) event.getSource()).getKey();
		// 处理失败或数量为0时不显示超链接
		if ("operatecount".equals(fieldKey)) {
			// The count hyperlink is hidden when the result is missing, false, or the count is 0
			// or less, so only successful rows with something to show are clickable.
			if (row.getString("operateresult") == null) {
				event.getNoLinkKey().add("operatecount");
				return;
			}
			if (row.getString("operateresult").equals(Boolean.FALSE.toString())
					|| row.getInt("operatecount") <= 0) {
				event.getNoLinkKey().add("operatecount");
			}
		}
	}

	/**
	 * 处理结果分录超链接
	 */
	private void operateEntryResultHyperLink(HyperLinkClickEvent evt) {
		// 修改物料
		if (evt.getRowIndex() == 0) {
			// Row 0 opens the material list for every material chosen in the first tab.
			Set<Object> matPkValues = this.getModel().getEntryEntity("materialentryentity").stream().filter(item -> item.getDynamicObject("material") != null).map(item -> item.getDynamicObject("material").getPkValue()).collect(Collectors.toSet());
			MidwayShowParameterHelper.showMaterialList(this.getView(), matPkValues);
		}
		// 形态转换单
		else if (evt.getRowIndex() == 1) {
			// Row 1 opens the adjustment bill list using the bill ids taken again from the cached
			// result.
			Set<Long> billIds = getCreateBillIds();
			MidwayShowParameterHelper.showAdjustBillList(this.getView(), billIds);
		}
		// 即时库存
		else if (evt.getRowIndex() == 2) {
			ReportShowParameter rsp = new ReportShowParameter();
			rsp.setFormId("im_real_bal_rpt");
			rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			rsp.setLinkQuery(true);
			rsp.addCustPlugin(MidwayOpenLotRealBalRptPlugin.class.getName());
			Set<String> orgIds = new HashSet<>(16);
			Set<String> matIds = new HashSet<>(16);
			// In disable mode orgs and materials come from the real-balance records named in the
			// modify record's stock-change rows; in enable mode they come from the stock-change
			// grid.
			if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
				// 反启用模式：从修改记录日志中的即时库存变更分录获取库存id
				Set<Long> invIds = new HashSet<>();
				String recordId = this.getPageCache().get("recordId");
				if (StringUtils.isNotEmpty(recordId)) {
					DynamicObject logRecord = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
					if (logRecord != null) {
						DynamicObjectCollection invChgEntry = logRecord.getDynamicObjectCollection("chginventry");
						if (invChgEntry != null) {
							for (DynamicObject invRow : invChgEntry) {
								Long invId = invRow.getLong("invid");
								if (invId != null && invId != 0L) {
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
				// 启用模式：从库存调整分录获取
				DynamicObjectCollection realBalEntry = getModel().getEntryEntity("realbalentryentity");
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
			// Org and material ids are passed as semicolon-joined strings for the report plugin.
			rsp.setCustomParam("orgIds", String.join(";", orgIds));
			rsp.setCustomParam("matIds", String.join(";", matIds));
			this.getView().showForm(rsp);
		}
	}

	/**
	 * 根据单据体选中数据查询即时库存
	 */
	private void showRealBalReport(String entryKey, String idKey, String orgKey) {
		// Shared by the stock-change and negative-stock grids; the caller passes the entry key and
		// the field keys for the balance id and org of its rows.
		EntryGrid entry = getView().getControl(entryKey);
		int[] selectRows = entry.getSelectRows();
		if (selectRows == null || selectRows.length <= 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请至少选择一条记录。", "MidwayOpenAuxptyPlugin_22", "scmc-im-formplugin",
							new Object[0]));
			return;
		}
		Set<String> realBalIds = new HashSet<>(selectRows.length);
		Set<String> orgIds = new HashSet<>(selectRows.length);
		for (int rowIndex : selectRows) {
			realBalIds.add(((Long) this.getModel().getValue(idKey, rowIndex)).toString());
			DynamicObject orgObj = (DynamicObject) this.getModel().getValue(orgKey, rowIndex);
			if (orgObj != null) {
				orgIds.add(orgObj.getString("id"));
			}
		}
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("im_real_bal_rpt");
		rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		rsp.addCustPlugin(MidwayOpenLotRealBalRptPlugin.class.getName());
		rsp.setLinkQuery(true);
		rsp.setCustomParam("realBalIds", String.join(";", realBalIds));
		rsp.setCustomParam("orgIds", String.join(";", orgIds));
		getView().showForm(rsp);
	}

	/**
	 * 删除库存调整分录行
	 */
	private void deleteRealBalEntryRows() {
		EntryGrid entry = getView().getControl("realbalentryentity");
		int[] selectRows = entry.getSelectRows();
		if (selectRows == null || selectRows.length <= 0) {
			getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "MidwayOpenAuxptyPlugin_23",
					"scmc-im-formplugin", new Object[0]));
			return;
		}
		List<Integer> deleteRowList = new ArrayList<>();
		for (int rowIndex : selectRows) {
			// Only rows whose original balance quantity is null or zero can be deleted; loaded
			// rows always have a positive base quantity, so only rows added by splitting qualify.
			Object realbalBaseQty = this.getModel().getValue("realbalbaseqty", rowIndex);
			if (realbalBaseQty == null || getBigDecimal(realbalBaseQty).compareTo(BigDecimal.ZERO) == 0) {
				deleteRowList.add(rowIndex);
			}
		}
		// If every selected row is an original balance row the deletion is refused; when some
		// split rows are selected, the original rows among the selection are skipped.
		if (deleteRowList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("不能删除原始库存行，请选择拆分行进行删除。",
					"MidwayOpenAuxptyPlugin_24", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// Indexes are sorted ascending, and deleting from the last index down keeps the earlier
		// indexes valid.
		deleteRowList.sort(null);
		for (int i = deleteRowList.size() - 1; i >= 0; i--) {
			this.getModel().deleteEntryRow("realbalentryentity", deleteRowList.get(i));
		}
	}

	/**
	 * 拆分库存调整分录行
	 */
	private void splitRealBalEntry() {
		MidwayEntryRowSplitHelper.showSplitRowDialog(getView(), this,
				"realbalentryentity", "realbalmaterial", SPLIT_ROW_ACTION_ID);
	}

	/**
	 * 执行拆行操作
	 */
	private void doSplitRow(int rowCount, String addType) {
		MidwayEntryRowSplitHelper.SplitConfig config =
			MidwayEntryRowSplitHelper.SplitConfig.of("realbalentryentity")
				.chgQty("qty", "baseqty", "qty2nd")
				.realBalQty("realbalqty", "realbalbaseqty", "realbalqty2nd")
				.realBalId("realbalid", "realbalmaterial");
		MidwayEntryRowSplitHelper.doSplitRow(getView(), config, rowCount, addType);
		// Split rows are new grid rows without enable state, so all rows are refreshed after
		// splitting.
		refreshAllRealBalEntryEnable();
	}

	/**
	 * 来源界面跳转进入本界面，赋值物料、业务组织
	 */
	private void init4LinkOpen() {
		Object bizOrg = this.getView().getFormShowParameter().getCustomParam("bizOrgId");
		// A missing bizOrgId leaves the org id at 0, which is still written to the first row when
		// no material is added.
		long bizOrgId = 0L;
		if (bizOrg != null) {
			bizOrgId = Long.parseLong(bizOrg.toString());
		}
		String param = (String) this.getView().getFormShowParameter().getCustomParam("midwayOpenAuxptyParam");
		if (StringUtils.isEmpty(param)) {
			// 无物料参数时仅带出业务组织
			this.getModel().setValue("org", bizOrgId, 0);
			return;
		}
		// The parameter is a comma-separated list of material master ids; each part must parse as
		// a Long.
		String[] materialIds = param.split(",");
		QFilter filter;
		// 启用辅助属性只处理未启用辅助属性的物料，反之只处理已启用辅助属性的物料
		if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
			// Enable mode keeps only materials not using the auxiliary property and disable mode
			// only those that use it; ids filtered out trigger a tip, for example 3 ids with 2
			// matches.
			filter = new QFilter("isuseauxpty", "=", "1");
		} else {
			filter = new QFilter("isuseauxpty", "=", "0");
		}
		filter.and("masterid", "in", Arrays.stream(materialIds).map(Long::valueOf).toArray(Long[]::new));
		DynamicObject[] materialList = BusinessDataServiceHelper.load("bd_material", "id,masterid,createorg,isuseauxpty", new QFilter[]{filter});
		if (materialIds.length > 0 && materialList.length != materialIds.length) {
			if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
				getView().showTipNotification(ResManager.loadKDString("未启用辅助属性的物料不进行处理。", "MidwayOpenAuxptyPlugin_30",
						"scmc-im-formplugin", new Object[0]));
			} else {
				getView().showTipNotification(ResManager.loadKDString("已启用辅助属性的物料不进行处理。", "MidwayOpenAuxptyPlugin_31",
						"scmc-im-formplugin", new Object[0]));
			}
		}
		// 无满足条件的物料时仅带出业务组织
		if (materialList.length <= 0) {
			this.getModel().setValue("org", bizOrgId, 0);
			return;
		}
		// 设置默认启用或反启用行
		getModel().clearNoDataRow();
		// Each matching material gets its own row with its create org and the mode's flag set and
		// locked, as in changeMaterial.
		for (DynamicObject material : materialList) {
			int rowIndex = this.getModel().createNewEntryRow("materialentryentity");
			this.getModel().setValue("material", material, rowIndex);
			this.getModel().setValue("org", material.getDynamicObject("createorg"), rowIndex);

			if (MODE_UNOPEN_AUXPTY.equals(this.getPageCache().get("operateMode"))) {
				this.getModel().setValue("unisuseauxpty", true, rowIndex);
				this.getView().setEnable(Boolean.FALSE, rowIndex, "unisuseauxpty");
			} else {
				this.getModel().setValue("isuseauxpty", true, rowIndex);
				this.getView().setEnable(Boolean.FALSE, rowIndex, "isuseauxpty");
			}
		}
	}

	/**
	 * 从缓存中的处理结果取生成的单据id
	 */
	private Set<Long> getCreateBillIds() {
		// Returns null when no result is cached, when bill creation failed, or when the cached
		// JSON cannot be parsed; parse errors are only logged.
		String resultCache = this.getPageCache().get(PROGRESS_RESULT_CACHE);
		if (StringUtils.isEmpty(resultCache)) {
			return null;
		}
		try {
			MidwayOpenLotResultModel result = JSONUtils.cast(JSONObject.parseObject(resultCache).toString(), MidwayOpenLotResultModel.class);
			if (result != null && result.isCreateBillSuccess()) {
				return result.getCreateBillIds();
			}
		} catch (Exception e) {
			logger.warn("解析辅助属性处理结果失败", e);
		}
		return null;
	}

	/**
	 * 辅助方法：设置基础资料字段值，仅当ID不为空时设置
	 */
	private void setBasedataValue(IDataModel model, String fieldKey, Long id, int rowIndex) {
		// Zero counts as missing as well as null, so an empty basedata reference from the query
		// does not set the field.
		if (id != null && id != 0L) {
			model.setValue(fieldKey, id, rowIndex);
		}
	}

	/**
	 * 将值转换为BigDecimal，处理Integer与BigDecimal比较问题
	 */
	private BigDecimal getBigDecimal(Object value) {
		// Numbers are converted through their string form, so an Integer 0 becomes BigDecimal 0
		// and compareTo treats it as equal to ZERO whatever the scale.
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 向导界面关闭事件，更新修改记录中的结果分录
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 更新修改记录中的结果分录
		MidwayModifyRecordHelper.updateModifyRecordOnClose(getView(), PROGRESS_RESULT_CACHE);
	}
}
