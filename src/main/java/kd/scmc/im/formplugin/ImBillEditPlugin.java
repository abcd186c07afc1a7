/*
 * Drives the edit form for inventory in and out bills. On a new bill it checks the main
 * organization, then fills in the business type from the bill type, the scheme from the business
 * type, and the department and operator from the current user's inventory operator groups. Each
 * new entry row is seeded from the scheme and from a default line type cached per business type,
 * and entryGridBindData decides row by row which entry fields are editable from material,
 * warehouse, draw status and bill status. Negative bills have their configured columns inverted in
 * memory and shown in red, and dialogs raised elsewhere come back through confirmCallBack keyed by
 * callback id. Several per-form caches live in instance fields (bill, bizType, invScheme,
 * lineType, redBill, invSchemeService, changer) and are filled on first use, so later calls see
 * that first value unless a method overwrites it.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ErrorCodeHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.InvAvbQtyQueryHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.InverseBillHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.directTran.InvDirectTranHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillModel;
import kd.scmc.im.business.helper.matchout.MatchingRuleOutOldFormHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutHandler;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.business.service.AbstractSchemeService;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.enums.NegativeEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.InvDbParamHelper;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The plugin registers itself twice: initialize adds it as the billentry grid's bind listener so
 * entryGridBindData runs on every bind, and registerListener adds it as the F7 listener. Import
 * defaults for department and operator are shared between bills through thread-level cache keys
 * built from the organization id.
 */
@SdkDeprecated
public class ImBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(ImBillEditPlugin.class);

    // 出入库单单据
    private DynamicObject bill;

    // 业务类型对象
    private DynamicObject bizType;

    // 方案单据
    private DynamicObject invScheme;

    // 行类型
    private Long lineType;

    /**
     * Business type id that lineType was resolved for. When the header business type no longer
     * matches it, initNewEntryLineType queries a fresh default and updates both fields together,
     * so rows added under the same type reuse one lookup.
     */
    private Long lineTypeBizTypeId;

    // 物料缓存
    private Map<String, DynamicObject> materialCacheMap = new HashMap<>(16);

    /*---------- 序列号处理 begin ----------*/
    // 进入序列号
    private static final String BARITEM_ENTER_SNNUMBER = "entersnnumber";

    // 引入序列号
    private static final String BARITEM_IMPORT_SNNUMBER = "importsnnumber";

    // 信息检查
    private static final String BARITEM_CHECK_SNNUMBER = "checksnnumber";

    /*---------- 序列号处理 end ----------*/

    // 生成效期批号
    private static final String BARITEM_GENERATE_LOT = "generatelot";


    //可用量查询
    private static final String SCMCAVBINVQUERY = "scmcavbinvquery";

    //可用量查询
    private static final String INSCMCAVBINVQUERY = "inscmcavbinvquery";

    // 单据正负
    private String redBill = null;

    /**
     * Created lazily by getInvSchemeService from the view. A null result is not stored as a final
     * answer, so a form without a service asks the factory again on each call.
     */
    private InvSchemeService invSchemeService = null;

    /**
     * Toolbar key for drawing rows from source bills. beforeItemClick cancels it while the
     * organization field is empty, using outorg on direct transfer bills and org on all others.
     */
    private static final String DRAW = "tbldraw";

    protected static final String QUOTETYPE = "quoteType";

    protected static final String EXCHANGERATE = "exchangeRate";

    /**
     * These are the same strings that dealQuotationAndExRate writes into quotation: "0" when the
     * base and settlement currencies match or the quote type is false, and "1" when the quote type
     * is true.
     */
    protected static final String DIRECT = "0";

    protected static final String INDIRECT = "1";

    public static final List<String> manufactureList = Arrays
            .asList(new String[] {"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder",
                    "im_mdc_omproorder", "im_mdc_omfeedorder", "im_mdc_omreturnorder", "im_mdc_omoutbill",
                    "im_mdc_omfeedbill", "im_mdc_omreturnbill"});

    /**
     * Forms whose billentry grid afterDoOperation re-renders when a submit fails. On other forms
     * the grid is left as it was after the failed operation.
     */
    public static final List<String> REFRESH_PROFITCENTERBILL = Arrays
            .asList(new String[] {
                    "im_purreceivebill",
                    "im_purinbill",
                    "im_ospurinbill",
                    "im_saloutbill",
                    "im_materialreqoutbill",
                    "im_osmaterialreqoutbill",
                    "im_transdirbill",
                    "im_transoutbill",
                    "im_transinbill",
                    "im_initbill",
                    "im_otherinbill",
                    "im_productinbill",
                    "im_otheroutbill",
                    "im_invinspectbill",
                    "im_locationtransfer"
            });

    public static final List<String> relatedList = Arrays.asList(new String[] {"mainbillid", "mainbillentryid",
            "mainbillnumber", "mainbillentity", "srcbillid", "srcbillentryid", "srcbillnumber", "srcbillentity",
            "mainbillentryseq", "srcbillentryseq", "srcsysbillentryid", "srcsystem", "srcsysbillno", "srcsysbillid",
            "conbillentity", "conbillid", "conbillnumber", "conbillrownum", "conbillentryid",});

    // 值更新处理
    private ImBillPropChanged changer;

    /**
     * 获取方案服务类
     * 
     * @return
     */
    protected InvSchemeService getInvSchemeService() {
        // The service is built once and then kept. If the factory returns nothing, the field stays
        // null and the lookup is repeated on the next call.
        if (invSchemeService == null) {
            invSchemeService = InvSchemeServiceFactory.getService(getView());
        }
        // The current data entity is rebound on every call, so the service reads the bill the
        // model holds now rather than the one it held when the service was created. The cast
        // requires the factory to return an AbstractSchemeService subtype.
        if (invSchemeService != null) {
            ((AbstractSchemeService)invSchemeService).setBill(getView().getModel().getDataEntity());
        }
        return invSchemeService;
    }

    /**
     * 移库单和初始化单没有方案
     * 
     * @return
     */
    private boolean noInvScheme() {
        // Compares the entity name case-insensitively with two form ids. For those forms this
        // class skips scheme defaults and scheme view control, isDrawByBOTP always returns false,
        // and initRedBillflag always marks the bill blue.
        String formId = getModel().getDataEntityType().getName();
        return "im_initbill".equalsIgnoreCase(formId) || "im_locationtransfer".equalsIgnoreCase(formId);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The bind listener is added only when a billentry grid exists. Without it,
        // entryGridBindData and all the per-row enable logic it drives never run.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (null != entryGrid) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // This key list decides which lookups reach beforeF7Select. A field left out of it opens
        // its lookup without the ImBillBeforeF7Select filtering.
        super.registerListener(e);
        // F7过滤
        FormUtils.addF7Listener(this,
            new String[] {"linetype", "biztype", "invscheme", "invstatus", "invtype", "outinvstatus", "outinvtype",
                "org", "bizuser", "warehouse", "location", "outwarehouse", "outlocation", "material", "unit", "lot",
                "operatorgroup", "operator", "dept", "owner", "outowner", "keeper", "outkeeper", "outoperator",
                "outoperatorgroup", "mversion", "configuredcode", "tracknumber", "outwarehouse", "wbs", "inwbs"});
        // 菜单栏
        addItemClickListeners(new String[] {"advcontoolbarap"});
        addItemClickListeners(new String[] {"seradvcontoolbarap"});

        // The lot generation key is registered as its own item next to the two toolbars. itemClick
        // here acts only on fillbatch, so every other item key is handled by the superclass or by
        // subclasses.
        addItemClickListeners(new String[] {BARITEM_GENERATE_LOT});

        //效期批号点击
        addClickListeners(new String[] {"lotnumber"});
        //效期批号点击
        addClickListeners(new String[] {"lot"});

        // 辅助属性
        FlexEdit auxpty = this.getView().getControl("auxpty");
        // The auxiliary property field is a flex control, so it needs its own registration to
        // reach beforeF7Select. The null check covers forms that lack the field.
        if (null != auxpty) {
            auxpty.registerBeforeF7SelectListener(this);
        }
    }

    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        // DataChangeHelper keeps a thread-local switch that lets other code mute change handling.
        // Only an explicit false returns early; null or true lets the event through.
        Boolean triggerChangeEventLocal = DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        // The change handler is created on the first property change and reused afterwards. Any
        // state it holds therefore carries over from one event to the next.
        if (changer == null) {
            changer = new ImBillPropChanged(getView(), this);
        }
        changer.propertyChanged(e);
    }

    @Override
    @SdkDeprecated
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A fresh selector is built for each lookup. The span name includes the property name so
        // each field's lookup is traced on its own, and try-with-resources closes the span even if
        // the selector throws.
        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            ImBillBeforeF7Select selector = new ImBillBeforeF7Select(getView());
            selector.beforeF7Select(e);
        }
    }

    @SdkDeprecated
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "afterCreateNewData")) {

            // The order of the steps below matters. The organization check runs before the
            // defaults that read org, the business type is set before the scheme that is looked up
            // from it, and the entry rows are seeded last because their defaults read the scheme.
            IDataModel bill = this.getModel();

            // 是否从API走流程
            boolean isFromWebApi = ((BillModel)bill).isFromWebApi();

            IFormView view = this.getView();

            // 初始化主业务组织
            initMainOrg();

            // 设置默认值 - 部门，操作员等
            if (!isFromWebApi) {
                // Bills created through the web API skip these user-based defaults.
                // afterImportData fills department and operator for API and import bills instead.
                initBizDataByOrg();
            }

            // 设置单据默认业务类型
            initBizType();

            // 设置单据默认方案
            initInvSchemeData();

            // 初始化单据分录
            afterCreateNewDetailData(view, bill);

            // 非拉单下，新增行按钮可用
            if (!isDrawByBOTP()) {
                // Add row is enabled only when the first entry has no source link rows. For drawn
                // bills the button keeps whatever state it already had.
                this.getView().setEnable(Boolean.TRUE, new String[] {"addrow"});
            }

            // The book date is not set for web API bills, whose creation ends here.
            if (isFromWebApi) {
                return;
            }
            // 初始化结账日期
            CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));
        }
    }

    /**
     * 设置主业务组织
     */
    private void initMainOrg() {

        // Direct transfer bills keep their main organization in outorg; every other form uses org.
        String formId = getModel().getDataEntityType().getName();

        String orgKey = null;

        if ("im_transdirbill".equals(formId)) {
            orgKey = "outorg";
        } else {
            orgKey = "org";
        }

        DynamicObject org = (DynamicObject)getModel().getValue(orgKey);
        if (org == null) {
            return;
        }

        // If the current user lacks permission for the default organization in this app, the
        // organization is cleared. initBizDataByOrg then finds no organization and leaves
        // department and operator unset.
        boolean hasOrg = NewInvOrgHelper.checkHasPermissionByOrgId(formId, this.getView().getFormShowParameter()
            .getAppId(), org.getPkValue());

        if (!hasOrg) {
            getModel().setValue(orgKey, null);
        }
    }

    private void initBizType() {
        IDataModel bill = this.getModel();

        // Copies the business type derived from the bill type into the header. Nothing is set when
        // the bill type has no matching business type.
        DynamicObject bizType = getBizTypeByBillType();
        if (bizType != null) {
            bill.setValue("biztype", bizType.getLong("id"));
        }
    }

    /**
     * The result is cached in bizType once it is non-null. A missing bill type leaves the field
     * null, so the next call tries again. initNewEntryLineType also overwrites bizType with the
     * header value, and later calls return that object.
     */
    private DynamicObject getBizTypeByBillType() {
        String formId = getModel().getDataEntityType().getName();

        if (bizType == null) {
            Object value = getModel().getValue("billtype");
            if (value == null) {
                bizType = null;
            } else {
                bizType = BizTypeHelper.getBizTypeByBillType(formId, (DynamicObject)value);
            }
        }

        return bizType;
    }

    private void initNewEntryLineType(int rowIndex) {

        // Reads the header value on every call, so the default line type follows changes to the
        // business type. A row added with no business type gets no line type.
        bizType = (DynamicObject)getModel().getValue("biztype");

        if (bizType == null) {
            return;
        }
        // The default line type is resolved per business type and reused for new rows while the
        // business type stays the same.
        Long bizTypeId = bizType.getLong("id");
        // Example: rows added while the business type is 100 share one LineTypeHelper lookup.
        // After the header changes to 200, the next row triggers a new lookup and both cached
        // fields switch to 200.
        if (lineType == null || !bizTypeId.equals(lineTypeBizTypeId)) {
            lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
            lineTypeBizTypeId = bizTypeId;
        }

        // The value is set between beginInit and endInit so the line type change handlers are not
        // fired for a default. Callers refresh the cell themselves where needed, as afterAddRow
        // does.
        this.getModel().beginInit();
        this.getModel().setValue("linetype", lineType, rowIndex);
        this.getModel().endInit();
    }

    /**
     * 设置默认值 - 部门，操作员等
     */
    private void initBizDataByOrg() {

        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null) {
            return;
        }

        // Both the department and the operator are derived from the logged-in user, not from the
        // organization's defaults. Nothing is set when no organization is present.
        long userId = UserServiceHelper.getCurrentUserId();
        // 库存组织
        Long orgId = (Long)org.getPkValue();

        // The prefix scopes thread cache keys to the organization. For org 1001 the keys become
        // "1001_dept", "1001_operator" and "1001_operatorgroup". This caller passes isCache false,
        // so nothing is written here.
        String cacheKeyPrefix = orgId + "_";

        // 获取当前组织的库存操作员组串
        List<Object> operatorGroupIds = getOperatorGroupIds(orgId);

        // 获取部门
        initDept(userId, orgId, operatorGroupIds, cacheKeyPrefix, false);

        // 操作员及操作员组
        initOperatorAndGroup(userId, operatorGroupIds, cacheKeyPrefix, false);

    }

    /**
     * 获取库存组织对应的库存操作员组串
     * 
     * @param orgId
     * @return
     */
    private List<Object> getOperatorGroupIds(Long orgId) {
        String operatorGrpType = getOperatorGroupType();

        // The base data filter limits the groups to those visible to the organization. The other
        // filter keeps only enabled groups of the inventory operator group type.
        QFilter qFilter01 =
            BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());

        return QueryServiceHelper.queryPrimaryKeys("bd_operatorgroup", new QFilter[] {qFilter01, qFilter02}, null, -1);
    }

    /**
     * 根据用户id，库存组织id，库存组织对应的库存操作员列表相关信息，缓存前缀，缓存信息，动态设置部门信息
     * 
     * @param userId
     * @param orgId
     * @param operatorGroupIds 库存操作组列表
     * @param cacheKeyPrefix
     * @param isCache
     */
    private void initDept(long userId, Long orgId, List<Object> operatorGroupIds, String cacheKeyPrefix,
        boolean isCache) {

        // An empty group list leaves the department untouched and writes nothing to the cache.
        // Only a user who is a valid operator in one of the groups drives a department value.
        if (!operatorGroupIds.isEmpty()) {

            // 选择操作人 - 当前所属的启用操作员。
            QFilter qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupIds);
            QFilter qFilter12 = new QFilter("operatorid", "=", userId);
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());

            DynamicObject operator = QueryServiceHelper.queryOne("bd_operator", "operatorid",
                new QFilter[] {qFilter11, qFilter12, qFilter3});

            // If the user is in none of the groups, the department is cleared, and so is outdept
            // on direct transfers. For imports, 0L is cached as a non-null marker, so later bills
            // on the same thread take the cached branch in dealDptAndOperator instead of querying
            // again.
            if (null == operator) {
                getModel().setValue("dept", null);
                setOutDept4TransBill(null);
                if (isCache) {
                    ThreadCache.put(cacheKeyPrefix + "dept", 0L);
                }
            } else {
                initDeptByOperator(operator, cacheKeyPrefix, isCache);
            }
        }
    }

    /**
     * 根据操作员信息缓存部门信息
     * 
     * @param operator 库存操作员
     * @param cacheKeyPrefix 缓存前缀
     * @param isCache 是否缓存
     */
    private void initDeptByOperator(DynamicObject operator, String cacheKeyPrefix, boolean isCache) {

        // The inventory DeptDefaultValue parameter chooses the source. When it is true, only the
        // user's default department is used; otherwise the user's department list is fetched.
        boolean deptDefaultValue = InvDbParamHelper.isInvDbParamValueTrue("DeptDefaultValue");

        // 1 获取当前用户所属部门对象
        List<Long> userdeptIds = new ArrayList<>(8);

        // 是否取用户的默认部门
        if (deptDefaultValue) {
            userdeptIds.addAll(
                UserServiceHelper.getUserDepartment(operator.getLong("operatorid"), Boolean.FALSE));
        } else {
            userdeptIds.addAll(UserServiceHelper.getUserDepartments(operator.getLong("operatorid"), Boolean.TRUE,
                Boolean.FALSE));
        }

        // Only the first department id is used. An empty list leaves dept as it was and caches
        // nothing, so a later import on the same thread queries again.
        if (!userdeptIds.isEmpty()) {
            Long deptId = userdeptIds.get(0);
            getModel().setValue("dept", deptId);

            setOutDept4TransBill(deptId);
            if (isCache) {
                ThreadCache.put(cacheKeyPrefix + "dept", deptId);
            }
        }
    }

    /**
     * 直接调拨单设置调出部门
     * 
     * @param deptId 部门id
     */
    private void setOutDept4TransBill(Long deptId) {
        String formId = getModel().getDataEntityType().getName();

        // Keeps outdept equal to dept on direct transfer bills, including clearing it when dept is
        // cleared.
        if ("im_transdirbill".equals(formId)) {
            getModel().setValue("outdept", deptId);
        }
    }

    /**
     * 设置操作员信息
     * 
     * @param userId
     * @param operatorGroupIds
     * @param cacheKeyPrefix
     * @param isCache
     */
    private void initOperatorAndGroup(long userId, List<Object> operatorGroupIds, String cacheKeyPrefix,
        boolean isCache) {

        if (!operatorGroupIds.isEmpty()) {

            // 选择操作人 - 当前所属的启用操作员。
            QFilter qFilter11 = new QFilter("operatorgrpid", "in", operatorGroupIds);
            QFilter qFilter12 = new QFilter("operatorid", "=", userId);
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());

            // The same three filters as in initDept select the user's operator record. Only the
            // first matching record is used to fill both the operator and its group.
            DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
                "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
                new QFilter[] {qFilter11, qFilter12, qFilter3});
            // Opening balance bills (im_initbill) never receive an operator. Even when a record is
            // found they take the else branch, which clears both fields and caches 0L.
            String formId = getModel().getDataEntityType().getName();
            // 初始化单不设置操作员
            if (operator != null && !"im_initbill".equals(formId)) {
                getModel().setValue("operator", operator.getPkValue());
                getModel().setValue("operatorgroup", operator.getLong("operatorgrpid"));
                if (isCache) {
                    ThreadCache.put(cacheKeyPrefix + "operator", operator.getPkValue());
                    ThreadCache.put(cacheKeyPrefix + "operatorgroup", operator.getLong("operatorgrpid"));
                }
            } else {
                getModel().setValue("operator", null);
                getModel().setValue("operatorgroup", null);

                if (isCache) {
                    ThreadCache.put(cacheKeyPrefix + "operator", 0L);
                    ThreadCache.put(cacheKeyPrefix + "operatorgroup", 0L);
                }
            }
        }
    }

    /**
     * 初始化方案数据
     */
    public void initInvSchemeData() {
        // 初始化方案
        if (noInvScheme()) {
            // Forms without a scheme keep their invscheme empty, and negative-column coloring is
            // skipped for them as well.
            return;
        }

        IFormView view = this.getView();
        IDataModel bill = view.getModel();

        DynamicObject bizType = (DynamicObject)bill.getValue("biztype");
        if (bizType == null) {
            return;
        }

        String formId = getModel().getDataEntityType().getName();

        // 根据单据和业务类型获取单据方案
        DynamicObject invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizType(formId, bizType.getLong("id"));
        // When no scheme is configured for this form and business type, invscheme is set to null.
        // This clears any earlier value instead of leaving it.
        Object invSchemeId = null;
        if (invScheme != null) {
            invSchemeId = invScheme.getPkValue();
        }
        getModel().setValue("invscheme", invSchemeId);

        // Colors the columns that invert on negative bills. The helper receives the form's own
        // column list from getNeedInverseColumns.
        InverseBillHelper.setNegativeColumnColor(this.getView(), getNeedInverseColumns());
    }

    @Override
    public void afterCopyData(EventObject e) {
        // The book date is re-initialised before the no-scheme return, so it applies to every
        // form, including the two without a scheme.
        super.afterCopyData(e);
        // 初始化结账日期
        CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));
        // 初始化方案
        if (noInvScheme()) {
            return;
        }

        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "afterCopyData")) {

            // 设置方案管控
            setInvSchemeView(this.getView());

            // A copied negative bill has its configured columns inverted again in memory, the same
            // treatment afterLoadData gives a loaded negative bill.
            boolean negativeBill = InverseBillHelper.isNegativeBill(this.getModel());
            if (negativeBill) {
                InverseBillHelper.setInverseValues(this.getModel(), getNeedInverseColumns());
            }

            // The charge-off flags are reset so a copy starts out as an ordinary bill.
            // beforeItemClick already refuses to copy a bill that is itself a charge-off.
            IDataModel model = this.getModel();

            // 单据字段冲销状态重置
            model.setValue("ischargeoff", false);
            model.setValue("ischargeoffed", false);

            // 非拉单下，新增行按钮可用
            if (!isDrawByBOTP()) {
                this.getView().setEnable(Boolean.TRUE, new String[] {"addrow"});
            }

            // 建议物料名称(赋默认值)
            initMaterialName();
        }
    }

    /**
     * 建议物料名称(赋默认值)
     */
    private void initMaterialName() {
        String formId = getModel().getDataEntityType().getName();
        if (formId.equals("im_initbill")) {
            return;
        }
        // Fills the suggested material name only for rows that have a material and an empty name.
        // Rows whose name already holds text keep it.
        DynamicObjectCollection entrys =
            this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = (DynamicObject)entrys.get(i);

            DynamicObject materialInvInfo = (DynamicObject)entry.getDynamicObject("material");
            String materialname = entry.getString("materialname");
            if (materialInvInfo != null && materialname.equals("")) {

                // The name comes from the master material, and the field stays editable only for
                // disposable materials. A row whose master is missing is skipped and keeps its
                // empty name.
                DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                // 物料为空跳过该行
                if (null == material) {
                    continue;
                }
                boolean isdisposable = material.getBoolean("isdisposable");

                this.getModel().setValue("materialname", material.getString("name"), i);
                this.getView().setEnable(isdisposable, i, new String[] {"materialname"});
            }
        }
    }

    /**
     * 分录行新增，设置默认方案、仓库、货主/保管者、业务类型等
     *
     * @param e
     */
    @SdkDeprecated
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String formId = getModel().getDataEntityType().getName();

        // Forms without a scheme skip all row defaulting below, but they still run the logistics
        // match at the end.
        if (!noInvScheme()) {
            String entryName = e.getEntryProp().getName();
            // 单据分录
            if ("billentry".equals(entryName)) {
                RowDataEntity[] rows = e.getRowDataEntities();

                // 初始化方案
                IFormView view = this.getView();
                // Each added row gets its scheme defaults first, then has location, material name
                // and configured code locked. Location is unlocked again only when a warehouse
                // with locations is chosen or the row is rebound.
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    // 设置Entry数据
                    initNewDataEntry(view, rowIndex);
                    this.getView().setEnable(false, rowIndex, new String[] {"location","materialname"});
                    this.getView().setEnable(false, rowIndex, new String[] {"configuredcode"});

                    // 设置默认行类型
                    if (!("im_initbill".equals(formId))) {
                        initNewEntryLineType(rowIndex);
                        // The line type was set in init mode, so the cell is refreshed here for
                        // the client to show it. Opening balance bills get no default line type.
                        this.getView().updateView("linetype", rowIndex);
                    }
                }
            }
        }

        // Runs after every row add on every form, so logistics info is matched against the grown
        // entry list.
        LogisticsBillModel logisticsBillModel = LogisticsBillModel.getInstance();
        logisticsBillModel.matchLogisticsBill(this.getModel());
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Removes each row's matching-rule page cache entry before the rows disappear, while the
        // indexes still point at the rows being deleted.
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, this.getView(), "billentry");
        }
    }

    protected void initNewDataEntry(IFormView view, int rowIndex) {
        // 1. 匹配规则出库单一键带单不根据方案设置默认值
        Object matchingrule = view.getFormShowParameter().getCustomParam("matchingrule");
        // When the form was opened with a matchingrule custom parameter, new rows get no scheme
        // defaults. The whole row is then filled from the matching result.
        if (null != matchingrule) {
            return;
        }
        // 2. 设置物料级方案数据
        initNewEntryScheme(rowIndex);
    }

    /**
     * 给新增行赋默认值
     * 
     * @param rowIndex
     */
    private void initNewEntryScheme(int rowIndex) {
        if (noInvScheme()) {
            return;
        }
        // 设置分录对应字段的值
        DynamicObject invScheme = getInvScheme();
        // The order below matters: field values come from the scheme first, then scheme-driven
        // editability is applied, and owner and keeper defaults are resolved last. Each step
        // receives only this one row index.
        InvSchemeHelper.initEntrysValue(this.getView(), invScheme, new int[] {rowIndex});

        // 分录方案管控
        InvSchemeHelper.setEntrySchemeEnable(getInvSchemeService(), this.getView(), rowIndex);

        // 设置了默认值的，为默认值取实际值 ，否则手工输入
        InvSchemeHelper.setDefalutOwnerAndKeeeper(getInvSchemeService(), getView(), rowIndex);

    }

    /**
     * 获取方案数据
     *
     * @return
     */
    private DynamicObject getInvScheme() {
        // The full scheme is loaded from cache by primary key and then kept. A later change of the
        // header invscheme does not refresh it; an empty header leaves it null and the next call
        // tries again.
        if (invScheme == null) {
            IDataModel bill = this.getModel();
            DynamicObject scheme = (DynamicObject)bill.getValue("invscheme");

            if (scheme != null && scheme.getPkValue() != null) {
                invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
            }
        }

        return invScheme;
    }

    /**
     * 菜单栏按钮按下事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The serial-number add row button needs a selected billentry row. With no selection it
        // shows a tip and cancels the click.
        if ("sn_addrow".equals(key)) {
            int[] curRows = BillViewHelper.getCurrentRowIndexs(getView(), "billentry");
            if (curRows.length == 0) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择物料分录行。", "ImBillEditPlugin_0", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

        // Bills flagged as charge-offs cannot be copied. afterCopyData resets the same flags on
        // the copy anyway.
        if ("bar_copy".equals(key)) {
            boolean aBoolean = this.getModel().getDataEntity().getBoolean("ischargeoff");
            if (aBoolean) {
                getView().showTipNotification(
                    ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        // 未选择库存组织时不允许拉单
        if (DRAW.equals(key)) {
            // The organization key follows the same rule as initMainOrg, outorg on direct
            // transfers and org elsewhere. Drawing is cancelled while that field is empty.
            String formId = getModel().getDataEntityType().getName();

            String orgKey = null;

            if ("im_transdirbill".equals(formId)) {
                orgKey = "outorg";
            } else {
                orgKey = "org";
            }
            Object org = getModel().getValue(orgKey);

            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "ImBillEditPlugin_38", "scmc-im-formplugin",
                    new Object[0]));
                evt.setCancel(true);
            }
        }
        if ("fillbatch".equals(key)) {
            IPageCache pageCache = this.getView().getPageCache();
            // Records which button started the batch fill in the page cache before FillBatchHelper
            // decides whether to cancel. Later batch fill steps can read it back from there.
            pageCache.put("batchBtn", key);
            FillBatchHelper.checkCancelBeforeBatchFill(this.getView(), evt);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility runs before header editability, so the red-column and scheme view settings
        // are in place first. Both steps are traced under one span.
        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "afterBindData")) {

            // 负数单据、方案等的显示处理
            this.handleVisible();

            // 设置表头字段可编辑性
            this.handleHeadEnable();
        }
    }

    /**
     * 设置方案管控，分录是否可编辑
     *
     * @param view
     */
    private void setInvSchemeView(IFormView view) {

        // Works on the model's stored invscheme object, not the cached getInvScheme value. With no
        // scheme or no business type, nothing is changed.
        IDataModel model = view.getModel();

        DynamicObject bizType = (DynamicObject)model.getValue("biztype");

        // 获取方案
        DynamicObject invScheme = (DynamicObject)model.getValue("invscheme");

        // 方案为空，或者业务类型为空，不管控
        if (invScheme == null || bizType == null) {
            return;
        }

        // 判断是否允许手工新增
        DynamicObjectCollection bizTypeCollection = invScheme.getDynamicObjectCollection("bitypeentry");

        // The scheme survives only if one of its business type rows matches the bill's business
        // type and allows manual add. Example: rows (10, false) and (20, true) keep the scheme
        // when the business type is 20 and clear it when it is 10.
        for (DynamicObject entity : bizTypeCollection) {
            Object bizTypeId = entity.get("biztype_id");

            // 方案在业务类型内
            if (bizTypeId.equals(bizType.getPkValue()) && entity.getBoolean("allowmanualadd")) {
                // 方案允许手工添加不处理
                return;
            }
        }

        // 单据方案不允许手工添加，则设置为空
        view.getModel().setValue("invscheme", null);

    }

    private void handleEntryInvScheme(RowDataEntity entry) {
        String entityTypeId = getModel().getDataEntityType().getName();

        // 分录的方案管控
        InvSchemeService service = InvSchemeServiceFactory.getService(entityTypeId);
        // A fresh service is fetched by entity id on every call instead of using
        // getInvSchemeService. The view is attached only when one exists, and the helper may
        // receive null.
        if (service != null) {
            service.setView(this.getView());
        }

        InvSchemeHelper.setEntrySchemeEnable(service, entityTypeId, entry);
    }

    /**
     * 菜单栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fillbatch":
                // Batch fill runs on click here, and its row predicate comes from
                // beforeBatchFillEntry. Its follow-up work runs in afterDoOperation under the
                // batchfillentry key.
                FillBatchHelper.batchFill(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Lets FillBatchHelper set a predicate that decides which rows a batch fill may write to.
     */
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        FillBatchHelper.batchSetPredicate(this.getView(), e);
    }

    /**
     * 处理效期批号生成逻辑
     * 
     * @param plugin
     * @param itemKey
     */
    public void handleLotMainFileNumber(AbstractBillPlugIn plugin, String itemKey) {
        IDataModel model = plugin.getView().getModel();

        DynamicObject bill = model.getDataEntity();
        String billtype = bill.getDataEntityType().getName();

        String lotID = "lot";
        String lotnumber = "lotnumber";
        // Direct transfer bills generate the inbound lot, so the helper is pointed at inlot and
        // inlotnumber instead of lot and lotnumber.
        if ("im_transdirbill".equals(billtype)) {
            lotID = "inlot";
            lotnumber = "inlotnumber";
        }

        // The lot id field is passed as an entry-qualified path, while the lot number is passed as
        // a bare field key.
        String lotidField = "billentry." + lotID;
        IFormView view = plugin.getView();
        DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
        LotMainFileHelper.handleLotMainFileNumber(view, bill, entryEntity, itemKey, lotidField, lotnumber);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();

        // The custom value is a JSON list with one map per row. Each map holds index,
        // newExpiryDate and newProduceDate as yyyy-MM-dd strings, and optionally deleteEntry.
        if ("MaterialLifeDate".equals(callBackId)) {
            // 是否更新选择
            String customVaule = e.getCustomVaule();

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> alertMsgList = SerializationUtils.fromJsonString(customVaule, List.class);

            // The array is sized for the worst case and trimmed later. Example: three messages
            // with rows 1 and 4 flagged give [1,4,0] with deleteCount 2, and copyOf then passes
            // [1,4].
            int[] needDeleteRows = new int[alertMsgList.size()];
            int deleteCount = 0;
            boolean deleteEntry = false;
            // Both dates are parsed before the result is checked, so a malformed date throws even
            // when the user chose to clear the dates.
            for (int i = 0; i < alertMsgList.size(); i++) {

                Map<String, Object> params = alertMsgList.get(i);
                // 更新失效日期
                Date newExpirydate = parseDate((String)params.get("newExpiryDate"));
                // 更新生产日期
                Date newProducedate = parseDate((String)params.get("newProduceDate"));

                // 当前操作的行
                int rowIndex = (Integer)params.get("index");

                // A missing deleteEntry counts as false, so that row has its dates cleared rather
                // than being deleted.
                deleteEntry = null != params.get("deleteEntry") && (boolean)params.get("deleteEntry");

                // 选择更新效期
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes writes the proposed dates without firing change events. On any other
                    // result, each row is either queued for deletion or has both dates cleared.
                    setValue("expirydate", newExpirydate, rowIndex, false);
                    setValue("producedate", newProducedate, rowIndex, false);
                } else {

                    if (deleteEntry) {
                        needDeleteRows[deleteCount++] = rowIndex;
                    } else {
                        // 清空效期字段
                        setValue("producedate", null, rowIndex, false);
                        setValue("expirydate", null, rowIndex, false);
                    }
                }
            }

            // Queued rows are deleted only when the result is Cancel, and in one call, so the
            // indexes stay valid during the deletion.
            if (MessageBoxResult.Cancel.equals(result) && deleteCount > 0) {
                this.getModel().deleteEntryRows("billentry", Arrays.copyOf(needDeleteRows, deleteCount));
            }

        } else if ("bar_matchingrule".equals(callBackId)) {
            // 是否更新选择
            String customValue = e.getCustomVaule();
            List<Map<String, Object>> entryInfoList = null;
            // A blank custom value leaves the list null. Both branches below then do nothing
            // beyond the super call.
            if (StringUtils.isNotBlank(customValue)) {
                entryInfoList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(customValue,
                    ArrayList.class);
            }

            // 导入
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Yes with rows inserts the matched entries through the old-form helper. Any other
                // answer with rows only resets the matching info in the page cache.
                if (CollectionUtils.isNotEmpty(entryInfoList)) {
                    // 更新
                    new MatchingRuleOutOldFormHelper(this, isDrawByBOTP()).insertEntry(entryInfoList);
                }
            } else {
                if (CollectionUtils.isNotEmpty(entryInfoList)) {
                    MatchingRuleOutHelper.resetMatchInfoPageCache(this.getView());
                }
            }
        } else if ("cb_matchruleout_new".equals(callBackId)) {
            // 匹配规则出库
            MatchingRuleOutNewHelper.confirmCallBack(this.getView(), e);
        } else if ("clearSupplierOrEntry".equals(callBackId)) {
            // 判断是否应该清除供应商,或者应该清除分录
            // 1方案 2供应商 3 清除分录行(修改物料 --->清除行)
            Object customValue = e.getCustomVaule();
            // A blank payload ends the callback with nothing changed, including the business type.
            if (StringUtils.isBlank((String)customValue)) {
                return;
            }

            Map<Object, Object> confirmInfo =
                (Map<Object, Object>)SerializationUtils.fromJsonString((String)customValue, Map.class);

            String formId = getModel().getDataEntityType().getName();
            // On Yes the steps run in order: scheme, supplier, the sales outbound kit-row flag,
            // then row deletion. Location transfer bills skip the scheme step.
            if (MessageBoxResult.Yes.equals(result)) {
                // 再处理供应商和清除行
                if (!"im_locationtransfer".equals(formId)) {
                    dealWithInvScheme(confirmInfo);
                }
                dealWithSupplier(confirmInfo);
                // 销售出库单重置套件行删除标记
                if("im_saloutbill".equals(formId)) {
                	// The kit-row deletion marker is reset to "false" before the listed rows are
                	// deleted.
                	this.getPageCache().put("completeDeleteKitRows","false");
                }

                dealWithMaterialAndOwner(confirmInfo);

            } else {
                // 放弃处理供应商, 退回制单页面时,原业务类型不变
                Object oldBizTypeId = confirmInfo.get("oldBizTypeId");
                // Declining restores the previous business type without firing change events, so
                // the business type handler does not prompt again.
                setValue("biztype", oldBizTypeId, false);
            }

        } else if ("checkWipeQty".equals(callBackId)) {
            // 是 反审核
            if (MessageBoxResult.Yes.equals(result)) {
                // 重新反审核该单据
                OperateOption operateOption = OperateOption.create();
                // Runs unaudit again with an afterconfirm variable set to "true", which marks this
                // run as the one the user confirmed.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("unaudit", operateOption);
            }
        } else if ("clearMaterial".equals(callBackId)) {
            // 清除物料和批号等
            // 是否清除物料 Yes Cancel

            Object customValue = e.getCustomVaule();
            if (StringUtils.isBlank((String)customValue)) {
                return;
            }

            @SuppressWarnings("unchecked")
            Map<Object, Object> confirmInfo =
                (Map<Object, Object>)SerializationUtils.fromJsonString((String)customValue, Map.class);

            // The row index comes from the confirmation payload, not the current row. Clearing
            // material fires change events, while clearing materialname does not.
            if (MessageBoxResult.Yes.equals(result)) {


                // 一，替换，再处理物料和行类型
                int rowIndex = (int)confirmInfo.get("rowIndex");
                setValue("material", null, rowIndex, true);
                setValue("materialname", null, rowIndex, false);
                this.getView().setEnable(true, rowIndex, new String[] {"materialname"});
            } else {
                // 放弃处理物料, 退回制单页面时,原行类型
                Object oldLineTypeId = confirmInfo.get("oldLineTypeId");
                // Declining restores the previous line type without firing change events.
                setValue("linetype", oldLineTypeId, false);
            }


        } else if ("clearsettlecurrency".equals(callBackId)) {

            // Cancel puts the old settlement currency id back without events and ends the
            // callback. Any other result falls through and clears the amount-related fields.
            if (MessageBoxResult.Cancel.equals(result)) {
                Object customValue = e.getCustomVaule();
                if (StringUtils.isBlank((String)customValue)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<Object, Object> confirmInfo =
                        (Map<Object, Object>)SerializationUtils.fromJsonString((String)customValue, Map.class);

                Object oldCurrency = confirmInfo.get("oldVal");
                setValue("settlecurrency", oldCurrency, false);
                return;
            }
                // 先清空金额相关字段
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            // Only discountrate and price are cleared here, on every row. Fields derived from them
            // are left to whatever change handling setValue triggers.
            List<String> fields = Arrays.asList("discountrate", "price");

            for (int i = 0; i < entryRowCount; i++) {
                for (String field : fields) {
                    this.getModel().setValue(field, null, i);
                }
            }
        }
    }

    /**
     * 处理方案
     **/
    private void dealWithInvScheme(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        String formId = getModel().getDataEntityType().getName();

        // A missing newBizTypeId clears the scheme. Otherwise the scheme for the new type is
        // looked up, and it is also cleared when none is configured.
        if (confirmInfo.get("newBizTypeId") == null) {
            this.getModel().setValue("invscheme", null);
            return;
        }
        Object invSchemeId = null;
        // The cast requires the JSON payload to carry the id as a Long.
        Long newBizTypeId = (Long)confirmInfo.get("newBizTypeId");
        DynamicObject invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizType(formId, newBizTypeId);
        if (invScheme != null) {
            invSchemeId = invScheme.getPkValue();
        }
        this.getModel().setValue("invscheme", invSchemeId);
    }

    private void dealWithMaterialAndOwner(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();

        // The list must hold valid current row indexes. An empty list leaves the entries
        // untouched.
        List<Integer> clearEntryIndexList = (List<Integer>)confirmInfo.get("clearEntryIndexList");

        if (clearEntryIndexList.size() == 0) {
            return;
        }
        int[] clearEntryIndex = new int[clearEntryIndexList.size()];
        for (int i = 0; i < clearEntryIndexList.size(); i++) {
            clearEntryIndex[i] = clearEntryIndexList.get(i);
        }
        // All listed rows are deleted in one call, so later indexes do not shift between
        // deletions.
        model.deleteEntryRows("billentry", clearEntryIndex);

        // If every row was removed, one blank row is added so the bill is never left without an
        // entry row.
        int rowCount = model.getEntryRowCount("billentry");
        if (rowCount == 0) {
            model.createNewEntryRow("billentry");
        }

    }

    /**
     * 处理供应商
     **/
    private void dealWithSupplier(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        boolean clearSupplier = false;
        // An absent flag counts as false. Only three forms react to it: requisition outbound
        // clears supplyowner, while purchase inbound and purchase receipt clear supplier.
        Object clear = confirmInfo.get("clearSupplier");
        if (null != clear) {
            clearSupplier = (boolean)clear;
        }
        if (clearSupplier) {
            // 领料出库单清空供料货主
            String formId = getModel().getDataEntityType().getName();
            if (formId.equals("im_materialreqoutbill")) {
                getModel().setValue("supplyowner", null);
            } else if (formId.equals("im_purinbill") || formId.equals("im_purreceivebill")) {
                getModel().setValue("supplier", null);
            }

        }
    }

    /**
     * 解析日期
     **/
    private Date parseDate(String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        // A new formatter is built on each call. The date must be a yyyy-MM-dd string, and an
        // empty string yields null.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sd.parse(dateStr);
            return date;
        } catch (ParseException e) {
            // A string that cannot be parsed ends the callback with a localized business exception
            // instead of the raw parse error.
            throw new KDBizException(
                ResManager.loadKDString("日期转换错误，请联系管理员。", "ImBillEditPlugin_10", "scmc-im-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        String billForm = getModel().getDataEntityType().getName();
        // Switches on the operation key. Some branches act regardless of success, others only when
        // the operation succeeded.
        switch (operateKey) {
            case "unsubmit":
            case "unaudit":
                try (TraceSpan span = Tracer.create("ImBillEditPlugin", "afterDoOperation: " + operateKey)) {
                    // After unsubmit or unaudit the bill can be edited again, so header and entry
                    // editability are worked out anew even when the operation failed. Values are
                    // inverted only on success.
                    handleHeadEnable();
                    handleEntryEnable();
                    if (operationResult.isSuccess()) {
                        // 负数单据的处理（处理红蓝字相关）
                        handInverseBill();
                    }
                }
                break;
            // Both stock availability query keys share one handler, which writes the query result
            // into the view.
            case SCMCAVBINVQUERY:
            case INSCMCAVBINVQUERY:
                InvAvbQtyQueryHelper.setAvbQtyInfo(getView());
                break;
            case "save":
            case "submit":
            case "audit":
                // A successful save, submit or audit re-applies the negative-bill inversion. A
                // failed submit on the listed forms re-renders the grid instead.
                if (operationResult.isSuccess()) {
                    // 负数单据的处理（处理红蓝字相关）
                    handInverseBill();
                } else {
                    if (operateKey.equals("submit") && REFRESH_PROFITCENTERBILL.contains(billForm)) {
                        this.getView().updateView("billentry");
                    }
                }
                break;
            case "batchfillentry":
                FillBatchHelper.afterBatchFillEntry(this.getView(), this);
                break;
            default:
                break;

        }
    }

    /**
     * 负数单据的处理
     */
    private void handInverseBill() {
        // Asks the helper directly instead of using the cached redBill, so the current data
        // decides. Non-negative bills are left unchanged.
        if (InverseBillHelper.isNegativeBill(this.getModel())) {
            // 修改正负单
            String[] needInverseColumns = getNeedInverseColumns();
            InverseBillHelper.setInverseValues(this.getModel(), needInverseColumns);

            InverseBillHelper.setRedColumn(this.getView(), needInverseColumns);
            // After the values are inverted, the grid summary is recalculated so its totals match
            // the inverted amounts.
            EntryGrid control = this.getControl("billentry");
            control.summary();
        }
    }

    /**
     * 负数单据关闭时的数据变更检查
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only negative bills are affected. Their values are inverted in memory on load, and for
        // them the close-time change check can be turned off.
        if (InverseBillHelper.isNegativeBill(this.getModel())) {
            // 判断关闭时字段不是变更的
            IPageCache pageCache = this.getView().getPageCache();
            String checkDataChange = pageCache.get("CheckDataChange");
            // Only the exact string "false" under CheckDataChange counts. An absent key or any
            // other value means a change check is still wanted.
            boolean noDataChange = StringUtils.isNotEmpty(checkDataChange) && "false".equalsIgnoreCase(checkDataChange);
            String billStatus = (String)getModel().getValue("billstatus");

            String billStatusKeySave = "A";
            // The change check is skipped when the page cache says so or when the bill status is
            // anything other than "A".
            if (noDataChange || !billStatusKeySave.equals(billStatus)) {
                // 负数单据在关闭时，不检查是否修改
                e.setCheckDataChange(false);
            }
        }
    }

    /**
     * 默认库存操作员类型
     * 
     * @return
     */
    private String getOperatorGroupType() {
        // The group type used to filter operator groups. Every default lookup in this class uses
        // only inventory groups.
        return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // A substring match, so every operation key containing matchingruleout goes to matching,
        // whatever its prefix or suffix.
        if (opKey.contains("matchingruleout")) {
            // 匹配规则出库
            doMatchingRuleOut(args, opKey);
        } else {
            switch (opKey) {
                case "submit":
                    String formId = this.getModel().getDataEntityType().getName();
                    Object value = this.getModel().getValue("biztype");
                    // Submit without a business type skips the option below.
                    if (value == null) {
                        break;
                    }
                    String number = ((DynamicObject)value).getString("number");

                    FormOperate operate = (FormOperate)args.getSource();
                    log.info("begin： formId:" + formId + " number:" + number);
                    // 指定业务类型的其他出入库单提交时不做GZ001校验
                    if (("im_otherinbill".equals(formId) && ("350".equals(number) || "370".equals(number)))
                        || ("im_otheroutbill".equals(formId) && ("351".equals(number) || "380".equals(number)))) {
                        // For the listed form and business type number pairs, the submit option
                        // carries a notcheck_GZ001 variable. Other pairs submit with default
                        // options.
                        operate.getOption().setVariableValue("notcheck_GZ001", "");
                        log.info("doIf：formId:" + formId + " number:" + number);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 匹配规则出库
     *
     * @param args
     */
    private void doMatchingRuleOut(BeforeDoOperationEventArgs args, String opKey) {

        IFormView view = this.getView();
        String formid = this.getModel().getDataEntityType().getName();
        // The presence of query configs for this form, entry and operation key decides between the
        // new and the old matching path.
        Map<Object, DynamicObject> cfgs =
            MatchingRuleOutHandler.getInvQueryCfgs(formid, "billentry", opKey);
        if (cfgs != null && !cfgs.isEmpty()) {
            log.info("matchingruleout new");
            // 新版匹配规则出库
            try {
                matchingRuleOutNew(view, formid, "billentry", opKey);
            } finally {
                // The loading mask is hidden in finally, whether the new path returns normally or
                // throws.
                view.hideLoading();
            }
        } else {
            log.info("matchingruleout old");
            // 匹配规则出库(旧)
            try {
                String msg = ResManager.loadKDString("正在匹配库存，请稍候。", "ImBillEditPlugin_35", "scmc-im-formplugin", new Object[0]);
                LocaleString info = new LocaleString(msg);
                view.showLoading(info);
                // The old path shows a loading mask first. Any exception is rethrown as a business
                // exception carrying only the original message, and the mask is hidden in finally.
                new MatchingRuleOutOldFormHelper(this, isDrawByBOTP()).matchingRuleOut(args);
            } catch (Exception e) {
                log.info("matchingruleout:" + e.getMessage());
                throw new KDBizException(e.getMessage());
            } finally {
                view.hideLoading();
            }
        }
    }

    /**
     * 新版匹配规则出库--制单页面
     * 
     * @param view
     * @param formid
     * @param entry
     * @param operateKey
     */
    private void matchingRuleOutNew(IFormView view, String formid, String entry, String operateKey) {

        EntryGrid control = this.getControl(entry);
        int[] selectRows = control.getSelectRows();
        // With no selected rows the user gets a tip and nothing is matched.
        if (selectRows.length == 0) {
            // 请选择要执行的数据。
            view.showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "ImBillEditPlugin_11", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // Sales outbound bills drop kit parent rows from the selection. Example: a selection
        // [0,1,2] where row 1 is a kit parent passes [0,2] to the helper.
        List<Integer> selectRowList = new ArrayList<Integer>(selectRows.length);
        String entityName = view.getModel().getDataEntityType().getName();
        for (int i = 0; i < selectRows.length; i++) {
            if ("im_saloutbill".equals(entityName)) {// 销售出库单
                Object productType = view.getModel().getValue("kitproducttype", selectRows[i]);
                if ("kitparent".equals(productType)) {
                    continue;
                }
            }
            selectRowList.add(selectRows[i]);
        }

        MatchingRuleOutNewHelper.execMatchingFromView(this, formid, entry, operateKey, view, selectRowList);
    }

    /**
     * 处理分录
     * 
     * @param insertEntryInfo
     * @param ruleList
     */
    @Deprecated
    public void dealWithEntry(List<Map<String, Object>> insertEntryInfo, List<String> ruleList) {
        // A new helper is created for each call and handed the current draw state. The entry list
        // and the rule list are passed through unchanged.
        new MatchingRuleOutOldFormHelper(this, isDrawByBOTP()).dealWithEntry(insertEntryInfo, ruleList);
    }

    /**
     * 新增单据体行和分录
     * 
     * @param insertEntryInfo 新增的分录信息
     */
    @Deprecated
    public void insertEntry(List<Map<String, Object>> insertEntryInfo) {
        // Same delegation as dealWithEntry: a new helper built with the current draw state inserts
        // the entries.
        new MatchingRuleOutOldFormHelper(this, isDrawByBOTP()).insertEntry(insertEntryInfo);
    }

    /**
     * 判断单据是否是拉单生成：首行分录是否存在关联实体数据
     *
     * @return
     */
    protected boolean isDrawByBOTP() {

        // Forms without a scheme are never treated as drawn, whatever their link data says.
        if (noInvScheme()) {
            return false;
        }

        // Reads the cached bill from getBill. Only the first entry row's link collection is
        // checked: any link row there means drawn, and an empty entry list means not drawn.
        DynamicObject bill = getBill(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryName());

        if (entrys == null || entrys.size() == 0) {
            return false;
        }

        DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection(getEntryLinkName());
        if (linkColl != null && linkColl.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Subclasses may override this to point draw detection at another link collection.
     */
    protected String getEntryLinkName() {
        return "billentry_lk";
    }

    protected String getEntryName() {
        return "billentry";
    }

    /**
     * 取当前需要考虑的字段
     * 
     * @return
     */
    private String[] getNeedInverseColumns() {
        // The inverted columns are looked up by the current entity name, so each form supplies its
        // own list.
        String name = this.getModel().getDataEntity().getDataEntityType().getName();
        return InverseBillHelper.getNeedInverseColumns(name);
    }

    /**
     * With the flag false, DataChangeHelper writes the value without running property change
     * handlers, which callbacks use to restore old values quietly.
     */
    public void setValue(String key, Object value, boolean isTriggerChangeEvent) {
        DataChangeHelper.setValue(getModel(), key, value, isTriggerChangeEvent);
    }

    public void setValue(String key, Object value, int i, boolean isTriggerChangeEvent) {
        // BigDecimal values pass the helper's range tip check before they are written. Other types
        // go straight to DataChangeHelper.
        if (value instanceof BigDecimal) {
            BigDecimalUtils.showBigDecimalErrorTip(getModel(), (BigDecimal)value, key);
        }
        DataChangeHelper.setValue(getModel(), key, value, i, isTriggerChangeEvent);
    }

    /**
     * 根据 单价，数量修改 计算金额 含税单价、数量修改 含税金额 含税金额，数量修改 含税单价 分别取对应精度(根据币别)进行取值
     * 
     * @param i 分录row
     * @param pricef 单价字段
     * @param qtyf 数量字段
     * @param amountf 金额字段
     * @param currencyf 币别字段
     */
    protected void calAmonutByPriceChange(int i, String pricef, String qtyf, String amountf, String currencyf) {
        BigDecimal qty = (BigDecimal)this.getModel().getValue(qtyf, i);
        BigDecimal price = (BigDecimal)this.getModel().getValue(pricef, i);
        // A null or zero quantity only shows a tip, and the amount keeps its old value.
        if (null == qty || BigDecimal.ZERO.compareTo(qty) == 0) {
            this.getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTY_NOT_NULL()));
        } else {
            int precision = getPrecision(currencyf, "amtprecision");
            // amount = qty × price, checked against the maximum and then rounded half up to the
            // currency's amount precision. Example: 3 × 1.235 = 3.705, which becomes 3.71 at
            // precision 2.
            BigDecimal amount_all = qty.multiply(price);
            showAmountErrorTip(amount_all);
            setValue(amountf, amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP), i, false);
        }
    }

    /**
     * 根据金额，数量修改，设置单价
     * 
     * @param i
     * @param pricef
     * @param qtyf
     * @param amountf
     * @param currencyf
     */
    protected void calPriceByAmountChange(int i, String pricef, String qtyf, String amountf, String currencyf) {
        // Both amount and quantity are read from the row. The amount must be non-null once the
        // quantity check passes.
        BigDecimal amount = (BigDecimal)this.getModel().getValue(amountf, i);
        BigDecimal qty = (BigDecimal)this.getModel().getValue(qtyf, i);

        if (null == qty || BigDecimal.ZERO.compareTo(qty) == 0) {
            // 数量为空或为0时提示
            this.getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_QTY_NOT_NULL()));
            return;
        }

        int pricePrecision = getPrecision(currencyf, "priceprecision");

        // The price is always computed to 10 decimals with half-up rounding. Example: 10 ÷ 3 gives
        // 3.3333333333.
        BigDecimal price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
        setValue(pricef, price, i, false);
    }

    /**
     * 金额超出上限时报错
     * 
     * @param amount_all 需要校验的值
     */
    private static void showAmountErrorTip(BigDecimal amount_all) {
        // Anything above the configured maximum throws, so the oversized amount is never written.
        if (amount_all.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
        }
    }

    /**
     * 数量修改，设置金额：金额=数量*单价
     * 
     * @param i
     * @param pricef
     * @param qtyf
     * @param amountf
     * @param currencyf
     */
    protected void calAmonutByQtyChange(int i, String pricef, String qtyf, String amountf, String currencyf) {
        // Unlike the price-change path, there is no zero or null check on quantity. A zero
        // quantity simply yields a zero amount, and both values must be non-null.
        BigDecimal qty = (BigDecimal)this.getModel().getValue(qtyf, i);
        BigDecimal price = (BigDecimal)this.getModel().getValue(pricef, i);

        int precision = getPrecision(currencyf, "amtprecision");

        BigDecimal amount_all = qty.multiply(price);
        showAmountErrorTip(amount_all);
        BigDecimal amount = amount_all.setScale(precision, BigDecimal.ROUND_HALF_UP);
        setValue(amountf, amount, i, false);
    }

    /**
     * 获取精度
     * 
     * @param currencyf
     * @param pref:priceprecision;amtprecision
     * @return
     */
    protected int getPrecision(String currencyf, String pref) {
        // Price precision is fixed at 10 whatever the currency. Amount precision comes from the
        // currency field and falls back to 2 when no currency is set.
        int precision = 2;
        // 单价精度固定为10位
        if ("priceprecision".equals(pref)) {
            return 10;
        }

        DynamicObject currency = (DynamicObject)this.getModel().getValue(currencyf);
        // 币别默认精度2
        if (currency != null) {
            precision = currency.getInt(pref);
        }

        return precision;
    }

    /**
     * 判断分录是否为下推或拉单生成
     * 
     * @return
     */
    protected boolean isPushOrDraw(int rowIndex) {
        // 来源单据id不为空的就是拉单/下推
        Object srcBillId = this.getModel().getValue("srcbillid", rowIndex);
        // A row counts as drawn or pushed when srcbillid is present and not equal to Long 0.
        return srcBillId != null && !srcBillId.equals(0L);
    }

    protected void setOwnerFilter(BeforeF7SelectEvent e, String ownerType) {

        // The owner type is read from the billentry row that is current when the lookup opens.
        Object type = this.getModel().getValue(ownerType,
            this.getModel().getEntryCurrentRowIndex("billentry"));

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");

        // 如果是供应商，需要判断是否VMI, 供料货主bd_supplier
        DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");

        // 供应商并且是 VMI
        if ("bd_supplier".equals(type) && bizType != null) {
            // The supplier filter applies only when the business type's domain is "6" and the
            // owner type is bd_supplier. In that case only suppliers with enablevmi true are
            // listed.
            Object domain = bizType.get("domain");
            if ("6".equals(domain)) {
                // 需要过滤VMI的
                QFilter f = new QFilter("enablevmi", "=", Boolean.TRUE);
                F7Utils.addF7Filter(e, f);
            }
        }

        // 组织货主：当前业务组织可用货主 + 归属公司

        if ("bos_org".equals(type) && org != null) {
            // 当前业务组织
            ArrayList<Object> array = OwnerHelper.getOwners((Long)org.getPkValue());

            // For organization owners, the list holds the organization's owners plus its company.
            // 0L stands in when no company is found.
            Object settleOrgId = getCompanyByOrg((Long)org.getPkValue());

            array.add(settleOrgId == null ? 0L : settleOrgId);

            // This return ends the method once the id filter is set. A type that is neither
            // supplier nor organization leaves the lookup unfiltered.
            setF7IdFilter(e, array.toArray());
            return;
        }
    }

    protected void setF7IdFilter(BeforeF7SelectEvent e, Object[] ids) {

        // The cast requires the lookup to open as a list form. The filter limits the list to the
        // given primary keys.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter filter = new QFilter("id", "in", ids);
        showParameter.getListFilterParameter().setFilter(filter);

    }

    /**
     * 业务组织查询归属公司
     *
     * @param bizOrgId 业务组织id
     * @return
     */
    protected Long getCompanyByOrg(Long bizOrgId) {
        // Lookups are cached per page under a key per organization. For org 5 the key is
        // "settleOrgIdcache_5".
        Long settleOrgId = null;
        if (bizOrgId != null) {
            String nullStr = "empty";
            String cacheKey = "settleOrgIdcache_" + bizOrgId;
            IPageCache pageCache = getPageCache();
            String settleOrgIdStr = pageCache.get(cacheKey);
            // A null map is cached as "empty", so a missing company is not looked up again on this
            // page. A map without an id is not cached, so that lookup repeats on the next call.
            if (settleOrgIdStr == null) {
                // 根据业务组织和适用范围查询所属公司
                Map<String, Object> map =
                    OrgHelper.getCompanyByOrgAndCorporation(bizOrgId, Boolean.FALSE, Boolean.TRUE);
                if (map != null) {
                    settleOrgId = (Long)map.get("id");
                    if (settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())) {
                        pageCache.put(cacheKey, settleOrgId.toString());
                    }
                } else {
                    pageCache.put(cacheKey, nullStr);
                }

            } else {
                // Reading "empty" back yields null; any other cached string is parsed as a Long.
                if (!nullStr.equals(settleOrgIdStr)) {
                    settleOrgId = Long.valueOf(settleOrgIdStr);
                }
            }
        }
        return settleOrgId;
    }

    /**
     * 初始化单据分录等
     * 
     * @param view
     * @param bill
     */
    private void afterCreateNewDetailData(IFormView view, IDataModel bill) {
        // 分录
        DynamicObjectCollection InvBillEntryList = (DynamicObjectCollection)bill.getValue("billentry");

        String formId = getModel().getDataEntityType().getName();

        // Covers the entry rows that exist when the bill is created. Each one gets a default line
        // type, except on opening balance bills, and then its scheme defaults.
        int entrySize = InvBillEntryList.size();

        for (int i = 0; i < entrySize; i++) {

            // 设置默认行类型
            if (!("im_initbill".equals(formId))) {
                initNewEntryLineType(i);
            }

            // 设置分录行默认值
            setEntryRow(view, i);
        }

    }

    protected void setEntryRow(IFormView view, int rowIndex) {
        // 初始化方案
        if (noInvScheme()) {
            // Forms without a scheme skip row defaults at creation. Subclasses can override this
            // hook.
            return;
        }

        // 设置分录方案相关数据
        initNewDataEntry(view, rowIndex);
    }

    /**
     * A protected shortcut that passes straight to the view. Subclasses use it to set editability
     * per row.
     */
    protected void setEntryEnable(IFormView view, int rowIndex, boolean enable, String... fieldName) {
        view.setEnable(enable, rowIndex, fieldName);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Uses the cached red/blue flag, so a negative loaded bill is inverted in memory right
        // after loading. Material names are filled for every form except opening balance bills.
        if (isNegativeBill()) {
            // 红蓝行颜色处理 --》 内存也转为负数
            InverseBillHelper.setInverseValues(this.getModel(), getNeedInverseColumns());
        }
        // 建议物料名称(赋默认值)
        initMaterialName();
    }

    /**
     * 获取单据 不包括单据体
     *
     * @return
     */
    protected DynamicObject getBill() {
        return getBill(false);
    }

    /**
     * 获取单据
     *
     * @return
     */
    protected DynamicObject getBill(boolean hasEntry) {
        // The first call fixes both the object and whether entries were loaded. Later calls return
        // that same object whatever flag they pass.
        if (bill == null) {
            bill = getModel().getDataEntity(hasEntry);
        }

        return bill;
    }

    /**
     * 设置字段名称是否可见
     */
    protected void handleVisible() {
        // Order: red columns first, then the scheme-based view settings, then the
        // cross-organization transfer buttons.
        handleInverse();
        handleIvnScheme();
        handleSupplyTrans();
    }

    /**
     * 设置跨组织调拨按钮权限
     */
    protected void handleSupplyTrans() {
        // This only enables the entry buttons for cross-organization transfers. It never disables
        // them.
        if (InvDirectTranHelper.isSupplyTrans(this.getModel().getDataEntity())) {
            InvDirectTranHelper.setEntryButtonEnable(this.getView(), true);
        }
    }

    protected void handleIvnScheme() {
        if (noInvScheme()) {
            return;
        }

        DynamicObject invScheme = getInvScheme();

        // 是否允许核心层更新

        boolean isInUpdate = false;
        boolean isOutUpdate = false;
        // Without a scheme, both update flags stay false. setSpecialEnable is still called and may
        // receive null.
        if (invScheme != null) {
            isInUpdate = invScheme.getBoolean("isinupdate");
            isOutUpdate = invScheme.getBoolean("isoutupdate");
        }
        InvSchemeHelper.setViewByUpdate(this.getView(), isInUpdate, isOutUpdate);

        // 特殊字段设置
        InvSchemeHelper.setSpecialEnable(this.getView(), invScheme);

    }

    /**
     * 红蓝字逻辑
     */
    private void handleInverse() {
        // Reads the cached flag, so the red or blue styling reflects the state at first detection.
        // Non-red bills have their red styling removed.
        boolean isRedBill = isNegativeBill();
        if (!isRedBill) {
            // 取消红字
            InverseBillHelper.cancelRedColumn(this.getView(), getNeedInverseColumns());
            return;
        }

        // 设置红字
        InverseBillHelper.setRedColumn(this.getView(), getNeedInverseColumns());

    }

    /***
     * 是否是负数单据
     *
     * @return
     */
    private boolean isNegativeBill() {
        initRedBillflag();

        // Any stored value other than blue, red included, counts as negative.
        if (NegativeEnum.BlueBill.getValue().equals(redBill)) {
            // 蓝字
            return false;
        }

        return true;
    }

    private void initRedBillflag() {
        // Once set, the flag is never recalculated for this plugin instance, even if the bill's
        // data changes later.
        if (redBill != null) {
            return;
        }

        // Forms without a scheme are always blue, without asking the helper.
        if (noInvScheme()) {
            // 蓝字
            redBill = NegativeEnum.BlueBill.getValue();
            return;
        }

        // 只在首次调用时判断一次红蓝字
        boolean negativeBill = InverseBillHelper.isNegativeBill(this.getModel());
        if (negativeBill) {
            // 红字
            redBill = NegativeEnum.RedBill.getValue();
        } else {
            // 蓝字
            redBill = NegativeEnum.BlueBill.getValue();
        }
    }

    /**
     * 单据暂存状态时 设置表头可编辑性
     */
    protected void handleHeadEnable() {
        // Header editability is adjusted only while the bill status is "A". Bills in any other
        // status keep the view's current settings.
        if ("A".equals(getBill().getString("billstatus"))) {

            // 设置单据头可编辑
            setHeadEnable();

            // 根据是否拉单设置字段可编辑性
            setEnable4IsDraw(isDrawByBOTP());

            // 是否匹配规则出库
            handleMatchingRuleEnable();
        }

    }

    protected void setHeadEnable() {
        IFormView view = this.getView();
        // 单据头部分字段的默认编辑设置
        // 业务小组不允许人为编辑
        view.setEnable(false, new String[] {"operatorgroup"});

        // 业务小组不允许人为编辑
        view.setEnable(false, new String[] {"bizoperatorgroup"});

        // When the system parameter INV0004 is enabled, bookdate is locked. Otherwise the field
        // stays editable and its tips are hidden.
        boolean bookdateEnable = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");

        // 如果系统参数参数, 不可编辑
        view.setEnable(!bookdateEnable, new String[] {"bookdate"});

        if (!bookdateEnable) {
            // 隐藏可编辑时的灰度
            DateEdit bookdateDateEdit = view.getControl("bookdate");
            bookdateDateEdit.hideTips();
        }

    }

    /**
     * 单据分录，非一次性物料的物料名称不可编辑
     */
    protected void handleEntryEnable() {

        // This only disables the name for non-disposable materials and never re-enables it.
        // Opening balance bills are skipped.
        String formId = getModel().getDataEntityType().getName();

        if (formId.equals("im_initbill")) {
            return;
        }
        DynamicObjectCollection entrys =
                this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = (DynamicObject)entrys.get(i);

            DynamicObject stockMaterial = (DynamicObject)entry.getDynamicObject("material");

            // Rows without a material are left as they are. A row with a material needs its master
            // material present.
            if (stockMaterial != null) {
                DynamicObject material = stockMaterial.getDynamicObject("masterid");
                boolean isdisposable = material.getBoolean("isdisposable");

                if (!isdisposable) {
                    this.getView().setEnable(false, i,new String[] {"materialname"});
                }
            }
        }
    }

    /**
     * 设置是否是匹配规则出库，改变相关界面显示
     */
    private void handleMatchingRuleEnable() {
        // Matching-rule outbound stays available only on blue bills.
        boolean enable = true;
        if (isNegativeBill()) {
            enable = false;
        }
        this.getView().setEnable(enable, new String[] {"matchingruleout"});
    }

    /**
     * 单据分录，根据物料，仓库，启用批号，设置效期是否可编辑， 根据推导还是自己手工新增，设置单据分录字段是否可编辑，
     * 
     * @param entry 分录单据体，可通过 entry.getRowIndex() 获取行号
     * @param localBill 本地缓存bill
     * @param isDraw 单据是否拉单/下推生成
     * @param isInitBill 是否无方案单据
     */
    private void setEntryEnable(RowDataEntity entry, DynamicObject localBill, boolean isDraw, boolean isInitBill) {
        // A subclass that returns true from isNoCtrlEnable skips every per-row editability rule,
        // including scheme control.
        if (this.isNoCtrlEnable()) {
            return;
        }

        // 分录是否可编辑相关设置
        this.handleEntryEnable(localBill, entry, isDraw);

        if (!isInitBill) {
            // 方案管控处理
            handleEntryInvScheme(entry);
        }
    }

    /**
     * 是否不进行控制字段字段是否设置对应状态
     *
     * @return
     */
    protected boolean isNoCtrlEnable() {
        // Default hook: per-row editability rules apply. Subclasses override it to skip them.
        return false;
    }

    /**
     * 根据单据是否是生成，处理相关字段是否可编辑
     * 
     * @param isDraw
     */
    protected void setEnable4IsDraw(boolean isDraw) {
        // On drawn bills the organization, business type, bill type and add row controls are
        // locked. On manual bills they are unlocked.
        IFormView view = this.getView();
        view.setEnable(!isDraw,
            new String[] {"org", "bizorg", "biztype", "billtype", "bizoperatorgroup", "addrow"});
        String formId = this.getModel().getDataEntityType().getName();
        boolean isPurIn = "im_purinbill".equals(formId);
        boolean isSalOut = "im_saloutbill".equals(formId);
        boolean isPurReceive = "im_purreceivebill".equals(formId);
        boolean isOsPurIn = "im_ospurinbill".equals(formId);
        // 采购入库、销售出库、采购收货单，非拉单时支付方式可编辑
        if (isPurIn || isSalOut || isPurReceive) {
            view.setEnable(!isDraw, new String[]{"paymode"});
        }
        if (isSalOut) {
            view.setEnable(!isDraw, new String[]{"customer", "settlecurrency"});
        }
        // On drawn bills, any row with a payment or receipt dimension locks the matching header
        // condition field. Example: one purchase inbound row with a paydimension locks
        // paycondition.
        if (isDraw) {
            DynamicObject bill = getBill(true);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getEntryName());
            // 分录行上“付款维度”不为空，则“付款条件”不允许编辑
            if ((isPurIn || isOsPurIn || isPurReceive) && (entrys != null)
                && hasNonEmptyDimension(entrys, "paydimension")) {
                view.setEnable(false, new String[] {"paycondition"});
            }
            // 销售出库单分录行上“收款维度”不为空，则“收款条件”不允许编辑
            if (isSalOut && (entrys != null) && hasNonEmptyDimension(entrys, "recdimension")) {
                view.setEnable(false, new String[] {"reccondition"});
            }
        }
    }

    /**
     * 判断单据体是否有字段值不为空
     */
    private boolean hasNonEmptyDimension(DynamicObjectCollection entrys, String dimField) {
        // Returns true at the first row whose dimension is set. An empty collection yields false.
        for (DynamicObject entry : entrys) {
            DynamicObject dim = entry.getDynamicObject(dimField);
            if (dim != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 单据分录，根据物料，仓库，启用批号，设置效期是否可编辑
     * 
     * @param bill
     * @param row
     * @param isDraw 单据是否拉单/下推生成
     */
    protected void handleEntryEnable(DynamicObject bill, RowDataEntity row, boolean isDraw) {
        // Uses the status of the bill passed in, the cached getBill object, not a fresh read. Rows
        // are adjusted only while that status is "A".
        if ("A".equals(bill.getString("billstatus"))) {

            // 根据物料和仓库设置分录字段是否允许编辑
            setBillEntryEnable(row);

            // 单据分录字段是否可编辑设置，子类不一样
            setBillEntryEnable4IsDraw(row, isDraw);
        }
    }

    /**
     * 根据物料和仓库设置分录字段可编辑性
     * 
     * @param row
     */
    @SdkDeprecated
    protected void setBillEntryEnable(RowDataEntity row) {

        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();

        IFormView view = this.getView();

        // 物料启用分类
        setEnableByMaterial(entry, rowIndex, view);

        // A row without a warehouse, or with one that has no locations, cannot have a location
        // entered.
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        boolean isOpenLocation = warehouse != null && warehouse.getBoolean("isopenlocation");

        view.setEnable(isOpenLocation, rowIndex, new String[] {"location"});

    }

    protected void setPriceEnable(boolean isPresent, boolean isTax, int index) {

        // Exactly one of price and priceandtax ends up editable: priceandtax when isTax is true,
        // price otherwise.
        if(isPresent) {
            this.getView().setEnable(true, index, new String[] {isTax ? "priceandtax" : "price"});
            this.getView().setEnable(false, index, new String[] {!isTax ? "priceandtax" : "price"});
        } else {
            this.getView().setEnable(!isTax, index, new String[] {"price"});
            this.getView().setEnable(isTax, index, new String[] {"priceandtax"});
        }
    }

    /**
     * 导入使用
     * 
     * @param price
     * @param ispresent
     * @param rowIndex
     */
    protected void setByIspresent(Object price, boolean ispresent, int rowIndex) {
        // 赠品：单价为0时优惠类型=无折扣，优惠率=0，否则优惠类型=折扣率，优惠率=100
        if (!ispresent) {
            // Non-gift rows are left untouched by import.
            return;
        }

        // Gift rows with a zero price get no discount and rate 0; any other price gets a
        // discount-rate type at 100. The price must be a non-null BigDecimal.
        if (BigDecimal.ZERO.compareTo((BigDecimal)price) == 0) {
            this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            this.getModel().setValue("discountrate", Constants.ZERO, rowIndex);
        } else {
            this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
            this.getModel().setValue("discountrate", Constants.ONE_HUNDRED, rowIndex);
        }

        // Once set this way, the discount fields are locked for gift rows.
        this.getView().setEnable(Boolean.FALSE, rowIndex,
            new String[] {"discountrate", "discounttype", "discountamount"});
    }

    /**
     * 是否赠品变更
     * 
     * @param price
     * @param ispresent
     * @param rowIndex
     */
    protected void presentChange(Object price, boolean ispresent, int rowIndex) {
        // 非赠品：优惠类型=无折扣，优惠率=0；赠品按单价设置优惠类型和优惠率

        if (!ispresent) {
            // Non-gift rows are reset to no discount and rate 0, and the discount fields are not
            // unlocked here.
            this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            this.getModel().setValue("discountrate", Constants.ZERO, rowIndex);
        } else {

            // Gift rows follow the same price rule as setByIspresent, and their discount fields
            // are then locked.
            if (BigDecimal.ZERO.compareTo((BigDecimal)price) == 0) {
                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                this.getModel().setValue("discountrate", Constants.ZERO, rowIndex);
            } else {
                this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                this.getModel().setValue("discountrate", Constants.ONE_HUNDRED, rowIndex);
            }

            this.getView().setEnable(Boolean.FALSE, rowIndex,
                new String[] {"discountrate", "discounttype", "discountamount"});
        }

    }

    /**
     * 根据物料对序列号/辅助属性/第二数量单位、批号、生产日期、失效日期等设置可编辑性
     * 
     * @param entry 分录
     * @param index 行号
     * @param view 视图
     */
    private void setEnableByMaterial(DynamicObject entry, int index, IFormView view) {
        // 获取F7物料
        DynamicObject stockMaterial = (DynamicObject)entry.getDynamicObject("material");

        // A row without a material locks configured code and material name and returns. Every
        // other field keeps its previous editability.
        if (stockMaterial == null) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"configuredcode","materialname"});
            return;
        }

        // Configured code is editable only when the master material's configproperties value is
        // "2".
        this.getView().setEnable("2".equals(stockMaterial.get("masterid.configproperties")), index,
            new String[] {"configuredcode"});

        DynamicObject material = null;

        // 可能带出来的是组织视图的物料
        if (!"bd_material".equals(stockMaterial.getDataEntityType().getName())) {

            material = (DynamicObject)stockMaterial.getDynamicObject("masterid");
        }

        // The material is taken from masterid only when the row value is not a bd_material object.
        // If it is still null, a business exception stops the binding.
        if (material == null) {
            throw new KDBizException(ResManager.loadKDString("元数据配置有误：物料策略需引用物料“启用辅助属性 /isuseauxpty”属性。",
                "ImBillEditPlugin_32", "scmc-im-formplugin", new Object[0]));
        }
        
        // 非初始化单据，非一次性物料的物料名称不可编辑
        String formId = getModel().getDataEntityType().getName();
        // Except on opening balance bills, non-disposable materials lock their name field.
        // Disposable ones are left as they were.
        if (!(formId.equals("im_initbill"))) {
        	boolean isdisposable = material.getBoolean("isdisposable");
        	
        	if(!isdisposable) {
        		this.getView().setEnable(false, index, new String[] {"materialname"});
        	}
        }
        

        // 判断辅助属性是否可编辑
        boolean isUseAuxpty = material.getBoolean("isuseauxpty");
        view.setEnable(isUseAuxpty, index, new String[] {"auxpty"});
        // 当物料基本信息中启用第二单位数量时，单据体的第二数量字段可编辑；否则不允许编辑
        DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
        // The second-quantity field is editable only when the material defines an auxptyunit.
        view.setEnable(unit2nd != null, index, new String[] {"qtyunit2nd"});

        // 设置是否启用批号
        boolean enableLot = stockMaterial.getBoolean("enablelot");

        // The stock material's enablelot flag governs both the lot number and the lot field.
        view.setEnable(enableLot, index, new String[] {"lotnumber"});

        // 设置效期
        view.setEnable(enableLot, index, new String[] {"lot"});

        // 设置仓位
        DynamicObject warehouse = (DynamicObject)entry.getDynamicObject("warehouse");
        boolean isopenlocation = warehouse != null && warehouse.getBoolean("isopenlocation");
        view.setEnable(isopenlocation, index, new String[] {"location"});

        // 设置启用保质期
        boolean isEnableShelfLife = stockMaterial.getBoolean("enableshelflifemgr");
        // The shelf-life flag governs both the production date and the expiry date.
        view.setEnable(isEnableShelfLife, index, new String[] {"producedate"});

        view.setEnable(isEnableShelfLife, index, new String[] {"expirydate"});

        // 设置是否启用序列号：源单上若有序列号分录，目标单不可编辑序列号
        long srcBillId = 0L;
        long srcBillEntryId = 0L;
        // Location transfers keep both source ids at 0, so the serial query below is skipped for
        // them.
        if(!formId.equals("im_locationtransfer")) {
        	srcBillId = entry.getLong("srcbillid");
            srcBillEntryId = entry.getLong("srcbillentryid");
        }
        
        // The relation query runs only for rows with a source bill. It looks for serial numbers
        // recorded against that exact source bill and entry.
        boolean srcSnIsExists = srcBillId == 0L ? false
            : QueryServiceHelper.exists("sbs_billsnrelation",
                new QFilter("billid", "=", srcBillId).and("entryid", "=", srcBillEntryId)
                    .and("entryentity.snnumber", "is not null", null).toArray());
        // Serial numbers can be edited only when the material uses them and the source entry has
        // none recorded.
        boolean enableSerialNum = SerialNumberHelper.isEnableSerial(stockMaterial) && !srcSnIsExists;
        view.setEnable(enableSerialNum, index, new String[] {"serialnumber"});

    }

    /**
     * 单据分录字段是否可编辑设置，子类不一样，由子类重写 根据推导还是自己手工新增，设置单据分录字段是否可编辑，
     * 
     * @param row 分录
     * @param isDraw 单据是否拉单/下推生成
     */
    @SdkDeprecated
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {

        // Drawn rows lock material, model, unit, line type, name, track number and configured
        // code. Manual rows keep what setBillEntryEnable set.
        if (isDraw) {
            IFormView view = this.getView();
            view.setEnable(false, row.getRowIndex(),
                new String[] {"material", "model", "unit", "linetype", "materialname", "tracknumber", "configuredcode"});

            // Transfer inbound bills unlock track number and WBS again right after the lock above.
            if ("im_transinbill".equals(view.getEntityId())) {
                view.setEnable(true, row.getRowIndex(), new String[] {"tracknumber", "wbs"});
            }
            // 采购入库、委外入库、采购收货单，付款维度不可编辑
            String formId = this.getModel().getDataEntityType().getName();
            // Drawn purchase-side rows lock paydimension, and drawn sales outbound rows lock
            // recdimension.
            if ("im_purinbill".equals(formId) || "im_ospurinbill".equals(formId) || "im_purreceivebill".equals(formId)) {
                view.setEnable(false, row.getRowIndex(), new String[] {"paydimension"});
            }

            if ("im_saloutbill".equals(formId)) {
                view.setEnable(false, row.getRowIndex(), new String[] {"recdimension"});
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the lot selection window's close is handled here.
        String actionId = e.getActionId();
        switch (actionId) {
            // 效期批号
            case "msmod_selectlot":
                closedSelectedLot(e);
                break;

            default:
                break;
        }

    }

    public static void setControlMustInput(IFormView view, boolean isMustInput, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            FieldEdit control = view.getControl(keys[i]);
            // Keys without a matching field control are skipped without an error.
            if (control != null) {
                control.setMustInput(isMustInput);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try (TraceSpan span = Tracer.create("ImBillEditPlugin", "entryGridBindData")) {
            // Runs on every grid bind. The red styling is refreshed first, then the bill and draw
            // state are computed once and shared by every bound row.
            this.handleInverse();

            // 获取单据缓存对象
            DynamicObject localBill = getBill(true);

            boolean isDraw = isDrawByBOTP();
            boolean initBill = noInvScheme();

            // 单据体分录对象
            List<RowDataEntity> entities = e.getRows();

            // 设置对应行字段的是否可编辑，根据物料行类型等
            entities.forEach(entry -> {
                setEntryEnable(entry, localBill, isDraw, initBill);
            });

            // 拉单生成的单据，数量字段编辑性需要重新设置
            if (isDraw) {
                // On drawn bills, quantity editability is set again after the per-row rules, keyed
                // by the bill's primary key.
                InspectionHelper.handleQtyEnable(this.getModel(), this.getView(), (Long)getBill().getPkValue());
            }

            // 处理在库存查询界面回调到制单界面时物流跟踪信息栏赋值问题
            String isInvQueryCallBack = this.getView().getPageCache().get("isinvquerycallback");
            // A non-blank page cache flag means the form came back from the inventory query.
            // Logistics info is then matched and the rows are reloaded so the grid shows it.
            if (StringUtils.isNotBlank(isInvQueryCallBack)) {
                LogisticsBillModel logisticsBillModel = LogisticsBillModel.getInstance();
                String formId = localBill.getDataEntityType().getName();
                List<DynamicObject> bills = new ArrayList<DynamicObject>(1);
                bills.add(localBill);
                logisticsBillModel.matchLogisticsBill(formId, bills);
                // 查询界面回调到制单界面时,配载赋值后单据体界面需重新渲染
                e.setReloadRows(true);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel bill = this.getModel();

        BillModel billModel = (BillModel)bill;

        // 初始化结账日期
        String formId = getModel().getDataEntityType().getName();
        // The book date is set for every import and API call, even before the early return below.
        CloseDateHelper.initBookDate(formId, bill.getDataEntity(true));

        boolean isFromWebApi = billModel.isFromWebApi();

        // 是否从导入
        boolean isFromImport = billModel.isFromImport();

        // Only web API and import bills get the defaults below; everything else returns here.
        if (!isFromWebApi && !isFromImport) {
            return;
        }

        DynamicObject org = (DynamicObject)bill.getValue("org");
        if (org == null) {
            return;
        }
        // 非采购、销售类单据按库存组织设置本位币
        if (!"im_purreceivebill".equals(formId) && !"im_purinbill".equals(formId) && !"im_saloutbill".equals(formId)
            && !"im_ospurinbill".equals(formId)) {
            // Forms other than the four purchase and sales forms take their settlement currency
            // from the organization's base currency. The four listed forms get their currency
            // handled in dealQuotationAndExRate.
            setCurrency((Long)org.getPkValue());
        }
        // 设置是否为导入单据
        String createType = (String)this.getModel().getValue("billcretype");
        // Only a create type of "0" is rewritten to "3"; any other value is kept.
        if ("0".equals(createType)) {
            this.getModel().setValue("billcretype", "3");
        }

        // 获取当前登录用户、表头组织、导入的部门
        long userId = UserServiceHelper.getCurrentUserId();
        Long orgId = (Long)org.getPkValue();
        Map<String, Object> sourceData = e.getSourceData();

        Map<String, Object> dept = (Map<String, Object>)sourceData.get("dept");
        Map<String, Object> operator = (Map<String, Object>)sourceData.get("operator");
        // A new import is detected from the importtype option. It makes existing department and
        // operator values count as empty.
        boolean isNew = "new".equals(e.getOption().get("importtype"));
        // 处理部门和操作员
        dealDptAndOperator(formId, orgId, userId, dept, operator, isNew);

        // 处理汇率表和报价方式
        dealQuotationAndExRate(org, formId);

        // 处理方案
        if (!noInvScheme()) {
            DynamicObject obj = bill.getDataEntity();
            DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");
            DynamicObject invScheme = obj.getDynamicObject("invscheme");
            // A bill without a scheme returns here, so the default-value step below is skipped for
            // it as well.
            if (invScheme == null) {
                return;
            }
            ImBillBotpHelp.dealEntryScheme(obj, billEntry, invScheme);
        }
        // Opening balance bills skip the default-value step. Other forms share materialCacheMap,
        // so material lookups are reused across the rows of this import.
        if (!("im_initbill".equals(formId))) {
            // 处理默认值
            InvBillHelper.handleDefaultValueAfterImport(bill, sourceData, materialCacheMap);
        }
    }

    public String getCurrencyKey() {
        return "settlecurrency";
    }

    /**
     * 处理汇率表和报价方式
     *
     * @param org 业务组织
     * @param formId 单据编码
     */
    private void dealQuotationAndExRate(DynamicObject org, String formId) {
        // Runs only for the four purchase and sales forms. Other forms return at once.
        if (org == null) {
            return;
        }
        if (!"im_purreceivebill".equals(formId) && !"im_purinbill".equals(formId) && !"im_saloutbill".equals(formId)
                && !"im_ospurinbill".equals(formId)) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject settleCurrency = dataEntity.getDynamicObject("settlecurrency");
        DynamicObject exchangeTab = dataEntity.getDynamicObject("exratetable");
        Date exchangeDate = dataEntity.getDate("exratedate");

        // The base currency is always overwritten. The exchange rate table is filled only when it
        // is empty, with an object that carries just the id.
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(org.getLong("id"));
        if (map == null) {
            return;
        }

        // 本位币
        Long baseCurrencyID = map.get("baseCurrencyID");
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id, amountPrecision",
                new QFilter("id", "=", baseCurrencyID).toArray());
        // 设置本位币
        this.getModel().setValue("currency", currency);

        // 汇率表
        if (exchangeTab == null) {
            exchangeTab = BusinessDataServiceHelper.newDynamicObject("bd_exratetable");
            exchangeTab.set("id", map.get("exchangeRateTableID"));
            this.getModel().setValue("exratetable", exchangeTab);
        }

        // 结算币别
        if (settleCurrency == null) {
            // A missing settlement currency is taken from the supplier, or from the base currency
            // when the supplier has none. A form without a supplier field, or a bill without a
            // supplier, ends here without a rate.
            IDataEntityProperty supplierProp = this.getModel().getProperty("supplier");
            if (supplierProp == null) {
                return;
            }

            if (dataEntity.getDynamicObject("supplier") != null) {
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                DynamicObject settleCur = supplier.getDynamicObject("settlementcyid");
                if (settleCur == null) {
                    dataEntity.set("settlecurrency", currency);
                } else {
                    dataEntity.set("settlecurrency", settleCur);
                }
            } else {
                return;
            }
        }

        settleCurrency = dataEntity.getDynamicObject("settlecurrency");

        // The rate is computed only when both currencies, the table and the rate date are all
        // present.
        if (currency == null || exchangeTab == null || settleCurrency == null || exchangeDate == null) {
            return;
        }
        long settleCurrencyId = settleCurrency.getLong("id");
        long currencyId = currency.getLong("id");
        long exRateTabId = exchangeTab.getLong("id");

        IAppCache imAppCache = BalReCalCache.getImAppCache();
        // The cache key joins settlement currency, base currency, table and date. Example:
        // "7_1_3_" followed by the date's toString text.
        String cacheKey =
                settleCurrencyId + "_" + currencyId + "_" + exRateTabId + "_" + exchangeDate.toString().trim();
        Map exchangeRateMap = imAppCache.get(cacheKey, Map.class);
        if (exchangeRateMap == null) {
            // 报价方式、汇率
            exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(settleCurrency.getLong("id"),
                    currency.getLong("id"), exchangeTab.getLong("id"), exchangeDate);
        }

        Object quoteType = exchangeRateMap.get("quoteType");
        // 汇率
        Object exchangeRate = exchangeRateMap.get("exchangeRate");
        // A result is cached for 60 only when both the quote type and the rate are present, so
        // incomplete lookups are retried next time.
        if (quoteType != null && exchangeRate != null) {
            imAppCache.put(cacheKey, exchangeRateMap, 60);
        }

        // Equal currencies always use quotation "0". Otherwise the boolean quote type chooses "1"
        // or "0", and a null quote type leaves quotation unchanged.
        if (currencyId == settleCurrencyId) {
            dataEntity.set("quotation", "0");
        } else {
            if (quoteType != null) {
                dataEntity.set("quotation", (Boolean)quoteType ? "1" : "0");
            }
        }

        // 判断是否有exchangerate 属性存在，有则手动设置，否则为 系统字段
        IDataEntityProperty exRateProp = getModel().getProperty("exchangerate");
        if (exRateProp != null) {
            // When the form defines an exchangerate property, an imported non-zero rate is kept.
            // Otherwise the looked-up rate is always written.
            BigDecimal exRate = dataEntity.getBigDecimal("exchangerate");
            // 如果当前汇率为0或者为空则后台设置，否则则导入时选择的
            if (exRate == null || BigDecimal.ZERO.compareTo(exRate) == 0) {
                dataEntity.set("exchangerate", exchangeRate);
            }
        } else {
            dataEntity.set("exchangerate", exchangeRate);
        }
    }

    /**
     * 处理部门和操作员
     *
     * @param formId 单据编码
     * @param orgId 库存组织
     * @param userId 用户id
     * @param dept 导入的部门
     * @param operator 导入的操作员
     * @param isNew 是否新增导入
     */
    private void dealDptAndOperator(String formId, Long orgId, long userId, Map<String, Object> dept,
                                    Map<String, Object> operator, boolean isNew) {

        DynamicObject dataEntity = this.getModel().getDataEntity();

        DynamicObject operatorDy = null;
        DynamicObject deptDy = null;

        String cacheKeyPrefix = orgId + "_";
        // These values come from earlier bills on the same thread, written by initDept and
        // initOperatorAndGroup with caching on. A 0L marker counts as a cached value.
        Long cachedDpt = (Long)ThreadCache.get(cacheKeyPrefix + "dept");
        Long cachedOperator = (Long)ThreadCache.get(cacheKeyPrefix + "operator");
        Long cachedOperatorGrp = (Long)ThreadCache.get(cacheKeyPrefix + "operatorgroup");

        if (dataEntity != null) {
            operatorDy = dataEntity.getDynamicObject("operator");
            deptDy = dataEntity.getDynamicObject("dept");
        }

        // A department counts as empty when the bill is new or has none, and the import supplied
        // neither a number nor a non-zero id.
        boolean isDptEmpty = (isNew || deptDy == null)
                && (dept == null || StringUtils.isBlank((String)dept.get("number")) && (dept.get("id") == null || dept.get("id").equals(0L)));
        // The operator's identifying field is named by importprop and defaults to number.
        // Otherwise the same emptiness test as for the department applies.
        boolean isOperatorEmpty = (isNew || operatorDy == null)
                && (operator == null
                || (StringUtils.isBlank((String)operator.get(operator.getOrDefault("importprop", "number"))) && (operator.get("id") == null
                || operator.get("id").equals(0L))));
        boolean dptFlag = false;
        boolean operatorFlag = false;

        if (isDptEmpty || isOperatorEmpty) {

            // 部门
            if (isDptEmpty && cachedDpt != null) {
                this.getModel().setValue("dept", cachedDpt);
                dptFlag = true;
            }
            // 操作员
            if (isOperatorEmpty && cachedOperator != null && cachedOperatorGrp != null) {
                this.getModel().setValue("operator", cachedOperator);
                this.getModel().setValue("operatorgroup", cachedOperatorGrp);
                // When both values came from the cache, the method returns without querying
                // operator groups.
                if (dptFlag) {
                    return;
                }
                operatorFlag = true;
            }

            // Anything still unset is queried with caching on, so the next bill for this
            // organization on the same thread can use the cache.
            List<Object> operatorGroupIds = getOperatorGroupIds(orgId);
            if (isDptEmpty && !dptFlag) {
                this.initDept(userId, orgId, operatorGroupIds, cacheKeyPrefix, true);
            }
            if (isOperatorEmpty && !operatorFlag) {
                this.initOperatorAndGroup(userId, operatorGroupIds, cacheKeyPrefix, true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // Only the lot number fields open the lot list. Other clicks fall through.
        switch (key) {
            // 效期批号
            case "lotnumber":
            case "inlotnumber":
                // 弹出效期/批号选择窗口
                openPageSelectLotMainfile(key);
                break;
            default:
                break;
        }
    }

    /**
     * 从效期/批号点击打开效期/批号
     *
     * @param fieldKey 效期/批号单据字段
     */
    private void openPageSelectLotMainfile(String fieldKey) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity();
        // The lot list opens for the current billentry row and is given the entry-qualified field
        // path, for example "billentry.lotnumber".
        int rowIndex = model.getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        String lotnumField = "billentry" + "." + fieldKey;

        LotMainFileHelper.showPageLotMainfileList(this, getView(), bill, selectEntry, lotnumField);
    }

    /**
     * 关闭子页面返回事件
     *
     * @param e
     */
    private void closedSelectedLot(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex("billentry");
            Map<String, Object> lotAttr = (Map<String, Object>)returnData;
            String lotidfield = (String)lotAttr.get("lotidfield");
            String lotnumfield = (String)lotAttr.get("lotnumfield");
            // The returned map names the target fields. The number is written before the id, both
            // on the row that is current when the window closes.
            model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * 校验汇率
     *
     * @param isCopy 是否是复制
     */
    protected void checkExchangeRate(boolean isCopy, Object exRate) {
        IDataModel model = this.getModel();

        DynamicObject currency = (DynamicObject)model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        // 汇率日期
        Date exrateDate = (Date)model.getValue("exratedate");
        DynamicObject exratetable = (DynamicObject)this.getModel().getValue("exratetable");
        // 汇率表id
        Long exrateTableId = exratetable == null ? null : exratetable.getLong("id");

        // 有无汇率标志
        boolean calByChange = true;
        String msg = null;

        // The rate is checked only when both currencies and a table are set and the two currencies
        // differ.
        if (currency != null && settleCurrency != null && exrateTableId != null
                && !currency.getPkValue().equals(settleCurrency.getPkValue())) {
            // 需要校验汇率
            if (isCopy && exRate == null) {
                // On copy, a null rate passed in triggers the message without querying. Otherwise
                // the table is queried, and a null rate triggers the same message.
                msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，本位币相关的价税信息未更新。",
                        "PurInBillEditPlugin_12", "scmc-im-formplugin", new Object[0]), currency.get("name"),
                        settleCurrency.get("name"));
            } else {
                BigDecimal exchangeRate =
                        BaseDataServiceHelper.getExchangeRate(exrateTableId, settleCurrency.getLong("id"), currency.getLong("id"), exrateDate);
                if (exchangeRate == null) {
                    msg = String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，本位币相关的价税信息未更新。",
                            "PurInBillEditPlugin_12", "scmc-im-formplugin", new Object[0]), currency.get("name"),
                            settleCurrency.get("name"));
                }
            }
            // A message marks the check as failed and shows a tip. calByChange is then passed to
            // the client as false, or as true when no problem was found.
            if (msg != null) {
                calByChange = false;
                ErrorCodeHelper.showErrorCode(msg, "n", "tip", null, null, 3, null, null, null, this);
            }
        }
        // 通过客户端参数传递是否校验失败
        this.getView().getFormShowParameter().setCustomParam("calByChange", calByChange);
    }

    /**
     * 按字段添加供应商业务功能过滤
     * 
     * @param e
     * @param propName
     */
    protected void addBizFunctionFilter(BeforeF7SelectEvent e, String propName) {
        QFilter bizFunctionFilter = null;
        switch(propName){
            // Each supplier-type field gets its own bizfunction match value. Any other property is
            // left unfiltered.
            case "supplier":
                bizFunctionFilter = new QFilter("bizfunction", "match", "4");
                break;
            case "providersupplier": // 供料货主
                bizFunctionFilter = new QFilter("bizfunction", "match", "1");
                break;
            case "invoicesupplier": // 开票货主
                bizFunctionFilter = new QFilter("bizfunction", "match", "2");
                break;
            case "receivesupplier": // 收货货主
                bizFunctionFilter = new QFilter("bizfunction", "match", "3");
                break;
            default:
                break;
        }

        if (bizFunctionFilter != null) {
            F7Utils.addF7Filter(e, bizFunctionFilter);
        }
    }

    protected void clearWarehouse(String wareHouseField, String locationField) {
        // 当调入方、调出方均开启同步核心层的配置后，再清空仓库和仓位字段
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("invscheme");
        // Loads the scheme fresh from cache rather than using getInvScheme. With no scheme,
        // nothing is cleared.
        if (scheme == null) {
            return;
        }
        DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
        if (invScheme == null) {
            return;
        }
        // 调出方是否更新核心层
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        // 调入方是否更新核心层
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        // Warehouse and location are cleared on every row only when the scheme updates both sides.
        if (isInUpdate && isOutUpdate) {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");

            for (int i = 0; i < entryRowCount; i++) {
                // 清空分录字段
                this.getModel().setValue(wareHouseField, null, i);
                this.getModel().setValue(locationField, null, i);
            }
        }
    }

    protected void changeOutWarehouse(ChangeData[] valueSet, String locationField) {
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // Compares references, not ids. For each changed row the location is cleared without
            // events and made editable only for a warehouse that has locations.
            if (newValue != oldValue) {
                int rowIndex = valueSet[i].getRowIndex();
                setValue(locationField, null, rowIndex, false);
                if (newValue != null) {
                    boolean isOpenLocation = ((DynamicObject)newValue).getBoolean("isopenlocation");
                    if (isOpenLocation) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {locationField});
                    } else {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {locationField});
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {locationField});
                }
            }
        }
    }

    protected void changeSettleCurrency(Object oldVal, Object newVal) {
            // 结算币别清空后，提示用户金额信息将被清空。
        if (newVal == null && oldVal != null) {

            // Clearing a non-empty currency asks for confirmation and passes the old id along.
            // confirmCallBack restores it on Cancel and clears the prices on OK.
            Map<Object, Object> confirmInfo = new HashMap<Object, Object>(4);
            confirmInfo.put("oldVal", ((DynamicObject)oldVal).getPkValue());

            ConfirmCallBackListener cb = new ConfirmCallBackListener("clearsettlecurrency", this);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("清空结算币种后，将同时清空金额相关字段，是否执行此操作?", "ImBillEditPlugin_40",
                                    "scmc-im-formplugin", new Object[0]),
                            null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                            SerializationUtils.toJsonString(confirmInfo));
            return;
        }

        // A cleared currency that was already empty needs no change. A new non-null currency sets
        // the discount-rate scale.
        if (newVal == null) {
            return;
        }
        // 设置折扣率的小数位
        this.setDiscountRateScale((DynamicObject)newVal);
    }

    /**
     * 设置折扣率精度
     */
    protected void setClientViewScale() {
        // Called with no settlement currency, it does nothing. Otherwise it applies that
        // currency's scale to the discount-rate column.
        Object settleCurrency = this.getModel().getValue("settlecurrency");
        if (settleCurrency == null) {
            return;
        }
        // 设置折扣率的小数位
        this.setDiscountRateScale((DynamicObject)settleCurrency);
    }

    /**
     * 设置折扣率的小数位
     * 
     * @param settleCurrency
     */
    private void setDiscountRateScale(DynamicObject settleCurrency) {
        int pricePrecision = settleCurrency.getInt("priceprecision");
        // Sets the client editor scale ("sc") of the discountrate column to the currency's price
        // precision, so the client uses that scale for the column.
        ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // 设置 明细列表 折扣率的小数位
        clientViewProxy.invokeControlMethod("billentry", "setColEditorProp",
            new Object[] {"discountrate", "sc", pricePrecision});
    }

    /**
     * 当点击优惠率、含税优惠率字段时， 如果 结算币别字段 没选择数据则给提示信息。
     * 
     * @param e
     */
    protected void checkSettleCurrencyNotNull(BeforeFieldPostBackEvent e) {
        String key = e.getKey();
        int rowIndex = e.getRowIndex();
        Object settleCurrency = this.getModel().getValue("settlecurrency");
        // 优惠类型不是单位折扣时不用判空
        if ("discountrate".equals(key)) {
            // For discountrate, the currency is required only when the discount type is a unit
            // discount. Any other key always requires it.
            Object discountType = this.getModel().getValue("discounttype", rowIndex);
            if (!DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                return;
            }
        }
        if (settleCurrency == null) {
            e.setCancel(true);
            // The cell is refreshed after cancelling, so the client shows the model value again
            // instead of the rejected input.
            this.getView().updateView(key, rowIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择结算币。", "ImBillEditPlugin_39", "scmc-im-formplugin", new Object[0]));
        }
    }

    /**
     * 校验并设置优惠率，避免优惠率大于单价
     * 
     * @param isTax 是否含税字段
     * @param model
     * @param discountRateScale 折扣率的精度
     * @param i 当前行
     */
    protected void checkAndSetDiscountRate(boolean isTax, IDataModel model, int discountRateScale, int i) {
        String discountType = (String)model.getValue("discounttype", i);
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            BigDecimal discountRate = (BigDecimal)model.getValue("discountrate", i);
            if (discountRate == null) {
                discountRate = BigDecimal.ZERO;
            }
            // Only unit discounts are checked. The rate is rounded to the scale first, and a null
            // rate counts as zero.
            discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", i);
                // A rate above the price is reset to zero. Example: 5.005 at scale 2 becomes 5.01,
                // which is above a price of 5.00, so the rate is reset.
                if (discountRate.compareTo(priceAndTax) > 0) {
                    model.setValue("discountrate", BigDecimal.ZERO, i);
                }
            } else {
                BigDecimal price = (BigDecimal)model.getValue("price", i);
                if (discountRate.compareTo(price) > 0) {
                    model.setValue("discountrate", BigDecimal.ZERO, i);
                }
            }
        }
    }

    /**
     * 获取折扣率的小数点位数
     * 
     * @return 未获取到，默认10位，获取到结算币结算币里面取
     */
    protected int getDiscountRateScale() {
        IDataModel model = this.getModel();
        // Defaults to a scale of 10 when no settlement currency is set; otherwise the currency's
        // price precision is used.
        int discountRateScale = 10;
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        if (settleCurrency != null) {
            discountRateScale = settleCurrency.getInt("priceprecision");
        }
        return discountRateScale;
    }

    /**
     * 设置结算本位币
     * 
     * @param orgId
     */
    private void setCurrency(Long orgId) {
        // 这个字段可能没有
        String currencyKey = getCurrencyKey();
        // A form without the currency field is left unchanged. Subclasses change the target field
        // through getCurrencyKey.
        IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(currencyKey);
        if (prop == null) {
            return;
        }
        // 本位币
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (map == null) {
            return;
        }
        // The base currency is loaded with only id and amountPrecision and written as the
        // settlement currency. Nothing is written when the organization has no currency mapping.
        Long baseCurrencyID = (Long)map.get("baseCurrencyID");
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id, amountPrecision",
            new QFilter("id", "=", baseCurrencyID).toArray());
        if (StringUtils.isNotBlank(currencyKey)) {
            this.getModel().setValue(currencyKey, currency);
        }

    }

}
