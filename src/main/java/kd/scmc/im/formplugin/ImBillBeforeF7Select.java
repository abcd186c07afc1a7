/*
 * Limits which records a user may pick in each F7 lookup on an inventory bill form. The public
 * beforeF7Select first asks ImBillEditHelper whether the field belongs to the main business org
 * and cancels the lookup if it does not. Otherwise it picks a private handler by field key. Each
 * handler reads header values or values from the current "billentry" row in the view's data model.
 * It then writes a QFilter into the lookup's ListShowParameter, cancels the event, or throws
 * KDBizException when a required value such as bill type, business type, line type or material is
 * empty. The only shared state is the IFormView passed to the constructor, and the model is
 * fetched through it on every use.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.enums.StatusEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据前台F7过滤
 *
 */
@SdkDeprecated
public class ImBillBeforeF7Select {
	/**
	 * Property path on the material inventory info; beforeMaterial uses it to require VMI-enabled
	 * master materials for some forms.
	 */
	private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";
	
	/**
	 * The form whose model every handler reads; only the constructor sets it.
	 */
	private IFormView view = null;

	/**
	 * Binds the filter to one form view; getModel reads that view's model on every call, so the
	 * view must already hold its data model.
	 */
	public ImBillBeforeF7Select(final IFormView view) {
		this.view = view;
	}

	/**
	 * @deprecated 单据字段F7过滤
	 *
	 * @param e F7事件
	 */
	@SdkDeprecated
	public void beforeF7Select(final BeforeF7SelectEvent e) {
		// The field key picks the branch below; keys from operator onward are matched ignoring
		// case, while the earlier ones must match exactly.
		final String fieldKey = e.getProperty().getName();
		// 单据标识
		final String formid = getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 主业务组织过滤准备
		final IDataModel bill = getModel();
        // When the helper says the field is not tied to the main org, the whole lookup is
        // cancelled before any filter is built.
        final boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.view, bill, fieldKey);
		if (!isMainOrg) {
			e.setCancel(true);
			return;
		}
		// row is the event's own row and goes only to the owner and keeper services; other
		// entry-level handlers use rowIndex, the focused row of billentry.
		final int row=e.getRow();
		int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        if("biztype".equals(fieldKey)){
            beforeBizTypeSelect(formid, showParameter);
        } else if("linetype".equals(fieldKey)){
            beforeLineType(showParameter, formid);
        } else if ("org".equals(fieldKey)) {
			beforeOrg(showParameter);
		} else if ("dept".equals(fieldKey) || "bizdept".equals(fieldKey)
				|| "outdept".equals(fieldKey)) {
			ImBillEditHelper.beforeDept(showParameter, bill.getDataEntity(), fieldKey);
		} else if ("warehouse".equals(fieldKey) || "outwarehouse".equals(fieldKey)) {
			beforeWarehouse(e, showParameter, bill);
		} else if ("location".equals(fieldKey) || "outlocation".equals(fieldKey)) {
			beforeLocation(e, showParameter, bill, rowIndex, fieldKey);
		} else if("invscheme".equals(fieldKey)){
			beforeInvscheme(formid,showParameter);
		} else if ("invstatus".equals(fieldKey) && !isInitBill()) {
			beforeInvTypeOrStatus(e, formid, bill, "invstatusentry", "invstatus");
		} else if ("invtype".equals(fieldKey)) {
			beforeInvTypeOrStatus(e, formid, bill, "invtypeentry", "invtype");
		} else if ("outinvstatus".equals(fieldKey)) {
			beforeInvTypeOrStatus(e, formid, bill, "outinvstatusentry", "outinvstatus");
		} else if ("outinvtype".equals(fieldKey)) {
			beforeInvTypeOrStatus(e, formid, bill, "outinvtypeentry", "outinvtype");
		} else if ("material".equals(fieldKey)) {
			beforeMaterial(showParameter, bill, formid);
    // After the material filter is in place, the helper may add a filter tied to the row's
    // warehouse field.
    MaterialWhRelationHelper.addWarehouseSetupFilter(e,showParameter,bill,"warehouse");
		} else if ("mversion".equals(fieldKey)) {
			beforeMversion(showParameter, bill, rowIndex);
		} else if ("unit".equals(fieldKey)) {
			beforeUnit(showParameter, bill, rowIndex);
		} else if (fieldKey.equalsIgnoreCase("operator") || fieldKey.equalsIgnoreCase("outoperator")) {
			beforeOperator(showParameter, bill, fieldKey);
		} else if (fieldKey.equalsIgnoreCase("operatorgroup") || fieldKey.equalsIgnoreCase("outoperatorgroup")) {
			beforeOperatorGroup(showParameter, bill, fieldKey);
		} else if (fieldKey.contains("auxpty")) {
			// 辅助属性不做过滤
		} else if (fieldKey.equalsIgnoreCase("owner") || fieldKey.equalsIgnoreCase("keeper")
				|| fieldKey.equalsIgnoreCase("outowner") || fieldKey.equalsIgnoreCase("outkeeper")) {
			// Owner and keeper filters come from the inventory scheme service found for this view;
			// when no service is returned, the lookup is left unfiltered.
			InvSchemeService service = InvSchemeServiceFactory.getService(view);
			if (null != service) {
				switch (fieldKey) {
					case "owner":
						service.setOwnerF7Select(e, row);
						break;
					case "keeper":
						service.setKeeperF7Select(e, row);
						break;
					case "outowner":
						service.setOutOwnerF7Select(e, row);
						break;
					case "outkeeper":
						service.setOutKeeperF7Select(e, row);
						break;
					default:
						break;
				}
			}
		} else if (fieldKey.equalsIgnoreCase("lot")) {
            beforeSelectInlot(e, fieldKey);
        }else if(fieldKey.equalsIgnoreCase("tracknumber")){
            beforeTrackNumOrConfigCode(showParameter, rowIndex, fieldKey);
        }else if(fieldKey.equalsIgnoreCase("configuredcode")){
            beforeTrackNumOrConfigCode(showParameter, rowIndex, fieldKey);
        }else if(fieldKey.equalsIgnoreCase("wbs")){
    		// The WBS choices depend on the row's project field; inwbs uses inproject in the same
    		// way.
    		ImWBSHelper.beforeF7WBS(showParameter,rowIndex,getModel(),"project");
        }else if(fieldKey.equalsIgnoreCase("inwbs")){
        	ImWBSHelper.beforeF7WBS(showParameter,rowIndex,getModel(),"inproject");
        }
	}

    private void beforeTrackNumOrConfigCode(ListShowParameter showParameter, int rowIndex, String fieldKey) {
        // For configuredcode the filter depends on the row's master material, and with no material
        // qFilter stays null when it is set; every other key gets the track number filter.
        QFilter qFilter = null;
        if(fieldKey.equalsIgnoreCase("configuredcode")){
            Object materialObj = getModel().getValue("material",rowIndex);
            if(materialObj!=null){
                DynamicObject materialinvinfo = (DynamicObject)materialObj;
                // masterid.id reads the master material id through the inventory info record held
                // in the row.
                Object materialid = materialinvinfo.get("masterid.id");
                qFilter = InvBillHelper.getConfigureCodeFilter(materialid);
            }
        }
        else {
            qFilter = InvBillHelper.getTrackNumberFilter();
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 过滤物料批号
     * @param e F7事件
     * @param fieldKey 批号字段标识
     */
    private void beforeSelectInlot(BeforeF7SelectEvent e, String fieldKey) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity();
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");

        DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);

        // The helper receives the qualified path, for example billentry.lot for the lot field.
        String lotidField = "billentry." + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
    }

	private void beforeOperatorGroup(ListShowParameter showParameter, IDataModel bill, String filedKey) {
		// outoperatorgroup scopes its groups by outorg and reads the operator from the
		// outoperator field.
		String orgField = "org";
		String operatorField = "operator";
		if (filedKey.equals("outoperatorgroup")) {
			orgField = "outorg";
			operatorField = "outoperator";
		}
		DynamicObject org = (DynamicObject) bill.getValue(orgField);
		DynamicObject operator = (DynamicObject) bill.getValue(operatorField);
		// With no operator chosen, the list is restricted to id 0 instead of being left open.
		if (operator == null) {
			showParameter.getListFilterParameter()
					.setFilter(new QFilter("id", "=", Integer.valueOf(0)));
		} else {
			// 缓存操作员表数据
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(),
              "bd_operator");
			// The operator is reloaded from cache so its operatorid user is available. The groups
			// offered are those holding that user, limited to the org's inventory groups.
			QFilter qFilter = new QFilter("id", "in",
					getOperatorGroupByUser((Long) operator.getDynamicObject("operatorid").getPkValue(), org));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	private void beforeOperator(ListShowParameter showParameter, IDataModel bill, String fieldKey) {
		// 获取当前组织,默认入库组织
		String orgField = "org";
		if (fieldKey.equals("outoperator")) {
			orgField = "outorg";
		}
		DynamicObject org = (DynamicObject) bill.getValue(orgField);
		// No org means nothing to scope by. The 1 = 2 condition never holds, so the list comes up
		// empty.
		if (org == null) {
			showParameter.getListFilterParameter().setFilter(new QFilter("1", "=", 2));
			return;
		}
		// 获取登录人
		long userId = UserServiceHelper.getCurrentUserId();
		String formId = getModel().getDataEntityType().getName();
		// When the form was opened with both sourceformid and orgViewType custom params, the
		// parameter is read for the source form instead of this one.
		Map<String, Object> customParas = getView().getFormShowParameter().getCustomParams();
		if (customParas != null && customParas.get("sourceformid") != null
				&& customParas.get("orgViewType") != null) {
			formId = (String) customParas.get("sourceformid");
		}
		// 根据登录人id和组织获取相关的操作组
		// 获取参数，判断是否为库存组隔离独立模式 false：不隔离 true 存在
		Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId,
				(Long) org.getPkValue(), "foperatorgroupisolate");
		// In isolation mode, only operators in groups the current user may use in this org are
		// offered. Otherwise, any operator in an inventory group visible to the org is offered.
		// Both modes also require the inventory group type and invalid = NO.
		if (operatorGroupIsolate instanceof Boolean && (boolean) operatorGroupIsolate) {
			QFilter qFilter1 = OperatorGroupHelper.getOperatorGroupByUserForAll(userId, org);
			QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType());
            QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            // and is called without reassigning, so all three clauses end up in one combined
            // filter that replaces any earlier filter.
            showParameter.getListFilterParameter().setFilter(qFilter2.and(qFilter3).and(qFilter1));
		} else {
			QFilter qFilter1 = new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long) org.getPkValue()));
			QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType());
			QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
			// 过滤
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
		}
	}

	private void beforeUnit(ListShowParameter showParameter, IDataModel bill, int rowIndex) {
		// Unit choices are the assist units the base data service returns for the master material
		// and base unit.
		Long masterMaterialId =  0L;
		Object material = bill.getValue("material", rowIndex);
		Object masterMaterial = material;
		// Bills whose billentry has materialmasterid use that field instead of material.
		if(MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
			masterMaterial = bill.getValue("materialmasterid", rowIndex);
		}
		// The value may be an object or a bare Long id; both end up as masterMaterialId.
		if(masterMaterial instanceof DynamicObject) {
			masterMaterialId = (Long)((DynamicObject)masterMaterial).getPkValue();
		}else {
			masterMaterialId = (Long)masterMaterial;
		}
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
		Long srcmuId = 0L;
		// A missing base unit is sent as source unit id 0.
		if (baseUnit == null) {
			srcmuId = 0L;
		} else {
			srcmuId = (Long) baseUnit.getPkValue();
		}
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId,
				srcmuId, "1", Boolean.TRUE);
        // Only ids returned by the service are selectable; an empty result leaves an empty in-set.
        QFilter qFilter = new QFilter("id", "in", unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	private void beforeMaterial(ListShowParameter showParameter, IDataModel bill, String formId) {
		DynamicObject org = (DynamicObject) bill.getValue("org");
		// 单据类型
		DynamicObject billType = (DynamicObject) bill.getValue("billtype");
		// A bill type is required on every form, the initial bill included, even before the org is
		// checked.
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入单据类型。","ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
		}
		// 业务类型
		DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
        // With no org no material filter is added at all, and the business type and line type
        // checks are skipped too.
        if (org != null) {
			// Base filter: master status C and enable 1. It is added to the list only at the end,
			// after a possible VMI clause.
			QFilter qFilter = new QFilter("masterid.status", "=", "C");
			qFilter.and("masterid.enable", "=", "1");
			//排除初始化单据
			if(!formId.equals("im_initbill")) {
				if (bizType == null) {
					throw new KDBizException(ResManager.loadKDString("请录入业务类型。","ImBillBeforeF7Select_2", "scmc-im-formplugin", new Object[0]));
				}
				// 行类型
				DynamicObject lineType = (DynamicObject) bill.getValue("linetype");
				if (lineType == null) {
					throw new KDBizException(ResManager.loadKDString("请录入行类型。", "ImBillBeforeF7Select_3","scmc-im-formplugin", new Object[0]));
				}
				// The first returned filter's value is the service attribute to match. When it is
				// present and not 1, an inner join keeps only materials whose master has that
				// attribute.
				QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
						(Long) bizType.getPkValue(),(Long) lineType.getPkValue(), true);
				if (qFilterByLineType != null) {
					Object value = qFilterByLineType[0].getValue();
					if (value != null && !(value.equals(1))) {
						String leftJoinStr = "INNER JOIN t_bd_mtsserviceattribute mst ON mst.fid = bd_materialinventoryinfo.fmasterid AND mst.fbasedataid = ? ";
						QFilter invInfoQFilter = QFilter.joinSQL("bd_materialinventoryinfo", leftJoinStr,
								new Object[] { value });
						showParameter.getListFilterParameter().getQFilters().add(invInfoQFilter);
					}
				}
			}
			// Business types numbered other than 111, 1111 and 322 also get a material type filter
			// for the BZ category.
			if(bizType !=null) {
				String bizCategory = BizCategoryEnum.BZ.getValue();
				String bizNum = bizType.getString("number");
				if(!"111".equals(bizNum) && !"1111".equals(bizNum) && !"322".equals(bizNum)){
					getMaterialFilterByMaterialType(showParameter, bizCategory);
				}
				// Domain 6 on these five forms adds the VMI clause to qFilter itself, since and is
				// called without reassigning.
				if ("6".equals(bizType.get("domain"))){
					switch (formId) {
						case "im_purreceivebill":
						case "im_purinbill":
						case "im_materialreqoutbill":
						case "im_otheroutbill":
						case "im_saloutbill":
							qFilter.and(MASTERID_ENABLEVMI, "=", true);
							break;
						default:
							break;
					}				
				}
				// qFilter is added here, after the VMI clause, so the clause is included; the else
				// branch adds the same base filter.
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}else {
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
				
			}
		}
	}

	/**
	 * 库存类型、状态F7过滤
	 *
	 * @param e F7事件
	 * @param formId 单据标识
	 * @param bill 单据模型
	 * @param entry 库存事务分录标识
	 * @param entryField 分录字段标识
	 */
	private void beforeInvTypeOrStatus(BeforeF7SelectEvent e, String formId, IDataModel bill, String entry,
			String entryField) {
		// The scheme is loaded from cache so its entry collections can be read.
		DynamicObject invScheme = getInvScheme(formId, bill);
		if (null == invScheme) {
			// A missing scheme throws, except on the initial bill and the location transfer, where
			// the lookup stays unfiltered.
			inventoryNotAllowNull();
		} else {
			DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(entry);
			// A set is used so ids repeated across scheme entry rows count once.
			Set<Object> invTypeOrStatusIds = new HashSet<>();
			if (entries != null) {
				entries.forEach(c -> {
					invTypeOrStatusIds
							.add(((DynamicObject) c.getDynamicObject(entryField)).get("id"));
				});
			}
			// A scheme with no entries gives an empty id set.
			setInvTypeOrStatusF7Filter(e, invTypeOrStatusIds);
		}
	}

    /**
     * 库存事务F7过滤
     * @param formid 单据标识
     * @param showParameter 表单参数
     */
    private void beforeInvscheme(String formid,ListShowParameter showParameter){
        // Schemes must be bound to this form, list the current business type with manual add
        // allowed, and be enabled.
        IDataModel bill = getModel();
        DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
        if(null == bizType){
            // 请先选择业务类型
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZTYPE()));
        }
        QFilter qFilter =  new QFilter("billform","=", formid);
        qFilter.and("bitypeentry.biztype","=", bizType.getPkValue());
        qFilter.and("enable","=", Boolean.TRUE);
        qFilter.and("bitypeentry.allowmanualadd","=", "1");
        // toArray splits the chained filter into separate QFilters, which replace any existing
        // list filters.
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
    }

    private DynamicObject getInvScheme(String formId, IDataModel bill) {
		// The location transfer never reads invscheme, so it always gets null here.
		DynamicObject scheme = "im_locationtransfer".equals(formId) ? null : (DynamicObject) bill.getValue("invscheme");
		DynamicObject invScheme = null;
		if (scheme != null && scheme.getPkValue() != null) {
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
		}
		return invScheme;
	}

	private void beforeMversion(ListShowParameter showParameter, IDataModel bill, int rowIndex) {
		// material holds inventory info; versions are matched on its masterid_id.
		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowIndex);
		if (materialInvInfo == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择物料","ImBillBeforeF7Select_0", "scmc-im-formplugin", new Object[0]));
		} else {
			showParameter.getListFilterParameter().getQFilters().add(
					new QFilter("material", "=", materialInvInfo.getLong("masterid_id")));
		}
	}

	/**
	 * 设置仓库F7过滤
	 *
	 * @param e F7事件
	 * @param showParameter 表单参数
	 * @param bill 单据模型
	 */
	private void beforeWarehouse(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill) {
		// 获取当前组织
		DynamicObject org = (DynamicObject) bill.getValue("org");
		// Without an org, a tip is shown and the lookup is cancelled.
		if (org == null) {
			getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
			e.setCancel(true);
			return;
		}
		int rowIdx = bill.getEntryCurrentRowIndex("billentry");
		DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
		// 单据标识
		String formId = getModel().getDataEntityType().getName();

		// The helper gets the org id, form id, focused row and the field key, so one call serves
		// both warehouse and outwarehouse.
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter,
				formId, row, e.getProperty().getName());
	}

	private void beforeLocation(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex, String fieldKey) {
		// 货位只能选择对应仓库下的记录
		String warehousefieldKey = "location".equals(fieldKey) ? "warehouse" : "outwarehouse";
		DynamicObject warehouse = (DynamicObject) bill.getValue(warehousefieldKey, rowIndex);
		// With no warehouse on the row, a tip is shown and the lookup is cancelled, so no location
		// list opens.
		if (null == warehouse) {
			getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
			e.setCancel(true);
		} else {
			QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter1);
		}
	}

	private void beforeOrg(ListShowParameter showParameter) {
		// 单据标识
		String formid = getModel().getDataEntityType().getName();
		// Only inventory orgs the user has permission for in this form and app, and which have
		// started, are offered.
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, showParameter.getAppId());
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIdList));
	}

	@SuppressWarnings("unused")
	private void beforeBizType(String formid, ListShowParameter showParameter) {
		List<QFilter> filterList = new ArrayList<>(3);
		// 具体单据
		QFilter qFilter1 = new QFilter("billentity.billform", "=", formid);
		// 业务类型录入必须是审核状态
		QFilter qFilter2 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		// 业务类型录入必须是未禁用的
		QFilter qFilter3 = new QFilter("enable", "=", "1");
		filterList.add(qFilter1);
		filterList.add(qFilter2);
		filterList.add(qFilter3);
		showParameter.getListFilterParameter().setQFilters(filterList);
	}

	/**
	 * 业务类型过滤
	 * @param formId 单据标识
	 * @param showParameter 表单参数
	 */
	private void beforeBizTypeSelect(String formId, ListShowParameter showParameter){
		// Business types are tied to the bill type, so a bill type must be chosen first.
		DynamicObject billType = (DynamicObject)getModel().getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入单据类型。","ImBillBeforeF7Select_1", "scmc-im-formplugin", new Object[0]));
		}
		// Candidates are the business type ids tied to this bill type and form.
		List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formId);

		//其他入库、其他出库过滤掉指定业务类型
		Object[] objects = {1037687972641726464L,1037688326724870144L};
		// At most one branch runs, chosen by form id; the first two remove one fixed id each, and
		// contains guards the removal.
		if ("im_otherinbill".equals(formId) && bizTypeIds.contains(objects[0])) {
			bizTypeIds.remove(objects[0]);
		} else if ("im_otheroutbill".equals(formId) && bizTypeIds.contains(objects[1])) {
			bizTypeIds.remove(objects[1]);
		} else if("im_saloutbill".equals(formId)){
			List<Long> projectSal =  Arrays.asList(2444350128325150720L,2444354058153117696L);
			 //过滤掉模板业务类型
			bizTypeIds.removeAll(projectSal);
		} else if("im_materialreqoutbill".equals(formId)){
			List<Long> projectSal =  Arrays.asList(2442776833998044160L, 2442778446095563776L);
			 //过滤掉模板业务类型
			 bizTypeIds.removeAll(projectSal);
		}

		if(bizTypeIds!= null){
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
		}
	}

	/**
	 * 行类型过滤
	 * @param showParameter F7 表单参数
	 * @param formId 单据标识
	 */
	private void beforeLineType(ListShowParameter showParameter, String formId){
		DynamicObject bizType = (DynamicObject)getModel().getValue("biztype");
		List<Long> bizTypes = new ArrayList<>(16);
		List<Long> lineTypes = new ArrayList<>(16);
		// A line type cannot be offered until a business type is chosen.
		if (bizType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入业务类型。","ImBillBeforeF7Select_2", "scmc-im-formplugin", new Object[0]));
		}
		bizTypes.add(bizType.getLong("id"));
		// The helper maps business type id to its line type settings.
		Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
		// When the map is empty, lineTypes stays empty and the final in-filter offers nothing.
		if (lineTypeByBillType.size() != 0) {
			LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
			// The allowed line type ids are the value of the first filter in the settings.
			lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
			// Except on the purchase receipt, a line type is kept only if its service attribute
			// entity number is bd_material. Ids missing from the cache are also dropped.
			if (lineTypes != null && !"im_purreceivebill".equals(formId)) {
				Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype",
						new QFilter[]{new QFilter("id", "in", lineTypes)});
				// Iterator.remove prunes the list while walking it without a concurrent
				// modification error.
				Iterator<Long> iterator = lineTypes.iterator();
				while (iterator.hasNext()) {
					Long next = iterator.next();
					DynamicObject lineType = dynamicObjectMap.get(next);
					if (lineType == null) {
						iterator.remove();
						continue;
					}
					DynamicObject entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
					String entityNum = entity.getString("number");
					if (!"bd_material".equals(entityNum)) {
						iterator.remove();
					}
				}

			}
		}
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
	}

	/**
	 * 根据物料业务分类过滤物料类型
	 *
	 * @param showParameter 表单参数
	 * @param bizCategory 物料业务分类
	 */
	private void getMaterialFilterByMaterialType(final ListShowParameter showParameter, String bizCategory) {
		List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
		// With no material types for the category, no filter is added and every type stays
		// selectable.
		if (null == materialTypes || 0 == materialTypes.size()) {
			return;
		}
		QFilter materialFilter = new QFilter("masterid.materialtype","in",materialTypes);
		showParameter.getListFilterParameter().getQFilters().add(materialFilter);
	}

	/**
	 * 设置库存类型F7过滤
	 *
	 * @param e F7事件
	 * @param invStatusIds 可选的id
	 */
	@SuppressWarnings("unused")
	private void setInvTypeF7Filter(BeforeF7SelectEvent e, Set<Object> invStatusIds) {
		ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter())
				.getListFilterParameter();
		QFilter f = new QFilter("id", "in", invStatusIds);
        f.and(new QFilter("enable","=",EnableStatusEnum.ENABLE.getValue()));
		listFilterParameter.setFilter(f);
	}

	/**
	 * 设置库存状态、类型F7过滤
	 *
	 * @param e F7事件
	 * @param invTypeOrStatusIds 可选的id
	 */
	private void setInvTypeOrStatusF7Filter(BeforeF7SelectEvent e, Set<Object> invTypeOrStatusIds) {
		ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter())
				.getListFilterParameter();
		// The selectable records are the ids taken from the scheme that are also enabled. The
		// filter replaces any earlier one.
		QFilter f = new QFilter("id", "in", invTypeOrStatusIds);
		f.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		listFilterParameter.setFilter(f);
	}

	private ArrayList<Long> getOperatorGroupByUser(long userId, DynamicObject org) {
		ArrayList<Long> operatorGroupList = new ArrayList<>();
		// Operator rows must match the user, be of inventory group type, be valid, and belong to
		// one of the org's groups.
		QFilter qFilter1 = new QFilter("operatorid", "=", userId);
		QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType());
		qFilter2.and("invalid","=",InvalidEnum.NO.getValue());
		// 过滤出当前组织下的操作组
        QFilter qFilter3 = new QFilter("operatorgrpid", "in",
                getOperatorGroupByOrg((Long) org.getPkValue()));
		Map<Object, DynamicObject> map = BusinessDataServiceHelper
				.loadFromCache("bd_operator", new QFilter[] { qFilter1, qFilter2, qFilter3 });
		// No matching rows gives an empty list, which the caller turns into an empty in-filter.
		if (null == map || map.isEmpty()) {
			return operatorGroupList;
		}
		ArrayList<DynamicObject> list = new ArrayList<>(map.values());
		for (int i = 0; i < list.size(); i++) {
			// Each operator row gives its group id.
			operatorGroupList.add(list.get(i).getLong("operatorgrpid"));
		}
		return operatorGroupList;
	}

	/**
	 * 获取当前组织下的收料组/仓库组
	 *
	 * @param orgId 组织id
	 * @return 操作组id
	 */
	private ArrayList<Long> getOperatorGroupByOrg(long orgId) {
		ArrayList<Long> operatorGroupList = new ArrayList<>();
		// The base data filter limits groups to those visible to the org; the next clause adds
		// inventory type and enabled.
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.valueOf(orgId));
		QFilter qFilter2 = new QFilter("operatorgrouptype", "=", getOperatorGroupType());
		qFilter2.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter1, qFilter2 });
		if (map == null || map.isEmpty()) {
			return operatorGroupList;
		}
		ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
		for (int i = 0; i < list.size(); i++) {
			operatorGroupList.add((Long) list.get(i).getPkValue());
		}
		return operatorGroupList;
	}

	/**
	 * 获取收料组/仓库组类型
	 *
	 * @return 库存组类型
	 */
	private String getOperatorGroupType() {
		// Operator, operator group and group-per-org queries all use this one inventory group
		// type.
		return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
	}

	@SuppressWarnings("unused")
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
		List<Long> ids = new ArrayList<>();
		if (locationCol == null || locationCol.size() == 0) {
			return ids;
		}
		for (DynamicObject locDym : locationCol) {
			DynamicObject location = (DynamicObject) locDym.getDynamicObject("location");
			ids.add(Long.valueOf(location.getPkValue().toString()));
		}
		return ids;
	}

	private IDataModel getModel() {
		// The model is read on each call, so handlers always see the form's live data.
		return getView().getModel();
	}

	private IFormView getView() {
		return view;
	}

	private boolean isInitBill() {
		String formId = getModel().getDataEntityType().getName();
		// Compared ignoring case; it covers both the initial bill and the location transfer.
		return "im_initbill".equalsIgnoreCase(formId) || "im_locationtransfer".equalsIgnoreCase(formId);
	}

	private void inventoryNotAllowNull() {
		// Only bills other than these two treat a missing scheme as an error.
		if (!isInitBill()) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INVVENTORY_NOT_NULL()));
		}
	}
}
