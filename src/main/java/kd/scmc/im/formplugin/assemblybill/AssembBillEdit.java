/*
 * Form logic for an assembly bill whose parent rows ("billentry") each own component sub-rows
 * ("afterentity"), where sub-row fields carry the parent's key plus the suffix "1". Property
 * changes are dispatched by field name so that a component's qty1 always follows the parent qty
 * times its usagerate, and an edited qty1 back-computes the rate. Picking a BOM expands its valid
 * components into sub-rows. If a BOM was already set, the old key is first held in the page cache
 * while a confirm box decides between expanding and restoring. Lot numbers come from a remote rule
 * service, and the base currency is derived from the org when a bill is created or imported.
 */
package kd.scmc.im.formplugin.assemblybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.assembbom.AssembBOMHelper;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 组装拆卸单
 *
 */
public class AssembBillEdit extends ImTransformBillEditPlugin implements RowClickEventListener {
    /**
     * Callback id shared by the BOM confirm box and confirmCallBack, so the user's answer is
     * routed back to the BOM branch.
     */
    public static final String BOM_CHANGE_CALLBACK = "bomchangeCallback";

    /**
     * Row clicks on both grids go to the same entryRowClick handler. The F7 hook is only attached
     * when the BOM field is on the layout.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("scmcgenlotnum");
        // 组装后分录添加行点击事件监听
        EntryGrid grid = (EntryGrid) getControl("billentry");
        grid.addRowClickListener(this);

        // 分录工具栏按钮点击监听
        this.addItemClickListeners("advcontoolbarap1");

        EntryGrid afterGrid = (EntryGrid) getControl("afterentity");
        afterGrid.addRowClickListener(this);

        BasedataEdit bom = (BasedataEdit) this.getView().getControl("bomnumber");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Enable and disable states are view-only and are lost on every load, so they are applied
     * again after each bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 保管者类型为“bos_org”的行，保管者不可编辑
        this.setAfterMaterialEntryKeeperEnable();
        // 默认让没有开启库位管理的仓库的库位不可编辑
        this.setBeforeMaterialEntryLocationEnable();
    }

    /**
     * A click on either grid can change which component rows are shown, so location editability is
     * recomputed on every click.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 默认让没有开启库位管理的仓库的库位不可编辑
        setBeforeMaterialEntryLocationEnable();
    }

    /**
     * Walks the component rows the model currently returns. Locations are only ever disabled here,
     * never re-enabled. Each row's material is then passed with its master material to
     * setSubEntryByMaterial.
     */
    private void setBeforeMaterialEntryLocationEnable() {
        IDataModel model = getModel();
        DynamicObjectCollection collections = model.getEntryEntity("afterentity");
        if (collections == null || collections.size() == 0) {
            return;
        }
        for (int i = 0; i < collections.size(); i++) {
            DynamicObject single = collections.get(i);
            DynamicObject warehouse = single.getDynamicObject("warehouse1");
            // A row with no warehouse keeps whatever location state it already had.
            if (warehouse != null && !warehouse.getBoolean("isopenlocation")) {
                getView().setEnable(Boolean.FALSE, i, new String[] {"location1"});
            }

            DynamicObject material = single.getDynamicObject("material1");
            DynamicObject masterMaterial = null;
            if (material != null) {
                // When material1 is empty, masterMaterial stays null and both are passed on as
                // null.
                masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
            }
            setSubEntryByMaterial(material, masterMaterial, i);
        }
    }

    /**
     * 组装后分录中保管者类型为“bos_org”的行，保管者不可编辑
     */
    private void setAfterMaterialEntryKeeperEnable() {
        IDataModel model = getModel();
        DynamicObjectCollection collections = model.getEntryEntity("billentry");
        if (collections == null || collections.size() == 0) {
            return;
        }
        for (int i = 0; i < collections.size(); i++) {
            DynamicObject single = collections.get(i);
            String keeperType = single.getString("keepertype");
            if (keeperType != null && "bos_org".equals(keeperType)) {
                getView().setEnable(Boolean.FALSE, i, new String[] {"keeper"});
            }
        }
    }

    /**
     * Only the lot button is handled here. Clicks on the entry toolbar reach only the inherited
     * handler.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "scmcgenlotnum":
                getLotCode();
                break;
            default:
                break;
        }
    }

    /**
     * 生成批号
     */
    private void getLotCode() {
        IDataModel model = this.getView().getModel();
        Map<String, String> param = new HashMap<>(16);
        param.put("entryfield", "billentry");
        param.put("material", "material");
        param.put("lotmap", "lotnumber");
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");

        // 判断是否存在启用批号管理，但是批号为空且未输入的记录
        boolean flag = false;
        // The service is only called when at least one row both enables lots and still lacks a lot
        // number. A null bill entity also skips the call.
        if (null != dataEntity) {
            for (DynamicObject row : entryEntity) {
                String lotnum = row.getString("lotnumber");
                // Only rows whose material enables lots and whose lot number is null or blank
                // count. If none exist, the lot service is not called.
                if (row.getBoolean("material.enablelot") && (lotnum == null || StringUtils.isEmpty(lotnum.trim()))) {
                    flag = true;
                    break;
                }
            }
        }
        if (!flag) {
            return;
        }

        // The result maps a 1-based row sequence to either a lot number or an error text prefixed
        // "ERROR". For example, {2:"A", 3:"ERRORx"} writes "A" to row index 1 and collects "x" as
        // an error.
        Map<Integer, String> map = (Map)DispatchServiceHelper.invokeBizService("bd","sbd",
                "LotCodeRuleService","getLotCode", new Object[] { dataEntity, entryEntity, param });
        String lotKey = "lotnumber";
        StringBuilder sb = new StringBuilder();
        // Lots are written inside beginInit/endInit so no change events fire. Only the rows that
        // were actually written are then refreshed one by one.
        this.getView().getModel().beginInit();
        List<Integer> index = new ArrayList<>();
        Set<Map.Entry<Integer, String>> entrySet = map.entrySet();
        for (Map.Entry<Integer, String> entry : entrySet) {
            Integer seq = entry.getKey();
            String msg = entry.getValue();
            if (msg.startsWith("ERROR")) {
                sb.append(msg.substring("ERROR".length())).append("\n");
            } else {
                this.getView().getModel().setValue(lotKey, msg, seq - 1);
                index.add(seq - 1);
            }
        }
        this.getView().getModel().endInit();
        index.forEach(p -> {
            getView().updateView(lotKey, p);
        });
        // All service errors are gathered and shown in a single message, while successful rows
        // keep their lots.
        if (sb.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("生成批号异常", "AssembBillEdit_0", "scmc-im-formplugin"), sb.toString(),
                    MessageTypes.Commit);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCurrency();
    }

    /**
     * 根据组织设置本位币
     */
    private void setCurrency() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null) {
            getModel().setValue("currency", null);
            return;
        }
        Long orgId = (Long)org.getPkValue();
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (map == null) {
            getModel().setValue("currency", null);
            return;
        }
        getModel().setValue("currency", map.get("baseCurrencyID"));
    }

    /**
     * Only the BOM field gets extra handling. The inherited F7 logic must run after the
     * case-specific filter is added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        IDataModel model = this.getModel();
        switch (name) {
            case "bomnumber":
                beoforeBOMNumberSelect(e);
                break;
            default:
                break;
        }
        // super.beforeF7Select(e) 子类需最后执行
        super.beforeF7Select(e);
    }

    /**
     * Works on the current parent row. The F7 list is cancelled with a tip if material or unit is
     * empty, since expansion later converts between the parent's base unit and unit.
     */
    private void beoforeBOMNumberSelect(BeforeF7SelectEvent e) {
        int parentindex = getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject materialInv = (DynamicObject)getModel().getValue("material", parentindex);
        if (materialInv == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“物料编码”。", "IM-W-382268", "scmc-im-formplugin"));
            e.setCancel(true);
            return;
        }

        DynamicObject unit = (DynamicObject)getModel().getValue("unit", parentindex);
        if (unit == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“计量单位”为空，BOM无法正确展开，请先选择“计量单位”。",
                    "IM-W-604785", "scmc-im-formplugin"));
            e.setCancel(true);
            return;
        }

        // The filter prefers the row's stored master material and otherwise falls back to the
        // master id read through the inventory material.
        DynamicObject material = (DynamicObject)getModel().getValue("materialmasterid", parentindex);
        Long materialId;
        if (material == null) {
            materialId = materialInv.getLong("masterid.id");
        } else {
            materialId = (Long)material.getPkValue();
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    /**
     * The thread-local flag only suppresses handling when it is explicitly false. A null flag lets
     * every change through, including the inherited handler.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 页面触发事件
        Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "qty":
                qtyPropetyChange(e);
                break;
            case "qtyunit2nd":
                qtyUnit2PropetyChange(e);
                break;
            case "usagerate":
            // A new component material recomputes qty1 from that row's existing usagerate.
            case "material1":
                useageratePropertyChange(e);
                break;
            case "material":
                materialPropertyChange(e);
                break;
            case "invtype":
            case "invstatus":
            case "owner":
            case "keeper":
                // Only the first change in the set is used, and its row index selects the parent
                // whose components receive the value.
                setAllSubEntryValueAsParent(propName, e.getChangeSet()[0].getRowIndex());
                break;
            case "qty1":
                beforeQtyPropertyChange(e);
                break;
            case "qtyunit2nd1":
                beforeQtyUnit2PropertyChange(e);
                break;
            case "warehouse1":
                beforeWarehousePropertyChange(e);
                break;
            case "bomnumber":
                beforeBOMPropertyChange(e);
            default:
                break;
        }
    }

    /**
     * 将父分录字段的值同步到其所有子分录的对应字段
     *
     * @param propName 属性参数
     * @param index 序号
     */
    private void setAllSubEntryValueAsParent(String propName, int index) {
        IDataModel model = getModel();
        model.beginInit();
        DynamicObject row = model.getEntryRowEntity("billentry", index);
        DynamicObjectCollection entries = row.getDynamicObjectCollection("afterentity");
        String subKey = propName + "1";
        Object value = row.get(propName);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set(subKey, value);
        }
        model.endInit();
        int entryRowCount = this.getModel().getEntryRowCount("afterentity");
        for (int i = 0; i < entryRowCount; i++) {
            getView().updateView(subKey, i);
        }
    }

    /**
     * 编辑BOM数据变更监听
     *
     * @param e
     */
    private void beforeBOMPropertyChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldValue = null;
        if ((oldValue = (DynamicObject)changeSet[0].getOldValue()) == null) {
            expandbom();
            return;
        }
        this.getView().getPageCache().put("bomnumber", String.valueOf(oldValue.getPkValue()));
        this.getView()
            .showConfirm(
                ResManager.loadKDString("切换“BOM编码”将清空对应子项物料，确认切换？", "IM-C-742224", "scmc-im-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(AssembBillEdit.BOM_CHANGE_CALLBACK, this));
    }

    /**
     * 编辑组装前实体仓库字段变更监听
     *
     * @param e 变更参数
     */
    private void beforeWarehousePropertyChange(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        DynamicObject newWarehouse = (DynamicObject)data.getNewValue();
        // 开启了库位管理的库位才允许输入
        if (newWarehouse != null && newWarehouse.getBoolean("isopenlocation")) {
            getView().setEnable(Boolean.TRUE, data.getRowIndex(), new String[] {"location1"});
        } else {
            getView().setEnable(Boolean.FALSE, data.getRowIndex(), new String[] {"location1"});
        }
        setValue("location1", null, data.getRowIndex(), false);

    }

    /**
     * Back-computes usagerate as qty1 divided by the parent qty, to 10 places with half-up
     * rounding. For example, qty1 5 over qty 2 gives 2.5000000000, while a null or zero parent qty
     * gives 0.
     */
    private void beforeQtyPropertyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData data = e.getChangeSet()[0];
        BigDecimal beforeMaterialQty = (BigDecimal)data.getNewValue();
        // 获取父分录的行index
        int parentRowIndex = data.getParentRowIndex();
        // 获取组装后的数量
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        BigDecimal useageRate = null;
        if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
            useageRate = beforeMaterialQty.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
        } else {
            useageRate = BigDecimal.ZERO;
        }

        int rowIndex = data.getRowIndex();
        // The rate is written inside beginInit so the usagerate handler does not run and write
        // qty1 back over the value just entered.
        model.beginInit();
        model.setValue("usagerate", useageRate, rowIndex, parentRowIndex);
        model.endInit();
        this.getView().updateView("usagerate", rowIndex, parentRowIndex);
    }

    /**
     * The rate is recomputed from the row's current qty1, not from the second-unit value that
     * changed. It is written through the inherited setValue instead of beginInit.
     */
    private void beforeQtyUnit2PropertyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData data = e.getChangeSet()[0];
        BigDecimal beforeMaterialQty = data.getDataEntity().getBigDecimal("qty1");
        // 获取父分录的行index
        int parentRowIndex = data.getParentRowIndex();
        // 获取组装后的数量
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        BigDecimal useageRate = null;
        if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
            useageRate = beforeMaterialQty.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
        } else {
            useageRate = BigDecimal.ZERO;
        }

        int rowIndex = data.getRowIndex();
        setValue("usagerate", useageRate, rowIndex, false);
    }

    /**
     * Replacing an existing material silently clears the BOM and refreshes its number and version.
     * The component rows are deleted even on a first selection.
     */
    private void materialPropertyChange(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        Object oldValue = data.getOldValue();
        int rowIndex = data.getRowIndex();
        if (oldValue != null) {
            getModel().beginInit();
            getModel().setValue("bomnumber", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("bomnumber", rowIndex);
            this.getView().updateView("bomversion", rowIndex);
        }
        getModel().deleteEntryData("afterentity");
    }

    /**
     * 组装后数量变更时，重算所有子分录的组装前数量
     *
     * @param e 变更事件
     */
    private void qtyPropetyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal qty = (BigDecimal)changeData.getNewValue(); // 组装后数量
        // 获取组装后分录的行索引
        int parentRowIndex = changeData.getRowIndex();
        // 获取子分录集合
        DynamicObjectCollection subEntrys =
            (DynamicObjectCollection)model.getValue("afterentity", parentRowIndex);
        int size = subEntrys.size();
        for (int i = 0; i < size; i++) {
            // 设置组装前数量
            setBeforeAssembQty(i, qty, parentRowIndex);
        }
    }

    /**
     * Uses the row's stored qty, and takes the component count from the model's current
     * afterentity rows rather than the changed row's own collection.
     */
    private void qtyUnit2PropetyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal qty = changeData.getDataEntity().getBigDecimal("qty");
        int size = model.getEntryEntity("afterentity").size();
        for (int i = 0; i < size; i++) {
            // 设置组装前数量
            setBeforeAssembQty(i, qty, changeData.getRowIndex());
        }
    }

    /**
     * 用量比例或子项物料变更时，重算该子分录的组装前数量
     * @param e 变更事件
     */
    private void useageratePropertyChange(PropertyChangedArgs e) {
        // Both parent index and row index come from the change, so only the one edited component
        // is recalculated.
        ChangeData changeData = e.getChangeSet()[0];
        int parentRowIndex = changeData.getParentRowIndex();
        // 获取组装后的数量
        BigDecimal qty = (BigDecimal)getModel().getValue("qty", parentRowIndex);
        int rowIndex = changeData.getRowIndex();
        // 根据用量比例设置组装前数量
        setBeforeAssembQty(rowIndex, qty, parentRowIndex);
    }

    /**
     * Adding component rows or running the component inventory query is cancelled until the
     * current parent row has a material.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = FormUtils.getOpKey(args);
        switch (key) {
            case "newafterentry":
            case "after_scmcinvquery":
                IDataModel model = getModel();
                int parentindex = model.getEntryCurrentRowIndex("billentry");
                Object material = model.getValue("material", parentindex);
                if (material == null) {
                    args.setCancel(true);
                    getView().showTipNotification(
                        ResManager.loadKDString("请选择组装后的物料。", "AssembBillEdit_2", "scmc-im-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 当新增子分录行成功时，给默认的组装前数量赋值，需要乘以用量比例
     *
     * @param e 参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        switch (name) {
            case "afterentity":
                afterentryAddRow(e);
                break;
            default:
                break;
        }
    }

    /**
     * 新增子分录行后，计算组装前数量并从父分录带出库存类型、状态、货主和保管者
     *
     * @param e 参数模型
     */
    private void afterentryAddRow(AfterAddRowEventArgs e) {
        IDataModel model = getModel();
        int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            setBeforeAssembQty(rowIndex, qty, parentRowIndex);
            setSubEntryValueFromParent(rowIndex, parentRowIndex, "invtype", "invstatus", "ownertype", "owner",
                "keepertype", "keeper");
        }
    }

    /**
     * 组装前数量 = 组装后数量 * 用量比例
     *
     * @param rowIndex 子分录的行索引
     * @param qty 组装后数量
     * @param parentRowIndex 组装后分录的行索引
     */
    private BigDecimal setBeforeAssembQty(int rowIndex, BigDecimal qty, int parentRowIndex) {
        IDataModel model = getModel();
        BigDecimal useageRate = (BigDecimal)model.getValue("usagerate", rowIndex, parentRowIndex);
        BigDecimal beforeAssembQty = qty.multiply(useageRate);
        showQtyErrorTip(beforeAssembQty);
        model.setValue("qty1", beforeAssembQty, rowIndex, parentRowIndex);
        return beforeAssembQty;
    }

    public static void showQtyErrorTip(BigDecimal qtyAmount) {
        CommonUtils.showQtyErrorTip(qtyAmount);
    }

    /**
     * 给实体行的字段赋值为分录主体字段的值
     *
     * @param rowIndex 行索引
     * @param parentIndex 父分录的行索引
     * @param parentKey 可变的数据key值
     */
    private void setSubEntryValueFromParent(int rowIndex, int parentIndex, String... parentKey) {
        IDataModel model = getModel();
        for (String key : parentKey) {
            String subkey = key + "1";
            Object value = model.getValue(key, parentIndex);
            setValue(subkey, value, rowIndex, true);
        }
    }

    /**
     * Imported bills do not pass through afterCreateNewData, so the currency is derived again here
     * from the imported org.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        setCurrency();
    }

    /**
     * Yes expands the new BOM, and any other answer restores the cached one. The cache entry is
     * removed in both cases, and other callback ids are passed to the inherited handler.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case AssembBillEdit.BOM_CHANGE_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    expandbom();
                } else {
                    recoverBom();
                }
                this.getView().getPageCache().remove("bomnumber");
                break;
            default:
                super.confirmCallBack(e);
                break;
        }
    }

    /**
     * 展开BOM生成组装前分录
     */
    private void expandbom() {
        IDataModel model = getModel();

        int cur = model.getEntryCurrentRowIndex("billentry");
        // An index of -1 means there is no current parent row, so nothing is changed.
        if (cur == -1) {
            return;
        }
        // Components are cleared before the BOM is checked, so clearing the BOM also empties the
        // component rows.
        model.deleteEntryData("afterentity");
        DynamicObject bom = (DynamicObject)model.getValue("bomnumber", cur);
        if (bom == null) {
            return;
        }
        Long bomPk = (Long)bom.getPkValue();
        // The selected BOM is reloaded in full by primary key so that its component entries are
        // available.
        bom = BusinessDataServiceHelper.loadSingleFromCache(bomPk, "im_assembbom");
        // 组装后的物料主表
        DynamicObject material = (DynamicObject)model.getValue("materialmasterid", cur);

        // 组装后的基本单位
        DynamicObject srcUnit = (DynamicObject)model.getValue("baseunit", cur);
        // 目标单位，计量单位
        DynamicObject desUnit = (DynamicObject)model.getValue("unit", cur);
        // The parent's conversion runs from its base unit to its chosen unit and is later used to
        // scale each component's rate.
        DynamicObject parentMuConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(),
            (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
        DynamicObject bomMaterial = bom.getDynamicObject("material");
        String bomMaterialName = bomMaterial.getString("name");
        String bomMaterialNumber = bomMaterial.getString("number");
        Date bizTime = (Date)model.getValue("biztime");
        DynamicObject org = (DynamicObject)model.getValue("org");
        Long orgId = (Long)org.getPkValue();
        // 获取BOM分录的数据集合
        DynamicObjectCollection entryCfgList = bom.getDynamicObjectCollection("entry");
        if (entryCfgList.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("BOM“{0}”展开失败，请检查是否存在有效的组件信息。",
                "IM-E-164688", "scmc-im-formplugin", bom.getString("number")));
            return;
        }
        // 获取组装BOM在业务日期当天可用的分录行
        Map<Long, BigDecimal> material2UserateMap = new HashMap<>(); // 物料主表的ID，用量比例
        // The helper keeps only entries valid on the business date and fills the map from master
        // material id to BOM usage rate. Any empty result stops expansion with a tip.
        List<DynamicObject> validCfgList =
            AssembBOMHelper.getValidBomEntryByBizTime(entryCfgList, bizTime, material2UserateMap);
        if (validCfgList.isEmpty() || material2UserateMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("BOM“{0}”展开失败，请检查是否存在有效的组件信息。",
                "IM-E-164688", "scmc-im-formplugin", bom.getString("number")));
            return;
        }
        // Inventory records are looked up for the org and the collected master ids. If none are
        // found, expansion stops with the same tip.
        DynamicObjectCollection materialInvList =
            AssembBOMHelper.getMaterialInvInfoByOrgAndMasterIds(material2UserateMap.keySet(), orgId);
        if (materialInvList.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("BOM“{0}”展开失败，请检查是否存在有效的组件信息。",
                "IM-E-164688", "scmc-im-formplugin", bom.getString("number")));
            return;
        }
        // 物料主表ID与展开信息的对应关系
        Map<Long, ExpandBOMInfoVO> materialId2ExpandBOMInfoMap = new HashMap<>(materialInvList.size());
        // Builds one expansion record per master id, holding the inventory material id, its
        // inventory unit and the BOM rate for that master.
        for (DynamicObject materialInv : materialInvList) {
            Long masterId = materialInv.getLong("masterid");
            Long materialInvId = materialInv.getLong("id");
            Long inventoryunitId = materialInv.getLong("inventoryunit");
            ExpandBOMInfoVO expandBOMInfoVO = new ExpandBOMInfoVO();
            expandBOMInfoVO.setMaterialInvId(materialInvId);
            expandBOMInfoVO.setSubInvUnitId(inventoryunitId);
            expandBOMInfoVO.setBomUseageRate(material2UserateMap.get(masterId));
            materialId2ExpandBOMInfoMap.put(materialInv.getLong("masterid"), expandBOMInfoVO);
        }
        // Components are built from the valid BOM entries, not from the inventory list, so a
        // component with no inventory record is reported rather than silently skipped.
        generateBomEntry(validCfgList, materialId2ExpandBOMInfoMap, parentMuConv, bomMaterialName, bomMaterialNumber);
    }

    /**
     * 生成组装前的分录
     *
     * @param validCfgList 有效的BOM分录配置
     * @param materialId2ExpandBOMInfoMap 物料主表ID和展开信息对应集合
     * @param parentMuConv 父项物料的单位换算关系
     * @param bomMaterialName bom物料的名称
     * @param bomMaterialNumber bom物料的编码
     */
    private void generateBomEntry(List<DynamicObject> validCfgList,
        Map<Long, ExpandBOMInfoVO> materialId2ExpandBOMInfoMap, DynamicObject parentMuConv, String bomMaterialName,
        String bomMaterialNumber) {
        IDataModel model = getModel();
        int errCount = 0;
        StringBuilder errorMessage = new StringBuilder();
        // Clears the rows again, so this method can run on its own without leaving earlier
        // components behind.
        model.deleteEntryData("afterentity");
        for (int i = 0; i < validCfgList.size(); i++) {
            DynamicObject validCfg = validCfgList.get(i);
            DynamicObject entryMaterial = validCfg.getDynamicObject("entrymaterial"); // 物料基础资料
            Long materialId = (Long)entryMaterial.getPkValue();
            ExpandBOMInfoVO expandBOMInfoVO = materialId2ExpandBOMInfoMap.get(materialId);
            if (expandBOMInfoVO == null) {
                errCount++;
                String compentName = entryMaterial.getString("name");
                String compentNumber = entryMaterial.getString("number");
                errorMessage
                    .append(ResManager.loadKDString("{0}“{1}”展开子项{2}“{3}”失败，没有取到有使用权的物料库存信息。", "IM-E-516440",
                        "scmc-im-formplugin", bomMaterialName, bomMaterialNumber, compentName, compentNumber))
                    .append("\n\r");
            } else {
                // 子项物料库存信息ID
                Long materialInvId = expandBOMInfoVO.getMaterialInvId();
                // 子项基本单位
                Long subBaseUnitId = (Long)entryMaterial.getDynamicObject("baseunit").getPkValue();
                BigDecimal useageRate =
                    getSubUseageRate(expandBOMInfoVO, parentMuConv, materialId, subBaseUnitId);
                // Creating the row runs afterAddRow, which copies the parent fields into it.
                int newRowIndex = getModel().createNewEntryRow("afterentity");
                int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
                getModel().setValue("material1", materialInvId, newRowIndex, parentRowIndex);
                // usagerate is set outside beginInit, so its change handler recomputes qty1 for
                // the new row from the parent qty.
                getModel().setValue("usagerate", useageRate, newRowIndex, parentRowIndex);
            }
        }
        if (errCount > 0) {
            this.getView().showTipNotification(errorMessage.toString());
        }

    }

    /**
     * Restores the BOM key stored before the confirm box, or clears the field if the cache holds
     * nothing. The write happens inside beginInit so the confirm box is not raised again.
     */
    private void recoverBom() {
        int cur = getModel().getEntryCurrentRowIndex("billentry");
        if (cur == -1) {
            return;
        }

        String bomNumber = this.getPageCache().get("bomnumber");
        Long bomId = bomNumber == null ? null : Long.valueOf(bomNumber);
        getModel().beginInit();
        getModel().setValue("bomnumber", bomId, cur);
        getModel().endInit();
        this.getView().updateView("bomnumber", cur);
        this.getView().updateView("bomversion", cur);
    }

    /**
     * 按子项和父项的单位换算关系折算子项用量比例
     *
     * @param expandBOMInfoVO 展开BOM的子项数据
     * @param parentMuConv 父项BOM的物料换算关系
     * @param materialId 子项物料的ID
     * @param subBaseUnitId 子项物料的基本单位
     */
    private BigDecimal getSubUseageRate(ExpandBOMInfoVO expandBOMInfoVO, DynamicObject parentMuConv, Long materialId,
        Long subBaseUnitId) {
        BigDecimal subUseageRate = BigDecimal.ZERO;
        Long subInvUnitId = expandBOMInfoVO.getSubInvUnitId();
        BigDecimal bomUseageRate = expandBOMInfoVO.getBomUseageRate();
        // The component's conversion runs from its base unit to its inventory unit.
        DynamicObject subMuConv = BaseDataServiceHelper.getMUConv(materialId, subBaseUnitId, subInvUnitId);

        // 换算分子不能为0
        if (subMuConv != null && subMuConv.getInt("numerator") != 0 && parentMuConv != null
            && parentMuConv.getInt("numerator") != 0) {
            // 子项的转换比例
            int subNumerator = subMuConv.getInt("numerator");
            int subDenominator = subMuConv.getInt("denominator");
            // 父项的转换比例
            int parentNumerator = parentMuConv.getInt("numerator");
            int parentDenominator = parentMuConv.getInt("denominator");
            // 用量比例 = BOM用量比例 * 子项分子 * 父项分母 / (子项分母 * 父项分子)
            subUseageRate = bomUseageRate.multiply(new BigDecimal(subNumerator)).multiply(new BigDecimal(parentDenominator))
                .divide(new BigDecimal(subDenominator).multiply(new BigDecimal(parentNumerator)), 10, BigDecimal.ROUND_HALF_UP);
            
        }
        // Zero is returned when either conversion is missing or has a zero numerator.
        return subUseageRate;
    }

}
