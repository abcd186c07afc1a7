/*
 * Drives the edit form of a disassembly bill, where each billentry row (the item taken apart) owns
 * a nested afterentity grid of resulting items whose fields carry the parent key plus a "1"
 * suffix. Quantities are linked both ways: qty1 is the parent qty times usagerate, and editing
 * qty1 recomputes usagerate. Choosing a BOM on a parent row expands its valid components into
 * after rows. When a BOM is replaced, the old id waits in the page cache while the user confirms,
 * and the callback either expands the new BOM or restores the old one. Other handlers fill the
 * base currency, guard pickers and operations, copy inventory attributes down to after rows, and
 * request lot numbers from a service.
 */
package kd.scmc.im.formplugin.disassemblebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.exception.KDBizException;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.assembbom.AssembBOMHelper;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.formplugin.assemblybill.ExpandBOMInfoVO;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * @Description:拆卸单编辑插件
 */
public class DisassembleBillEdit extends ImTransformBillEditPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(DisassembleBillEdit.class);

    /*
     * Bom编码变化时弹出信息的callbackId
     */
    public static final String BOM_CHANGE_CALLBACK = "bomchangeCallback";

    /**
     * Registers this plugin for the lot-number item and the after-entry toolbar, as row-click
     * listener on both grids so entryRowClick can refresh location editability, and as F7 listener
     * of bomnumber only when that control exists on the view.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取批号
        this.addItemClickListeners("scmcgenlotnum");

        EntryGrid billList = this.getControl("billentry");
        billList.addRowClickListener(this);

        // 添加拆卸后生成
        this.addItemClickListeners("advcontoolbarap1");
        EntryGrid afterentry = this.getControl("afterentity");
        afterentry.addRowClickListener(this);
        // 添加bom的F7前置监听
        BasedataEdit bom = (BasedataEdit)this.getView().getControl("bomnumber");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }
    }

    /**
     * After binding, the keeper lock on parent rows and the location lock on after rows are
     * applied; later row clicks reapply only the location lock.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAfterMaterialEntryKeeperEnable();
        setBeforeMaterialEntryLocationEnable();// 设置拆卸后分录明细仓位是否可编辑
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 设置拆卸后分录明细当前行仓位是否可编辑
        setBeforeMaterialEntryLocationEnable();
    }

    /**
     *Description: 根据仓库是否进行仓位管理控制拆卸后明细分录仓位编辑状态。
     */
    private void setBeforeMaterialEntryLocationEnable() {
        // Walks every row of the afterentity collection the model returns. location1 is locked
        // when the row has a warehouse without location management, but it is never re-enabled
        // here, so a row without a warehouse keeps its previous state. Each row is then handed to
        // setSubEntryByMaterial with its material and master material, which is null when there is
        // no material.
        IDataModel model = this.getModel();
        DynamicObjectCollection collections = model.getEntryEntity("afterentity");
        if (collections != null && collections.size() != 0) {
            for (int i = 0; i < collections.size(); i++) {
                DynamicObject single = collections.get(i);
                DynamicObject warehouse = single.getDynamicObject("warehouse1");
                if (warehouse != null) {
                    if (!warehouse.getBoolean("isopenlocation")) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] {"location1"});
                    }
                }
                DynamicObject material = single.getDynamicObject("material1");
                DynamicObject masterMaterial = null;
                if (material != null) {
                    masterMaterial = material.getDynamicObject("masterid");
                }
                this.setSubEntryByMaterial(material, masterMaterial, i);
            }
        }
    }

    /**
     * Description:如果拆卸前物料分录保管者类型为组织时保管者不可编辑
     */
    private void setAfterMaterialEntryKeeperEnable() {
        // Locks keeper on each parent row whose keepertype is bos_org; rows of any other type are
        // left as they are and are never unlocked here.
        IDataModel model = this.getModel();
        DynamicObjectCollection collections = model.getEntryEntity("billentry");
        if (collections != null && collections.size() != 0) {
            for (int i = 0; i < collections.size(); i++) {
                DynamicObject single = collections.get(i);
                String keeperType = single.getString("keepertype");
                if (keeperType != null && "bos_org".equals(keeperType)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] {"keeper"});
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only scmcgenlotnum is handled here; every other key has already gone through the
        // superclass handling above.
        String itemKey = evt.getItemKey();
        IDataModel model = this.getView().getModel();
        switch (itemKey) {
            case "scmcgenlotnum":
                getLotCode(model);
                break;
            default:
                break;
        }
    }

    /**
     * Description:批号生成逻辑实现
     *
     * @param model
     */
    private void getLotCode(IDataModel model) {
        // Tells the lot code service which entry, material field and lot field to read and write.
        Map<String, String> param = new HashMap<String, String>(16);
        param.put("entryfield", "afterentity");// 分录标识
        param.put("material", "material1");// 物料标识
        param.put("lotmap", "lotnumber1");// 批号标识
        DynamicObject billEntity = model.getDataEntity(true);
        // 获取拆卸后物料明细数据
        DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // 获取单据第一行的父级行号
            int selectIndex = (int)((DynamicObject)entryEntity.get(0).getParent()).get("seq");
            param.put("seq", String.valueOf(selectIndex + 1));// 行号
            // 判断是否存在启用批号，但编号不存在的行
            boolean flag = false;
            // With a null bill entity the flag stays false, so the method returns without calling
            // the service.
            if (billEntity != null) {
                for (DynamicObject itemData : entryEntity) {
                    String lotnum = itemData.getString("lotnumber1");
                    // The service is only called when some lot-enabled row has a lot that is
                    // null or blank after trimming.
                    if (itemData.getBoolean("material1.enablelot") && (lotnum == null || StringUtils.isEmpty(lotnum.trim()))) {
                        flag = true;
                        break;
                    }
                }
            }
            // Every lot-enabled row already has a lot, so the method returns quietly with no
            // message.
            if (!flag) {
                return;
            }
            // The reply maps a 1-based row sequence to either a lot code or a message that starts
            // with ERROR.
            Map<Integer, String> map = (Map<Integer, String>)DispatchServiceHelper.invokeBizService("bd", "sbd",
                "LotCodeRuleService", "getLotCode", new Object[] {billEntity, entryEntity, param});

            String lotKey = "lotnumber1";
            StringBuilder sb = new StringBuilder();
            // Lots are written in init mode and each written row is redrawn afterwards. For
            // example, entry 2 -> L01 sets lotnumber1 on row index 1, while entry 3 -> ERRORno
            // rule adds the line "no rule" to the error text.
            getView().getModel().beginInit();
            List<Integer> index = new ArrayList(16);
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                Integer seq = entry.getKey();
                String msg = entry.getValue();
                if (msg.startsWith("ERROR")) {
                    sb.append(msg.substring("ERROR".length())).append('\n');
                } else {
                    getView().getModel().setValue(lotKey, msg, seq - 1);
                    index.add(seq - 1);
                }
            }
            getView().getModel().endInit();
            index.forEach(p -> {
                getView().updateView(lotKey, p);
            });

            // Rows that received a lot keep it even when other rows failed; all failures are
            // reported together in one message.
            if (sb.length() > 0) {
                getView().showMessage(
                    ResManager.loadKDString("生成批号异常", "DisassembleBillEdit_3", "scmc-im-formplugin"),
                    sb.toString(), MessageTypes.Commit);
            }
        } else {
            // An empty or missing after entry is an error here, not a silent no-op.
            throw new KDBizException(
                ResManager.loadKDString("请添加拆卸后物料明细数据。", "DisassembleBillEdit_5", "scmc-im-formplugin"));
        }
    }

    /**
     * Description: 设置本位币
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCurrency();
    }

    /**
     * Sets currency to baseCurrencyID from the organization's currency table, or clears it when
     * there is no org or no table; it runs again after import, so imported bills get the same
     * currency.
     */
    private void setCurrency() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("currency", null);
        } else {
            Long orgId = (Long)org.getPkValue();
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (map == null) {
                this.getModel().setValue("currency", null);
            } else {
                this.getModel().setValue("currency", map.get("baseCurrencyID"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Lot pickers on either grid are cancelled with a tip until an inventory organization is
        // chosen. The BOM picker gets a material filter, and other fields keep the superclass
        // behaviour.
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "lot":// 拆卸前批号
            case "lot1":// 批号
                Object org = this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择库存组织。", "DisassembleBillEdit_1", "scmc-im-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bomnumber":
                // 自定义过滤bom编码
                this.beoforeBOMNumberSelect(e);
                break;
            default:
                break;
        }
    }

    /**
     *
     * Description:过滤bom编码
     *
     * @param e
     */
    private void beoforeBOMNumberSelect(BeforeF7SelectEvent e) {
        // 获取拆卸前物料明细行号
        int parentindex = this.getModel().getEntryCurrentRowIndex("billentry");
        // The BOM list needs both a material and a unit on the current parent row. Without either,
        // the picker is cancelled; the tip for a missing unit says the BOM could not be expanded
        // correctly without it.
        DynamicObject materialInv = (DynamicObject)this.getModel().getValue("material", parentindex);
        if (materialInv == null) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请先选择“物料编码”。", "IM-W-382268", "scmc-im-formplugin"));
            e.setCancel(true);
            return;
        }
        // 单位
        DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", parentindex);
        if (unit == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("“计量单位”为空，BOM无法正确展开，请先选择“计量单位”。", "IM-W-604785", "scmc-im-formplugin"));
            e.setCancel(true);
            return;
        }
        DynamicObject material = (DynamicObject)this.getModel().getValue("materialmasterid", parentindex);
        // The filter id is the material master: materialmasterid when it is set, otherwise the
        // masterid of the inventory material.
        Long materialId = null;
        if (material == null) {
            materialId = materialInv.getLong("masterid.id");
        } else {
            materialId = (Long)material.getPkValue();
        }
        // 按物料过滤BOM
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Adding to the list filters limits the picker to BOMs whose material equals that master
        // id.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    /**
     * Description: 获取货主列表
     *
     * @return ArrayList<Object>
     */
    public ArrayList<Object> getOwnerList() {
        // Returns the organization's owners followed by the company id from getCompanyByOrg. The
        // company id is added without checking whether it already appears among the owners. With
        // no organization the list is empty.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        ArrayList<Object> array = new ArrayList<Object>();
        if (!(org == null)) {
            Long orgId = (Long)org.getPkValue();

            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);
            Map<String, Object> companyByOrg =
                (Map<String, Object>)OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (companyByOrg != null) {
                settleOrgId = companyByOrg.get("id");
                array.add(settleOrgId);
            }
        }
        return array;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A thread-local flag from DataChangeHelper that is set to false turns off all change
        // handling, the superclass's included; null or true lets it run.
        Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // usagerate and material1 share one handler, and the four inventory attributes are pushed
        // down to every after row of the changed parent row.
        switch (propName) {
            case "qty":// 拆卸数量
                qtyPropetyChange(e);
                break;
            case "qtyunit2nd":// 拆卸辅单位
                qtyUnit2PropetyChange(e);
                break;
            case "usagerate":// 拆卸用量
            case "material1":// 拆卸后物料明细-物料
                useageratePropertyChange(e);
                break;
            case "material": // 拆卸物料
                materialPropertyChange(e);
                break;
            case "invtype": // 库存类型
            case "invstatus": // 库存状态
            case "owner":// 货主
            case "keeper": // 保管者
                setAllSubEntryValueAsParent(propName, e.getChangeSet()[0].getRowIndex());
                break;
            case "qty1":// 拆卸后数量
                afterQtyPropertyChange(e);
                break;
            case "qtyunit2nd1":// 拆卸后辅单位
                afterQtyUnit2PropertyChange(e);
                break;
            case "warehouse1":
                afterWarehousePropertyChange(e);
                break;
            case "bomnumber":
                bomNumberPropertyChange(e);
                break;
        }
    }

    /**
     * Copies the parent row's value, for example owner, into the matching field of each after row,
     * for example owner1. The entities are written directly inside init mode, so the view has to
     * be redrawn by hand afterwards.
     */
    private void setAllSubEntryValueAsParent(String parentKey, int parentIndex) {
        IDataModel model = getModel();
        model.beginInit();
        DynamicObject row = model.getEntryRowEntity("billentry", parentIndex);
        DynamicObjectCollection entries = row.getDynamicObjectCollection("afterentity");
        String subkey = parentKey + "1";
        Object value = row.get(parentKey);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            entry.set(subkey, value);
        }
        model.endInit();
        // The redraw covers the number of rows the model reports for afterentity at this moment.
        int entryRowCount = getModel().getEntryRowCount("afterentity");
        for (int i = 0; i < entryRowCount; i++) {
            getView().updateView(subkey, i);
        }
    }

    /**
     *Description: 拆卸后仓库修改，控制仓位编辑状态并清空仓位
     */
    private void afterWarehousePropertyChange(PropertyChangedArgs e) {
        // location1 is editable only when the new warehouse manages locations. In every case the
        // location is cleared, because it was chosen under the previous warehouse.
        ChangeData data = e.getChangeSet()[0];
        DynamicObject newWarehouse = (DynamicObject)data.getNewValue();
        if (newWarehouse != null && newWarehouse.getBoolean("isopenlocation")) {
            this.getView().setEnable(Boolean.TRUE, data.getRowIndex(), new String[] {"location1"});
        } else {
            this.getView().setEnable(Boolean.FALSE, data.getRowIndex(), new String[] {"location1"});
        }
        this.setValue("location1", null, data.getRowIndex(), false);
    }

    /**
     *Description:拆卸后数量变化处理
     *
     * @param e
     */
    private void afterQtyPropertyChange(PropertyChangedArgs e) {
        // Recomputes usagerate as qty1 divided by the parent qty, at scale 10 with rounding mode 4
        // (half up), or zero when qty is null or zero. For example, qty1 5 against qty 2 gives
        // 2.5000000000.
        IDataModel model = getModel();
        ChangeData data = e.getChangeSet()[0];
        // 获取拆卸后数量
        BigDecimal beforeMaterialQty = (BigDecimal)data.getNewValue();
        int parentRowIndex = data.getParentRowIndex();
        // 拆卸数量
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        // 用量
        BigDecimal useageRate = null;
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            useageRate = BigDecimal.ZERO;
        } else {
            useageRate = beforeMaterialQty.divide(qty, 10, 4);
        }
        int rowIndex = data.getRowIndex();
        // Written in init mode so the usagerate handler, which would recompute qty1 from this
        // value, does not run; the cell is then redrawn explicitly.
        model.beginInit();
        model.setValue("usagerate", useageRate, rowIndex, parentRowIndex);
        model.endInit();
        getView().updateView("usagerate", rowIndex, parentRowIndex);
    }

    /**
     *Description:拆卸后辅单位数量变化处理
     *
     * @param e
     */
    private void afterQtyUnit2PropertyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData data = e.getChangeSet()[0];

        // 获取拆卸后数量
        BigDecimal beforeMaterialQty = data.getDataEntity().getBigDecimal("qty1");
        int parentRowIndex = data.getParentRowIndex();
        // 拆卸数量
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        // 用量
        BigDecimal useageRate = null;
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            useageRate = BigDecimal.ZERO;
        } else {
            useageRate = beforeMaterialQty.divide(qty, 10, 4);
        }
        int rowIndex = data.getRowIndex();
        setValue("usagerate", useageRate, rowIndex, false);
    }

    /**
     * Description:拆卸前物料改变
     *
     * @param e
     */
    private void materialPropertyChange(PropertyChangedArgs e) {
        // A new parent material invalidates its BOM and expansion. When a material was set before,
        // bomnumber is cleared in init mode so no BOM handler or confirm fires, and bomnumber and
        // bomversion are redrawn. The after rows are deleted in both cases.
        ChangeData data = e.getChangeSet()[0];
        Object oldValue = data.getOldValue();
        // 拆卸前的行号
        int rowIndex = data.getRowIndex();
        if (oldValue != null) {
            getModel().beginInit();
            getModel().setValue("bomnumber", null, rowIndex);
            getModel().endInit();
            getView().updateView("bomnumber", rowIndex);
            getView().updateView("bomversion", rowIndex);
        }
        this.getModel().deleteEntryData("afterentity");
    }

    /**
     * Description:拆卸数量变化逻辑
     *
     * @param e
     */
    private void qtyPropetyChange(PropertyChangedArgs e) {
        // Recomputes qty1 on every after row of the changed parent row from the new qty; for
        // example, qty 4 with usagerate 0.5 gives qty1 2.
        IDataModel model = getModel();
        ChangeData changeData = e.getChangeSet()[0];
        // 拆卸数量变换
        BigDecimal qty = (BigDecimal)changeData.getNewValue();
        // 获取拆卸前父级行号
        int parentRowIndex = changeData.getRowIndex();
        // 获取拆卸前父级分录的子单据体
        DynamicObjectCollection subEntrys =
            (DynamicObjectCollection)model.getValue("afterentity", parentRowIndex);
        int size = subEntrys.size();
        for (int i = 0; i < size; i++) {
            setBeforeDisassembleQty(i, qty, parentRowIndex);
        }
    }

    /**
     * Description:拆解辅助单位发生变化
     *
     * @param e
     */
    private void qtyUnit2PropetyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData changeData = e.getChangeSet()[0];
        // 拆卸数量变换
        BigDecimal qty = changeData.getDataEntity().getBigDecimal("qty");
        int size = model.getEntryEntity("afterentity").size();
        for (int i = 0; i < size; i++) {
            setBeforeDisassembleQty(i, qty, changeData.getRowIndex());
        }
    }

    /**
     * Description:用量发生变化
     *
     * @param e
     */
    private void useageratePropertyChange(PropertyChangedArgs e) {
        // A new usagerate or material on an after row recomputes only that row's qty1 from its
        // parent's qty.
        ChangeData changeData = e.getChangeSet()[0];
        int parentRowIndex = changeData.getParentRowIndex();
        BigDecimal qty = (BigDecimal)getModel().getValue("qty", parentRowIndex);
        int rowIndex = changeData.getRowIndex();
        setBeforeDisassembleQty(rowIndex, qty, parentRowIndex);

    }

    private void bomNumberPropertyChange(PropertyChangedArgs e) {
        // With no previous BOM there are no derived rows to lose, so the new BOM is expanded at
        // once. Otherwise the old id is cached under bomnumber and a confirm is shown;
        // confirmCallBack handles the answer, and meanwhile the new value stays on the row.
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject oldValue = (DynamicObject)changeSet[0].getOldValue();
        if (oldValue == null) {
            // 弹出框将没有意义。
            expandbom();
            return;
        }
        getView().getPageCache().put("bomnumber", String.valueOf(oldValue.getPkValue()));
        this.getView()
            .showConfirm(
                ResManager.loadKDString("切换“BOM编码”将清空对应子项物料，确认切换？", "IM-C-742224", "scmc-im-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bomchangeCallback", this));

    }

    /**
     * Description:前置校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Adding an after row or running the after-entry inventory query is cancelled with a tip
        // while the current parent row has no material.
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
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择拆卸前的物料。",
                            "DisassembleBillEdit_2", "scmc-im-formplugin"));
                    return;
                }
                break;
        }
    }

    /**
     * Description:添加行后触发
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added to afterentity receive defaults; other grids keep the superclass
        // handling.
        String name = e.getEntryProp().getName();
        switch (name) {
            case "afterentity":
                afterentryAddRow(e);
                break;
        }
    }

    /**
     * Description:赋默认值 拆卸后物料明细新增行后触发，设置拆卸后数量
     *
     * @param e
     */
    private void afterentryAddRow(AfterAddRowEventArgs e) {
        // Each new after row gets qty1 from the current parent qty times its usagerate. It also
        // copies invtype, invstatus, ownertype, owner, keepertype and keeper into the same keys
        // with a 1 suffix.
        IDataModel model = this.getModel();
        int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            setBeforeDisassembleQty(rowIndex, qty, parentRowIndex);
            setSubEntryValueFromParent(rowIndex, parentRowIndex, "invtype", "invstatus", "ownertype", "owner",
                "keepertype", "keeper");
        }
    }

    /**
     *
     * Description:设置拆卸后物料数量
     *
     * @param rowIndex
     * @param qty
     * @param parentRowIndex
     * @return BigDecimal
     */
    private BigDecimal setBeforeDisassembleQty(int rowIndex, BigDecimal qty, int parentRowIndex) {
        // qty1 is qty times the row's usagerate without rounding, for example 3 × 1.5 = 4.5. The
        // product goes through showQtyErrorTip before it is stored and is also returned.
        IDataModel model = this.getModel();
        // 拆卸后用量
        BigDecimal useageRate = (BigDecimal)model.getValue("usagerate", rowIndex, parentRowIndex);
        BigDecimal beforeDisassembleQty = qty.multiply(useageRate);
        showQtyErrorTip(beforeDisassembleQty);
        model.setValue("qty1", beforeDisassembleQty, rowIndex, parentRowIndex);
        return beforeDisassembleQty;
    }

    /**
     *
     * Description:数量超最大限制时的提示
     */
    public static void showQtyErrorTip(BigDecimal qtyAmount) {
        CommonUtils.showQtyErrorTip(qtyAmount);
    }

    /**
     *Description:从父值带过来值
     */
    private void setSubEntryValueFromParent(int rowIndex, int parentIndex, String... parentKey) {
        // Each key is read from the parent row and written to key plus "1" on the after row
        // through the inherited setValue.
        IDataModel model = this.getModel();
        for (String key : parentKey) {
            String subkey = key + "1";
            Object value = model.getValue(key, parentIndex);
            this.setValue(subkey, value, rowIndex, true);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        setCurrency();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes result on the BOM confirm expands the new BOM; any other result puts the old
        // one back. The cached id is removed either way, and other callback ids go to the
        // superclass.
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case BOM_CHANGE_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    expandbom();
                } else {
                    recoverBom();
                }
                getView().getPageCache().remove("bomnumber");
                break;
            default:
                super.confirmCallBack(e);
        }
    }

    private void expandbom() {
        // Rebuilds the after rows of the current parent row and returns when no row is current.
        // Existing rows are deleted before the BOM is checked, so a cleared BOM also clears them.
        // The full BOM record is then reloaded by id from cache.
        IDataModel model = getModel();
        // 当前index
        int cur = model.getEntryCurrentRowIndex("billentry");
        if (cur == -1) {
            return;
        }
        // 删除原有行
        model.deleteEntryData("afterentity");
        // 获取拆卸单上的bom
        DynamicObject bom = (DynamicObject)model.getValue("bomnumber", cur);
        if (bom == null) {
            return;
        }
        Long bomPk = (Long)bom.getPkValue();
        bom = BusinessDataServiceHelper.loadSingleFromCache(bomPk, "im_assembbom");
        DynamicObject material = (DynamicObject)model.getValue("materialmasterid", cur);// 取得是物料编码
        DynamicObject srcUnit = (DynamicObject)model.getValue("baseunit", cur);// 库存基本单位
        DynamicObject desUnit = (DynamicObject)model.getValue("unit", cur);// 计量单位

        // 库存基本单位到计量单位的换算关系
        DynamicObject parentMuConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(),
            (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
        // parentMuConv, from the parent's base unit to its chosen unit, later scales each
        // component's usage in getSubUseageRate. The BOM material's name and number only feed
        // error text.
        DynamicObject bomMaterial = bom.getDynamicObject("material");
        String bomMaterialName = bomMaterial.getString("name");
        String bomMaterialNumber = bomMaterial.getString("number");
        // 业务日期
        Date bizTime = (Date)model.getValue("biztime");
        DynamicObject org = (DynamicObject)model.getValue("org");
        Long orgId = (Long)org.getPkValue();
        DynamicObjectCollection entryCfgList = bom.getDynamicObjectCollection("entry");
        if (entryCfgList.isEmpty()) {// bom没有组件
            getView().showTipNotification(ResManager.loadKDString("BOM“{0}”展开失败，请检查是否存在有效的组件信息。",
                "IM-E-164688", "scmc-im-formplugin", bom.getString("number")));
            return;
        }
        // 按业务日期过滤出有效的bom组件
        Map<Long, BigDecimal> material2UserateMap = new HashMap<>();
        // The helper also fills material2UserateMap with a usage rate per component master id; the
        // later lookups and usage rates come from that map.
        List<DynamicObject> validCfgList =
            AssembBOMHelper.getValidBomEntryByBizTime(entryCfgList, bizTime, material2UserateMap);

        // Three failures show the same tip: the BOM has no components, none is valid on the
        // business date, or there is no inventory material info for them in this organization.
        if (validCfgList.isEmpty() || material2UserateMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("BOM“{0}”展开失败，请检查是否存在有效的组件信息。",
                "IM-E-164688", "scmc-im-formplugin", bom.getString("number")));
            return;
        }
        DynamicObjectCollection materialInvList = AssembBOMHelper
            .getMaterialInvInfoByOrgAndMasterIds(material2UserateMap.keySet(), orgId);
        // 如果集合为空
        if (materialInvList.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("BOM“{0}”展开失败，请检查是否存在有效的组件信息。",
                "IM-E-164688", "scmc-im-formplugin", bom.getString("number")));
            return;
        }
        // 按物料主档id组装子项展开信息
        Map<Long, ExpandBOMInfoVO> materialId2ExpandBOMInfoMap = new HashMap<Long, ExpandBOMInfoVO>(
            materialInvList.size());
        // Builds one entry per inventory material record, keyed by master id; a later record with
        // the same master id replaces an earlier one.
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
        generateBomEntry(validCfgList, materialId2ExpandBOMInfoMap, parentMuConv, bomMaterialName, bomMaterialNumber);
    }

    /**
     *
     * Description:拆卸后明细生成
     *
     * @param validCfgList
     * @param materialId2ExpandBOMInfoMap
     * @param parentMuConv
     * @param bomMaterialName
     * @param bomMaterialNumber
     */
    private void generateBomEntry(List<DynamicObject> validCfgList,
        Map<Long, ExpandBOMInfoVO> materialId2ExpandBOMInfoMap, DynamicObject parentMuConv, String bomMaterialName,
        String bomMaterialNumber) {
        // Deletes the after rows again and creates one row for each valid component that has
        // inventory info. Components without it are skipped and listed in a single tip; for
        // example, two missing components give two lines, each ending in \n\r.
        IDataModel model = getModel();
        int errCount = 0;
        // 收集展开失败的子项信息
        StringBuilder errorMessage = new StringBuilder();
        model.deleteEntryData("afterentity");
        for (int i = 0; i < validCfgList.size(); i++) {
            DynamicObject validCfg = validCfgList.get(i);
            DynamicObject entryMaterial = validCfg.getDynamicObject("entrymaterial");
            Long materialId = (Long)entryMaterial.getPkValue();
            ExpandBOMInfoVO expandBOMInfoVO = materialId2ExpandBOMInfoMap.get(materialId);
            if (expandBOMInfoVO == null) {
                errCount++;
                String compentName = entryMaterial.getString("name");
                String compentNumber = entryMaterial.getString("number");
                errorMessage
                    .append(ResManager.loadKDString("{0}“{1}”展开子项{2}“{3}”失败，没有取到有使用权的物料库存信息。",
                        "IM-E-516440", "scmc-im-formplugin", new Object[] {bomMaterialName, bomMaterialNumber,
                            compentName, compentNumber}))
                    .append("\n\r");
                continue;
            }
            // 拆解单中成本分摊比例
            BigDecimal costShareRatio = validCfg.getBigDecimal("costshareratio");
            // 组件对应的物料库存信息
            Long materialInvId = expandBOMInfoVO.getMaterialInvId();
            Long subBaseUnitId = (Long)entryMaterial.getDynamicObject("baseunit").getPkValue();

            // 子项用量：按子项和父项的单位换算关系折算bom用量
            BigDecimal useageRate = getSubUseageRate(expandBOMInfoVO, parentMuConv, materialId, subBaseUnitId);
            // The row is created in the current parent row's grid. material1 and usagerate are set
            // outside init mode, so their change handler runs and fills qty1 from the parent qty.
            int newRowIndex = this.getModel().createNewEntryRow("afterentity");
            int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
            this.getModel().setValue("material1", materialInvId, newRowIndex, parentRowIndex);
            this.getModel().setValue("usagerate", useageRate, newRowIndex, parentRowIndex); // 用量
            this.getModel().setValue("costshareratio", costShareRatio, newRowIndex, parentRowIndex);
        }
        if (errCount > 0) {
            // 报错
            getView().showTipNotification(errorMessage.toString());
        }
    }

    private void recoverBom() {
        // Restores the BOM id saved by bomNumberPropertyChange, or null when the cache holds none.
        // It does this in init mode so the BOM handler does not fire and ask again; the after rows
        // are not touched.
        int cur = getModel().getEntryCurrentRowIndex("billentry");
        if (cur == -1) {
            return;
        }
        // 获取原来的BOM
        String bomNumber = getPageCache().get("bomnumber");
        Long bomId = bomNumber == null ? null : Long.valueOf(bomNumber);
        getModel().beginInit();
        getModel().setValue("bomnumber", bomId, cur);
        getModel().endInit();
        getView().updateView("bomnumber", cur);
        getView().updateView("bomversion", cur);
    }

    /**
     *
     * Description:获取子项用量
     *
     * @param expandBOMInfoVO
     * @param parentMuConv
     * @param materialId 子项物料基本信息id
     * @param subBaseUnitId 子项物料基本信息中计量单位
     * @return BigDecimal
     */
    private BigDecimal getSubUseageRate(ExpandBOMInfoVO expandBOMInfoVO, DynamicObject parentMuConv, Long materialId,
        Long subBaseUnitId) {
        // Scales the BOM usage through both unit conversions: usage × subNumerator ×
        // parentDenominator ÷ (subDenominator × parentNumerator), at scale 10 with rounding mode
        // 4. For example, usage 2 with sub 3/1 and parent 2/1 gives 3. The result stays zero when
        // either conversion is missing or has a zero numerator.
        BigDecimal subUseageRate = BigDecimal.ZERO;
        Long subInvUnitId = expandBOMInfoVO.getSubInvUnitId();
        BigDecimal bomUseageRate = expandBOMInfoVO.getBomUseageRate();
        DynamicObject subMuConv = BaseDataServiceHelper.getMUConv(materialId, subBaseUnitId, subInvUnitId);
        if (subMuConv != null && subMuConv.getInt("numerator") != 0) {
            if (parentMuConv != null && parentMuConv.getInt("numerator") != 0) {
                int subNumerator = subMuConv.getInt("numerator");
                int subDenominator = subMuConv.getInt("denominator");
                int parentNumerator = parentMuConv.getInt("numerator");
                int parentDenominator = parentMuConv.getInt("denominator");
                subUseageRate = bomUseageRate.multiply(new BigDecimal(subNumerator))
                    .multiply(new BigDecimal(parentDenominator))
                    .divide(new BigDecimal(subDenominator).multiply(new BigDecimal(parentNumerator)), 10, 4);
            }
        }
        return subUseageRate;

    }
}
