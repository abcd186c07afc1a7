/*
 * Drives the inventory count scheme bill form. It narrows every organization, warehouse, location
 * and material picker, both on bill fields and inside the filtergridap filter grid, to the
 * organizations chosen on the bill. It keeps dependent fields consistent when org, warehouse or
 * backup condition change, and rejects duplicate rows in the dimension and sort entries. It stores
 * the grid's filter condition as JSON in filterstring_tag on save and submit, and puts it back
 * into the grid after binding. Before import it checks permissions on imported organization,
 * warehouse and material numbers and resolves them to ids. getOrgIds holds the shared rule for
 * which organizations apply: mulorg when it has rows, otherwise org.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 盘点方案，form表单插件
 *
 */
public class InvCountSchemePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ItemClickListener,
        ClickListener, BeforeFilterF7SelectListener {

    private static final String algoKey = InvCountSchemePlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the filter grid so pickers inside the grid reach the
        // BeforeFilterF7SelectEvent handler, which switches on the referenced entity rather than
        // the field key.
        FilterGrid filterGrid = getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
        //添加控件组的beforeF7select的事件监听器
        FormUtils.addF7Listener(this, new String[]{"org", "warehouse",
                "location",
                "material", "mulorg"});
        // Only querycountbill has a branch in itemClick; clicks on dimension and sort fall through
        // its default case.
        this.addItemClickListeners("querycountbill");
        this.addItemClickListeners("dimension");
        this.addItemClickListeners("sort");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Save and submit serialize the grid condition into filterstring_tag before the operation
        // runs, so the stored bill carries the grid's current state; every other operation leaves
        // that field unchanged.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                setCustomFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before afterBindData, so the combo options exist and the grid already points at the
        // balance entity when its columns are trimmed and its saved condition restored.
        super.beforeBindData(e);
        fillDimensionField();
        fillSortField();
        setDefaultCustomFilter();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        // Columns are trimmed before setFilter pushes the stored condition back into the grid.
        resetFilterColumns(filterGrid);
        setFilter();
        // On bind, location is enabled or disabled by the selected warehouses without clearing its
        // value; the change handler uses the same rule but also clears location.
        handleLocationView();

        // Visibility comes from the stored backup condition; unlike handleSnCountVisible this does
        // not reset countsn.
        setEnableSnCount();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The org given to a new bill is kept only if it is among the permitted, started inventory
        // orgs, and is then copied into mulorg.
        initOrg();
    }

    /**
     * 列表选择控件的 beforef7select事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Handles pickers on the bill's own fields; the warehouse and material branches need org
        // or mulorg to be filled, and location depends on the chosen warehouses.
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject invCountScheme = model.getDataEntity();
        DynamicObject org = invCountScheme.getDynamicObject("org");
        DynamicObjectCollection mulorgs = invCountScheme.getDynamicObjectCollection("mulorg");
        switch (fieldKey) {
            case "org":
            case "mulorg":
                // org and mulorg share the same permission filter, so both offer the same
                // organizations.
                handleOrgF7Select(showParameter);
                break;
            case "warehouse":
                handleWarehouseF7Select(org, mulorgs, showParameter);
                break;
            case "location":
                //根据仓库带出货位信息
                handleLocationF7Select(model, showParameter);
                break;
            case "material":
                handleMaterialF7Select(org, mulorgs, showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 控件过滤的BeforeF7SelectEvent事件。
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        // Keys on the referenced entity id, so any grid column that points at bd_material,
        // bd_warehouse or bd_location gets the matching filter whatever its field name.
        String fieldName = e.getRefEntityId();
        IDataModel model = this.getModel();
        DynamicObject invCountScheme = model.getDataEntity();
        DynamicObject org = invCountScheme.getDynamicObject("org");
        DynamicObjectCollection mulorgs = invCountScheme.getDynamicObjectCollection("mulorg");
        switch (fieldName) {
            case "bd_material":
                handleCustomMaterialF7Select(org, mulorgs, e);
                break;
            case "bd_warehouse":
                handleCustomWarehouseF7Select(org, mulorgs, e);
                break;
            case "bd_location":
                handleCustomLocationF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * 值发生改变时触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; for entry fields rowIndex names the
        // changed row, for header fields it is not used.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "dimension":
                handleDimensionChangeEvent(oldValue, rowIndex);
                break;
            case "backupcondition":
                handleBackupconditionChangeEvent(newValue, oldValue);
                // Visibility follows newValue, which is read before the emptiness check above puts
                // the old value back.
                handleSnCountVisible((String) newValue);
                break;
            case "warehouse":
                handleWarehouseChangeEvent(newValue);
                break;
            case "mulorg":
                handleMulOrgChangeEvent(newValue, oldValue);
                break;
            case "prop":
                // Picking a new property for a row resets that row's direction to ascending.
                this.getModel().setValue("orderby", "ASC", rowIndex);
                break;
            case "sort":
                handleSortChangeEvent(oldValue, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 排序规则的下拉框变更事件
     *
     * @param oldValue 旧值
     * @param rowIndex 行号
     */
    private void handleSortChangeEvent(Object oldValue, int rowIndex) {
        // Scans every sort row in order, skipping blank ones; the first value seen twice puts the
        // changed row back to its old value. For example rows A, B, A after row 2 changed from C
        // to A: the second A is caught and row 2 becomes C again.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("sortentry");
        Set<String> rowValueSet = new HashSet<>();
        for (DynamicObject entry : entrys) {
            String sort = entry.getString("sort");
            if (StringUtils.isEmpty(sort)) {
                continue;
            }
            if (rowValueSet.contains(sort)) {
                // The revert targets rowIndex, the row the user edited, not the row where the
                // repeat was found.
                this.getModel().setValue("sort", oldValue, rowIndex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("排序规则不能有重复值。",
                                "IM-E-355163", "scmc-im-formplugin"));
                return;
            }
            rowValueSet.add(sort);
        }
    }

    /**
     * 控制序列号盘点字段的显示隐藏
     *
     * @param backUpCondition 数据备份条件
     */
    private void handleSnCountVisible(String backUpCondition) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the "invacc" condition shows countsn; any other value first sets it to false and
        // then hides it, so a hidden countsn is never left true.
        if ("invacc".equals(backUpCondition)) {
            view.setVisible(true, new String[]{"countsn"});
        } else {
            model.setValue("countsn", false);
            view.setVisible(false, new String[]{"countsn"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        switch (operationKey) {
            case "querycountbill":
                handleQueryCountBillClickEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        //校验仓库，库存组织，物料的权限
        checkBaseData(sourceData);
    }

    /**
     * 默认组织，多组织字段
     */
    private void initOrg() {
        // The entity name serves as the form id for the permission and started-org lookup.
        String formId = this.getModel().getDataEntityType().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        //根据权限和业务单据启用的组织过滤
        Object[] orgList = NewInvOrgHelper
                .getHasPermissionAndStartedInvOrgIds(formId,
                        this.getView().getFormShowParameter().getAppId());
        // With no permitted org at all the default is dropped, and mulorg stays untouched.
        if (orgList == null || orgList.length == 0) {
            this.getModel().setValue("org", null);
            return;
        }
        // Ids are compared as strings because the helper returns plain Objects.
        String orgId = org.getPkValue().toString();
        boolean hasOrg = false;
        for (int i = 0; i < orgList.length; i++) {
            if (orgId.equals(orgList[i].toString())) {
                hasOrg = true;
                break;
            }
        }
        if (!hasOrg) {
            this.getModel().setValue("org", null);
            return;
        }
        // mulorg is seeded with just the single default org, so getOrgIds yields the same org
        // either way.
        this.getModel().setValue("mulorg", new Object[]{Long.valueOf(orgId)});
    }


    /**
     * 重置过滤项
     *
     * @param filterGrid 过滤网格
     */
    private void resetFilterColumns(FilterGrid filterGrid) {
        // Keeps only the grid columns that should be filterable and rebuilds the column list in
        // its original order.
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> resetFilterColumns = new ArrayList<Map<String, Object>>(filterColumns.size());
        for (Map<String, Object> filterColumn : filterColumns) {
            String fieldName = (String) filterColumn.get("fieldName");
            // 排除数量、单位、组织等不参与过滤的字段
            if (!fieldName.contains("qty") && !fieldName.contains("unit") && !fieldName.equals("lot.number")
                    && !fieldName.equals("materialname") && !fieldName.equals("warehouse.isopenlocation")
                    && !fieldName.equals("updatetime") && !fieldName.equals("keycol") && !fieldName.contains("org")
                    && !fieldName.equals("configuredcode.name")) {
                resetFilterColumns.add(filterColumn);
            }
        }
        filterGrid.setFilterColumns(resetFilterColumns);
        // The view update sends the trimmed columns to the client; without it the grid would still
        // show the old set.
        getView().updateView("filtergridap");
    }

    /**
     * 自定义仓库选择
     *
     * @param org       库存组织
     * @param mulOrgs   组织集合
     * @param e         输入事件
     */
    private void handleCustomWarehouseF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
                                               BeforeFilterF7SelectEvent e) {
        // With no org and no mulorg the picker just gets a tip and no added filter.
        if (mulOrgs.isEmpty() && org == null) {
            this.getView()
                    .showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }
        String formId = this.getModel().getDataEntityType().getName();
        // 组织集合
        List<Long> orgIds = getOrgIds();
        // Appends to the event's existing filters instead of replacing them, and only when the
        // isolation helper returns a filter.
        QFilter filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, orgIds);
        if (filter != null) {
            e.getQfilters().add(filter);
        }
    }

    /**
     * 自定义货位选择
     *
     * @param e 输入事件
     */
    private void handleCustomLocationF7Select(BeforeFilterF7SelectEvent e) {
        //根据仓库带出货位信息
        DynamicObjectCollection whs = (DynamicObjectCollection) this.getModel().getValue("warehouse");
        List<Long> whsIds = new ArrayList<>();
        if (whs != null && whs.size() > 0) {
            for (int i = 0; i < whs.size(); i++) {
                DynamicObject wh = whs.get(i);
                Object whid = wh.get("fbasedataid_id");
                whsIds.add(Long.parseLong(whid.toString()));
            }
            // Loads the chosen warehouses with only their location data; every location row of
            // their entryentity is gathered, and a location shared by two warehouses just appears
            // twice in the "in" list.
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_warehouse", "location", new QFilter[]{new QFilter("id", "in", whsIds)});
            List<Long> locationids = new ArrayList<>();
            for (int i = 0; i < load.length; i++) {
                DynamicObject warehouse = load[i];
                DynamicObjectCollection locations = (DynamicObjectCollection) warehouse.get("entryentity");
                if (locations != null && locations.size() > 0) {
                    for (int j = 0; j < locations.size(); j++) {
                        DynamicObject location = (DynamicObject) locations.get(j).get("location");
                        long locationid = Long.parseLong(location.getPkValue().toString());
                        locationids.add(locationid);
                    }
                }
            }
            // Replaces every filter on the event with the location id list, so only locations of
            // the chosen warehouses can be picked.
            e.setQfilters(Collections.singletonList(new QFilter("id", "in", locationids)));
        } else {
            //未选择仓库时，只显示已审核的货位
            e.setQfilters(Collections.singletonList(new QFilter("status", "=", "C")));
        }
    }

    /**
     * 自定义物料选择
     *
     * @param org       库存组织
     * @param mulOrgs   组织集合
     * @param e         输入事件
     */
    private void handleCustomMaterialF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
                                              BeforeFilterF7SelectEvent e) {
        // Same org precondition as the warehouse picker; without an org nothing is filtered.
        if (mulOrgs.isEmpty() && org == null) {
            this.getView()
                    .showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }
        List<Long> orgIds = getOrgIds();
        QFilter materialSelectFilter = this.getMaterialSelectFilter(orgIds);
        // Unlike the warehouse grid picker, this replaces all existing filters with the material
        // filter alone.
        e.setQfilters(Collections.singletonList(materialSelectFilter));
    }

    /**
     * 获取物料过滤条件
     *
     * @param orgIds 组织id集合
     * @return 物料过滤条件
     */
    private QFilter getMaterialSelectFilter(List<Long> orgIds) {
        // Shared by the bill field and the grid picker so both offer materials under the same org
        // scope.
        return BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIds, true);
    }

    /**
     * 多组织字段值改变事件：移除了原有组织时清空仓库和物料
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void handleMulOrgChangeEvent(Object newValue, Object oldValue) {
        // Clears warehouse and material when an organization was removed from mulorg, or when
        // mulorg had no rows before; adding orgs alone keeps them.
        DynamicObjectCollection newMulOrgs = (DynamicObjectCollection) newValue;
        DynamicObjectCollection oldMulOrgs = (DynamicObjectCollection) oldValue;
        if (!oldMulOrgs.isEmpty()) {
            Set<Long> oldOrgIds = new HashSet<>(16);
            Set<Long> newOrgIds = new HashSet<>(16);
            newMulOrgs.forEach(newMulorg -> newOrgIds.add(newMulorg.getLong("fbasedataid_id")));
            oldMulOrgs.forEach(oldMulorg -> oldOrgIds.add(oldMulorg.getLong("fbasedataid_id")));
            // Ids in both sets are removed from the old set, so what remains is orgs that were
            // dropped. Example: old {1,2}, new {2,3}: common {2}, old becomes {1}, so warehouse
            // and material are cleared; old {1}, new {1,2} leaves old empty and keeps them.
            Set<Long> collectSet = newOrgIds.stream().filter(oldOrgIds::contains).collect(Collectors.toSet());
            oldOrgIds.removeAll(collectSet);
            if (!oldOrgIds.isEmpty()) {
                this.getModel().setValue("warehouse", null);
                this.getModel().setValue("material", null);
            }
        } else {
            // A first selection into an empty mulorg also clears warehouse and material.
            this.getModel().setValue("warehouse", null);
            this.getModel().setValue("material", null);
        }
    }

    /**
     * 仓库关联的事件
     *
     * @param newValue 新值
     */
    private void handleWarehouseChangeEvent(Object newValue) {
        // Any warehouse change clears location, even when the new warehouses all use locations.
        this.getModel().setValue("location", null);
        if (newValue != null) {
            // A single warehouse without location management disables location; an empty or null
            // selection enables it.
            for (DynamicObject dys : (DynamicObjectCollection) newValue) {
                if (!dys.getDynamicObject("fbasedataid").getBoolean("isopenlocation")) {
                    // 只要有一个仓库是未启用货位就禁用
                    this.getView().setEnable(Boolean.FALSE, "location");
                    return;
                }
            }
        }
        this.getView().setEnable(Boolean.TRUE, "location");
    }

    /**
     * 货位设置不可点
     */
    private void handleLocationView() {
        DynamicObjectCollection warehouse = (DynamicObjectCollection) this.getModel().getValue("warehouse");
        if (warehouse != null) {
            for (DynamicObject dys : warehouse) {
                //判断是否启用货位
                if (!dys.getDynamicObject("fbasedataid").getBoolean("isopenlocation")) {
                    // 只要有一个仓库是未启用货位就禁用
                    this.getView().setEnable(Boolean.FALSE, "location");
                    return;
                }
            }
        }
        this.getView().setEnable(Boolean.TRUE, "location");
    }


    /**
     * 库存组织字段过滤
     *
     * @param showParameter 列表选择参数
     */
    private void handleOrgF7Select(ListShowParameter showParameter) {
        // The permitted org list is looked up by this form's entity name.
        List<Long> hasPermissionOrgs = OrgHelper.getHasPermissionOrg(this.getModel().getDataEntityType().getName());
        QFilter orgFilter = new QFilter("id", "in", hasPermissionOrgs);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(orgFilter));
    }

    /**
     * 仓库字段过滤
     *
     * @param org           库存组织
     * @param mulOrgs       组织集合
     * @param showParameter 列表选择参数
     */
    private void handleWarehouseF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
                                         ListShowParameter showParameter) {
        if (mulOrgs.isEmpty() && org == null) {
            this.getView()
                    .showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }
        String formId = this.getModel().getDataEntityType().getName();
        // 组织集合
        List<Long> orgIds = getOrgIds();
        // Both the isolation and base-data filters are set together, replacing any list filters
        // already on the picker.
        List<QFilter> qFilters = new ArrayList<>(2);
        QFilter customWarehouseF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, orgIds);
        QFilter warehouseUFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgIds, true);
        qFilters.add(customWarehouseF7Filter);
        qFilters.add(warehouseUFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);

    }

    /**
     * 物料字段过滤
     *
     * @param org           库存组织
     * @param mulOrgs       组织集合
     * @param showParameter 列表选择参数
     */
    private void handleMaterialF7Select(DynamicObject org, DynamicObjectCollection mulOrgs,
                                        ListShowParameter showParameter) {
        if (mulOrgs.isEmpty() && org == null) {
            this.getView()
                    .showTipNotification(
                            CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_BIZORG()));
            return;
        }
        // 组织集合
        List<Long> orgIds = getOrgIds();
        QFilter materialSelectFilter = this.getMaterialSelectFilter(orgIds);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(materialSelectFilter));
    }

    /**
     * 货位字段过滤
     *
     * @param model         数据模型
     * @param showParameter 列表选择参数
     */
    private void handleLocationF7Select(IDataModel model, ListShowParameter showParameter) {
        //根据仓库带出货位信息
        DynamicObjectCollection whs = (DynamicObjectCollection) model.getValue("warehouse");
        // Same gathering of location ids as the grid picker, but the result goes into the list
        // filter's single filter slot.
        List<Long> whsIds = new ArrayList<>();
        if (whs != null && whs.size() > 0) {
            for (int i = 0; i < whs.size(); i++) {
                DynamicObject wh = whs.get(i);
                Object whid = wh.get("fbasedataid_id");
                whsIds.add(Long.parseLong(whid.toString()));
            }
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_warehouse", "location", new QFilter[]{new QFilter("id", "in", whsIds)});
            List<Long> locationids = new ArrayList<>();
            for (int i = 0; i < load.length; i++) {
                DynamicObject warehouse = load[i];
                DynamicObjectCollection locations = (DynamicObjectCollection) warehouse.get("entryentity");
                if (locations != null && locations.size() > 0) {
                    for (int j = 0; j < locations.size(); j++) {
                        DynamicObject location = (DynamicObject) locations.get(j).get("location");
                        long locationid = Long.parseLong(location.getPkValue().toString());
                        locationids.add(locationid);
                    }
                }
            }
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", locationids));
        } else {
            //未选择仓库时，只显示已审核的货位
            showParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
        }
    }

    /**
     * 查看相关的盘点单
     */
    private void handleQueryCountBillClickEvent() {
        // Asks for at most one count bill of this scheme, only to learn whether any exist; the
        // data set is closed in finally even if isEmpty throws.
        Object schemeId = this.getModel().getValue("id");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invcountbill",
                "id", new QFilter("schemeid", "=", schemeId).toArray(), null, 1);
        boolean isEmpty;
        try {
            isEmpty = dataSet.isEmpty();
        } finally {
            dataSet.close();
        }
        if (isEmpty) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未找到关联数据。", "InvCountSchemePlugin_3", "scmc-im-formplugin"));
            return;
        }
        // Opens the count bill list in a new main tab, limited to this scheme and to the bill's
        // organizations.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("im_invcountbill");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter filter = new QFilter("schemeid", "=", this.getModel().getValue("id"));
        ListFilterParameter lfp = new ListFilterParameter();
        //业务组织
        List<Long> orgIds = getOrgIds();
        // The same org list decides the list's usable orgs and the warehouse isolation filter, and
        // is passed on as custom parameter "org".
        lsp.setUseOrgIds(orgIds);
        lfp.setFilter(filter);
        String formId = this.getModel().getDataEntityType().getName();
        QFilter wareHoseFilter = WareHouseIsolateHelper.getWareHoseFilter(this.getView().
                getFormShowParameter().getAppId(),
                orgIds, formId);
        if (wareHoseFilter != null) {
            // 保留方案过滤，同时叠加仓库隔离过滤
            lfp.setFilter(filter.and(wareHoseFilter));
        }
        lsp.setListFilterParameter(lfp);
        lsp.setCustomParam("org", orgIds);
        this.getView().showForm(lsp);
    }

    /**
     * 获取单据组织ids
     *
     * @return 组织ids
     */
    private List<Long> getOrgIds() {
        // Returns the organization ids that every picker and lookup here uses.
        DynamicObject invCountSchemeObj = this.getModel().getDataEntity();
        DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
        DynamicObject org = invCountSchemeObj.getDynamicObject("org");

        //需要过滤的库存组织
        List<Long> orgIds = new ArrayList<>(16);
        // mulorg wins whenever it has rows; org counts only when mulorg is empty, and with both
        // empty the list is empty. Example: mulorg {101,102} and org 100 give [101,102].
        if (!mulorgs.isEmpty()) {
            for (DynamicObject mulorg : mulorgs) {
                orgIds.add(mulorg.getLong("fbasedataid_id"));
            }
        } else if (org != null) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 数据备份条件的值改变事件
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void handleBackupconditionChangeEvent(Object newValue, Object oldValue) {
        // An empty backup condition is not allowed: the old value goes back and an error is shown.
        if (newValue == null || "".equals(newValue)) {
            this.getModel().setValue("backupcondition", oldValue);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("数据备份条件不能为空。", "InvCountSchemePlugin_1", "scmc-im-formplugin"));
        }
    }

    /**
     * 分单维度值改变时
     *
     * @param oldValue 旧值
     * @param rowIndex 行
     */
    private void handleDimensionChangeEvent(Object oldValue, int rowIndex) {
        // Same duplicate rule as the sort entry: the first repeated non-blank dimension puts the
        // edited row back to its old value.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("dimensionentity");
        Set<String> rowValueSet = new HashSet<>();
        for (DynamicObject entry : entrys) {
            String dimesionRowValue = entry.getString("dimension");
            if (StringUtils.isEmpty(dimesionRowValue)) {
                continue;
            }
            if (rowValueSet.contains(dimesionRowValue)) {
                this.getModel().setValue("dimension", oldValue, rowIndex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("分单依据不能有重复值。", "InvCountSchemePlugin_2", "scmc-im-formplugin"));
                return;
            }
            rowValueSet.add(dimesionRowValue);
        }
    }

    /**
     * 设置 过滤方案 自定义过滤格式
     */
    private void setCustomFilter() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // With no filter rows the tag is set to null, so a cleared grid does not keep an earlier
        // condition.
        if (filterCondition.getFilterRow().isEmpty()) {
            this.getModel().getDataEntity().set("filterstring_tag", null);
        } else {
            //将filtercondition转化为String类型，存入该字段。
            String filterString = SerializationUtils.toJsonString(filterCondition);
            this.getModel().getDataEntity().set("filterstring_tag", filterString);
        }
    }

    /**
     * 设置filtergridap控件的值
     */
    private void setFilter() {
        //将filterstring的值重新赋值给控件
        String billfilterstr = (String) this.getModel().getDataEntity().get("filterstring_tag");
        // A null or empty string skips restoring. Any other stored value is deserialized as a
        // FilterCondition and pushed back into the grid.
        if (billfilterstr != null && !"".equals(billfilterstr)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billfilterstr,
                    FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 給予默認的實體來過濾
     */
    private void setDefaultCustomFilter() {
        // The grid may not be on the form, hence the null check before setting its entity.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        // 判斷控件是否存在
        if (null != filterGrid) {
            filterGrid.setEntityNumber(InvAccConst.getBalTb());
        }
    }

    /**
     * Fills the split-dimension combo from the dimension map with quantities left out, skipping
     * the business date; each item takes its label from the map value and its value from the key,
     * in map order.
     */
    private void fillDimensionField() {
        Map<String, LocaleString> dymaccModelDimensionMapExcludeqty = InvCountSchemeConst.getDymaccModelDimensionMapExcludeQty();
        ComboEdit control = this.getControl("dimension");
        List<ComboItem> comboItems = new ArrayList<>(dymaccModelDimensionMapExcludeqty.size());
        for (Map.Entry<String, LocaleString> entry : dymaccModelDimensionMapExcludeqty.entrySet()) {
            // 过滤掉日期
            if ("biztime".equals(entry.getKey())) {
                continue;
            }
            comboItems.add(new ComboItem(entry.getValue(), entry.getKey()));
        }
        control.setComboItems(comboItems);
    }

    /**
     * 设置排序规则下拉选项：过滤掉日期、组织以及类型、弹性域维度
     */
    private void fillSortField() {
        // The real balance entity metadata decides which dimensions can be sorted on.
        MainEntityType realBalanceType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
        Map<String, LocaleString> dymaccModelDimensionMapExcludeqty = InvCountSchemeConst.getDymaccModelDimensionMapExcludeQty();
        ComboEdit control = this.getControl("sort");
        List<ComboItem> comboItems = new ArrayList<>(dymaccModelDimensionMapExcludeqty.size());
        for (Map.Entry<String, LocaleString> entry : dymaccModelDimensionMapExcludeqty.entrySet()) {
            String key = entry.getKey();
            // lotnumber is always offered, without the property check that the other keys go
            // through.
            if ("lotnumber".equals(key)) {
                comboItems.add(new ComboItem(entry.getValue(), key));
                continue;
            }
            if ("biztime".equals(key) || "org".equals(key)) {
                continue;
            }
            // Any other key is offered only if the real balance entity has that property and it is
            // not an item class type, item class or flex property; a key the entity lacks is
            // dropped.
            IDataEntityProperty prop = realBalanceType.findProperty(key);
            if (prop != null && !(prop instanceof ItemClassTypeProp)
                    && !(prop instanceof ItemClassProp) && !(prop instanceof FlexProp)) {
                comboItems.add(new ComboItem(entry.getValue(), key));
            }
        }
        control.setComboItems(comboItems);
    }

    /**
     * 导入数据校验：校验仓库，物料，库存组织是否在当前组织分配了权限
     *
     * @param sourceData 导入的原始数据
     */
    private void checkBaseData(Map<String, Object> sourceData) {
        //导入选中组织的数据
        List<String> orgNumList = new ArrayList<>(16);
        List<String> wareHouseNumList = new ArrayList<>(16);
        List<String> materialNumList = new ArrayList<>(16);
        orgNumList.addAll(getDataNumList(sourceData, "mulorg"));
        wareHouseNumList.addAll(getDataNumList(sourceData, "warehouse"));
        materialNumList.addAll(getDataNumList(sourceData, "material"));
        if (orgNumList.isEmpty()) {
            return;
        }
        //过滤有权限的组织
        List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg("im_invcountscheme");
        // Loads id and number for every imported org number; numbers with no bos_org row do not
        // reach orgIdMap, so only orgs that exist but lack permission are reported below.
        DataSet orgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number",
                new QFilter("number", "in", orgNumList).toArray(), null, -1);
        Map<Long, String> orgIdMap = new HashMap<>(16);
        for (Row row : orgSet) {
            Long orgId = row.getLong("id");
            String orgNum = row.getString("number");
            orgIdMap.put(orgId, orgNum);
        }
        orgSet.close();
        Set<Long> newOrgIdSet = new HashSet<>(orgIdMap.keySet());
        // What remains after removing permitted ids is the set of forbidden orgs.
        newOrgIdSet.removeAll(hasPermissionOrg);
        if (!newOrgIdSet.isEmpty()) {
            StringBuilder orgNumStr = new StringBuilder();
            newOrgIdSet.forEach(orgId -> orgNumStr.append(orgIdMap.get(orgId)).append(","));
            // Cuts the trailing comma, so "A,B," becomes "A,B" in the message.
            String orgNumSubStr = orgNumStr.substring(0, orgNumStr.lastIndexOf(","));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("库存组织“%s”不存在，或者没有权限。",
                            "InvCountSchemePlugin_4", "scmc-im-formplugin"), orgNumSubStr));
        }
        //校验仓库
        StringBuilder errMsg = new StringBuilder();
        List<Long> orgIdList = new ArrayList<>(orgIdMap.keySet());
        // Warehouses must match an imported number and pass the isolation and base-data filters
        // for the imported orgs, so a number that exists but is out of scope counts as missing.
        QFilter warehouseFilter = new QFilter("number", "in", wareHouseNumList);
        //业务属性+权限隔离
        QFilter customWarehouseF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(
                "im_invcountscheme", new ArrayList<>(orgIdList));
        if (customWarehouseF7Filter != null) {
            warehouseFilter.and(customWarehouseF7Filter);
        }
        // 权限
        QFilter warehouseUFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse",
                orgIdList, true);
        if (warehouseUFilter != null) {
            warehouseFilter.and(warehouseUFilter);
        }
        DataSet wareHouseSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse",
                "id,number", warehouseFilter.toArray(), null, -1);
        Map<String, Long> warehouseMap = new HashMap<>(16);
        for (Row row : wareHouseSet) {
            Long warehouseId = row.getLong("id");
            String warehouseNum = row.getString("number");
            warehouseMap.put(warehouseNum, warehouseId);
        }
        wareHouseSet.close();
        List<String> noPermissionWareList = new ArrayList<>(wareHouseNumList);
        // Requested numbers minus found numbers gives the failures; the lists are printed with
        // List formatting, such as "[WH01]".
        noPermissionWareList.removeAll(warehouseMap.keySet());
        if (!noPermissionWareList.isEmpty()) {
            errMsg.append(String.format(ResManager.loadKDString("导入失败，仓库“%1$s”，在库存组织“%2$s”下没有分配，或者没有数据权限。",
                    "InvCountSchemePlugin_5", "scmc-im-formplugin"), noPermissionWareList, orgNumList));
        }
        //校验物料
        QFilter materialFilter = new QFilter("number", "in", materialNumList);
        QFilter materialUFilter = BaseDataServiceHelper
                .getBaseDataFilter("bd_material", orgIdList, true);
        if (materialUFilter != null) {
            materialFilter.and(materialUFilter);
        }
        DataSet materialSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                "id,number", materialFilter.toArray(), null, -1);
        Map<String, Long> materialMap = new HashMap<>(16);
        for (Row row : materialSet) {
            Long materialId = row.getLong("id");
            String materialNum = row.getString("number");
            materialMap.put(materialNum, materialId);
        }
        materialSet.close();
        List<String> noPermissionMatList = new ArrayList<>(materialNumList);
        noPermissionMatList.removeAll(materialMap.keySet());
        if (!noPermissionMatList.isEmpty()) {
            errMsg.append(String.format(ResManager.loadKDString("导入失败，物料“%1$s”，在库存组织“%2$s”下没有分配，或者没有数据权限。",
                    "InvCountSchemePlugin_6", "scmc-im-formplugin"), noPermissionMatList, orgNumList));
        }
        // Warehouse and material errors are collected first and thrown together, so one import row
        // reports both problems.
        if (StringUtils.isNotBlank(errMsg)) {
            throw new KDBizException(errMsg.toString());
        }
        // Reached only when every number was found, so each number maps to an id in the maps
        // passed on.
        updateBaseData(sourceData, warehouseMap, materialMap);
    }

    /**
     * 更新仓库，物料的id
     *
     * @param sourceData   原始数据
     * @param warehouseMap 最终的仓库map
     * @param materialMap  最终的物料map
     */
    private void updateBaseData(Map<String, Object> sourceData, Map<String, Long> warehouseMap
            , Map<String, Long> materialMap) {
        // The branch runs unless importprop is present and maps to null; a missing importprop
        // defaults to "number".
        Map<String, Object> imptWarehouseMap = (Map<String, Object>) sourceData.get("warehouse");
        if (imptWarehouseMap != null && imptWarehouseMap.getOrDefault("importprop", "number") != null) {
            //仓库
            String imptWarehouse
                    = (String) imptWarehouseMap.get("number");
            // Example: "W1,W2" with ids 11 and 12 gives [11, 12], and stripping the brackets
            // stores "11, 12" under "id".
            String[] splitWarehouseNums = imptWarehouse.split(",");
            List<Long> warehouseIds = new ArrayList<>(16);
            for (String splitWarehouseNum : splitWarehouseNums) {
                Long warehouseId = warehouseMap.get(splitWarehouseNum);
                warehouseIds.add(warehouseId);
            }
            String wareHouseIdStr = warehouseIds.toString().replace("[", "")
                    .replace("]", "");
            imptWarehouseMap.put("id", wareHouseIdStr);
        }
        // Materials are resolved exactly like warehouses, into the "id" key of the material map.
        Map<String, Object> imptMaterialMap = (Map<String, Object>) sourceData.get("material");
        if (imptMaterialMap != null && imptMaterialMap.getOrDefault("importprop", "number") != null) {
            //物料
            String imptMaterial
                    = (String) imptMaterialMap.get("number");
            String[] splitMaterialNums = imptMaterial.split(",");
            List<Long> materialIds = new ArrayList<>(16);
            for (String splitMaterialNum : splitMaterialNums) {
                Long materialId = materialMap.get(splitMaterialNum);
                materialIds.add(materialId);
            }
            String materialIdStr = materialIds.toString().replace("[", "")
                    .replace("]", "");
            imptMaterialMap.put("id", materialIdStr);
        }
    }

    /**
     * 获取导入数据中字段的编码列表
     *
     * @param sourceData 原始数据
     * @param fieldKey   字段的名称
     * @return 获取数据的num
     */
    private List<String> getDataNumList(Map<String, Object> sourceData, String fieldKey) {
        List<String> dataNumList = new ArrayList<>(16);
        // Each field's import data is a map whose "number" holds comma-joined codes.
        Map<String, Object> dataMap = (Map<String, Object>) sourceData.get(fieldKey);
        if (dataMap != null && dataMap.getOrDefault("importprop", "number") != null) {
            String mulOrgNum
                    = (String) dataMap.get("number");
            // Splits on commas without trimming, so "ORG1,ORG2" gives [ORG1, ORG2] but "ORG1,
            // ORG2" keeps a leading space on the second code.
            String[] splitOrgNums = mulOrgNum.split(",");
            dataNumList.addAll(Arrays.asList(splitOrgNums));
        }
        return dataNumList;
    }

    private void setEnableSnCount() {
        // Shows countsn only when the stored backup condition is "invacc".
        this.getView().setVisible("invacc".equals(this.getModel().getValue("backupcondition")),
                "countsn");
    }
}
