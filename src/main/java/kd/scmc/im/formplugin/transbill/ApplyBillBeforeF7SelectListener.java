/*
 * Narrows the lookup list that opens when a user picks a base-data value on the bill form. It
 * builds query filters from values already entered on the bill header and on the current
 * "billentry" row. beforeF7Select dispatches on the field's property name to one handler per
 * field. Depending on the field, a handler sets or adds QFilters on the ListShowParameter, cancels
 * the event, shows a notification, or throws KDBizException with a localized prompt when a needed
 * value is missing. Every read goes through the held view's model, so filters reflect the bill as
 * it stands when the popup opens.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.utils.CommonUtils;

/**
 * 表单F7选择监听器,实现F7弹窗动态过滤
 */
public class ApplyBillBeforeF7SelectListener implements BeforeF7SelectListener {

    /**
     * Path to the master material's enablevmi flag; the material handler requires it to be true
     * only when the business type's domain is "6".
     */
    private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";
    /**
     * View whose model supplies every bill value read here; it is set once by the constructor.
     */
    private IFormView view = null;

    public ApplyBillBeforeF7SelectListener(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return this.view.getModel();
    }

    public IFormView getView() {
        return this.view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The row index and the row material are read for every field, including header fields;
        // only the mversion and configuredcode/tracknumber branches use them.
        int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowindex);
        switch (fieldKey) {
            case "location":
                beforeSelectLocation(e);
                break;
            case "unit":
                beforeSelectUnit(e);
                break;
            case "material":
                beforeSelectMaterial(e);
                break;
            case "materialmasterid":
                beforeSelectMaterialmasterid(e);
                break;
            case "lot":
                beforeSelectLot(e, fieldKey);
                break;
            case "biztype":
                beforeSelectBiztype(e);
                break;
            case "linetype":
                beforeLineType(e,getModel().getDataEntityType().getName());
                break;
            case "bizoperatorgroup":
                this.beforeSelectOperatorGroup(e);
                break;
            case "bizoperator":
                this.beforeSelectOperator(e);
                break;
            case "bizdept":
                this.beforeSelectBizDept(e);
                break;
            case "applydept":
                ImBillEditHelper.beforeDept(showParameter, bill.getDataEntity(),fieldKey);
                break;
            case "mversion":
                // Version selection needs a chosen material; without one the exception blocks the
                // popup instead of letting it show every version.
                if (materialInvInfo == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("请先选择物料", "ApplyBillBeforeF7SelectListener_0", "scmc-im-formplugin", new Object[0]));
                }
                // Adds a condition to the existing QFilter list rather than replacing it, limiting
                // versions to the row material's master id.
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("material", "=", materialInvInfo.getLong("masterid_id")));
                break;
            case "configuredcode":
            case "tracknumber":
                beforeTrackNumOrConfigCode(showParameter, rowindex, fieldKey);
                break;
            case "wbs":
                // The current row index is read again here; the WBS helper receives the model and
                // the name of the project field that governs the choice, "project" for wbs and
                // "inproject" for inwbs.
                ImWBSHelper.beforeF7WBS(showParameter, this.getModel().getEntryCurrentRowIndex("billentry"), this.getModel(),
                        "project");
                break;
            case "inwbs":
                ImWBSHelper.beforeF7WBS(showParameter, this.getModel().getEntryCurrentRowIndex("billentry"), this.getModel(),
                        "inproject");
                break;
            default:
                break;
        }
    }

    /**
     * Configured codes are filtered by the master id of the row's material, and tracking numbers
     * by a fixed filter from InvBillHelper. If configuredcode is opened with no material on the
     * row, qFilter stays null and that null is still passed to setFilter.
     */
    private void beforeTrackNumOrConfigCode(ListShowParameter showParameter, int rowIndex, String field) {
        QFilter qFilter = null;
        if (field.equalsIgnoreCase("configuredcode")) {
            Object value = this.getModel().getValue("material", rowIndex);
            if (value != null) {
                DynamicObject material = (DynamicObject) value;
                qFilter = InvBillHelper.getConfigureCodeFilter(material.get("masterid.id"));
            }
        } else {
            qFilter = InvBillHelper.getTrackNumberFilter();
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    public void beforeSelectBizDept(BeforeF7SelectEvent e) {
        // Business departments are restricted by the header field "bizorg".
        commonDeptFilter(e, "bizorg");
    }

    //部门按业务组织及其下级组织过滤
    private void commonDeptFilter(BeforeF7SelectEvent e, String orgkey) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The header org is required; when it is empty the user sees a notification naming that
        // field, and the popup is cancelled instead of opening.
        DynamicObject bizOrg = (DynamicObject) this.getModel().getValue(orgkey);
        if (CommonUtils.isNull(bizOrg)) {
            String displayName = getControlDisplayName(orgkey);
            // 取消改变
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("请选择%1$s。", "ApplyBillBeforeF7SelectListener_4", "scmc-im-formplugin",
                            new Object[0]),
                    displayName));
            e.setCancel(true);
            return;
        }
        //im_applybilltpl 类单据不按选中的业务组织过滤下属组织
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // The entity's type list is checked for the template type; if present, the department
        // filter is left to ImBillEditHelper with this field's own name, and the sub-organization
        // lookup below is skipped.
        List<String> entityTypeList = InvBizDataCtrlHelper.getEntityTypeList(entityName);
        if (entityTypeList.contains("im_applybilltpl")) {
            ImBillEditHelper.beforeDept(showParameter, getModel().getDataEntity(),e.getProperty().getName());
            return;
        }
        // 获取当前业务组织所有的下级组织
        List<Long> orgIdlist = OrgServiceHelper.getOrgAllSubIds(Long.parseLong(bizOrg.getPkValue().toString()),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), false);
        // If the org has no sub-organizations, the filter holds only the business org itself.
        if (CommonUtils.isNull(orgIdlist)) {
            // A fresh list replaces the helper's result so the add below always has a list to
            // append to.
            orgIdlist = new ArrayList<Long>(1);
        }
        // 过滤出来当前组织下的业务组织和其下属组织
        // The business org itself is added to its sub-organization ids, so its own departments
        // stay selectable.
        orgIdlist.add(Long.valueOf(bizOrg.getPkValue().toString()));
        // setFilter replaces any filter already on the list parameter rather than adding to it.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIdlist));
    }

    //业务操作员
    public void beforeSelectOperator(BeforeF7SelectEvent e) {
        // Operators are restricted by the "bizorg" header value and by the groups that the
        // bizoperatorgroup control could offer.
        commonOperatorFilter(e, "bizorg", "bizoperatorgroup");
    }

    /**
     * 操作员按公共过滤器及上面悬浮框来过滤
     *
     * @param orgkey，组织控件的key
     * @param operatorgroupkey，操作员组控件的key
     */
    private void commonOperatorFilter(BeforeF7SelectEvent e, String orgkey, String operatorgroupkey) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject bizOrg = (DynamicObject) this.getModel().getValue(orgkey);
        if (CommonUtils.isNull(bizOrg)) {
            String displayName = getControlDisplayName(orgkey);
            // 取消改变
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("请选择%1$s。", "ApplyBillBeforeF7SelectListener_4", "scmc-im-formplugin",
                            new Object[0]),
                    displayName));
            e.setCancel(true);
            return;
        }
        // The operator group control's own core filter is reused, so the allowed groups follow the
        // same condition the group lookup itself applies. This step needs that control to exist on
        // the form.
        BasedataEdit control = getView().getControl(operatorgroupkey);
        BasedataProp property = (BasedataProp) control.getProperty();
        FilterBuilder buildCoreFilter = property.buildCoreFilter(getModel());
        // 公共过滤器（数据权限过滤器）
        QFilter filterGridFilter = buildCoreFilter.getQFilter();
        // 当前业务组织
        long bizOrgId = Long.parseLong(bizOrg.getPkValue().toString());
        // 业务组织下面的操作员组
        QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",
                Long.valueOf(bizOrgId));
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // 组织或操作员业务组属于当前业务组织并启用且在公共过滤器中的业务操作员组
        Map<Object, DynamicObject> currentBizOrgBizOperatorGroup = BusinessDataServiceHelper
                .loadFromCache("bd_operatorgroup", "id", new QFilter[]{filterGridFilter, operatorGroupIdFilter, enableFilter});
        // Map keys are the qualifying group ids. Only when at least one group qualifies is the
        // operator list narrowed to members of those groups that are not marked invalid. With no
        // qualifying group, the list keeps whatever filter it already had.
        if (!CommonUtils.isNull(currentBizOrgBizOperatorGroup)) {
            Set<Object> keySet = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
            QFilter qFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(keySet));
            qFilter.and(new QFilter("invalid", "=", InvalidEnum.NO.getValue()));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    //业务操作组
    public void beforeSelectOperatorGroup(BeforeF7SelectEvent e) {
        // Groups are restricted by "bizorg" and by the operator chosen in "bizoperator".
        commonOperatorGroupFilter(e, "bizorg", "bizoperator");
    }

    private void commonOperatorGroupFilter(BeforeF7SelectEvent e, String orgkey, String operatorkey) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject bizOrg = (DynamicObject) this.getModel().getValue(orgkey);
        if (CommonUtils.isNull(bizOrg)) {
            String displayName = getControlDisplayName(orgkey);
            // 取消改变
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("请选择%1$s。", "ApplyBillBeforeF7SelectListener_4", "scmc-im-formplugin",
                            new Object[0]),
                    displayName));
            e.setCancel(true);
            return;
        }

        DynamicObject bizoperator = (DynamicObject) this.getModel().getValue(operatorkey);
        if (CommonUtils.isNull(bizoperator)) {
            // Without a chosen operator the group list is narrowed to id 0 rather than left open.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
        } else {
            // The operator is reloaded from cache so its operatorid reference can be read.
            bizoperator = BusinessDataServiceHelper.loadSingleFromCache(bizoperator.getPkValue(), "bd_operator");
            QFilter qFilter01 = new QFilter("operatorid", "=",
                    bizoperator.getDynamicObject("operatorid").getPkValue());
            // Every bd_operator record sharing that operatorid is loaded, and each one contributes
            // its operatorgrpid. Example: operatorid 7 found on records in groups 11 and 12 gives
            // id in [11, 12]. If no record is found, no filter is set.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{qFilter01});
            if (map.size() != 0) {
                ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
                java.util.ArrayList<Long> groupList = new ArrayList<Long>();
                for (int i = 0; i < list.size(); i++) {
                    groupList.add(list.get(i).getLong("operatorgrpid"));
                }
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", groupList));
            }
        }
    }

    /**
     * 库位钩子,仓库过滤
     */
    public void beforeSelectLocation(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", rowindex);
        // Locations depend on the warehouse of the current entry row, not on a header value.
        commonLocationFilter(warehouse, e);
    }

    private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // No warehouse on the row cancels the popup. Otherwise WarehouseHelper builds the location
        // condition from the warehouse, and it replaces the list filter.
        if (CommonUtils.isNull(warehouse)) {
            e.setCancel(true);
        } else {
            QFilter qFilter = WarehouseHelper.buildLocationQFilter(warehouse);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * For each row of the collection, takes the primary key of the object stored under locationkey
     * and parses it as Long, keeping the collection's order. An empty collection yields an empty
     * list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol, String locationkey) {
        List<Long> ids = new ArrayList<Long>(locationCol.size());
        if (CommonUtils.isNull(locationCol) || locationCol.size() == 0) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject(locationkey);
            ids.add(Long.valueOf(location.getPkValue().toString()));
        }
        return ids;
    }

    /**
     * 单位钩子
     */
    public void beforeSelectUnit(BeforeF7SelectEvent e) {
        // Units are limited to the ids returned by getAssistMUListResult for the row's master
        // material and its base unit.
        IDataModel bill = getModel();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        Long masterMaterialId = 0L;

        Object material = bill.getValue("material", rowIndex);

        Object masterMaterial = material;
        // 分录存在物料主档字段时,取物料主档
        if (MetaDataHelper.isExistField(bill, "billentry", "materialmasterid")) {
            masterMaterial = bill.getValue("materialmasterid", rowIndex);
        }

        // The value may be a DynamicObject or already an id; in both cases it is cast to Long, so
        // the key must be a Long.
        if (masterMaterial instanceof DynamicObject) {
            masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
        } else {
            masterMaterialId = (Long) masterMaterial;
        }

        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
        // A missing base unit is passed to the helper as 0.
        Long srcmuId = baseUnit == null ? 0L : Long.valueOf(baseUnit.getPkValue().toString());
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);
        QFilter qFilter = new QFilter("id", "in", unitIds);
        // The unit list is replaced by an id-in condition over the helper's result.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 物料钩子
     */
    public void beforeSelectMaterial(BeforeF7SelectEvent e) {
        IDataModel bill = getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        // The bill type is checked before the org, so this throws even when no org is set.
        if (billType == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请录入单据类型。", "ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]));
        }
        // With no org, this handler sets no filter at all.
        if (!CommonUtils.isNull(org)) {
            // Base condition for every material: master material status "C" and enable "1".
            QFilter qFilter = new QFilter("masterid.status", "=", "C");
            qFilter.and("masterid.enable", "=", "1");
            // 业务体没有业务类型时,不进行业务类型判断
            if (MetaDataHelper.isExistField(bill, "biztype")) {
                DynamicObject bizType = (DynamicObject) bill.getValue("biztype");

                // When the form has a biztype field, both the business type and the line type must
                // be filled, or the popup is blocked with a prompt.
                if (bizType == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入业务类型。", "ApplyBillBeforeF7SelectListener_2",
                            "scmc-im-formplugin", new Object[0]));
                }
                if (!CommonUtils.isNull(bizType)) {
                    // 获取行类型
                    DynamicObject lineType = (DynamicObject) bill.getValue("linetype");

                    if (lineType == null) {
                        throw new KDBizException(ResManager.loadKDString("请录入行类型。", "ApplyBillBeforeF7SelectListener_3",
                                "scmc-im-formplugin", new Object[0]));
                    }
                    // 通过行类型的过滤器来过滤物料
                    QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
                            (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), true);
                    // 存在过滤器
                    if (qFilterByLineType != null) {
                        Object value = qFilterByLineType[0].getValue();
                        // 不为空且不为1,表示命中规则
                        if (value != null && !value.equals(1)) {
                            // 关联真实的数据库字段 bd_materialinventoryinfo 库存组织的物料id字段,获取物料服务体
                            String leftJoinStr = "INNER JOIN t_bd_mtsserviceattribute mst ON " + "mst.fid "
                                    + "= bd_materialinventoryinfo" + ".fmasterid AND mst.fbasedataid = ? ";
                            qFilter.and(QFilter.joinSQL("bd_materialinventoryinfo", leftJoinStr, new Object[]{value}));
                        }
                    }

                    // 应用域过滤
                    String domain = bizType.getString("domain");
                    // Domain "6" requires enablevmi to be true. Any other domain maps the business
                    // category to material types, adding that condition only when the list is
                    // non-empty.
                    if ("6".equals(domain)) {
                        qFilter.and(MASTERID_ENABLEVMI, "=", Boolean.TRUE);
                    }
                    // 其他应用域按业务类别过滤物料类型
                    else {
                        String bizCategory = bizType.getString("bizcategory");
                        List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
                        if (materialTypes.size() != 0) {
                            qFilter.and("masterid.materialtype", "in", materialTypes);
                        }
                    }
                }
            }
            // The combined filter replaces the list's filter rather than adding to it.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 物料主档钩子
     */
    public void beforeSelectMaterialmasterid(BeforeF7SelectEvent e) {

        IDataModel bill = getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Master materials are filtered on their own status and enable fields, without the
        // masterid prefix used for the material field.
        if (!CommonUtils.isNull(org)) {
            QFilter qFilter1 = new QFilter("status", "=", "C");
            QFilter qFilter2 = new QFilter("enable", "=", "1");
            // With a biztype field present, filters are set only when a business type is chosen
            // and maps to material types. Otherwise nothing is set, not even status and enable.
            // setQFilters replaces the list's QFilter list.
            if (MetaDataHelper.isExistField(bill, "biztype")) {
                DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
                if (!CommonUtils.isNull(bizType)) {
                    String bizCategory = bizType.getString("bizcategory");
                    List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
                    if (materialTypes != null && materialTypes.size() != 0) {
                        QFilter qFilter5 = new QFilter("materialtype", "in", materialTypes);
                        showParameter.getListFilterParameter()
                                .setQFilters(Arrays.asList(new QFilter[]{qFilter1, qFilter2, qFilter5}));
                    }
                }
            } else {
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(new QFilter[]{qFilter1, qFilter2}));
            }
        }
    }

    /**
     * 批号钩子
     */
    public void beforeSelectLot(BeforeF7SelectEvent e, String fieldKey) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        // 分录中批号字段的完整路径
        String lotidField = "billentry" + "." + fieldKey;
        // Building the lot filter is delegated to LotMainFileHelper with the bill, the current row
        // entity and the field path.
        LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
    }

    /**
     * 业务类型钩子
     */
    public void beforeSelectBiztype(BeforeF7SelectEvent e) {
        // The bill type must be chosen first, since the allowed business types are looked up from
        // it.
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        if (billType == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请录入单据类型。", "ApplyBillBeforeF7SelectListener_1", "scmc-im-formplugin", new Object[0]));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formid = getModel().getDataEntityType().getName();
        // Allowed ids come from the bill type and the form's entity name. A null result leaves the
        // list unfiltered by this handler.
        List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formid);
        // im_materialreqbill 单据排除指定的业务类型
        if ("im_materialreqbill".equals(formid) && bizTypeIds != null) {
            // The long literal is boxed to Long, so List.remove(Object) removes that id by value,
            // not by index. If the id is absent, the list is unchanged.
            bizTypeIds.remove(2442776833998044160L);
        }
        if (bizTypeIds != null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
        }
    }

    /**
     * 行类型钩子事件
     */
    @SuppressWarnings("unchecked")
    private void beforeLineType(BeforeF7SelectEvent e,String formId) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 获取业务类型
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        List<Long> bizTypes = new ArrayList<>(16);
        List<Long> lineTypes = new ArrayList<>(16);
        // Line types depend on the business type, so an empty business type blocks the popup.
        if (bizType == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请录入业务类型。", "ApplyBillBeforeF7SelectListener_2", "scmc-im-formplugin", new Object[0]));
        }
        bizTypes.add(bizType.getLong("id"));
        // 获取业务类型下的行类型
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        // When the helper returns no entries, lineTypes stays the empty list created above and is
        // still used in the final filter.
        if (lineTypeByBillType.size() != 0) {
            // Looks up this business type's parameters; the map is expected to hold an entry for
            // this id.
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
            // The id list is taken from the value of the first line-type filter; the unchecked
            // cast assumes it holds Long ids.
            lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
            if (lineTypes != null) {
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype",
                        new QFilter("id", "in", lineTypes).toArray());
                // The iterator allows ids to be removed while scanning. Example: ids [1, 2, 3],
                // where 2 is not found in cache and 3's service entity is not bd_material, leaves
                // [1].
                Iterator<Long> iterator = lineTypes.iterator();
                while (iterator.hasNext()) {
                    Long next = iterator.next();
                    DynamicObject lineType = dynamicObjectMap.get(next);
                    if (lineType == null) {
                        iterator.remove();
                        continue;
                    }
                    // 获取服务属性
                    DynamicObject entity = lineType.getDynamicObject("serviceattribute").getDynamicObject("entity");
                    String entityNum = entity.getString("number");
                    if (!"bd_material".equals(entityNum)){
                        iterator.remove();
                    }
                }
            }
        }
        // The list is replaced by an id-in condition over the line types that remain.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
    }

    /**
     * 根据字段key返回控件的显示名称
     *
     * @param key
     * @return
     */
    private String getControlDisplayName(String key) {
        BasedataEdit edit = getView().getControl(key);
        // A missing control yields an empty name, so the notification is still shown, just without
        // a field name.
        if (edit == null) {
            return "";
        }
        IDataEntityProperty orgProp = edit.getProperty();
        // The display name is localized text, and toString turns it into the string placed in the
        // "please select" message.
        LocaleString displayName = orgProp.getDisplayName();
        return displayName.toString();
    }
}
