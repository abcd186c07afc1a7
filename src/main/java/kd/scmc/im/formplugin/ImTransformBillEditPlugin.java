/*
 * Drives the edit form shared by inventory bills with a main entry "billentry" and a child entry
 * "afterentity", whose fields carry a "1" suffix; adjust, assembly and disassembly bills are
 * singled out by form id. Lifecycle events set defaults on create, copy and import, and recompute
 * per-row field enablement from material, warehouse, draw state and bill status. propertyChanged
 * is the hub: it drops changes whose value did not really change, handles header fields once,
 * walks every changed row for quantity, unit, lot, shelf-life, owner and keeper rules, and then
 * applies field-triggered assignment configuration. Shelf-life warnings that need consent are
 * shown as confirm boxes whose row data travels as JSON to confirmCallBack, which writes or clears
 * the dates. The cached bill, the page cache and the assignment counter are state these handlers
 * share.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.matchout.MatchingRuleOutOldTransFormHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.consts.TransformBillTplEntryConst;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.DaysCalcHelper;
import kd.scmc.im.helper.InvDbParamHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Besides the bill plugin base, the class implements three listeners: F7 selection goes to
 * beforeF7Select, grid row clicks to entryRowClick and grid data binding to entryGridBindData.
 * initialize and registerListener attach this instance to the controls.
 */
public class ImTransformBillEditPlugin  extends AbstractBillPlugIn implements BeforeF7SelectListener ,RowClickEventListener ,EntryGridBindDataListener{

	protected static String subSuffix = "1";
	/**
	 * Integration service obtained when the plugin object is built; getSysTimezone asks it for the
	 * system time zone used when an organization has none.
	 */
	protected IInteService service = ServiceFactory.getService(IInteService.class);
	private static final Log log = LogFactory.getLog(ImTransformBillEditPlugin.class);
	
	/**
	 * Toolbar keys for the serial-number actions on the main entry. commonhandleSerialNumber lets
	 * only the check key run on a bill that is not yet stored, and showSerialNumberPage picks the
	 * page to open from the key.
	 */
	final private static String BARITEM_ENTER_SNNUMBER = "entersnnumber";
	final private static String BARITEM_IMPORT_SNNUMBER = "importsnnumber";
	final private static String BARITEM_CHECK_SNNUMBER = "checksnnumber";
	
	/**
	 * The same three actions for the child entry; each key is the main-entry key with a trailing
	 * "1", following the suffix rule of the child fields.
	 */
	final private static String BARITEM_SUB_ENTER_SNNUMBER = "entersnnumber1";
	final private static String BARITEM_SUB_IMPORT_SNNUMBER = "importsnnumber1";
	final private static String BARITEM_SUB_CHECK_SNNUMBER = "checksnnumber1";
	
	/**
	 * Stock-flow codes sent to the serial-number entry page; getInvFlu returns the subtract code
	 * for the decreasing side of assembly, adjust and disassembly bills and the increase code in
	 * every other case.
	 */
	final private static String INVFLU_INCREASE = "1";
	final private static String INVFLU_SUBTRACT = "2";

	/**
	 * Operation keys of the available-quantity queries for the two entries; afterDoOperation
	 * handles both the same way by writing the query result into the view.
	 */
	private static final String SCMCAVBINVQUERY = "scmcavbinvquery";
	private static final String SCMCAVBINVQUERY1 ="scmcavbinvquery1";

	/**
	 * Number of field changes in this plugin instance that had an assignment configuration.
	 * triggerByField compares it with the configured limit: at the limit it still applies values
	 * and shows a tip, above it it does nothing.
	 */
	private int assignCfgCount = 0;
	/**
	 * Cached data entity of the bill. getBill fills it lazily and setOperatorView reads it
	 * directly, so afterBindData must load it before that call.
	 */
	private DynamicObject bill;
	/**
	 * Child-entry fields the after-entry batch fill copies; itemClick passes them for the
	 * "afterfillbatch" key.
	 */
	private static String[] needFillFields = {"invstatus1", "invtype1", "project1"};
	/**
	 * Caches AssignCfgHelper.hasAssignCfg per form and field, keyed by the two names joined; for
	 * example "im_adjustbill" plus "qty" gives "im_adjustbillqty". Each pair is therefore looked
	 * up once per plugin instance.
	 */
	private Map<String, Boolean> assignCfgMap = new HashMap<>(16);

	public static final List<String> relatedList = Arrays.asList("mainbillid",
			 "mainbillentryid", 
			 "mainbillnumber", 
			 "mainbillentity", 
			 "srcbillid", 
			 "srcbillentryid", 
			 "srcbillnumber", 
			 "srcbillentity", 
			 "mainbillentryseq",
			 "srcbillentryseq", 
			 "srcsysbillentryid", 	
			 "srcsystem", 
			 "srcsysbillno", 
			 "srcsysbillid",
			 "subsrcbillentity",
			 "subsrcbillentryid",
			 "subsrcbillid"
			 );
	
	/**
	 * Forms whose two entry grids are redrawn in afterDoOperation when a submit fails.
	 */
	public static final List<String> REFRESH_PROFITCENTERBILL = Arrays.asList("im_adjustbill","im_assembbill","im_disassemblebill");

	/**
	 * 初始化事件，为主分录和子分录注册数据绑定监听
	 *
	 * @see kd.bos.form.plugin.AbstractFormPlugin#initialize()
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Either grid may be absent on a given form, so a missing control is skipped; a registered
		// grid reports its row binding to entryGridBindData.
		EntryGrid entryGrid = getView().getControl("billentry");
		if(entryGrid!=null) entryGrid.addDataBindListener(this);
		EntryGrid afterEntryGrid = getView().getControl("afterentity");
		if(afterEntryGrid!=null) afterEntryGrid.addDataBindListener(this);
	}

	/**
	 * 注册事件
	 */

	@Override
	@SdkDeprecated
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Header and main-entry base-data fields first, then child-entry fields. Every F7 opened
		// on them goes through beforeF7Select, which hands the filtering to
		// ImTransformBillBeforeF7Select.
		FormUtils.addF7Listener(this,
				new String[]{"biztype", "org", "bizuser", "operatorgroup", "operator", "dept", "material", "unit", "lot",
						"invtype", "invstatus", "owner", "keeper", "warehouse", "location", "mversion", "configuredcode",
						"tracknumber", "wbs"});
		FormUtils.addF7Listener(this,
				new String[]{"material1", "unit1", "lot1", "invtype1", "invstatus1", "owner1", "keeper1", "warehouse1",
						"location1", "mversion1", "configuredcode1", "tracknumber1", "wbs1"});
		//批号字段的点击事件
		addClickListeners("lotnumber" ,"lotnumber1");
		//监听item的点击事件
		addItemClickListeners("advcontoolbarap");

		// Row clicks on the main grid reach entryRowClick, which rebuilds the child-grid
		// enablement for the clicked row.
		EntryGrid entryGrid = getView().getControl("billentry");
		entryGrid.addRowClickListener(this);

		FlexEdit auxpty = getView().getControl("auxpty");

		if (auxpty != null)
			auxpty.registerBeforeF7SelectListener(this);
		// The child-entry auxiliary-property listener is added only when the afterentity
		// collection already has rows at registration time; with none, no listener is attached for
		// auxpty1.
		FlexEdit afterAuxpty = getView().getControl("auxpty1");
		DynamicObjectCollection afterEntry = (DynamicObjectCollection) getView().getModel()
				.getEntryEntity("afterentity");
		if (afterAuxpty != null && afterEntry != null && afterEntry.size() > 0)
			afterAuxpty.registerBeforeF7SelectListener(this);
	}

	/**
	 * all copy data after
	 */
	@Override
	public void afterCopyData(EventObject e) {
		// A copy starts as a normal bill. The charge-off flags are reset and the booking date is
		// generated again. A business type that is no longer enabled is cleared rather than
		// carried over.
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		//1.日期生成
		CloseDateHelper.initBookDate(this.getView().getEntityId(), model.getDataEntity(true));
		//2.设置必输项默认值
		model.setValue("ischargeoff", false);
		model.setValue("ischargeoffed", false);
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if(bizType != null && !bizType.getBoolean("enable")) {
			model.setValue("biztype", null);
		}
	}
	
	/**
	 * Fills defaults for a new bill in a fixed order: org-based department, operator and group;
	 * the org permission check; business type from bill type; first-row inventory defaults; keeper
	 * and owner per row; finally the booking date. initMainOrg may clear org, so the keeper and
	 * owner step reads org after it and is skipped when org is empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//1. 组织默认值:
		initNewDataByOrg();
		
		initMainOrg();
		//2.业务类型默认值
		initBizType();

		//3.物料相关默认值
		IDataModel model = this.getModel();

		// Only row 0 gets the inventory type and status here; rows added later get the same ids in
		// billentryAddRow.
		DynamicObjectCollection invBillEntrys = (DynamicObjectCollection) model.getValue("billentry");
		if(invBillEntrys!=null){
			initNewBeforeEntry(0);
		}
		// The default owner is fetched once for the org and reused for every row. A row's owner is
		// set to it only when its owner type is "bos_org", and cleared otherwise.
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			Object defOwer = OwnerHelper.getOwnerDefValue(org.getLong("id"));
			DynamicObjectCollection collections = model.getEntryEntity("billentry");
			if (collections != null && collections.size() != 0) {
				for (int i = 0; i < collections.size(); i++) {
					DynamicObject object = (DynamicObject) collections.get(i);
					setDefaultKeeper((String) object.getString("keepertype"), i);
					setDefaultOwner((String) object.getString("ownertype"), i, defOwer);
				}
			}
		}

		BillModel billModel = (BillModel) model;

		//4.日期初始化
		boolean isFromWebApi = billModel.isFromWebApi();
		// Bills built through the web API keep whatever booking date they were given; the date is
		// generated only for interactive creation.
		if (isFromWebApi){
			return;
		}
		CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill = this.getModel();
		String createType = (String) bill.getValue("billcretype");
		// A creation type that is missing or "0" becomes "3"; any other value set by the import is
		// kept.
		if ((createType == null) || "0".equals(createType)) {
			bill.setValue("billcretype", "3");
		}
		// The booking date is generated again from the imported data, keyed by the form id.
		String formId = this.getModel().getDataEntityType().getName();
		CloseDateHelper.initBookDate(formId, bill.getDataEntity(true));
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		//调整单行删除 触发删除缓存逻辑
		String entryKey = e.getEntryProp().getName();
		String formId = this.getModel().getDataEntityType().getName();
		// Only the adjust bill's main entry and the assembly bill's after entry keep matching
		// information in the page cache per row, so only their deletions clear it. Each deleted
		// row index is cleared separately, before the rows are removed.
		if ((formId.equals("im_adjustbill") && entryKey.equals("billentry"))||
				(formId.equals("im_assembbill") && entryKey.equals("afterentity"))) {
			int[] rowIndexs = e.getRowIndexs();
			for (int index : rowIndexs) {
				MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, getView(), entryKey);
			}
		}
	}

	/**
	 * Clears org when it is not among the inventory orgs that the user has permission for and that
	 * have started, for this form and the page's app. An empty permission list clears it too; a
	 * null org is left alone.
	 */
	private void initMainOrg() {
		String formId = this.getModel().getDataEntityType().getName();
		final String orgKey = "org";
		DynamicObject org = (DynamicObject) this.getModel().getValue(orgKey);
		if (org == null)
			return;
		final Object[] orgList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId,
				this.getView().getFormShowParameter().getAppId());
		if (orgList == null || orgList.length == 0) {
			this.getModel().setValue(orgKey, null);
			return;
		}
		// Ids are compared as strings, so a Long primary key matches a list entry of any numeric
		// type with the same digits.
		String orgId = org.getPkValue().toString();
		boolean hasOrg = false;
		for (int i = 0; i < orgList.length; i++) {

			if (orgId.equals(orgList[i].toString())) {
				hasOrg = true;
				break;
			}
		}
		if (!hasOrg)
			this.getModel().setValue(orgKey, null);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}
	
	@Override
	@SdkDeprecated
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		// The bill must be cached before setOperatorView, which reads this.bill. The view setters
		// then run for main-entry locations, child-entry locations, the child grid of the current
		// row, operator, material-driven fields and booking date.
		bill = this.getBill(true);
		this.setLocationView();
		this.setAfterLocationView();//打开单据时	设置否启用仓位
		this.setSubView();
		this.setOperatorView(view);
		this.setMaterialView();
		this.setBookDateView();
	}

	/**
	 * The booking date is editable only when parameter INV0004 is off, and in that case its tip is
	 * hidden. changeBookDate uses the same switch to decide whether the close date adjusts the
	 * booking date.
	 */
	private void setBookDateView() {
		IFormView view = this.getView();
		boolean bookdateEnable = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
		view.setEnable(!bookdateEnable, new String[] { "bookdate" });
		if (!bookdateEnable) {
			DateEdit bookdateDateEdit = view.getControl("bookdate");
			bookdateDateEdit.hideTips();
		}
	}
	
	/**
	 * Reapplies material-driven enablement to each main row that has a material; rows without one
	 * keep their current state.
	 */
	private void setMaterialView() {
		IDataModel model = this.getModel();
		DynamicObjectCollection invBillEntrys = (DynamicObjectCollection) model.getValue("billentry");
		if (invBillEntrys == null) {
			return;
		}
		for (int i = 0; i < invBillEntrys.size(); i++) {
			DynamicObject billEntry = (DynamicObject) invBillEntrys.get(i);
			DynamicObject materialInvInfo = billEntry.getDynamicObject("material");
			if (materialInvInfo != null) {
				setEnableByMaterial(materialInvInfo, i, getView());
			}
		}
	}
	
	
	private void setLocationView() {
		IDataModel model = this.getModel();
		DynamicObjectCollection invBillEntrys = (DynamicObjectCollection) model.getValue("billentry");
		if (invBillEntrys == null) {
			return;
		}
		for (int i = 0; i < invBillEntrys.size(); i++) {
			setLocationEnable((DynamicObject) invBillEntrys.get(i), i, this.getView());
		}
		
	}
	
	/**
	 * Location is editable only when the row has a warehouse flagged isopenlocation; no warehouse
	 * means disabled.
	 */
	private void setLocationEnable(DynamicObject entry, int rowIndex, IFormView view) {
		DynamicObject warehouse = (DynamicObject) entry.get("warehouse");
		boolean isOpenLocation = false;
		isOpenLocation = (warehouse == null) ? false : warehouse.getBoolean("isopenlocation");
		view.setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[]{"location"});
	}
	
	private void setAfterLocationView() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = (DynamicObjectCollection) model.getValue("afterentity");

		if (entries == null) {
			return;
		}
		for (int i = 0; i < entries.size(); i++) {
			setAfterLocationEnable((DynamicObject) entries.get(i), i, this.getView());
		}
	}

	/**
	 * Child-entry counterpart of setLocationEnable, reading warehouse1 and toggling location1.
	 */
	private void setAfterLocationEnable(DynamicObject entry, int rowIndex, IFormView view) {
		DynamicObject warehouse = (DynamicObject) entry.get("warehouse1");
		boolean isOpenLocation = false;
		isOpenLocation = (warehouse == null) ? false : warehouse.getBoolean("isopenlocation");
		view.setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[]{"location1"});
	}
	
	/**
	 * Refreshes the child grid for the focused main row; -1 means no row is focused, and nothing
	 * is done.
	 */
	private void setSubView() {
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		if(entryCurrentRowIndex==-1) return;
		this.subEntryUi(entryCurrentRowIndex);
	}

	/**
	 * 属性更改事件，所有属性更改都会引起改事件执被行<br>
	 * 在使用时要注意根据属性名称区分引起的更改的字段<br>
	 * 否则所有更改字段都不会进行处理
	 */
	@Override
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		// DataChangeHelper exposes a thread-local switch. When it holds false every change is
		// ignored here, while null counts as on.
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			return;
		}
		// isChanged looks only at the first ChangeData, so a batch is skipped as a whole when its
		// first value did not really change.
		if (!isChanged(e)) {
			return;
		}
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		// The available-quantity text and cache for the changed field are cleared before any other
		// handling, using the first change's row.
		InvAvbQtyQueryHelper.clearAvbQty(propName, valueSet[0].getRowIndex(), this.getView());//清除可用量文本以及缓存
		// Header fields are handled once, from the first change; the loop below handles entry
		// fields row by row.
		if ("billtype".equals(propName)) {
			changeBillType((DynamicObject) newValue);
		}else if ("warehouse".equals(propName)) {
			this.changeWarehouse(valueSet);
		}else if("serialnumber".equals(propName)){
			// A serial number change is tied to the focused row of "subentryentity", not to the
			// row in the change set; with no focused row nothing happens.
			int cur = this.getModel().getEntryCurrentRowIndex("subentryentity");
			if(cur == -1) {
				return;
			}
			// The serial id is cleared between beginInit and endInit rather than as an ordinary
			// edit, and the cell is redrawn with updateView afterwards.
			this.getModel().beginInit();
			// 序列号变化时清空序列号id
			this.getModel().setValue("serialid", null, cur);
			this.getModel().endInit();
			this.getView().updateView("serialid", cur);
		}else if("biztime".equals(propName)){
			changeBizData(newValue);
		}else if(propName.equalsIgnoreCase("org")) {
			this.changeOrg(newValue);
		}else if(propName.equalsIgnoreCase("dept")) {
			this.changeDept((DynamicObject)newValue);
		}else if(propName.equalsIgnoreCase("operatorgroup")) {
			this.changeOperatorGroup((DynamicObject)newValue);
		}else if(propName.equalsIgnoreCase("operator")) {
			this.changeOperator((DynamicObject)newValue, propName);
		}
		
		// Each ChangeData carries its own row and, for child fields, its parent row; only the
		// child quantity path uses the parent row.
		for (int i = 0; i < valueSet.length; i++) {
			newValue = valueSet[i].getNewValue(); 
			Object oldValue = valueSet[i].getOldValue();
			int rowIndex = valueSet[i].getRowIndex();
			int parentRowIndex = valueSet[i].getParentRowIndex(); 
			if ("material".equals(propName)) {
				// Material changes run the field reset first and then set the material version for
				// the same row.
				this.changeMaterial((DynamicObject) newValue, rowIndex);
				this.update2Version((DynamicObject)newValue,rowIndex,"mversion");
			}else if ("material1".equals(propName)) {
				changeAfterMaterial((DynamicObject) newValue, rowIndex);
				this.update2Version((DynamicObject)newValue,rowIndex,"mversion1");
			}else if ("baseqty".equals(propName) || 
					  "qtybizunit".equals(propName) || 
					  "qtyunit2nd".equals(propName) ||
					  "unit".equals(propName) || 
					  "qty".equals(propName)) {
				// Every quantity and unit field of the main entry goes through changeQtyOrUnit,
				// which derives the other quantities from the changed one.
				this.changeQtyOrUnit(propName, newValue, rowIndex);
			}else if ("baseqty1".equals(propName) || 
					  "qtyunit2nd1".equals(propName) || 
					  "unit1".equals(propName) ||
					  "qty1".equals(propName)) {
				this.changeQty1OrUnit1(propName, newValue, rowIndex, parentRowIndex);
			}else if ("lotnumber".equals(propName)) {
				// The Boolean picks the entry: FALSE for the main entry, TRUE for the child entry.
				changeLotNumber(oldValue, newValue, rowIndex, Boolean.FALSE);
			}else if ("lotnumber1".equals(propName)){
				changeLotNumber(oldValue, newValue, rowIndex, Boolean.TRUE);
			}else if ("producedate".equals(propName)) {
				this.changeProduceDate(oldValue, newValue, rowIndex, propName);
			}else if("producedate1".equals(propName)){
				this.changeProduceDate(oldValue, newValue, rowIndex, propName);
			}else if ("expirydate".equals(propName)) {
				this.changeExpirydate(oldValue, newValue, rowIndex, propName);
			}else if ("expirydate1".equals(propName)) {
				this.changeExpirydate(oldValue, newValue, rowIndex, propName);
			}else if("ownertype".equals(propName)){
				changeOwnerType(e);
			} else if ("keepertype".equals(propName)) {
				changeKeeperType(e);
			} else if("lot1".equals(propName)){
				changeAfterLot(e, propName, rowIndex);
			} else if("lot".equals(propName)){
				changeLot(e, propName, rowIndex);
			}else if("project".equalsIgnoreCase(propName)) {
				// Changing a project clears the row's WBS, while choosing a WBS fills the project
				// that belongs to it.
				ImWBSHelper.clearWBS(rowIndex, this.getView(), "wbs");
			}else if("project1".equalsIgnoreCase(propName)) {
				ImWBSHelper.clearWBS(rowIndex, this.getView(), "wbs1");
			}else if("wbs".equalsIgnoreCase(propName)){
				ImWBSHelper.changeWBSWithProject(newValue, rowIndex, this.getView(), "project");
			}else if("wbs1".equalsIgnoreCase(propName)){
				ImWBSHelper.changeWBSWithProject(newValue, rowIndex, this.getView(), "project1");
			}
		}
		// Errors from the assignment configuration are logged and swallowed, so they never undo or
		// block the change handled above.
		try {
			triggerByField(this.getModel(),e);
		}catch (Throwable throwable){
			log.info("取值配置执行异常",throwable);
		}
	}
	
	/**
	 * Applies values configured to follow a field change. Whether the form and field have such a
	 * configuration is cached in assignCfgMap, and only configured changes count toward
	 * assignCfgCount. The limit is 1000 unless im_invdbparam has a row with key
	 * "assigncfgTriggerLim", whose value is parsed as an int. For example, with limit 3 the third
	 * configured change applies its values and shows the tip, while the fourth returns early.
	 */
	private void triggerByField(IDataModel model,PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		String entityNumber = model.getDataEntityType().getName();
		Boolean isCfg = assignCfgMap.get(entityNumber + propName);
		if (isCfg == null) {
			isCfg = AssignCfgHelper.hasAssignCfg(entityNumber, propName);
			assignCfgMap.put(entityNumber + propName, isCfg);
		}
		if (!isCfg) {
			return;
		}
		// The counter lives on the plugin instance, made anew for each request, so the limit counts
		// the triggers of one request, not per field.
		assignCfgCount++;
		// 默认限制1000次，可通过参数调整
		int triggerLimit = 1000;
		// The limit row is queried on every configured change, so an edited parameter takes effect
		// without reopening the form.
		DynamicObject triggerLimitCfg = QueryServiceHelper.queryOne("im_invdbparam", "key, value", new QFilter("key", "=", "assigncfgTriggerLim").toArray());
		if (triggerLimitCfg != null) {
			triggerLimit = Integer.parseInt(triggerLimitCfg.getString("value"));
		}
		if (assignCfgCount > triggerLimit) {
			return;
		}

		// Rows to redraw, keyed by row index; if rows of different entries share an index, the
		// last entry name written wins.
		Map<Integer, String> updateRows = new HashMap<>(e.getChangeSet().length);
		for (ChangeData changeData : e.getChangeSet()) {
			int rowIdx = changeData.getRowIndex();
			DynamicObject trgEntity = model.getDataEntity(true);
			// The helper is given the whole bill and returns, for each row object it affects, the
			// field values to set; a RowDataModel bound to that row writes them.
			Map<DynamicObject, Map<String, Object>> map = AssignCfgHelper.triggerByField(entityNumber, trgEntity, propName);
			if (ObjectUtils.isNotEmpty(map)) {
				Map<DynamicObject, Map<String, Object>> rows = map;
				for (Map.Entry<DynamicObject, Map<String, Object>> entry : rows.entrySet()) {
					DynamicObject dym = entry.getKey();
					String entryName = dym.getDataEntityType().getName();
					RowDataModel rowDataModel = new RowDataModel(entryName, model);
					rowDataModel.setRowContext(dym);
					// 批量设值
					model.beginInit();
					Map<String, Object> updateFields = entry.getValue();
					for (Map.Entry<String, Object> updateField : updateFields.entrySet()) {
						rowDataModel.setValue(updateField.getKey(), updateField.getValue());
					}
					model.endInit();
					updateRows.put(rowIdx, entryName);
				}
			}
		}
		// 刷新
		for (Map.Entry<Integer, String> updateRow : updateRows.entrySet()) {
			this.getView().updateView(updateRow.getValue(), updateRow.getKey());
		}
		// The counter grows by one per configured change, so equality happens once and the tip
		// shows at most once per plugin instance.
		if (assignCfgCount == triggerLimit) {
			this.getView().showTipNotification(ResManager.loadKDString("根据字段触发单据取值已达上限{0}，后续将不根据字段触发单据取值。", "ImTransformBillEditPlugin_8", "scmc-im-formplugin", triggerLimit));
		}
	}
	
	/**
	 * Lot ids are addressed by full path, here "billentry.lot"; the child variant below builds
	 * "billentry.afterentity.lot1".
	 */
	private void changeLot(PropertyChangedArgs e, String propName, int rowIndex) {
		String entryName = "billentry";
		String lotidField = "billentry" + "." + propName;
		String lotnumberField = "lotnumber";
		LotMainFileHelper.changeLot(e, this.getModel(), this.getView(), entryName, rowIndex, lotidField,lotnumberField);
	}

	private void changeAfterLot(PropertyChangedArgs e, String propName, int rowIndex) {
		String entryName = "afterentity";
		String lotidField = "billentry" + "." + "afterentity" + "." + propName;
		String lotnumberField = "lotnumber1";
		LotMainFileHelper.changeLot(e, this.getModel(), this.getView(), entryName, rowIndex, lotidField, lotnumberField);
	}

	@Override
	@SdkDeprecated
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The trace span is named after the field and closed by try-with-resources even if the
		// selector throws.
		try(TraceSpan span = Tracer.create("ImTransformBillEditPlugin", "beforeF7Select: " + e.getProperty().getName())) {
			ImTransformBillBeforeF7Select selector = new ImTransformBillBeforeF7Select(this.getView());
			selector.beforeF7Select(e);
		}
	}
	
	/**
	 * Derives the business type from the bill type for the current form; with no bill type or no
	 * match the business type keeps its value.
	 */
	private void initBizType() {
		String formId = this.getModel().getDataEntityType().getName();
		Object value = this.getModel().getValue("billtype");
		DynamicObject bizType = null;
		bizType = (value == null) ? null : BizTypeHelper.getBizTypeByBillType(formId, (DynamicObject) value);
		if (bizType != null) {
			this.getModel().setValue("biztype", Long.valueOf(bizType.getLong("id")));
		} 
	}

	/**
	 * Uses the current user and the bill's org. The group map found for the org feeds both the
	 * department and the operator steps, so an org with no enabled inventory groups leaves
	 * department, operator and group untouched.
	 */
	private void initNewDataByOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		final long userId = UserServiceHelper.getCurrentUserId();
		Long orgId = (Long) org.getPkValue();
		//(1)组织下可用的业务组
		Map<Object, DynamicObject> operatorGroupMap = getOperatorGroupMap(orgId);
		//(2)业务员所在部门
        initDept(userId, orgId, operatorGroupMap);
        //(3)业务员及其所在的业务组
		initOperatorAndGroup(userId, operatorGroupMap);


	}   
	
	/**
	 * Loads the enabled inventory-type operator groups visible to the org through the base-data
	 * filter, keyed by primary key.
	 */
	private Map<Object, DynamicObject> getOperatorGroupMap(Long orgId) {
		String operatorGrpType = getOperatorGroupType();
		QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
		qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object,DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",new QFilter[] { qFilter01, qFilter02 });
		return map;
	}
	
	
	/**
	 * Looks for a valid operator record of the current user in any of those groups. None found
	 * clears the department; one found lets initDeptByOperator pick it.
	 */
	private void initDept(long userId, Long orgId, Map<Object, DynamicObject> operatorGroupMap) {
		QFilter qFilter11;
		QFilter qFilter12;
		QFilter qFilter3;
		if (operatorGroupMap.size() != 0) {
		    // 当前组织下存在数据则进行默认值查找，未找到数据时默认值为空
		    qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
		    qFilter12 = new QFilter("operatorid", "=", Long.valueOf(userId));
		    qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
		    DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", "operatorid",new QFilter[] { qFilter11, qFilter12, qFilter3 });
			   if (null == operator) {
		           this.getModel().setValue("dept", null);
		       } else {
				   initDeptByOperator(operator,orgId);
		       }
		  }
	}
	
	private void initDeptByOrg(Long orgId) {
		// 判断行政组织是否存在
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			Long deptId = deptIds.get(0);
			this.getModel().setValue("dept", deptId);
			return;
		}
		// 判断部门是否存在
		deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
		if (deptIds != null && deptIds.size() > 0) {
			if (deptIds.contains(orgId)) {
				this.getModel().setValue("dept", orgId);
			}
		}
	}
	
	/**
	 * Both lookups take the user behind the operator record; the first department in the returned
	 * list is used, and an empty list leaves dept unchanged.
	 */
	private void initDeptByOperator(DynamicObject operator,Long orgId) {
		//业务部门默认值取值规则：1、当参数”部门默认值“为“是”时，取业务员所属人员的首选部门;2、当”部门默认值“为否时,取业务员对应的任一部门。

	       boolean deptDefaultValue = InvDbParamHelper.isInvDbParamValueTrue("DeptDefaultValue");
	       List<Long> userdeptIds = new ArrayList<>(8);
	       if(deptDefaultValue) {
	    	   userdeptIds.addAll(UserServiceHelper.getUserDepartment(((Long)operator.getDynamicObject("operatorid").getPkValue()).longValue(), Boolean.FALSE.booleanValue()));
			}else {
				userdeptIds.addAll(UserServiceHelper.getUserDepartments(((Long)operator.getDynamicObject("operatorid").getPkValue()).longValue(),Boolean.TRUE.booleanValue(), Boolean.FALSE.booleanValue()));
			}
	       if(CollectionUtils.isNotEmpty(userdeptIds)) {
	    	   getModel().setValue("dept", userdeptIds.get(0));
	       }

    }
    
	
	/**
	 * Fills operator and operator group from the current user's valid operator record in one of
	 * the org's groups, and clears both when there is none. An empty group map returns first and
	 * changes nothing.
	 */
	private void initOperatorAndGroup(long userId,Map<Object, DynamicObject> operatorGroupMap) {
		if (operatorGroupMap == null || operatorGroupMap.isEmpty()) {
			return;
		}
		QFilter qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
		QFilter qFilter12 = new QFilter("operatorid", "=", Long.valueOf(userId));
		QFilter qFilter13 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
		DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
				"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
				new QFilter[] { qFilter11, qFilter12, qFilter13 });

		if (operator != null) {
			this.getModel().setValue("operator", operator.getPkValue());
			this.getModel().setValue("operatorgroup", operator.getLong("operatorgrpid"));
		} else {
			this.getModel().setValue("operator", null);
			this.getModel().setValue("operatorgroup", null);
		}
	}
	
	/**
	 * 当单据分录新增行时会触发该事件
	 */
	
	@Override
	@SdkDeprecated
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Only additions to the main entry get defaults; child-entry rows added through this event
		// are left as created.
		String name = e.getEntryProp().getName();
		switch (name) {
		case "billentry": 
			billentryAddRow(e);
			break;
		default: break;
		}
	}
	
	/**
	 * Defaults for a new main row: fixed inventory type and status ids, the same pair
	 * billentryAddRow writes, with location, auxiliary property and second-unit quantity disabled
	 * until a warehouse or material enables them.
	 */
	@SdkDeprecated
	protected void initNewBeforeEntry(int rowIndex) {
		this.getModel().setValue("invtype", Long.valueOf(688884005529250816L), rowIndex);
		this.getModel().setValue("invstatus", Long.valueOf(691928582720825344L), rowIndex);

		//默认将库位设为禁用
		this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "location" });
		this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "auxpty" });
		this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "qtyunit2nd" });
	}
	
	/**
	 *  before data  item click
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		// Copy is refused for a charge-off bill. For the two batch-fill buttons the pressed key is
		// stored as "batchBtn" in the page cache before FillBatchHelper checks whether to cancel,
		// so it is stored even when the click is then cancelled.
		if ("bar_copy".equals(key)) {
			boolean aBoolean = this.getModel().getDataEntity().getBoolean("ischargeoff");
			if(aBoolean){
				this.getView().showTipNotification(ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin"));
				evt.setCancel(true);
			}
		}
		else if ("afterfillbatch".equals(key)||"fillbatch".equals(key)) {
			IPageCache pageCache= this.getView().getPageCache();
			pageCache.put("batchBtn",key);
			FillBatchHelper.checkCancelBeforeBatchFill(this.getView(),evt);
		}

	}

	/**
	 * row item click
	 */
	@Override
	@SdkDeprecated
	public void entryRowClick(RowClickEvent evt) {
		// Making the clicked row current lets subEntryUi redraw the child grid for it.
		this.subEntryUi(evt.getRow());
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// The child grid is redrawn only when exactly one main row is selected after the delete;
		// no selection, several rows or -1 leave it as is.
		super.afterDeleteRow(e);
		int [] curRows = BillViewHelper.getCurrentRowIndexs(this.getView() , "billentry");
		if ( null == curRows 
				|| curRows.length != 1
				|| curRows[0] == -1)
			return;
		this.subEntryUi(curRows[0]); 
	}	
	
	/**
	 * Fills the operator phone label from the operator's linked user, loaded from cache, and
	 * clears it when there is no operator; forms without the label skip it. The operator group
	 * stays disabled, since changeOperator fills it from the operator.
	 */
	private void setOperatorView(IFormView view){
		DynamicObject operator = this.bill.getDynamicObject("operator");
		if (operator != null) {
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(),
					"bd_operator");
			if( view.getControl("operatorphone") != null)
				( (Label)view.getControl("operatorphone")).setText((String)operator.getDynamicObject("operatorid").get("phone"));
		} else {
			if( view.getControl("operatorphone") != null)
				( (Label)view.getControl("operatorphone")).setText(null);
		}
		view.setEnable(Boolean.FALSE, new String[]{"operatorgroup"});
	}
	
	/**
	 * Runs after unaudit or unsubmit: the auxiliary property is enabled per main row from the
	 * material master's isuseauxpty.
	 */
	private void setAuxptyView() {
		IFormView view = this.getView();
		IDataModel bill = this.getModel();
		DynamicObjectCollection billEntrys = (DynamicObjectCollection) bill.getValue("billentry");
		if (billEntrys == null) {
			return;
		}
		for (int i = 0; i < billEntrys.size(); i++) {
			DynamicObject billEntry = (DynamicObject) billEntrys.get(i);
			DynamicObject materialInvInfo = (DynamicObject) billEntry.getDynamicObject("material");
			if (materialInvInfo != null) {
				DynamicObject material = materialInvInfo.getDynamicObject("masterid");
				if (material != null) {
					setAuxptyEnable(material, i, view);
				}
			}
		}
	}
	
	private void setAuxptyEnable(DynamicObject material, int rowIndex, IFormView view) {
		Boolean isUseAuxpty = (Boolean) material.getBoolean("isuseauxpty");
		view.setEnable(isUseAuxpty, rowIndex, new String[] {"auxpty" });
	}
	
	private void setLotView() {
		IFormView view = this.getView();
		IDataModel bill = this.getModel();
		DynamicObjectCollection invBillEntrys = (DynamicObjectCollection) bill.getValue("billentry");
		if (invBillEntrys == null) {
			return;
		}
		for (int i = 0; i < invBillEntrys.size(); i++) {
			DynamicObject invBillEntry = (DynamicObject) invBillEntrys.get(i);
			DynamicObject materialInvInfo = (DynamicObject) invBillEntry.getDynamicObject("material");
			if (materialInvInfo != null) {
				setLotEnable(materialInvInfo, i, view);
			}
		}
	}
	
	/**
	 * Lot number text and lot id are enabled together from the material's enablelot flag.
	 */
	private void setLotEnable(DynamicObject material, int rowIndex, IFormView view) {
		Boolean enableLot = (Boolean) material.getBoolean("enablelot");
		view.setEnable(enableLot, rowIndex, new String[] { "lotnumber" });
		view.setEnable(enableLot, rowIndex, new String[]{ "lot" });
	}
	
	/**
	 * Enables second-unit quantity per main row from the material, and returns the entry
	 * collection, which may be null.
	 */
	private DynamicObjectCollection setUnitsView() {
		IFormView view = this.getView();
		IDataModel bill = this.getModel();
		DynamicObjectCollection invBillEntrys = (DynamicObjectCollection) bill.getValue("billentry");
		if (invBillEntrys != null) {
			for (int i = 0; i < invBillEntrys.size(); i++) {
				DynamicObject invBillEntry = (DynamicObject) invBillEntrys.get(i);
				DynamicObject materialInvInfo = (DynamicObject) invBillEntry
						.getDynamicObject("material");
				if (materialInvInfo != null) {
					setUnitEnable(materialInvInfo, i, view);
				}
			}
		}
		return invBillEntrys;
	}
	
	/**
	 * Expects the material's master record; the second-unit quantity is editable only when that
	 * master has an auxiliary unit.
	 */
	private void setUnitEnable(DynamicObject material, int rowIndex, IFormView view) {
		DynamicObject masterMaterial = (DynamicObject) material.getDynamicObject("masterid");
		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		Boolean isUseUnit2nd = Boolean.valueOf(auxptyUnit != null);
		view.setEnable(isUseUnit2nd, rowIndex, new String[] { "qtyunit2nd" });
	}
	
	@Override
	@SdkDeprecated
	public void itemClick(ItemClickEvent evt) {
		// The main-entry fill uses the helper's default fields; the child-entry fill copies only
		// needFillFields into afterentity.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "fillbatch": FillBatchHelper.batchFill(this.getView());break;
		case "afterfillbatch": FillBatchHelper.batchFill(this.getView(),"afterentity",needFillFields);break;
		default: break;
		}
	}
	
	/**
	 * operate after do
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Reacts to finished operations: unaudit and unsubmit reapply auxiliary, unit and lot
		// enablement; a failed submit on the listed forms redraws both grids; the
		// available-quantity queries write their result; batch-fill operations hand back to
		// FillBatchHelper with this plugin.
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		switch (operateKey) {

		case "unaudit": 
		case "unsubmit":
			this.setAuxptyView();
			this.setUnitsView();
			this.setLotView();// 反审核、反提交调用,
			break;
		case "submit":
			boolean isSuccess = operationResult.isSuccess();
			if(isSuccess!=true){
				if(REFRESH_PROFITCENTERBILL.contains(this.getModel().getDataEntityType().getName())){
					this.getView().updateView("billentry");
					this.getView().updateView("afterentity");
				}
			}
			break;
		case SCMCAVBINVQUERY:
		case SCMCAVBINVQUERY1:
			InvAvbQtyQueryHelper.setAvbQtyInfo(this.getView());
			break;
		case "batchfillentry":
		case "afterbatchfillentry":
			FillBatchHelper.afterBatchFillEntry(getView(),this);
			break;
		default:
			break;
		}
	}

	/**
	 * Called before the platform batch-fills an entry; FillBatchHelper sets which rows the fill
	 * applies to.
	 */
	public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		FillBatchHelper.batchSetPredicate(getView(),e);
	}
	

	
	protected DynamicObject getBill() {
		return this.getBill(false);
	}

	/**
	 * Both overloads end here. The model's data entity is read on the first call and the cached
	 * object is returned on every later call, whatever hasEntry says.
	 */
	protected DynamicObject getBill(boolean hasEntry) {
		if (this.bill == null) {
			this.bill = this.getModel().getDataEntity();
		}
		return this.bill;
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
        // For main rows, field enablement is recomputed per row from bill status and draw state,
        // and rows drawn from an inspection bill lock material, unit and quantity. For child rows,
        // material and location enablement is applied per row.
        String name = ((EntryGrid)e.getSource()).getEntryKey();
        if ("billentry".equals(name)) {
			List<RowDataEntity> list = e.getRows();
			DynamicObject localBill =  this.getBill();
			boolean isDraw = this.isDraw();
            for (RowDataEntity entry : list) {
                this.handleEntryEnable(localBill, entry, isDraw);
                String srcBillEntity = entry.getDataEntity().getString("srcbillentity");
				if("im_invinspectbill".equals(srcBillEntity)){
					int rowIndex = entry.getRowIndex();
					this.getView().setEnable(false, rowIndex, new String[]{"material", "unit", "qty"});
				}
            }
        } else if("afterentity".equals(name)){
			List<RowDataEntity> list = e.getRows();
            if(CollectionUtils.isEmpty(list)) return;
			// The child entry's source type is read from the first bound row and used for all
			// rows; an empty batch returns before any lookup.
			String srcBillEntity = list.get(0).getDataEntity().getString("subsrcbillentity");
			for (RowDataEntity entry : list) {
				DynamicObject materialInvInfo = (DynamicObject)entry.getDataEntity().get("material1");
				if (materialInvInfo != null) {
					DynamicObject material = materialInvInfo.getDynamicObject("masterid");
					setSubEntryByMaterial(materialInvInfo, material, entry.getRowIndex());
				}
				setAfterLocationEnable(entry.getDataEntity(), entry.getRowIndex(), this.getView());
				if("im_invinspectbill".equals(srcBillEntity)){
					int rowIndex = entry.getRowIndex();
					this.getView().setEnable(false, rowIndex, new String[]{"unit1", "material1", "qty1"});
				}
			}
			// When that source is an inspection bill, adding rows to either entry is disabled for
			// the whole form.
			if("im_invinspectbill".equals(srcBillEntity)) {
			    this.getView().setEnable(false, new String[]{"addrow", "addafterrow"});
			}
		}
	}

	/**
	 * Enablement is recomputed only in status "A"; other statuses keep what the view already has.
	 */
	protected void handleEntryEnable(DynamicObject bill, RowDataEntity entry, boolean isDraw){
		String status =  bill.getString("billstatus");
		/* 仅暂存状态处理分录字段可编辑性 */
		if("A".equals(status)){
			this.setBillEntryEnable(entry);
			this.setBillEntryEnable4IsDraw(entry, isDraw);
		}
	}

	/**
	 * Configured code is editable only for a material whose master configproperties is "2";
	 * material and location enablement follow.
	 */
	protected void setBillEntryEnable(RowDataEntity entry){
		IFormView view = this.getView();
		DynamicObject material = (DynamicObject) entry.getDataEntity().get("material");
		if ((material != null)
				&& ("2".equals(material.get("masterid.configproperties")))) {
			this.getView().setEnable(Boolean.TRUE, entry.getRowIndex(), new String[] { "configuredcode" });
		} else {
			this.getView().setEnable(Boolean.FALSE, entry.getRowIndex(), new String[] { "configuredcode" });
		}
		if (material != null) {
			setEnableByMaterial(material, entry.getRowIndex(), view);
		}
		setLocationEnable(entry.getDataEntity(), entry.getRowIndex(), view);
	}

	/**
	 * Rows of a drawn bill lock unit, track number, configured code and WBS; a bill made by hand
	 * is left untouched here.
	 */
	protected void setBillEntryEnable4IsDraw(RowDataEntity entry, boolean isDraw){
		IFormView view = this.getView();
		int index = entry.getRowIndex();
		/* 下推或者拉单据*/
		if(isDraw){
			view.setEnable(!isDraw, index, new String[] { "unit" });
			view.setEnable(false, index, new String[]{ "tracknumber", "configuredcode", "wbs" });
		}
	}

	private String getOperatorGroupType() {
		return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
	}
	
	@Override
	@SdkDeprecated
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = FormUtils.getOpKey(args);
		// Any operation key containing "matchingruleout" runs rule matching before the operation
		// proceeds.
		if (opKey.contains("matchingruleout")) {
			doMatchingRuleOut(args, opKey);
		}
	}

	/**
	 * Chooses between two matching paths by whether query configs exist for the form's main entry
	 * and operation. With none, the older helper runs under a loading mask and any failure is
	 * rethrown as a KDBizException with the same message; otherwise the selection-based path runs.
	 * The mask is hidden in both finally blocks.
	 */
	private void doMatchingRuleOut(BeforeDoOperationEventArgs args, String opKey) {
		IFormView view = this.getView();
		String formid = this.getModel().getDataEntityType().getName();
		boolean after = false;
		String entry = TransformBillTplEntryConst.getEntryByBillType(formid, after);
		Map<Object, DynamicObject> cfgs = MatchingRuleOutHandler.getInvQueryCfgs(formid, entry, opKey);
		if(cfgs==null||cfgs.isEmpty()){
			log.info("matchingruleout old");
			try {
				String msg = ResManager.loadKDString("正在匹配库存，请稍候。", "ImBillEditPlugin_35", "scmc-im-formplugin");
				LocaleString info = new LocaleString(msg);
				view.showLoading(info);
				MatchingRuleOutOldTransFormHelper matchingHelper = new MatchingRuleOutOldTransFormHelper(this);
				matchingHelper.matchingRuleOut(args);
			} catch (Exception e) {
				log.info("matchingruleout:"+e.getMessage());
				throw new KDBizException(e.getMessage());
			} finally {
				view.hideLoading();
			}
		}else{
			log.info("matchingruleout new");
			try {
				matchingRuleOutNew(view, formid, entry, opKey);
			} finally {
				view.hideLoading();
			}
		}
	}

	private String getOrgViewType() {
		return "05";
	}
	
	/**
	 * Sets the main row so the model serves that row's child rows, then reapplies material and
	 * location enablement for each child row that has a material. Forms without the child grid
	 * stop after the row change.
	 */
	private void subEntryUi(int row) {
		IDataModel model = this.getModel();
		model.setEntryCurrentRowIndex("billentry", row);
		SubEntryGrid subEntry = (SubEntryGrid) this.getControl("afterentity");
		if (subEntry == null) return;
		IFormView view = this.getView();
		int entryRowCount = this.getModel().getEntryRowCount("afterentity");
		for(int i = 0; i < entryRowCount; i++) {
			DynamicObject materialInvInfo = (DynamicObject)this.getModel().getValue("material1", i);
			if (materialInvInfo != null) {
				DynamicObject material = materialInvInfo.getDynamicObject("masterid");
				setSubEntryByMaterial(materialInvInfo, material, i);
				setAfterLocationEnable(this.getModel().getEntryRowEntity("afterentity", i), i, view);
			}
		}
	}
	
	/**
	 * These overloads route writes through DataChangeHelper with an explicit flag for whether
	 * change events fire; this plugin passes false for the dependent writes it makes inside its
	 * own handlers.
	 */
	public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
		DataChangeHelper.setValue(this.getModel(), key, value, isTriggerChangeEvent);
	}
	
	public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
		DataChangeHelper.setValue(this.getModel(), key, value, i, isTriggerChangeEvent);
	}
	
	public void setValue(String key, Object value, int rowIndex, int parentRowIndex, boolean isTriggerChangeEvent) {
		DataChangeHelper.setValue(this.getModel(), key, value, rowIndex, parentRowIndex, isTriggerChangeEvent);
	}
	
	/**
	 * Treats a change as real unless the first old and new values are both base-data objects with
	 * equal primary keys, or both decimals equal by compareTo. For example 5.0 replaced by 5.00
	 * counts as unchanged, since compareTo ignores scale; strings, dates and a change to or from
	 * null always count as changed.
	 */
	protected boolean isChanged(PropertyChangedArgs e) {
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		if ((newValue instanceof DynamicObject) && (oldValue instanceof DynamicObject)) {
			if ((newValue != null) && (oldValue != null) && ((DynamicObject) newValue).getPkValue().equals(((DynamicObject) oldValue).getPkValue())) {
				return false;
			}
		}
		if ((newValue instanceof BigDecimal) && (oldValue instanceof BigDecimal)) {
			if ((newValue != null) && (oldValue != null) && (((BigDecimal) newValue).compareTo((BigDecimal) oldValue) == 0)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sets the master material, clears every dependent field without change events, then either
	 * disables configured code when the material was removed or refills units and enablement from
	 * the new material.
	 */
	private void changeMaterial(DynamicObject materialInv, int rowIndex) {
		IDataModel bill = this.getModel();
		DynamicObject masterMaterial = null;
		if (materialInv != null) {
			masterMaterial = MaterialHelper.getMaterialByMatBiz(materialInv);
		}
		// The master material is written even when null, so removing a material clears it too.
		bill.setValue("materialmasterid", masterMaterial, rowIndex);

		clearMaterialInfo(bill, rowIndex);
		if (materialInv == null) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode" });
			return;
		} else {
			this.resetMaterialInfo(bill, materialInv, masterMaterial, rowIndex);//重置字段内容
			this.setEnableByMaterial(materialInv, rowIndex, this.getView());//决定了是否可以操作
		}
		
	}
	
	/**
	 * Per-row enablement from a material: auxiliary property from the master, second-unit
	 * quantity, lot fields, and production and expiry dates from enableshelflifemgr.
	 */
	private void setEnableByMaterial(DynamicObject material, int index, IFormView view) {
		DynamicObject masterMaterial = material.getDynamicObject("masterid");
		if (masterMaterial != null) {
			this.setAuxptyEnable(masterMaterial, index, view);
		}
		this.setUnitEnable(material, index, view);
		this.setLotEnable(material, index, view);

		boolean isEnableShelfLife = material.getBoolean("enableshelflifemgr");
		view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "producedate" });
		view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "expirydate" });
	}
	
	/**
	 * Refills a row from the master material: configured code enabled for configproperties "2",
	 * base unit (a missing one raises a coded KDBizException), auxiliary property, shelf-life
	 * dates, second unit with its rate, inventory unit and a cleared lot number.
	 */
	private void resetMaterialInfo(IDataModel bill, DynamicObject materialInv, DynamicObject masterMaterial, int rowIndex) {
		if (masterMaterial == null) {
			return;
		}
		this.getView().setEnable(
				Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))),
				rowIndex, new String[] { "configuredcode" });

		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		if (baseUnit == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
		}
		bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
		
		Boolean isuseauxpty = (Boolean) masterMaterial.getBoolean("isuseauxpty");
		this.getView().setEnable(isuseauxpty, rowIndex, new String[] { "auxpty" });

		boolean isOnShelf = materialInv.getBoolean("enableshelflifemgr");
		this.getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "producedate" });
		this.getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "expirydate" });

		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		Boolean isUseUnit2nd = Boolean.valueOf(auxptyUnit != null);
		// When the master has an auxiliary unit, the rate from that unit to the base unit is
		// cached under "unit2ndrate_" plus the row, for example "unit2ndrate_2" for row 2; a null
		// rate is stored as "0".
		if (isUseUnit2nd) {
			BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
					(Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue());
			bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);
			IPageCache pageCache = this.getPageCache();
			unit2ndRate = (unit2ndRate == null)? BigDecimal.ZERO : unit2ndRate ;
			pageCache.put("unit2ndrate_" + rowIndex,unit2ndRate.toString());

		}
		this.getView().setEnable(isUseUnit2nd, rowIndex, new String[] { "qtyunit2nd" });

		// Expects an inventory unit on the material; its id becomes the row's unit.
		DynamicObject unit = materialInv.getDynamicObject("inventoryunit");
		bill.setValue("unit", unit.getPkValue(), rowIndex);

		//物料更改后清空批号值
		bill.setValue("lotnumber", null, rowIndex);
		// Lot number and lot id share the material's enablelot flag.
		Boolean enablelot = (Boolean) materialInv.getBoolean("enablelot");
		this.getView().setEnable(enablelot, rowIndex, new String[] { "lotnumber" });
		this.getView().setEnable(enablelot, rowIndex, new String[]{ "lot" });
	}
	
	/**
	 * Clears the fields that depend on the material, each written with isTriggerChangeEvent false.
	 */
	private void clearMaterialInfo(IDataModel bill, int rowindex) {//清除物料相关值
		this.setValue("auxpty", null, rowindex, false);
		this.setValue("unit", null, rowindex, false);
		this.setValue("qty", null, rowindex, false);
		this.setValue("baseunit", null, rowindex, false);
		this.setValue("baseqty", null, rowindex, false);
		this.setValue("unit2nd", null, rowindex, false);
		this.setValue("qtyunit2nd", null, rowindex, false);
		this.setValue("producedate", null, rowindex, false);
		this.setValue("expirydate", null, rowindex, false);
		this.setValue("configuredcode", null, rowindex, false);
	}
	
	/**
	 * Child-entry counterpart of changeMaterial: writes materialmasterid1, clears the child
	 * fields, then refills them or disables configured code.
	 */
	private void changeAfterMaterial(DynamicObject material, int rowIndex) {
		IDataModel bill = this.getModel();
		DynamicObject masterMaterial = null;
		if (material != null) {
			masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
		}
		bill.setValue("materialmasterid1", masterMaterial, rowIndex);

		clearMaterial1Info(bill, rowIndex);
		if (material == null) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode1" });
			return;
		} else {
			resetMaterial1Info(bill, material, masterMaterial, rowIndex);
			setEnableByAfterShelfLife(material,rowIndex,this.getView());
		}
	}
	
	/**
	 * Production and expiry date of a child row are editable only when enableshelflifemgr is set
	 * on the given object.
	 */
	protected void setEnableByAfterShelfLife(DynamicObject entry, int index, IFormView view){
		boolean isEnableShelfLife = entry.getBoolean("enableshelflifemgr");
		view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "producedate1" });
		view.setEnable(Boolean.valueOf(isEnableShelfLife), index, new String[] { "expirydate1" });
	}

	/**
	 * Child-entry refill. Unlike the main entry, the auxiliary property is not toggled here but in
	 * setSubEntryByMaterial, which runs last.
	 */
	private void resetMaterial1Info(IDataModel bill, DynamicObject material, DynamicObject masterMaterial, int rowIndex) {
		if (masterMaterial == null) {
			return;
		}
		this.getView().setEnable(
				Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))),
				rowIndex, new String[] { "configuredcode1" });

		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		if (baseUnit == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
		}
		bill.setValue("baseunit1", baseUnit.getPkValue(), rowIndex);

		boolean isOnShelf = material.getBoolean("enableshelflifemgr");
		this.getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "producedate1" });
		this.getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "expirydate1" });

		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		Boolean isUseUnit2nd = Boolean.valueOf(auxptyUnit != null);
		// The child rate is cached under "unit2ndrate1_" plus the row, and a null or zero rate is
		// stored as null; setAfterAuxBizQtyAndUnit returns early when the rate it gets is null or
		// zero.
		if (isUseUnit2nd) {
			BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
					(Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue());
			bill.setValue("unit2nd1", auxptyUnit.getPkValue(), rowIndex);
			IPageCache pageCache = this.getPageCache();
			pageCache.put("unit2ndrate1_" + rowIndex,
					(unit2ndRate != null && unit2ndRate.compareTo(BigDecimal.ZERO)!=0)? unit2ndRate.toString() : null);
		}
		DynamicObject unit = material.getDynamicObject("inventoryunit");
		bill.setValue("unit1", unit.getPkValue(), rowIndex);

		//物料更改后清空批号值
		bill.setValue("lotnumber1", null, rowIndex);
		//批号子表物料联动
		setSubEntryByMaterial(material, masterMaterial, rowIndex);
	}

	/**
	 * Variant addressed by child row and parent row; a row without material is left alone.
	 */
	protected void setSubEntryByMaterial(int subRow, int parRow) {
		DynamicObject materialInvInfo = (DynamicObject)this.getModel().getValue("material1", subRow, parRow);
		if (materialInvInfo == null) {
			return;
		} else {
			DynamicObject material = materialInvInfo.getDynamicObject("masterid");
			setSubEntryByMaterial(materialInvInfo, material, subRow);
		}

	}
	/**
	 * Applies child-row enablement. A drawn bill first locks configured code, track number and
	 * WBS. With a material and master, configured code is re-enabled only for configproperties "2"
	 * and a business type whose number is not "511", and auxiliary property, second-unit quantity,
	 * lot and shelf-life fields follow the material; without them, auxiliary property, second-unit
	 * quantity and configured code are disabled.
	 */
	protected void setSubEntryByMaterial(DynamicObject materialInvInfo, DynamicObject masterMaterial, int rowIndex){
		if(this.isDraw()) {
			this.getView().setEnable(false, rowIndex, new String[] { "configuredcode1", "tracknumber1", "wbs1"});
		}
		if (materialInvInfo != null && masterMaterial != null) {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode1" });
			if ("2".equals(masterMaterial.get("configproperties"))) {
				DynamicObject bizTypeObj = (DynamicObject)this.getModel().getValue("biztype");
				if (bizTypeObj != null) {
					String number = bizTypeObj.getString("number");
					if (!"511".equals(number)) {
						this.getView().setEnable(Boolean.TRUE,rowIndex, new String[] { "configuredcode1" });
					}
				}
			}
			Boolean isuseauxpty = (Boolean) masterMaterial.getBoolean("isuseauxpty");
			this.getView().setEnable(isuseauxpty, rowIndex, new String[] { "auxpty1" });

			DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
			Boolean isUseUnit2nd = Boolean.valueOf(auxptyUnit != null);
			this.getView().setEnable(isUseUnit2nd, rowIndex, new String[] { "qtyunit2nd1" });

			Boolean enablelot = (Boolean) materialInvInfo.getBoolean("enablelot");
			this.getView().setEnable(enablelot, rowIndex, new String[] { "lotnumber1" });
			this.getView().setEnable(enablelot, rowIndex, new String[]{ "lot1" });
			setEnableByAfterShelfLife(materialInvInfo,rowIndex,this.getView());

		} else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "auxpty1" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "qtyunit2nd1" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode1" });
		}
	}

	/**
	 * Child-entry counterpart of clearMaterialInfo: the same fields with the suffix "1", written
	 * without change events.
	 */
	private void clearMaterial1Info(IDataModel bill, int rowIndex) {//清除子分录物料相关值
		this.setValue("auxpty1", null, rowIndex, false);
		this.setValue("unit1", null, rowIndex, false);
		this.setValue("qty1", null, rowIndex, false);
		this.setValue("baseunit1", null, rowIndex, false);
		this.setValue("baseqty1", null, rowIndex, false);
		this.setValue("unit2nd1", null, rowIndex, false);
		this.setValue("qtyunit2nd1", null, rowIndex, false);
		this.setValue("producedate1", null, rowIndex, false);
		this.setValue("expirydate1", null, rowIndex, false);
		this.setValue("configuredcode1", null, rowIndex, false);
	}
	
	/**
	 * A unit makes the quantity editable and its removal locks it. A row without material and
	 * master raises an error before any conversion. BillUnitAndQtytHelper updates the related
	 * quantities first, then AuxQtyAndUnitHelper updates the second-unit values using the page
	 * cache holding the per-row rates, and the row is redrawn.
	 */
	protected void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
		if ("unit".equals(propName)) {
			this.getView().setEnable(Boolean.valueOf(newValue != null), rowIndex, new String[] { "qty" });
		}

		IDataModel model = this.getModel();
		Object material = model.getValue("material", rowIndex);
		Object masterMaterial = material;
		masterMaterial = model.getValue("materialmasterid", rowIndex);
		if ((StringUtils.isBlank(material)) && (StringUtils.isBlank(masterMaterial))) {
			throw new KDBizException(ResManager.loadKDString("请选择物料编码。", "IM-E-320406", "scmc-im-formplugin", new Object[0]));
		}
		BillUnitAndQtytHelper.setBizQtyAndUnit(model, rowIndex, propName, newValue);
		AuxQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getPageCache(), model, rowIndex, propName, newValue);

		BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
	}
	
	/**
	 * Reads the child collection of the parent row and stops when it is empty.
	 * setAfterBizQtyAndUnit runs first because the unit1 branch of setAfterAuxBizQtyAndUnit reads
	 * the baseqty1 it has just written.
	 */
	protected void changeQty1OrUnit1(String propName, Object newValue, int rowIndex, int parentRowIndex) {
		if ("unit1".equals(propName)) {
			this.getView().setEnable(Boolean.valueOf(newValue != null), rowIndex, new String[] { "qty1" });
		}
		IDataModel model = this.getModel();
		DynamicObjectCollection afterEntry = (DynamicObjectCollection) model.getValue("afterentity", parentRowIndex);
		if ((afterEntry == null) || (afterEntry.size() == 0)) {
			return;
		}
		setAfterBizQtyAndUnit(model, rowIndex, parentRowIndex, propName, newValue);
		setAfterAuxBizQtyAndUnit(model, rowIndex, parentRowIndex, propName, newValue);

		BillViewHelper.updateViewRow(this.getView(), rowIndex, parentRowIndex, "afterentity");
	}

	/**
	 * Keeps the second-unit quantity consistent with the base quantity for a child row whose
	 * master has an auxiliary unit. It stops without a unit, or without a usable rate for
	 * "unit2ndrate1_" plus the row. For qty1 or unit1 it converts base to second unit when
	 * unitconvertdir allows that direction; for qtyunit2nd1 it converts back into base quantity
	 * and quantity.
	 */
	public void setAfterAuxBizQtyAndUnit(IDataModel bill, int rowindex, int parentRowIndex, String fieldName, Object newValue) {
		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material1", rowindex, parentRowIndex);
		if (materialInvInfo == null) {
			return;
		}
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		if (material == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
		}
		DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
		Boolean isUseUnit2nd = Boolean.valueOf(unit2nd != null);
		if (!isUseUnit2nd.booleanValue()) {
			return;
		}
		BigDecimal baseQty = (BigDecimal) bill.getValue("baseqty1", rowindex, parentRowIndex);
		BigDecimal qty = (BigDecimal) bill.getValue("qty1", rowindex, parentRowIndex);
        DynamicObject unit = (DynamicObject) bill.getValue("unit1", rowindex, parentRowIndex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1", rowindex, parentRowIndex);
        if(unit == null) return;
		String unitConvertDir = material.getString("unitconvertdir");
		BigDecimal qtyUnit2nd = (BigDecimal) bill.getValue("qtyunit2nd1", rowindex, parentRowIndex);
		BigDecimal unitRate;
        BigDecimal unit2ndRate = AuxQtyAndUnitHelper.getRateCache(this.getPageCache(), material, "unit2ndrate1_" + rowindex);
		if( unit2ndRate == null || Constants.ZERO.compareTo(unit2ndRate) == 0 ) return;
		// The cached rate is set to scale 10 before use.
		unit2ndRate = unit2ndRate.setScale(10);
		boolean isConvert = false;
		switch (fieldName) {
		case "qty1":
		case "unit1":
			// For qty1 the base quantity is recomputed from the new value; for unit1 the stored
			// baseqty1 is used. Example: qty1 3 at a rate of 12 from unit1 to baseunit1 gives base
			// 36.
			if ("qty1".equals(fieldName)) {
				qty = (BigDecimal) newValue;
				unitRate = getUnitRateConv((Long) material.getPkValue(), (Long) unit.getPkValue(), (Long) baseUnit.getPkValue());
				if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
					baseQty = qty.multiply(unitRate);
				}
			} 
			// Only the directions from inventory unit to second unit, or both ways, let the base
			// quantity drive the second-unit quantity.
			isConvert = (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir))
					|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir));
			if( isConvert && unit2ndRate.compareTo(BigDecimal.ZERO) != 0 ) {
				// The division goes through double and is then adjusted to the second unit's
				// precision by PrecisionAccountHelper. Example: base 36 at rate 6 gives 6.
				qtyUnit2nd = BigDecimal.valueOf(baseQty.doubleValue() / unit2ndRate.doubleValue());
				DynamicObject afterUnit2nd = (DynamicObject) bill.getValue("unit2nd1", rowindex, parentRowIndex);
				qtyUnit2nd = PrecisionAccountHelper.dealWithprecision(afterUnit2nd, qtyUnit2nd);
				BigDecimalUtils.showBigDecimalErrorTip(bill,qtyUnit2nd,"qtyunit2nd1");
				// The value is written between beginInit and endInit rather than as an ordinary
				// edit.
				bill.beginInit();
				bill.setValue("qtyunit2nd1", qtyUnit2nd, rowindex, parentRowIndex);
				bill.endInit();
			}
			break;
		case "qtyunit2nd1":
			// Reverse path: the rate from unit1 to baseunit1 is required, and a missing or zero
			// rate leaves the row unchanged.
			unitRate = getUnitRateConv((Long) material.getPkValue(), (Long) unit.getPkValue(),
					baseUnit == null ? null : (Long) baseUnit.getPkValue());
			if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
			unitRate = unitRate.setScale(10);
			// Only the directions from second unit to inventory unit, or both ways, let the
			// second-unit quantity drive the others.
			isConvert = (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir))
					|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir));
			if( isConvert ) {
				// Example: second-unit quantity 6 at rate 6 gives base 36, adjusted to the base
				// unit; 36 divided by unit rate 12 at 10 decimals HALF_UP gives 3, then adjusted
				// to unit1's precision.
				baseQty = qtyUnit2nd.multiply(unit2ndRate);
				baseQty = PrecisionAccountHelper.dealWithprecision(baseUnit, baseQty);
				qty = baseQty.divide(unitRate, 10, RoundingMode.HALF_UP);
				qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
				BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty1");
				BigDecimalUtils.showBigDecimalErrorTip(bill, qty, "qty1");
				bill.beginInit();
				bill.setValue("baseqty1", baseQty, rowindex, parentRowIndex);
				bill.setValue("qty1", qty, rowindex, parentRowIndex);
				bill.endInit();
			}
			break;

		default:
			break;
		}	
	}

	/**
	 * Keeps baseqty1 in step with qty1 and unit1 of a child row. The rate from unit1 to baseunit1
	 * is taken only when master material, unit and base unit all exist, then set to 10 decimals
	 * with rounding mode 4, which is HALF_UP.
	 */
	public void setAfterBizQtyAndUnit(IDataModel bill, int rowindex, int parentRowIndex, String fieldName, Object newValue) {
		BigDecimal baseQty = (BigDecimal) bill.getValue("baseqty1", rowindex, parentRowIndex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1", rowindex, parentRowIndex);
		DynamicObject material = (DynamicObject) bill.getValue("material1", rowindex, parentRowIndex);
		DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);

		BigDecimal qty = (BigDecimal) bill.getValue("qty1", rowindex, parentRowIndex);
		DynamicObject unit = (DynamicObject) bill.getValue("unit1", rowindex, parentRowIndex);

		BigDecimal unitRate = null;
		if ((masterMaterial != null) && (baseUnit != null) && (unit != null)) {
			unitRate = getUnitRateConv((Long) masterMaterial.getPkValue(), (Long) unit.getPkValue(),
					(Long) baseUnit.getPkValue());
		}
		if (unitRate != null) {
			unitRate = unitRate.setScale(10, 4);
		}
		DynamicObject afterUnit;
		switch (fieldName) {
		case "qty1":
			qty = (BigDecimal) newValue;
			// With a usable rate the base quantity is qty times rate, adjusted to the base unit;
			// without one the stored base quantity is written back unchanged. Example: qty 2.5 at
			// rate 1000 gives 2500.
			if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
				baseQty = qty.multiply(unitRate);
				afterUnit = (DynamicObject) bill.getValue("baseunit1", rowindex, parentRowIndex);
				baseQty = PrecisionAccountHelper.dealWithprecision(afterUnit, baseQty);
			}
			BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty1");
			bill.setValue("baseqty1", baseQty, rowindex, parentRowIndex);
			break;
		case "unit1":
			// A new unit first rescales the existing quantity to that unit's precision, using
			// precisionaccount as the BigDecimal rounding constant, or 4 (HALF_UP) when empty.
			// Example: precision 2 with HALF_UP turns 3.456 into 3.46.
			unit = (DynamicObject) newValue;
			if (unit != null) {
				int precision = unit.getInt("precision");
				String precisionaccountStr = unit.getString("precisionaccount");
				int precisionaccount = 4;
				if (!StringUtils.isEmpty(precisionaccountStr)) {
					precisionaccount = Integer.parseInt(precisionaccountStr);
				}
				qty = qty.setScale(precision, precisionaccount);
				BigDecimalUtils.showBigDecimalErrorTip(bill, qty, "qty1");
				bill.setValue("qty1", qty, rowindex, parentRowIndex);
			}
			// The rate is fetched again for the new unit and the base quantity becomes qty times
			// that rate; without a usable rate baseqty1 is rewritten with its stored value.
			if ((masterMaterial != null) && (unit != null) && (baseUnit != null)) {
				unitRate = getUnitRateConv((Long) masterMaterial.getPkValue(), (Long) unit.getPkValue(),
						(Long) baseUnit.getPkValue());
			}
			if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
				baseQty = qty.multiply(unitRate);
			}

			BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty1");
			bill.setValue("baseqty1", baseQty, rowindex, parentRowIndex);
			break;
		default:
			break;
		}
	}
	
	private static void showQtyErrorTip(BigDecimal qtyAmount){
		CommonUtils.showQtyErrorTip(qtyAmount);
	}
	
	/**
	 * Returns a rate that converts a quantity in srcUnit into desUnit. It never returns null. A
	 * missing id gives 0, identical units give 1, and otherwise the result is
	 * numerator/denominator at 10 decimals, HALF_UP. For example 1000/1 gives 1000.0000000000. A
	 * missing conversion record or a zero numerator also yields 0; callers treat 0 as no rate.
	 */
	public BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		BigDecimal unitRate = null;
		if ((materialId == null) || (srcUnitId == null) || (desUnitId == null)) {
			unitRate = Constants.ZERO;
		} else if (srcUnitId.equals(desUnitId)) {
			unitRate = Constants.ONE;
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
			if ((muConv != null) && (muConv.getInt("numerator") != 0)) {
				unitRate = new BigDecimal(muConv.getInt("numerator")).divide(
						new BigDecimal(muConv.getInt("denominator")), 10, 4);
			}
		}
		if (unitRate == null) {
			unitRate = Constants.ZERO;
		}
		return unitRate;
	}
	
	/**
	 * Operator fields are cleared on an org change only when the page was opened with both the
	 * "sourceformid" and "orgViewType" custom parameters; otherwise they stay.
	 */
	private void changeOrg(Object newValue) {
		Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
		if(customParas!=null&&customParas.get("sourceformid")!=null&&customParas.get("orgViewType")!=null) {
			
			this.getModel().setValue("dept", null);
			this.getModel().setValue("operatorgroup", null);
			this.getModel().setValue("operator", null);
		}
	}
	
	/**
	 * A removed operator clears group and department. A chosen one is reloaded from cache; the
	 * group comes from its operatorgrpid and the department is the first one returned for its
	 * user, left unchanged when there is none. All writes pass false for change events.
	 */
	private void changeOperator(DynamicObject operator, String propName) {
		if (operator == null) {
			this.setValue("operatorgroup", null, false);
			this.setValue("dept", null, false);
		} else {
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(),
					"bd_operator");
			this.setValue("operatorgroup", operator.get("operatorgrpid"), false);
			List<Long> userdeptIds = UserServiceHelper.getUserDepartments(((Long)operator.getDynamicObject("operatorid").getPkValue()).longValue(),Boolean.TRUE.booleanValue(),Boolean.FALSE.booleanValue());
			if(CollectionUtils.isNotEmpty(userdeptIds)) {
				this.setValue("dept", userdeptIds.get(0), false);
			}
		}
	}
	
	/**
	 * Clearing the group also clears the operator; choosing a group leaves the operator as it is.
	 */
	private void changeOperatorGroup(DynamicObject operatorGroup) {
		if (operatorGroup == null)
			this.setValue("operator", null, false);
	}
	
	private void changeDept(DynamicObject operatorDept) {
		
    }
   
	
	/**
	 * Checks the business date against the allowed window and, when it passes, derives the booking
	 * date. Initial-stock bills and an empty date are skipped, and a missing org raises an error
	 * through getOrgDyc.
	 */
	private void changeBizData(Object newValue){
		String formId = this.getModel().getDataEntityType().getName();
		//初始化单据无此校验。
		if ("im_initbill".equals(formId)) {
			return;
		}
		Date bizDate = (Date)newValue;
		if (bizDate == null) {
			return;
		}
		DynamicObject org = this.getOrgDyc();
		LocaleString bizTimeName = this.getModel().getDataEntityType().findProperty("biztime").getDisplayName();
		Date now = new Date();
		TimeZone orgZone = this.getOrgZone(org);
		if (orgZone == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("获取“组织时区”和“系统时区”有误，请联系管理员。", 
					"ImTransformBillEditPlugin_1", "scmc-im-formplugin", new Object[0]));
			return;
		}
		int fallowDays = 0;//参数允许日期
		int differDays = 0;//实际相差日期
		boolean before = false;
		//业务日期>当前日期说明是提前，取提前参数；
		if (now.before(bizDate)) {
			// A future date is checked against the before-days parameter and a past date against
			// the after-days parameter, both read for the bill's org, with a missing parameter
			// counting as 0. The day difference is taken in the org's zone and made non-negative.
			Object beforeDays = AppParameterHelper.getAppParameter(
					"=9Q86DR2P+Q", "05", (Long) org.getPkValue(),
					"fallowbeforedays");
			differDays = DaysCalcHelper.differentDays(bizDate, now,orgZone.toZoneId());
			differDays = Math.abs(differDays);
			fallowDays = Integer.parseInt(beforeDays == null ? "0" : beforeDays.toString());
			before = true;
		} else if (now.after(bizDate)) {
			Object afterDays = AppParameterHelper.getAppParameter(
					"=9Q86DR2P+Q", "05", (Long) org.getPkValue(),
					"fallowafterdays");
			differDays = DaysCalcHelper.differentDays(bizDate, now,orgZone.toZoneId());
			differDays = Math.abs(differDays);
			fallowDays = Integer.parseInt(afterDays == null ? "0" : afterDays.toString());
		}
		// Example: before-days 3 and a date 5 days ahead give 5 > 3, so an error naming the
		// business-date field and the exceeded limit is shown and the booking date stays. A date
		// equal to now gives 0 against 0 and passes.
		if (differDays > fallowDays) {
			String tip = before? ResManager.loadKDString("允许提前录单期限", "ImBillPropChanged_16", 
					"scmc-im-formplugin"): ResManager.loadKDString("允许事后补录期限",
					"ImBillPropChanged_17", "scmc-im-formplugin");
			this.getView()
					.showErrorNotification(IMStringUtils.append(bizTimeName.getLocaleValue(),
							String.format(
									ResManager.loadKDString("超出%s，如仍需提交单据，请到系统参数中修改相关设置。",
											"ImTransformBillEditPlugin_2", "scmc-im-formplugin"),
									tip)));
		} else {
		    this.changeBookDate(bizDate);
		}

	}
	
	/**
	 * The booking date equals the business date unless INV0004 is off and a close date exists;
	 * then it is at least the day after the close date. Example: a close on day 10 gives day 11,
	 * so a business date on day 9 becomes day 11 while one on day 12 stays day 12.
	 */
	private void changeBookDate(Date bizDate) {
		String formId = this.getModel().getDataEntityType().getName();
		Date bookDate = bizDate;
		//参数未启用时，检验关账日，并重新设置默认值
		if (!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004")){
			DynamicObject bill = this.getModel().getDataEntity(true);
			Map<String, Object> closeDateMap = CloseDateHelper.getCloseDateMap(formId, bill);
			if (null != closeDateMap) {
				Date closeDate = (Date) closeDateMap.get("closeDate");
				Date addDate = DateUtils.addOneDay(closeDate);
				if (bizDate.before(addDate)) {
					bookDate = addDate;
				}
			}
		}
		this.getModel().setValue("bookdate", bookDate);
	}

	/*
	 * 获取组织的时区，如果组织没有填写时区默认使用系统时区
	 */
	protected TimeZone getOrgZone(DynamicObject org) {
		// Reads the org's timezone record and uses its number as a Java zone id; an id Java does
		// not recognize yields GMT, as TimeZone.getTimeZone does.
		TimeZone timeZone =null;
		DynamicObject timezone = org.getDynamicObject("timezone");
		if (timezone == null) {
			// 没有时区，默认使用系统时区
			timeZone = this.getSysTimezone();
		} else {
			String timeArea = timezone.getString("number");
			timeZone = TimeZone.getTimeZone(timeArea);
		}
		return timeZone;
	}
	
	/**
	 * 获取系统默认的时区
	 */
	protected TimeZone getSysTimezone() {
		// Zone id taken from the system timezone record that the integration service returns.
		DynamicObject sysTimezoneMeta = service.getSysTimezone();
		String timeArea = sysTimezoneMeta.getString("number");
		return TimeZone.getTimeZone(timeArea);
	}
	
	/**
	 * Each changed row whose warehouse object differs by reference has its location cleared;
	 * location is then editable only under a warehouse flagged isopenlocation.
	 */
	private void changeWarehouse(ChangeData[] valueSet) {
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			if (newValue != oldValue) {
			int rowindex = valueSet[i].getRowIndex();
				this.getModel().setValue("location", null, rowindex);
				if (newValue != null) {
					boolean isopenlocation = ((DynamicObject) newValue).getBoolean("isopenlocation");
					if (isopenlocation) {
						this.getView().setEnable(Boolean.TRUE, rowindex, new String[] { "location" });
					} else {
						this.getView().setEnable(Boolean.FALSE, rowindex, new String[] { "location" });
					}
				} else {
					this.getView().setEnable(Boolean.FALSE, rowindex, new String[] { "location" });
				}
			}
		}
	}
	
	/*
	 * 单据类型改变自动带出业务类型。
	 */
	private void changeBillType(DynamicObject billType) {
		// Sets the business type matching the new bill type, looking it up only when the form has
		// business types at all; no match or a cleared bill type leaves it unchanged.
		if(billType==null) {
			return;
		}
		String formId = this.getModel().getDataEntityType().getName();
		// 获取业务类型
		DynamicObject bizType = null;
		List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID(formId);
		if (!bizTypes.isEmpty()) {
			bizType = BizTypeHelper.getBizTypeByBillType(formId, billType);
		}
		// 给业务类型赋值
		if(bizType != null) {
			this.getModel().setValue("biztype", bizType.getPkValue());
		}
	}

	/*
	 * 更改物料时，取值当前版本
	 */
	private void update2Version(DynamicObject materialInvInfo, int rowIndex, String version) {
		// Fills the version field with the material's current version from the base-data service.
		// A removed material, an empty result or "0" clears it. Any exception inside the try,
		// including from the field writes, is reported as one query-service error.
		if (materialInvInfo == null) {
			this.getModel().setValue(version, null, rowIndex);
			return;
		}
		try {
			String versionId = (String) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataService",
					"getVersionByMaterial", new Object[] { Long.valueOf(materialInvInfo.getLong("masterid_id")) });
			//当未找到版本，或者获取的是0版本号时,不设置
			if(StringUtils.isNotBlank(versionId) && !"0".equals(versionId)){
				this.getModel().setValue(version,Long.valueOf(versionId) , rowIndex);
			}else {
				this.getModel().setValue(version, null,rowIndex);
			}
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("物料版本“查询服务”出错，请稍后重试。",
					"ImTransformBillEditPlugin_3", "scmc-im-formplugin", new Object[0])
					);
		}
	}
	
	/**
	 * Returns the header org or raises an error asking for it; callers need the org's id.
	 */
	private DynamicObject getOrgDyc() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("请选择主业务组织。", "ImTransformBillEditPlugin_7", 
					"scmc-im-formplugin", new Object[0]));
		}
		return org;
	}

	/**
	 * The field name picks the entry: "producedate" is the main entry and any other name the child
	 * entry.
	 */
	private void changeProduceDate(Object oldValue, Object newValue, int rowIndex, String propName) {
		String entry = "billentry";
		if (!propName.equals("producedate")) {
			entry = "afterentity";
		}
		changeProduceDateForAll(oldValue, (Date) newValue, rowIndex, propName, entry);
	}
	
	
	/**
	 * Reacts to a new production date on a shelf-life material; a cleared date does nothing. If
	 * the material does not compute shelf life from this date, the two dates are only checked for
	 * order. Otherwise the expiry date is computed from shelf life, checked against the production
	 * date, and either written or, when it is past the overdue date, put to the user in a confirm
	 * box.
	 */
	private void changeProduceDateForAll(Object oldValue, Date date, int rowIndex, String key, String entryName) {
		if (date == null) {
			return;
		}
		String materialKey = "material";
		if ("producedate1".equals(key)) {
			materialKey = "material1";
		}
		DynamicObject materialInvInfo = (DynamicObject) this.getModel().getValue(materialKey, rowIndex);
		// Non-shelf-life materials and rows without material are ignored.
		if ((materialInvInfo != null) && materialInvInfo.getBoolean("enableshelflifemgr") ) {
			//判断是否需要计算
			if (!MaterialHelper.isCalShelflife(materialInvInfo,true)) {
				Date expirydate = null;
				if("producedate".equals(key)) {
					expirydate = (Date) this.getModel().getValue("expirydate", rowIndex);
				} else {
					expirydate = (Date) this.getModel().getValue("expirydate1", rowIndex);
				}
				//判断该日期是否合理，不符合则清空
				checkShelflifeDate(date, expirydate, rowIndex, key, materialInvInfo);
				return ;
			}
			// Shelf life, its unit and the end-date method come from the material's inventory
			// info.
			String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
			int shelflife = materialInvInfo.getInt("shelflife");
			String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
			int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);
			String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
			int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
			int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
			Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife,
					date,calculationForEndDate,calculationForEnddateNum);
			//判断该日期是否合理，不符合则清空
			if (expirydate.before(date)) {
				// A computed expiry before the production date shows an error and clears the
				// production date the user entered.
				String newExpirydateStr = getDateStr(expirydate);
				String newProduceDateStr = getDateStr(date);
				
				String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。", 
								"ImTransformBillEditPlugin_6",
								"scmc-im-formplugin", new Object[0])
						,rowIndex + 1,materialInvInfo.get("masterid.name"),newExpirydateStr,newProduceDateStr);
				this.getView().showErrorNotification(msg);
				this.setValue(key, null, rowIndex, false);
			} else {
				// Grace days depend on whether the entry counts as outbound, inbound or both for
				// this form.
				String billName = this.getModel().getDataEntityType().getName();
				// 此分录是否为出库
		        boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
				// 此分录是否为入库
		        boolean isInBill = InvBillHelper.isInEntry(billName, entryName);

				// Example: inbound 5 and outbound 10 give 10 for an entry that is both, 5 for
				// inbound only, 10 for outbound only and 0 for neither.
				int dateOfOverdue = 0;
				if(isOutBill && isInBill) {
					dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
				} else {
					if(isOutBill) {
						dateOfOverdue = dateOfOverdueForOut;
					}else if(isInBill){
						dateOfOverdue = dateOfOverdueForIn;
					}
				}
				//获取过期时间，在最后过期日期后再过期时间到期之前不卡时效
				Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, expirydate);
				// Only when now is after the expiry date plus grace must the user confirm;
				// otherwise the expiry date is written at once.
				Date nowDate = new Date();
				boolean dateOver = nowDate.after(overdueDate);
				if(dateOver){
					List<Map<String, Object>> alertMsgList = new ArrayList<>(2);
					Map<String, Object> params = new HashMap<>(16);
					String dateStr = this.getDateStr(date);
					String oldDateStr = this.getDateStr((Date)oldValue);
					String expirydateStr = this.getDateStr(expirydate);
					params.put("oldProduceDate", oldDateStr);
					params.put("newProduceDate", dateStr);
					params.put("newExpirydate", expirydateStr);
					params.put("index", rowIndex);
					params.put("changeKey", key);
					alertMsgList.add(params);
					// The confirm carries the row, changed key and dates as JSON text with dates
					// as yyyy-MM-dd; confirmCallBack reads it back under callback id
					// "producedate".
					ConfirmCallBackListener cb = new ConfirmCallBackListener("producedate", this);
					String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？",
									"ImTransformBillEditPlugin_5", "scmc-im-formplugin", new Object[0]),
							rowIndex + 1, materialInvInfo.get("masterid.name"),expirydateStr);

					this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
							SerializationUtils.toJsonString(alertMsgList));
				} else {
					if("producedate".equals(key)) {
						this.setValue("expirydate", expirydate, rowIndex, false);
					} else {
						this.setValue("expirydate1", expirydate, rowIndex, false);
					}
				}
			
			}
		}
	}
	
	/**
	 * The field name picks the entry: "expirydate" is the main entry and any other name the child
	 * entry.
	 */
	private void changeExpirydate(Object oldValue, Object newValue, int rowIndex, String propName) {
		String entry = "billentry";
		if (!propName.equals("expirydate")) {
			entry = "afterentity";
		}
		changeExpirydateForAll(oldValue, (Date) newValue, rowIndex, propName, entry);
	}

	/**
	 * Reacts to a new expiry date on a shelf-life material; a cleared date does nothing. When the
	 * material does not back-compute, only the date order is checked. Otherwise a production date
	 * is derived or kept, and showExpiryDateConfirm writes it or asks the user first.
	 */
	private void changeExpirydateForAll(Object oldValue, Date date, int rowIndex, String key, String entryName){
		if (date == null) {
			return;
		}
		String materialKey = "material";
		String producedateKey = "producedate";
		if ("expirydate1".equals(key)) {
			materialKey = "material1";
			producedateKey = "producedate1";
		}
		DynamicObject materialInvInfo = (DynamicObject) this.getModel().getValue(materialKey, rowIndex);
		if ((materialInvInfo != null) && materialInvInfo.getBoolean("enableshelflifemgr")) {
			//判断是否需要反算
			if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
				Date oldProducedate = (Date) this.getModel().getValue(producedateKey, rowIndex);
				//判断该日期是否合理，不符合则清空
				checkShelflifeDate(oldProducedate, date, rowIndex, key, materialInvInfo);
				return ;
			}
			String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
			int shelflife = materialInvInfo.getInt("shelflife");
			String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
			int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInvInfo);
			Date oldProducedate = (Date)this.getModel().getValue(producedateKey, rowIndex);
			Date producedate = oldProducedate;
			// 到期日计算方式不为2时，用到期日期反推生产日期
			if(!"2".equals(calculationForEndDate)) {
				// For any end-date method other than "2", the production date is back-computed by
				// running the shelf-life calculation from the expiry date with a negated shelf
				// life.
				producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit,
						shelflife * -1, date,calculationForEndDate,calculationForEnddateNum);
			} else {
				//已有生产日期，在修改到期日期的时候，要判断修改后的到期日期不能小于生产日期
				if (producedate != null && date.before(producedate)) {
					// Method "2" keeps the production date. An expiry before it is refused and the
					// old expiry restored, or cleared when the old one was also before the
					// production date.
					Date oldExpirydate = (Date) oldValue;
					if (oldExpirydate != null && oldExpirydate.before(producedate)) {
						oldExpirydate = null;
					}
					String newExpirydateStr = getDateStr(date);
					String newProduceDateStr = getDateStr(producedate);
					String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
							"ImTransformBillEditPlugin_6", "scmc-im-formplugin", new Object[0]),
							rowIndex + 1, materialInvInfo.get("masterid.name"), newExpirydateStr,
							newProduceDateStr);
					this.getView().showErrorNotification(msg);
					this.setValue(key, oldExpirydate, rowIndex, false);
					return ;
				}
			}
			// A single-row list is built so the same confirm routine serves this field change.
			List<Map<Object, Object>> confirmList = new ArrayList<>(2);
			Map<Object, Object> confirmMap = new HashMap<>(16);
			confirmMap.put("entryIndex", rowIndex);
			confirmMap.put("key", key);
			confirmMap.put("entryName",entryName);
			confirmMap.put("materialInvInfo", materialInvInfo);
			confirmMap.put("oldExpiryDate", oldValue);
			confirmMap.put("expiryDate", date);
			confirmMap.put("produceDate", producedate);
			confirmList.add(confirmMap);
			showExpiryDateConfirm(confirmList);
		}
	}
	
	/**
	 * Walks the rows, writes the production date for each row not past its overdue date, and
	 * gathers the others into one confirm with callback id "expirydate". A row without an expiry
	 * date ends the whole method, so rows gathered before it get no confirm.
	 */
	protected void showExpiryDateConfirm(List<Map<Object, Object>> confirmList) {
		StringBuilder alertMsg = new StringBuilder();
		List<Map<String, Object>> alertMsgList = new ArrayList<>(16);
		for (int i = 0; i < confirmList.size(); i++) {
			Map<Object, Object> confirmMap = confirmList.get(i);
			int rowIndex = (Integer)confirmMap.get("entryIndex");
			String key = (String) confirmMap.get("key");
			String entryName = (String)confirmMap.get("entryName");
			DynamicObject materialInvInfo = (DynamicObject)confirmMap.get("materialInvInfo");
			Object oldExpiryDate = confirmMap.get("oldExpiryDate");
			Date newExpiryDate = (Date) confirmMap.get("expiryDate");
			Date producedate = (Date) confirmMap.get("produceDate");
			if (newExpiryDate == null) {
				return;
			}
			String billName = this.getModel().getDataEntityType().getName();
			// 此分录是否为出库
	        boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
			// 此分录是否为入库
	        boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
			String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
			int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
			int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
			// Grace days come from the entry direction as in changeProduceDateForAll: the larger
			// value for an entry that is both, zero for neither.
			int dateOfOverdue = 0;
			if(isOutBill && isInBill) {
				dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
			} else {
				if(isOutBill) {
					dateOfOverdue = dateOfOverdueForOut;
				}else if(isInBill){
					dateOfOverdue = dateOfOverdueForIn;
				}
			}
			//获取过期时间，在最后过期日期后再过期时间到期之前不卡时效
			Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
			Date nowDate = new Date();
			boolean dateOver = nowDate.after(overdueDate);
			// Rows past the overdue date are answered later by confirmCallBack, which writes the
			// production date held under "newProduceDate" on Yes.
			if(dateOver){
				Map<String, Object> params = new HashMap<>(16);
				String dateStr = this.getDateStr(newExpiryDate);
				String oldDateStr = this.getDateStr((Date)oldExpiryDate);
				String producedateStr = this.getDateStr(producedate);
				params.put("newProduceDate", producedateStr);
				params.put("oldProduceDate", oldDateStr);
				params.put("newExpirydate", dateStr);
				params.put("index", rowIndex);
				params.put("changeKey", key);
				alertMsgList.add(params);
				String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？",
								"ImTransformBillEditPlugin_5", "scmc-im-formplugin", new Object[0]),
						rowIndex + 1, materialInvInfo.get("masterid.name"),dateStr);

				alertMsg.append(msg);
			} else {
				// 设置生产日期
				if("expirydate".equals(key)) {
					// Rows within the grace period get the derived production date at once,
					// without a confirm.
					this.setValue("producedate", producedate, rowIndex,false);
				} else {
					this.setValue("producedate1", producedate, rowIndex,false);
				}
			}
		}
		// One confirm covers every row gathered above, its message built from one line per row.
		if (alertMsg.length() > 0) {
			ConfirmCallBackListener cb = new ConfirmCallBackListener("expirydate", this);

			this.getView().showConfirm (
					ResManager.loadKDString("存在即将过期或者已经过期物料。", "ImBillPropChanged_12",
							"scmc-im-formplugin", new Object[0]),
					alertMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
					SerializationUtils.toJsonString(alertMsgList));
		}
	}
	
	/**
	 * Formats as yyyy-MM-dd in the JVM default zone and returns null for null; parseDate reverses
	 * it for the JSON payloads.
	 */
	protected String getDateStr(Date date) {
		String dateStr = null;
		if (date == null) {
			return null;
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}
	
	/**
	 * Parses yyyy-MM-dd text; empty or null text gives null, and text that does not parse raises a
	 * KDBizException.
	 */
	protected Date parseDate(String dateStr) {
		Date date = null;
		if (StringUtils.isEmpty(dateStr)) {
			return null;
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = sd.parse(dateStr);
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("“日期”转换错误，请联系管理员。",
					"ImTransformBillEditPlugin_4", "scmc-im-formplugin", new Object[0]));
		}
		return date;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Routes confirm answers by callback id. The new matching rule has its own handler. The
		// old one inserts the matched rows on Yes when the payload is non-empty, and resets the
		// matching page cache on any other answer. Every remaining id carries row payloads for
		// setDate.
		if ("cb_matchruleout_new".equals(callBackId)) {
			MatchingRuleOutNewHelper.confirmCallBack(getView(),e);
			return;
		}
		MessageBoxResult result = e.getResult();
		// 获取业务类型
        DynamicObject biztype = this.getModel().getDataEntity().getDynamicObject("biztype");
        // The business type number is read before dispatch because afterentityChange needs it; it
        // stays empty when no business type is set.
        String number = "";
        if (biztype != null) {
            number = biztype.getString("number");
        }
		
		String customVaule = e.getCustomVaule();
		if("bar_matchingrule".equals(callBackId)) {//旧的匹配规则
			if (MessageBoxResult.Yes.equals(result)) {
				if(!StringUtils.isEmpty(customVaule)){
					List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(customVaule, ArrayList.class);
					String formId = this.getModel().getDataEntityType().getName();
					boolean after = false;
					if(entryInfoList.size()>0){
						MatchingRuleOutOldTransFormHelper matchingHelper = new MatchingRuleOutOldTransFormHelper(this);
						matchingHelper.insertEntry(entryInfoList,after,formId);
					}
				}
			} else {
				MatchingRuleOutHelper.resetMatchInfoPageCache(getView());
			}
			return;
		}
		// The payload is the JSON list built when the confirm was shown, one element per row.
		List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(customVaule, ArrayList.class);
		setDate(number,callBackId,result,entryInfoList);
	}

	/**
	 * Applies each row's answer. "MaterialLifeDate" comes from a lot lookup and sets or clears
	 * both dates of the entry named by isAfter. "producedate" and "expirydate" come from field
	 * edits: Yes writes the derived date, mirrored into the child row when afterentityChange
	 * allows and the main field was edited; any other answer clears both dates of the edited side.
	 */
	private void setDate(String number,String callBackId,MessageBoxResult result, List<Map<String, Object>> entryInfoList) {
		for (Map<String, Object> params : entryInfoList) {
			int rowIndex = ((Integer) params.get("index")).intValue();
			// Computed for every row whatever the callback id; only the two field-edit branches
			// use it.
			boolean change = afterentityChange(rowIndex, number);
			String changeKey = (String) params.get("changeKey");
			Date newExpirydate = parseDate((String)params.get("newExpirydate"));
			Date newProducedate = parseDate((String) params.get("newProduceDate"));
			switch (callBackId) {
				case "MaterialLifeDate":
					Boolean isAfter = (Boolean)params.get("isAfter");
					String producedateId = "producedate";
					String expirydateId = "expirydate";
					if(isAfter){
						producedateId = "producedate1";
						expirydateId = "expirydate1";
					}
					if (MessageBoxResult.Yes.equals(result)) {
						this.setValue(expirydateId, newExpirydate, rowIndex,false);
						this.setValue(producedateId, newProducedate, rowIndex,false);
					} else {
						this.setValue(producedateId, null, rowIndex,false);
						this.setValue(expirydateId, null, rowIndex,false);
					}
					break;
				case "producedate":
					if (MessageBoxResult.Yes.equals(result)) {
						if("producedate".equals(changeKey)) {
							this.setValue("expirydate", newExpirydate, rowIndex,false);
							if(change){
								this.setValue("expirydate1", newExpirydate, rowIndex,false);
							}
						} else {
							this.setValue("expirydate1", newExpirydate, rowIndex,false);
						}
					} else {
						if("producedate".equals(changeKey)) {
							this.setValue("producedate", null, rowIndex,false);
							this.setValue("expirydate", null, rowIndex,false);
						} else {
							this.setValue("producedate1", null, rowIndex,false);
							this.setValue("expirydate1", null, rowIndex,false);
						}
					}
					break;
				case "expirydate":
					Date newProduceDate = parseDate((String) params.get("newProduceDate"));
					if (MessageBoxResult.Yes.equals(result)) {
						if("expirydate".equals(changeKey)) {
							this.setValue("producedate", newProduceDate, rowIndex,false);
							if(change){
								this.setValue("producedate1", newProduceDate, rowIndex,false);
							}
						} else {
							this.setValue("producedate1", newProduceDate, rowIndex,false);
						}
					} else {
						if("expirydate".equals(changeKey)) {
							this.setValue("producedate", null, rowIndex,false);
							this.setValue("expirydate", null, rowIndex,false);
						} else {
							this.setValue("producedate1", null, rowIndex,false);
							this.setValue("expirydate1", null, rowIndex,false);
						}
					}
				break;
				default:
					break;
			}
		}

	}
	
	/**
	 * Decides whether a main-entry date also goes to the child row with the same index. Assembly
	 * and disassembly bills never copy. Otherwise the copy happens when the afterentity row count
	 * covers the index, for example 3 rows and index 2, and the business type number is not "510".
	 */
	private boolean afterentityChange(int rowIndex,String biztypeNumber){
		String entityName = this.getModel().getDataEntityType().getName();
		List<String> notChangeAfterDateList = new ArrayList<>(2);
		notChangeAfterDateList.add("im_assembbill");
		notChangeAfterDateList.add("im_disassemblebill");
		if(notChangeAfterDateList.contains(entityName)){
			return false;
		}
		boolean change = false;
		List<String> biztypeNumberList = new ArrayList<>(2);
		biztypeNumberList.add("510");
		int entryRowCount = this.getModel().getEntryRowCount("afterentity");
		boolean exist = entryRowCount>=rowIndex+1;
		if(exist) {
			return !biztypeNumberList.contains(biztypeNumber);
		}
		return change;
	}
	
	//处理序列号
	private void handleSNNumber(ItemClickEvent evt){
		IDataModel model = this.getModel();
		MainEntityType  billtypeEntity= model.getDataEntityType();
		String billtype = billtypeEntity.getName();
		String itemKey = evt.getItemKey();
        String entryName = "billentry";
		EntryGrid billentry = this.getView().getControl(entryName);
		int[] selectRows = billentry.getSelectRows();
		if ( selectRows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", 
					"SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;}
			
		DynamicObject entry = (DynamicObject)model.getEntryEntity(entryName).get(selectRows[0]);
		DynamicObject material = entry.getDynamicObject("material");
		String serialQtyKey = SerialNumberHelper.getSerialQtyKey(billtype,entryName,(Long)model.getDataEntity().getPkValue(),"baseqty");
		String serialUnitKey = SerialNumberHelper.getSerialUnitKey(billtypeEntity,entryName,serialQtyKey);
		DynamicObject unit = entry.getDynamicObject(serialUnitKey);
		BigDecimal qty = entry.getBigDecimal(serialQtyKey);
		DynamicObject warehouse = entry.getDynamicObject("warehouse");
		long warehouseId = warehouse == null? 0 : (Long) warehouse.getPkValue();
		DynamicObject location = entry.getDynamicObject("location");
		long locationId = location == null ? 0 : (Long) location.getPkValue();
		if ( material == null ) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择物料。",
					"MaterialIsNull", "scmc-im-formplugin", new Object[0]));
			return;
		} 
		if (!material.getBoolean("enableserial")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。",
					"UnEnableSerialCanNotHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;
		}
		commonhandleSerialNumber(itemKey,entryName,entry,material,unit,qty,warehouseId,locationId);
	}
	
	private void handleSubSNNumber(ItemClickEvent evt){
		IDataModel model = this.getModel();
		MainEntityType  billtypeEntity= model.getDataEntityType();
		String billtype = billtypeEntity.getName();
		String itemKey = evt.getItemKey();
		String entryName = "afterentity";
		EntryGrid billentry = this.getView().getControl(entryName);
		int[] selectRows = billentry.getSelectRows();
		if ( selectRows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
					"SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;
		}
		DynamicObject entry = (DynamicObject)model.getEntryEntity(entryName).get(selectRows[0]);
		DynamicObject material = entry.getDynamicObject("material1");
		String serialQtyKey = SerialNumberHelper.getSerialQtyKey(billtype,entryName,(Long)model.getDataEntity().getPkValue(),"baseqty1");
		String serialUnitKey = SerialNumberHelper.getSerialUnitKey(billtypeEntity,entryName,serialQtyKey);
		DynamicObject unit = entry.getDynamicObject(serialUnitKey);
		BigDecimal qty = entry.getBigDecimal(serialQtyKey);
		DynamicObject warehouse = entry.getDynamicObject("warehouse1");
		long warehouseId = warehouse == null? 0 : (Long) warehouse.getPkValue();
		DynamicObject location = entry.getDynamicObject("location1");
		long locationId = location == null ? 0 : (Long) location.getPkValue();
		if ( material == null ) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择物料。",
					"MaterialIsNull", "scmc-im-formplugin", new Object[0]));
			return;
		} 
		if (!material.getBoolean("enableserial")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。",
					"UnEnableSerialCanNotHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;
		}
		commonhandleSerialNumber(itemKey,entryName,entry,material,unit,qty,warehouseId,locationId);
	}
    
	/**
	 * Builds the parameters for the serial-number pages. A check on a bill not yet stored sends
	 * material, unit, truncated quantity and the upstream relation id. Every other case needs a
	 * stored bill and entry and a unit, then sends bill, entry, org, material, unit, quantity,
	 * warehouse and location, plus the id of an existing sbs_billsnrelation row for this entry.
	 */
	private void commonhandleSerialNumber(String itemKey,String entryName,DynamicObject entry,DynamicObject material,DynamicObject unit,BigDecimal qty,Long warehouse,Long location){
		//子分录标识
		Boolean isSub = false;
		if("afterentity".equals(entryName)) {
			isSub = true;
		}
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity();
		Object pkValue = bill.getPkValue();
		String billtype = bill.getDataEntityType().getName();
		Object entryid = entry.getPkValue();
		DynamicObject org = (DynamicObject) bill.get("org");
		Map<String, Object> param = new HashMap<String, Object>(16);
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		// 核对序列号时，单据可不保存
        boolean isCheckSnnumber = BARITEM_CHECK_SNNUMBER.equals(itemKey) || BARITEM_SUB_CHECK_SNNUMBER.equals((itemKey));
		if (!isFromDataBase && isCheckSnnumber) {
			param.put("material", (material != null ? material.getPkValue() : null));
			param.put("unit", (unit != null ? unit.getPkValue() : null));
			// intValue truncates, so a quantity of 2.7 is sent as 2.
			param.put("qty", qty.intValue());
			Object billSnRelationId = SerialNumberHelper.getUpSnRelationId(billtype, entry);
			param.put("billsnrelationid", billSnRelationId);
		} else {
			// A null or zero primary key, or a bill not loaded from the database, counts as
			// unsaved.
			if ((pkValue == null || pkValue.equals(0L)) ||!isFromDataBase) {
				this.getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法添加序列号。",
						"CanNotHandleSerialNumberBecauseBillNotSave", "scmc-im-formplugin", new Object[0]));
				return;
			}
			if (entryid == null || entryid.equals(0L)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前分录未保存，无法添加序列号。",
						"CanNotHandleSerialNumberBecauseEntryNotSave", "scmc-im-formplugin", new Object[0]));
				return;
			}
			//如果没有计量单位
			if (unit == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择计量单位。",
						"UnitIsNull", "scmc-im-formplugin", new Object[0]));
				return;
			}
	
			param.put("billid", pkValue);
			param.put("billtype", billtype);
			param.put("entryid", entryid);
			param.put("entrykey", entryName);
			param.put("invorg", (org != null ? org.getPkValue() : null));
			param.put("material", material.getPkValue());
			param.put("unit", unit.getPkValue());
			param.put("qty", qty.intValue());
			param.put("curwarehous", warehouse);
			param.put("curlocation", location);
			// The relation row is matched by bill type, entry key, bill id and entry id; without a
			// match the page opens with no relation id.
			QFilter filter = new QFilter("billtype", "=", billtype)
					.and("entrykey", "=", entryName)
					.and("billid", "=", pkValue)
					.and("entryid", "=", entryid);
			DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation", "id", filter.toArray());
			if (billSNRelation != null) {
				param.put("billsnrelationid", billSNRelation.get("id"));
			}
		}
		showSerialNumberPage(itemKey,param,isSub);
	}

	/**
	 * Entering and importing serial numbers need status "A", while checking is allowed in any
	 * status. Only the enter page gets the stock-flow code.
	 */
	private void showSerialNumberPage(String itemKey,Map<String, Object> param,Boolean isSub){
        switch (itemKey) {
            case BARITEM_ENTER_SNNUMBER:
            case BARITEM_SUB_ENTER_SNNUMBER:
                param.put("invflu",getInvFlu(isSub));
				if(!"A".equals(this.getModel().getValue("billstatus"))){
					this.getView().showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能录入序列号。","OnlySaveStatusCanAddSerialNumber","scmc-im-formplugin"));
					return;
				}
                SerialNumberHelper.showPageEnterSNNumber(this, param);
                return;
            case BARITEM_IMPORT_SNNUMBER:
            case BARITEM_SUB_IMPORT_SNNUMBER:
				if(!"A".equals(this.getModel().getValue("billstatus"))){
					this.getView().showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能导入序列号。","OnlySaveStatusCanImportSerialNumber","scmc-im-formplugin"));
					return;
				}
                SerialNumberHelper.showPageImportSNNumber(this, param);
                return;
            case BARITEM_CHECK_SNNUMBER:
            case BARITEM_SUB_CHECK_SNNUMBER:
                SerialNumberHelper.showPageCheckSNNumber(this, param);
                return;
            default:
                break;
        }
	}

	/**
	 * Example: the child entry of an assembly bill, the main entry of an adjust bill and the main
	 * entry of a disassembly bill get "2"; the other side of each, and every other form, gets "1".
	 */
	protected String getInvFlu(Boolean issub){
		String billTypeName = this.getModel().getDataEntity().getDynamicObjectType().getName();
		String invflu = null;
		boolean assIsSub = ("im_assembbill".equals(billTypeName) && issub);
		boolean adjIsSub = ("im_adjustbill".equals(billTypeName) && !issub);
		boolean disIsSub = ("im_disassemblebill".equals(billTypeName) && !issub);
		//组装单子分录、调整单主分录或拆卸单主分录为减少
		if (assIsSub || adjIsSub || disIsSub) {
			invflu = INVFLU_SUBTRACT;
		} else {
			invflu = INVFLU_INCREASE;
		}
		return invflu;
	}
    
	/**
	 * 去掉批号值前后空格
	 * @param dt			分录标识
	 * @param lotNumberConst  批号字段
	 * @param row             行号
	 */
	private void relLotnumberSpace(String dt,String lotNumberConst, int row){
		// Requires the row to exist. String.trim removes only characters up to U+0020, so
		// full-width spaces are turned into plain ones first; a value with a leading full-width
		// space and a trailing space becomes the text between them. The trimmed value is written
		// back without change events.
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity(dt,row);
		String lotNumber = dynamicObject.getString(lotNumberConst);
		if(lotNumber != null){
			//先将全角空格替换成半角空格，再trim
			lotNumber = lotNumber.replaceAll("\u3000"," ").trim();
			this.setValue(lotNumberConst, lotNumber, row, false);
		}
	}

	/**
	 * Draw state is computed once per page and kept in the page cache as the text "Boolean.TRUE"
	 * or "Boolean.FALSE"; later calls only compare that text.
	 */
	protected final boolean isDraw(){
		boolean isDraw = false;
		IPageCache cache = this.getPageCache();
		String flag = "IM_BILL_ISDRAW";
		String isDrawFlag = cache.get(flag);
		if(StringUtils.isBlank(isDrawFlag)){
			isDraw = this.isDrawByBOTP();
			cache.put(flag,isDraw? "Boolean.TRUE" : "Boolean.FALSE");
		} else {
			isDraw = "Boolean.TRUE".equals(isDrawFlag);
		}
		return isDraw;
	}

	/**
	 * A bill counts as drawn when the first main row has link records. For the adjust bill the
	 * first child row's "subentryentity_lk" is checked instead when that row has children. An
	 * empty entry means not drawn.
	 */
	private boolean isDrawByBOTP(){
		DynamicObject bill = this.getBill();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(this.getEntryName());
		if(entrys == null || entrys.size() == 0){
			return false;
		}
		DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection(this.getEntryLinkName());
		if(("im_adjustbill").equals(bill.getDataEntityType().getName())){
			DynamicObjectCollection afterEntityList = entrys.get(0).getDynamicObjectCollection("afterentity");
			if(afterEntityList != null && afterEntityList.size() > 0){
				linkColl = afterEntityList.get(0).getDynamicObjectCollection("subentryentity_lk");
			}
		}
		if(linkColl != null && linkColl.size() > 0){
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Overridable hooks that isDrawByBOTP uses for the link collection and the entry holding it.
	 */
	protected String getEntryLinkName(){
		return "billentry_lk";
	}

	protected String getEntryName(){
		return "billentry";
	}

	/**
	 * The lot id is cleared first, then dates are looked up with the number as typed, and spaces
	 * are trimmed last.
	 */
	private void changeLotNumber(Object oldValue, Object newValue, int rowIndex, Boolean isAfter) {
		IDataModel model = this.getModel();
		String entry = "billentry";
		String lotNum = "lot";
		String lotNumber = "lotnumber";
		if (isAfter) {
			entry = "afterentity";
			lotNum = "lot1";
			lotNumber = "lotnumber1";
		}
		// 先清空批号Id
		DataChangeHelper.setValue(model, lotNum, null, rowIndex, false);
		// 根据批号重置生产日期及有效期限值
		this.setLifeDateByLotNmber(rowIndex, (String) newValue, model, isAfter);
		//清空值空格
        relLotnumberSpace(entry, lotNumber,rowIndex);
	}

	/**
	 * Reads the newest lot-in-track record for the master material, org and lot number, ordered by
	 * business time then creation time, and applies its dates. Rows without org or material,
	 * non-shelf-life materials and lots with no record are left unchanged.
	 */
	private void setLifeDateByLotNmber(int rowIndex, String lotNumber, IDataModel model, Boolean isAfter) {
		DynamicObject org = (DynamicObject) model.getValue("org");
		String materialId = "material";
		String producedateId = "producedate";
		String expirydateId = "expirydate";
		if (isAfter) {
			materialId = "material1";
			producedateId = "producedate1";
			expirydateId = "expirydate1";
		}
		DynamicObject material = (DynamicObject) model.getValue(materialId, rowIndex);
		if (org == null || material == null) {
			return;
		}
		if(!material.getBoolean("enableshelflifemgr")){
			return;
		}
		QFilter qFilter = new QFilter("materialmaster", "=", material.getLong("masterid.id"));
		qFilter.and("org", "=", org.getPkValue());
		qFilter.and("lotnumber", "=", lotNumber);
		DynamicObjectCollection lotinTracks = QueryServiceHelper.query("im_lotintrack", "producedate,expirydate",
				qFilter.toArray(), "biztime desc, createtime desc", 1);
		if (lotinTracks == null || lotinTracks.size() <= 0) {
			return;
		}
		DynamicObject lotinTrack = lotinTracks.get(0);
		Date producedate = lotinTrack.getDate("producedate");
		Date oldProducedate = (Date) model.getValue(producedateId, rowIndex);
		Date expirydate = lotinTrack.getDate("expirydate");
		Date oldExpirydate = (Date) model.getValue(expirydateId, rowIndex);
		// A record without expiry date writes its production date and clears the expiry at once;
		// with an expiry date the overdue check decides.
		if (expirydate == null) {
			this.setValue(producedateId, producedate, rowIndex, false);
			this.setValue(expirydateId, expirydate, rowIndex, false);
		} else {
			DynamicObject materialInvInfo= (DynamicObject) model.getValue(materialId, rowIndex);
			showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate ,expirydate,oldProducedate,producedate,isAfter);
			
		}
		
	}
	
    /**
     * Same overdue rule as the field-edit routine, for a single row. Within the grace period both
     * dates are written; past it a confirm with callback id "MaterialLifeDate" carries the dates
     * and isAfter, and setDate applies or clears them on the answer.
     */
    private void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo ,
			Date oldExpiryDate, Date newExpiryDate, Date oldProducedate, Date newProducedate,Boolean isAfter) {
    	List<Map<String, Object>> alertMsgList = new ArrayList<>(16);
		StringBuilder alertMsg = new StringBuilder();
		String billName = this.getModel().getDataEntityType().getName();
		String entryName = isAfter ? "afterentity" : "billentry";
		// 此分录是否为出库
        boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
		// 此分录是否为入库
        boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
		String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
		int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
		int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
		int dateOfOverdue = 0;
		if(isOutBill && isInBill) {
			dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
		} else {
			if(isOutBill) {
				dateOfOverdue = dateOfOverdueForOut;
			}else if(isInBill){
				dateOfOverdue = dateOfOverdueForIn;
			}
		}
		//获取过期时间，在最后过期日期后再过期时间到期之前不卡时效
		Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
		Date nowDate = new Date();
		boolean dateOver = nowDate.after(overdueDate);
		if(dateOver){
			Map<String, Object> params = new HashMap<>(16);
			String newExpirydateStr = getDateStr(newExpiryDate);
			String oldExpirydateStr = getDateStr(oldExpiryDate);
			String newProducedateStr = getDateStr(newProducedate);
			String oldProducedateStr = getDateStr(oldProducedate);
			params.put("newProduceDate", newProducedateStr);
			params.put("oldProduceDate", oldProducedateStr);
			params.put("newExpirydate", newExpirydateStr);
			params.put("oldExpirydate", oldExpirydateStr);
			params.put("index", rowIndex);
			params.put("isAfter", isAfter);
			alertMsgList.add(params);
			String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？",
							"ImBillPropChanged_7", "scmc-im-formplugin", new Object[0]),
					rowIndex + 1, materialInvInfo.get("masterid.name"),newExpirydateStr);

			alertMsg.append(msg);
		} else {
			String producedateId = "producedate";
			String expirydateId = "expirydate";
			if(isAfter){
				producedateId = "producedate1";
				expirydateId = "expirydate1";
			}
			// 设置生产日期和到期日期
			this.setValue(producedateId, newProducedate, rowIndex,false);
			this.setValue(expirydateId, newExpiryDate, rowIndex,false);
		}
		if (alertMsg.length() > 0) {
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", this);
			alertMsg.append(ResManager.loadKDString(
					"即将过期或者已经过期，是否允许录入？", "ImBillPropChanged_11", "scmc-im-formplugin",
					new Object[0]));
			this.getView().showConfirm (
					ResManager.loadKDString("存在即将过期或者已经过期物料。", "ImBillPropChanged_12",
							"scmc-im-formplugin", new Object[0]),
					alertMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
					SerializationUtils.toJsonString(alertMsgList));
		}
	}



	/**
	 * Needs at least one selected row in the entry; the selection is boxed into a list and passed
	 * with the operation key to the new matching helper.
	 */
	private void matchingRuleOutNew(IFormView view, String formid, String entry,String operateKey) {
		EntryGrid control = (EntryGrid) this.getControl(entry);
		int[] selectRows = control.getSelectRows();
		if (selectRows.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11", "scmc-im-formplugin"));
			return;
		}
		List<Integer> selectRowList = new ArrayList<Integer>(selectRows.length);
		for (int i = 0; i < selectRows.length; i++) {
			selectRowList.add(selectRows[i]);
		}
		MatchingRuleOutNewHelper.execMatchingFromView(this,formid,entry,operateKey, view, selectRowList);

	}

	/**
	 * A new helper bound to this plugin does the work on each call.
	 */
	@Deprecated
	public void dealWithEntry(List<Map<String, Object>> insertEntryInfo, List<String> ruleList, boolean after,
			String formId) {
		MatchingRuleOutOldTransFormHelper matchingHelper = new MatchingRuleOutOldTransFormHelper(this);
		matchingHelper.dealWithEntry(insertEntryInfo, ruleList, after, formId);
	}
	/*
	 * 插入行，设值
	 */
	public void insertEntry(List<Map<String, Object>> insertEntryInfo, boolean after,
			String formId) {
		// Public so matching code holding this plugin can insert rows; each call builds a new
		// helper.
		MatchingRuleOutOldTransFormHelper matchingHelper = new MatchingRuleOutOldTransFormHelper(this);
		matchingHelper.insertEntry(insertEntryInfo, after, formId);
	}

	/**
	 * Without org the row's owner is cleared. Otherwise the org's default owner is applied for
	 * owner type "bos_org", and owner and owner type are then copied to every child row of the
	 * changed main row.
	 */
	private void changeOwnerType(PropertyChangedArgs e) {
		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(org == null){
			this.setValue("owner", null, data.getRowIndex(), false);
			return;
		}
		Object defOwer = OwnerHelper.getOwnerDefValue(org.getLong("id"));
		this.setDefaultOwner((String) data.getNewValue(),data.getRowIndex() , defOwer);
		//根据货主改变子分录货主
		setAllSubEntryValueAsParent("owner", e.getChangeSet()[0].getRowIndex());
		//根据货主类型改变子分录货主类型
		setAllSubEntryValueAsParent(propName, e.getChangeSet()[0].getRowIndex());
	}
	
	/**
	 * Applies the keeper rule for the new type, then copies keeper and keeper type to the child
	 * rows of the changed main row.
	 */
	private void changeKeeperType(PropertyChangedArgs e){
		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();
		this.setDefaultKeeper((String) data.getNewValue(), data.getRowIndex());
		//根据保管者改变子分录保管者
		setAllSubEntryValueAsParent("keeper", e.getChangeSet()[0].getRowIndex());
		//根据保管者类型改变子分录保管者类型
		setAllSubEntryValueAsParent(propName, e.getChangeSet()[0].getRowIndex());
	}
	
	/**
	 * Copies a main-row value to the field with the same name plus "1" on every child row, for
	 * example "owner" to "owner1". The values are set on the row objects inside beginInit/endInit,
	 * so the child cells are redrawn with updateView afterwards.
	 */
	private void setAllSubEntryValueAsParent(String parentKey, int parentIndex) {
		IDataModel model = this.getModel();
		model.beginInit();
		DynamicObject row = model.getEntryRowEntity("billentry", parentIndex);
		DynamicObjectCollection entries = row.getDynamicObjectCollection("afterentity");
		String subkey = parentKey + "1";
		Object value = row.get(parentKey);
		for (int i = 0; i < entries.size(); i++) {
			((DynamicObject) entries.get(i)).set(subkey, value);
		}
		model.endInit();
		// Redraws the child rows as counted by the model's afterentity row count.
		int entryRowCount = this.getModel().getEntryRowCount("afterentity");
		for (int i = 0; i < entryRowCount; i++) {
			this.getView().updateView(subkey,i);
		}
	}
	
	/**
	 * Keeper type "bos_org" locks the keeper and fills it with the header org; any other type, or
	 * none, unlocks it and clears it. The keeper is written with change events off.
	 */
	private void setDefaultKeeper(String keeperType,int rowIndex){
		Object defaultKeeper= null;
		//保管者类型选的是组织，则保管者字段禁用，且默认等于当前组织
		if(keeperType!=null&&"bos_org".equals(keeperType)){
			defaultKeeper = this.getModel().getValue("org");
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "keeper" });
		}else{
			this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "keeper" });
		}
		this.setValue("keeper", defaultKeeper,rowIndex, false);
	}
	
	/**
	 * Owner type "bos_org" takes the given default owner; any other type clears the owner.
	 */
	private void setDefaultOwner(String ownerType, int rowIndex, Object defaultOwner) {
		if ((ownerType != null) && ("bos_org".equals(ownerType))) {
			this.setValue("owner", defaultOwner, rowIndex, false);
		} else {
			this.setValue("owner", null, rowIndex, false);
		}
	}
	
	/**
	 * Defaults for new main rows: location and configured code locked, keeper and owner by type,
	 * and the fixed inventory type and status ids also used for row 0. Without org the method
	 * returns before any row is touched.
	 */
	private void billentryAddRow(AfterAddRowEventArgs e) {
		RowDataEntity[] rows = e.getRowDataEntities();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org == null){
			return;
		}
		Object defOwer = OwnerHelper.getOwnerDefValue(org.getLong("id"));
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			DynamicObject object = row.getDataEntity();
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "location" });
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "configuredcode" });
			setDefaultKeeper(object.getString("keepertype"), rowIndex);
			setDefaultOwner(object.getString("ownertype"), rowIndex, defOwer);
			this.getModel().setValue("invtype", Long.valueOf(688884005529250816L), rowIndex);
			this.getModel().setValue("invstatus", Long.valueOf(691928582720825344L), rowIndex);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Both lot-number fields open the lot master file list.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "lotnumber":
		case "lotnumber1":		
			openPageSelectLotMainfile(key);
			return;
		default: break;
		}
	}
	
	/**
	 * Passes the current row of the matching entry and the full path of the lot-number field to
	 * the selection page; closedCallBack handles the "msmod_selectlot" answer.
	 */
	private void openPageSelectLotMainfile(String fieldKey) {
		IDataModel model = this.getModel();
		DynamicObject bill =  model.getDataEntity();
		DynamicObject selectEntry = null;
		String lotnumField = null;
		switch (fieldKey) {
		case "lotnumber":
			int rowIndex = model.getEntryCurrentRowIndex("billentry");
			selectEntry = model.getEntryRowEntity("billentry", rowIndex);
			lotnumField = "billentry" + "." + fieldKey;
			break;
		case "lotnumber1":
			rowIndex = model.getEntryCurrentRowIndex("afterentity");
			selectEntry = model.getEntryRowEntity("afterentity", rowIndex);
			lotnumField = "billentry" + "." + "afterentity" + "." + fieldKey;
			break;
		default: break;
		}
		
		LotMainFileHelper.showPageLotMainfileList(this, this.getView(), bill, selectEntry, lotnumField);
	}

	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
		
		case "msmod_selectlot":
			closedSelectedLot(e);
			return;
		default: break;
		}
	}


	/**
	 * Reads the chosen lot from a returned map; anything else is ignored. The row is the current
	 * row of the entry matching the id field, or 0 for an unknown field. The lot number is written
	 * before the lot id: a lot number change runs changeLotNumber, which clears the lot id, so
	 * writing the id second keeps it.
	 */
	private void closedSelectedLot(ClosedCallBackEvent e){
		Object returnData = e.getReturnData();
		if (!(returnData instanceof Map)) return;
		IDataModel model = this.getModel();
		int rowIndex = 0;
		@SuppressWarnings("unchecked")
		Map<String,Object> lotAttr = (Map<String,Object>)returnData;
		String lotidfield = (String)lotAttr.get("lotidfield");
		String lotnumfield = (String)lotAttr.get("lotnumfield");
		switch (lotidfield) {
		case "lot":
			rowIndex = model.getEntryCurrentRowIndex("billentry");
			break;
		case "lot1":
			rowIndex = model.getEntryCurrentRowIndex("afterentity");
			break;
		default: break;
		}
		model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
		model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
	}


	/**
	 * 判断到期日期是否小于生产日期，小于时提示并清空当前修改的字段
	 */
	private void checkShelflifeDate(Date produceDate, Date expirydate,
												int rowIndex, String key, DynamicObject materialInvInfo) {
		// Shows an error and clears the edited field when both dates exist and expiry is before
		// production; equal dates pass.
		if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(produceDate);
			String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。", 
					"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0])
					,rowIndex + 1,materialInvInfo.get("masterid.name"),newExpirydateStr,newProduceDateStr);
			this.getView().showErrorNotification(msg);
			this.setValue(key, null, rowIndex, false);
		}
	}

	@Deprecated
	protected void setSubEntryByMaterial(int subRow){
		DynamicObject materialInvInfo = (DynamicObject)this.getModel().getValue("material1", subRow);
		if (materialInvInfo == null) {
			return;
		} else {
			DynamicObject material = materialInvInfo.getDynamicObject("masterid");
			setSubEntryByMaterial(materialInvInfo, material, subRow);
		}

	}

	/**
	 * Price precision is fixed at 10. Amount precision comes from the currency field named by
	 * currencyf, or 2 when no currency is set.
	 */
	protected int getPrecision(String currencyf,String pref){
		int precision = 2;
		if("priceprecision".equals(pref)) return 10;
		DynamicObject currency =(DynamicObject)this.getModel().getValue(currencyf);
		if(currency!=null)precision= currency.getInt(pref);
		return precision;
	}

	/**
	 * Raises a coded KDBizException when the amount exceeds the configured maximum decimal.
	 */
	private static void showAmountErrorTip(BigDecimal amount_all){
		//总金额的合法性校验
        if(amount_all.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE)>0){
            throw  new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
        }
	}

	/**
	 * Recomputes the amount from quantity and price. A null or zero quantity returns the error
	 * text and writes nothing, while success returns an empty string. Example: quantity 3, price
	 * 1.235 and precision 2 give 3.705, written as 3.71. parentRowIndex -1 writes to the row by
	 * index alone; any other value passes the parent row too.
	 */
	protected String calAmonutByPriceChange(int rowIndex, int parentRowIndex, String pricef, String qtyf, String amountf, String currencyf){

        BigDecimal qty = (BigDecimal)this.getModel().getValue(qtyf, rowIndex);
        BigDecimal price = (BigDecimal)this.getModel().getValue(pricef,rowIndex);
        if (null==qty ||qty.compareTo(BigDecimal.ZERO) == 0) {
            return CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTY_NOT_NULL());
        }

        int precision = getPrecision(currencyf,"amtprecision");

        //计算总金额
        BigDecimal amount_all = qty.multiply(price);
        showAmountErrorTip(amount_all);

        if (parentRowIndex == -1)
            this.setValue(amountf, amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex, false);
        else
            this.setValue(amountf, amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex,parentRowIndex, false);

		return "";
	}

	/**
	 * Derives price as amount divided by quantity at 10 decimals, HALF_UP. Example: amount 10 and
	 * quantity 3 give 3.3333333333. A null or zero quantity returns the error text instead.
	 */
	protected String calPriceByAmountChange(int rowIndex, int parentRowIndex, String pricef, String qtyf,
												  String amountf, String currencyf){
        BigDecimal amount = (BigDecimal)this.getModel().getValue(amountf,rowIndex);
        BigDecimal qty = (BigDecimal)this.getModel().getValue(qtyf,rowIndex);
        if (null==qty ||qty.compareTo(BigDecimal.ZERO) == 0) {
            return CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTY_NOT_NULL());
        }
        int pricePrecision = getPrecision(currencyf,"priceprecision");
        BigDecimal price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		if (parentRowIndex == -1)
            this.setValue(pricef, price, rowIndex, false);
        else
            this.setValue(pricef, price, rowIndex, parentRowIndex, false);
		return "";
	}

	/**
	 * Same amount rule as calAmonutByPriceChange but without the quantity check, so both quantity
	 * and price are expected to be present.
	 */
	protected void calAmonutByQtyChange(int rowIndex, int parentRowIndex, String pricef, String qtyf,
											  String amountf, String currencyf){
		BigDecimal qty = (BigDecimal)this.getModel().getValue(qtyf, rowIndex);
		BigDecimal price = (BigDecimal)this.getModel().getValue(pricef,rowIndex);
		int precision = getPrecision(currencyf,"amtprecision");

		//计算总金额
		BigDecimal amount_all = qty.multiply(price);
		showAmountErrorTip(amount_all);

		BigDecimal amount = amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP);

        if (parentRowIndex == -1)
            this.setValue(amountf, amount, rowIndex, false);
        else
            this.setValue(amountf, amount, rowIndex,parentRowIndex, false);
	}

}
