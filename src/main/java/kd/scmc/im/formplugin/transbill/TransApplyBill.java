/*
 * Controls the edit form of a transfer application bill. It fills in default out and in
 * organizations, keepers and owners on entry rows, sets which entry fields can be edited, and
 * narrows F7 selection lists. A new bill, an added row and a change of transtype all go through
 * initEntryRow; bills that carry upstream link rows use initEntryRowByBotp instead. After that,
 * dealOwner and dealInOwner fill owners from each organization's default owner. propertyChanged
 * reacts to field edits and calls the same helpers. Owner defaults are cached per organization in
 * orgOwnerCache, and assignment-config answers per entity and property in assignCfgMap; both
 * caches last as long as the plugin instance.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.scmc.im.business.helper.BillAssginCfgHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.formplugin.ImApplyBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class TransApplyBill extends ImApplyBillEditPlugin {

    /**
     * Maps an organization id to the default owner id returned by OwnerHelper. A stored 0 means no
     * default and is written to the form as null. dealOwner and dealInOwner share this cache and
     * nothing clears it, so each organization is queried at most once per plugin instance.
     */
    private Map<Long, Long> orgOwnerCache = new HashMap<>(16);
    /**
     * Keyed by entity name concatenated with property name, for example the form name plus
     * "outorg". Each pair's hasAssignCfg answer is fetched once and then reused.
     */
    private Map<String, Boolean> assignCfgMap = new HashMap<>(16);
    /**
     * Raised by one just before every BillAssginCfgHelper call, so successive org changes on this
     * form pass 1, 2, 3 and so on.
     */
    private int assignCfgCount = 0;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes F7 events for these fields to beforeF7Select. Fields the switch there does not
        // handle go to the parent.
        FormUtils.addF7Listener(this, new String[] { "inwarehouse", "inlocation", "warehouse", "location", "inorg",
                "outorg", "applydept", "owner", "inowner" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Reloads the inherited bill reference before the header org is read from it.
        bill = this.getBill(true);

        // 申请组织
        DynamicObject applyOrg = bill.getDynamicObject("org");
        // Nothing below can run without an applying org, because the stock-start check needs its
        // id.
        if (null == applyOrg) {
            return;
        }

        // 业务类型
        DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
        // When the business type's domain is "6", row 0 gets a supplier owner type, an org
        // in-owner type and the inventory type whose number is "113". afterAddRow applies the same
        // three values to each added row.
        if (bizType != null && "6".equals(bizType.get("domain"))) {
        	DynamicObject VMIInvType = BusinessDataServiceHelper
					.loadSingleFromCache("bd_invtype", "number", new QFilter("number", "=", "113").toArray());
			this.getModel().setValue("ownertype", "bd_supplier", 0);
			this.getModel().setValue("inownertype", "bos_org", 0);
			this.getModel().setValue("invtype", VMIInvType, 0);
		}

        String transType = bill.getString("transtype");

        // 申请组织是否已启用库存
        boolean isStartInv = NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
        // Only row 0 is set up here.
        initEntryRow(transType, 0, isStartInv);

        // 转出组织
        DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", 0);
        // 转入组织
        DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", 0);
        // outorg and inorg were just set by initEntryRow, so owners come from those values.
        // Outside the "A" with stock started case both are null: dealOwner returns at once and
        // dealInOwner clears inowner.
        dealOwner(outOrg, 0);
        dealInOwner(inOrg, 0);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            // 关闭后将单据体录入界面置灰
        case "bar_closestatus": {
            // disableAll has an effect only when billstatus is "D".
            disableAll();
            break;
        }
        // 反关闭、撤销提交、反审核后界面不置灰
        case "bar_unclosestatus":
        case "unsubmit":
        case "unaudit": {
            // enableAll switches everything on first; handleEnable runs after it, so any enable
            // state it sets wins over the blanket enable.
            enableAll();
            handleEnable();
            break;
        }
        default:
            break;
        }
    }

    /**
     *设置整单的分录置灰
     */
    private void disableAll() {
        // The lock applies only in status "D". afterBindData also calls this method, so a reloaded
        // bill in that status stays locked.
        if ("D".equals(this.getModel().getValue("billstatus"))) {
            this.getView().setEnable(false, "billentry", "flexpanelap", "addrow", "deleterow", "fillbatch",
                    "attachmentpanel");
        }
    }

    /**
     * 设置整单的分录反置灰
     */
    private void enableAll() {
        this.getView().setEnable(true, "billentry", "flexpanelap", "addrow", "deleterow", "fillbatch",
                "attachmentpanel");
        // Bills with upstream link rows keep addrow disabled even after a blanket enable.
        if (this.isDrawByBOTP()) {
            this.getView().setEnable(false, "addrow");
        }
    }

    @Override
    protected void setEnable4IsDraw(boolean isDraw) {
        super.setEnable4IsDraw(isDraw);

        IFormView view = this.getView();
        // While isDraw is true the header org, business type and bill type cannot be changed.
        view.setEnable(!isDraw, "org", "biztype", "billtype");
    }

    @Override
    protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {
        super.setEntryOtherEnable(billEntry, rowIndex);

        // 入库仓库启用库位时入库仓位可录入，否则不可录入
        DynamicObject warehouse = billEntry.getDynamicObject("inwarehouse");
        if (warehouse != null) {
            // inlocation is editable only when the chosen in-warehouse has isopenlocation set;
            // with no in-warehouse it is always locked.
            boolean isOpenLocation = warehouse.getBoolean("isopenlocation");

            this.getView().setEnable(isOpenLocation, rowIndex, "inlocation");
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "inlocation");
        }

        // 调入组织仅在B:跨组织调拨下可录入
        String transType = this.getModel().getDataEntity().getString("transtype");
        // inorg is editable only when transtype is "B".
        this.getView().setEnable("B".equals(transType), rowIndex, "inorg");

    }

    @Override
    protected void setEntryRowEnable4IsDraw(int index, boolean isDraw) {
        super.setEntryRowEnable4IsDraw(index, isDraw);
    }

    /**
     * Resets one row's organizations and keepers for a transfer type. If the applying org has
     * started stock and the type is "A", outorg and inorg both become the applying org, and
     * keepers of type "bos_org" get its id. Any other case clears these four fields and locks the
     * warehouse fields. A negative row or a null type leaves the row untouched. For example, type
     * "B" on row 2 gives null orgs, locked warehouse, inwarehouse and inowner, and an editable
     * inorg.
     */
    private void initEntryRow(String transType, int row, boolean isStartInv) {
        if (row < 0 || null == transType) {
            return;
        }

        // 申请组织
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");

        if (isStartInv && "A".equals(transType)) {
            this.getModel().setValue("outorg", applyOrg == null ? null : applyOrg, row);
            this.getModel().setValue("inorg", applyOrg == null ? null : applyOrg, row);
            // 保管者类型为组织时，默认带入申请组织
            Object inkeeperType = this.getModel().getValue("inkeepertype", row);
            if ("bos_org".equals(inkeeperType)) {
                this.getModel().setValue("inkeeper", applyOrg == null ? null : applyOrg.getPkValue(), row);
            }
            Object keeperType = this.getModel().getValue("keepertype", row);
            if ("bos_org".equals(keeperType)) {
                this.getModel().setValue("keeper", applyOrg == null ? null : applyOrg.getPkValue(), row);
            }

        } else {
            this.getModel().setValue("outorg", null, row);
            this.getModel().setValue("inorg", null, row);
            this.getModel().setValue("inkeeper", null, row);
            this.getModel().setValue("keeper", null, row);
            // These fields are locked because no organization is chosen on the row yet;
            // changeOutOrg and the inorg branch of propertyChanged unlock them once an org is
            // picked.
            this.getView().setEnable(false, row, "warehouse", "inwarehouse", "inowner");
        }

        // 跨组织调拨时调入组织可录入，否则置灰
        this.getView().setEnable("B".equals(transType), row, "inorg");

        // 出库、入库仓位默认置灰
        this.getView().setEnable(false, row, "location");
        // Location fields start locked. dealLoaction unlocks them once a warehouse with
        // isopenlocation is selected.
        this.getView().setEnable(false, row, "inlocation");
    }

    /**
     * 
     * 处理转出货主(货主默认值，根据组织取默认值)
     *
     * @param org
     * @param rowIndex
     */
    private void dealOwner(DynamicObject org, int rowIndex) {
        // With no organization, the row's owner is left as it is.
        if (null == org) {
            return;
        }

        Object OwnerType = this.getModel().getValue("ownertype", rowIndex);
        // Only owners of type "bos_org" get a default; other owner types are not touched.
        if ("bos_org".equals(OwnerType)) {
            Long ownerID = 0L;
            // 获取组织的货主默认值，结果缓存
            Long cacheOwnerId = orgOwnerCache.get((Long) org.getPkValue());
            if (cacheOwnerId != null) {
                ownerID = cacheOwnerId;
            } else {
                ownerID = (Long) OwnerHelper.getOwnerDefValue((Long) org.getPkValue());
                orgOwnerCache.put((Long) org.getPkValue(), ownerID);
            }

            // Turns a default of 0 into null so the field is cleared. For example, a default of 0
            // writes null, and a default of 200 writes 200.
            this.getModel().setValue("owner", ownerID != null && ownerID.equals(0L) ? null : ownerID,
                    rowIndex);
        }
    }

    /**
     * 
     * 处理转入货主(货主默认值，根据组织取默认值)
     *
     * @param org
     * @param rowIndex
     */
    private void dealInOwner(DynamicObject org, int rowIndex) {
        // A missing in-org clears inowner on the row.
        if (null == org) {
            this.getModel().setValue("inowner", null, rowIndex);
            return;
        }

        Long ownerID = 0L;
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        // Without a bill type the lookup is skipped and ownerID stays 0. processTransBill then
        // either writes that 0 for type "A" or returns early for other types.
        if (org == null || billType == null) {
            ;
        } else {
            // 获取货主默认值
            Long cacheOwnerId = orgOwnerCache.get((Long) org.getPkValue());
            if (cacheOwnerId != null) {
                ownerID = cacheOwnerId;
            } else {
                ownerID = (Long) OwnerHelper.getOwnerDefValue((Long) org.getPkValue());
                orgOwnerCache.put((Long) org.getPkValue(), ownerID);
            }

        }

        processTransBill(ownerID, billType, rowIndex);
    }

    /**
     * 
     * 处理转入货主
     *
     * @param ownerID
     * @param billType
     * @param rowIndex
     */
    private void processTransBill(Long ownerID, DynamicObject billType, int rowIndex) {

        // 转入货主类型
        Object inOwnerType = this.getModel().getValue("inownertype", rowIndex);
        // Default in-owners are applied only when the row's in-owner type is "bos_org".
        if (!"bos_org".equals(inOwnerType)) {
            return;
        }

        // 获取转入货主默认值
        // 交易类型
        String transType = this.getModel().getDataEntity().getString("transtype");
        // For type "A", inowner copies the id passed in. A rowIndex of -1 writes that id to every
        // entry row.
        if ("A".equals(transType)) {
            // 转入货主 内部交易时与转出相同
            if (rowIndex != -1) {
                this.getModel().setValue("inowner", ownerID, rowIndex);
            } else {
                int rows = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < rows; i++) {
                    this.getModel().setValue("inowner", ownerID, i);
                }
            }
        } else {
            // For other types the id passed in is discarded. The default of the row's own inorg is
            // looked up directly from OwnerHelper, without orgOwnerCache.
            ownerID = 0L;

            DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", rowIndex);
            if (CommonUtils.isNull(inOrg) || CommonUtils.isNull(billType)) {
                return;
            }

            ownerID = (Long) OwnerHelper.getOwnerDefValue((Long) inOrg.getPkValue());
            if (rowIndex != -1) {
                this.getModel().setValue("inowner",
                        ownerID != null && ownerID.equals(0L) ? null : ownerID, rowIndex);
            }
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        // Only additions to billentry are handled; other entries get just the parent behaviour.
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();

            // Loaded once for the whole batch of added rows, not once per row.
            DynamicObject VMIInvType = BusinessDataServiceHelper
                    .loadSingleFromCache("bd_invtype", "number", new QFilter("number", "=", "113").toArray());

            for (RowDataEntity row : rows) {
                String transType = this.getModel().getDataEntity().getString("transtype");
                DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
                // Requires the header org to be set, because its id is unboxed here with no null
                // check.
                boolean isStartInv = NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
                this.initEntryRow(transType, row.getRowIndex(), isStartInv);

                // 处理转出货主
                DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", row.getRowIndex());
                // The out-owner is filled only when initEntryRow left an out-org on the row.
                if (!CommonUtils.isNull(outOrg)) {
                    dealOwner(outOrg, row.getRowIndex());
                }

                DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
                if (bizType != null && "6".equals(bizType.get("domain"))) {

                    this.getModel().setValue("invtype", VMIInvType, row.getRowIndex());
                    this.getModel().setValue("ownertype", "bd_supplier", row.getRowIndex());
                    this.getModel().setValue("inownertype", "bos_org", row.getRowIndex());
                }
            }

            // 处理转入货主
            for (RowDataEntity row : rows) {
                int curIndex = row.getRowIndex();
                DynamicObject org = (DynamicObject) this.getModel().getValue("inorg", curIndex);
                dealInOwner(org, curIndex);
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the change set is examined.
        ChangeData changeSet = e.getChangeSet()[0];

        String propName = e.getProperty().getName();
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        // Skips events where a non-null value did not really change. A change from null to null
        // still goes through.
        if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue)) {
            return;
        }

        String key = e.getProperty().getName();
        int rowIndex = changeSet.getRowIndex();
        IDataModel model = getModel();

        // 转出组织
        DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg");
        Object transType = this.getModel().getValue("transtype");

        switch (key.toLowerCase(Locale.ENGLISH)) {
        case "transtype": {
            // Linked bills keep their receiving side, so only the out-side values are reset;
            // unlinked bills have every row reinitialized.
            boolean drawDyBotp = this.isDrawByBOTP();
            if (drawDyBotp) {
                botpChange(newValue, model);

            } else {
                changeTransType(newValue, model);
            }
            break;
        }

        case "outorg": // 转出组织
            changeOutOrg(newValue, rowIndex, model, transType);
            // Assignment configuration is applied only for transtype "B". The hasAssignCfg answer
            // is cached so later changes skip the lookup.
            if ("B".equals(transType)) {
                String entityNumber = getModel().getDataEntityType().getName();
                Boolean isCfg = assignCfgMap.get(entityNumber + propName);
                if (isCfg == null) {
                    isCfg = AssignCfgHelper.hasAssignCfg(entityNumber, propName);
                    assignCfgMap.put(entityNumber + propName, isCfg);
                }
                if (isCfg) {
                    assignCfgCount++;// 计数
                    BillAssginCfgHelper.assginCfgWithPropertyChange(this.getView(), e, "outorg", assignCfgCount);
                }
            }

            break;
        case "inorg": // 转入组织
            // Keeps inkeeper in step with the new inorg when the keeper type is "bos_org"; any
            // other keeper type clears it.
            Object inOrgPK = newValue == null ? null : ((DynamicObject) newValue).getPkValue();
            Object inkeeperType = model.getValue("inkeepertype", rowIndex);
            model.setValue("inkeeper", "bos_org".equals(inkeeperType) ? inOrgPK : null, rowIndex);
            // 入库仓库置空
            this.getModel().setValue("inwarehouse", null, rowIndex);
            this.getView().setEnable(newValue != null, rowIndex, "inwarehouse", "inowner");
            // 转入货主
            dealInOwner((DynamicObject) newValue, rowIndex);

            if ("B".equals(transType)) {
                String entityNumber = getModel().getDataEntityType().getName();
                Boolean isCfg = assignCfgMap.get(entityNumber + propName);
                if (isCfg == null) {
                    isCfg = AssignCfgHelper.hasAssignCfg(entityNumber, propName);
                    assignCfgMap.put(entityNumber + propName, isCfg);
                }
                if (isCfg) {
                    assignCfgCount++;// 计数
                    BillAssginCfgHelper.assginCfgWithPropertyChange(this.getView(), e, "inorg", assignCfgCount);
                }
            }
            break;

        case "warehouse": // 出库仓库
            // The old location belongs to the previous warehouse. dealLoaction then locks or
            // unlocks the location field.
            model.setValue("location", null, rowIndex);// 清空出库仓位
            dealLoaction(newValue, rowIndex, "location");
            break;

        case "inwarehouse": // 入库仓库
            model.setValue("inlocation", null, rowIndex);// 清空入库仓位
            dealLoaction(newValue, rowIndex, "inlocation");
            break;

        case "ownertype": // 货主类型
            DynamicObject bizType = model.getDataEntity().getDynamicObject("biztype");
			// Outside domain "6", the in-owner type mirrors the new owner type. In domain "6" it
			// stays at "bos_org", as set on create and on added rows.
			if (bizType != null && !"6".equals(bizType.get("domain"))) {
				 model.setValue("inownertype", newValue, rowIndex);
			}
           
            // 默认带入货主
            if ("bos_org".equals(newValue)) {
                int entryRowCount = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < entryRowCount; i++) {
                    dealOwner((DynamicObject) model.getValue("outorg", i), i);
                }
            }
            if (bizType != null && !"6".equals(bizType.get("domain"))) {
            	model.setValue("inownertype", newValue, rowIndex);
            }
            break;

        case "inkeepertype":
            // 保管员类型
            if ("bos_org".equals(newValue)) {
                // 默认带入保管员,以转入组织默认
                DynamicObject inOrg = (DynamicObject) model.getValue("inorg", rowIndex);
                // When the in-keeper type becomes "bos_org", inkeeper takes the id of this row's
                // inorg, or null if there is none.
                model.setValue("inkeeper", inOrg == null ? null : inOrg.getPkValue(), rowIndex);
            }
            break;
        case "keepertype":
            // 保管员类型
            if ("bos_org".equals(newValue)) {
                // 默认带入保管员,以转出组织默认
                outOrg = (DynamicObject) model.getValue("outorg", rowIndex);
                // Same rule for the out side: keeper takes the id of this row's outorg.
                model.setValue("keeper", outOrg == null ? null : outOrg.getPkValue(), rowIndex);
            }
            break;
        // 入库货主类型(分录)
        case "inownertype":
            if ("bos_org".equals(newValue)) {
                // 默认带入入库货主,以转入组织默认
                DynamicObject entryInOrg = null;
                entryInOrg = (DynamicObject) getModel().getValue("inorg", rowIndex);
                // Switching the row's in-owner type to "bos_org" re-derives inowner from the row's
                // inorg; dealInOwner clears it if there is no inorg.
                dealInOwner(entryInOrg, rowIndex);
            }
            break;
        // 转入组织
        case "entryinorg":
            // 转入货主(分录)
            dealInOwner((DynamicObject) newValue, rowIndex);
            break;
        case "owner":// 货主
            // 内部交易时转出货主同步赋值转入货主字段
            if ("A".equals(transType)) {
                Long inOwnerId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
                if (null != this.getModel().getValue("inownertype", rowIndex)) {
                    this.getModel().setValue("inowner", inOwnerId, rowIndex);
                }
            }
            break;
        default:
            break;
        }

    }

    private void botpChange(Object newValue, IDataModel model) {
        // 下推生成的单据切换交易类型时只清空出库仓库
        this.clearFiled("warehouse");
        int count = model.getEntryRowCount("billentry");
        // 申请组织
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");

        // Like changeTransType, this requires the header org to be set.
        boolean isStartInv = NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
        for (int i = 0; i < count; i++) {
        	this.initEntryRowByBotp((String) newValue, i, isStartInv);
        }

    }

    /**
     * A narrower form of initEntryRow for linked bills. It resets only the out-org and the
     * keepers. inorg, inwarehouse, inowner and the location fields keep their linked values.
     */
    private void initEntryRowByBotp(String transType, int row, boolean isStartInv) {
        if (row < 0 || null == transType) {
            return;
        }

        // 申请组织
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");

        if (isStartInv && "A".equals(transType)) {
            this.getModel().setValue("outorg", applyOrg == null ? null : applyOrg, row);
            // 保管者类型为组织时，默认带入申请组织
            Object inkeeperType = this.getModel().getValue("inkeepertype", row);
            if ("bos_org".equals(inkeeperType)) {
                this.getModel().setValue("inkeeper", applyOrg == null ? null : applyOrg.getPkValue(), row);
            }
            Object keeperType = this.getModel().getValue("keepertype", row);
            if ("bos_org".equals(keeperType)) {
                this.getModel().setValue("keeper", applyOrg == null ? null : applyOrg.getPkValue(), row);
            }

        } else {
            this.getModel().setValue("outorg", null, row);
            this.getModel().setValue("inkeeper", null, row);
            this.getModel().setValue("keeper", null, row);
            this.getView().setEnable(false, row, "warehouse");
        }
    }


    /**
     *  动态取user
     */
    @SuppressWarnings("unused")
    private void applyDeptChanged() {
        // Fills applyuser from the users whose entryentity.dpt matches the chosen department. The
        // current user is preferred; otherwise the first user in the map's iteration order is
        // used. No department, or no matching user, clears applyuser.
        IDataModel model = this.getModel();
        DynamicObject applyDept = (DynamicObject) model.getValue("applydept");
        if (applyDept == null) {
            model.setValue("applyuser", null);
            return;
        }
        QFilter qFilter = new QFilter("entryentity.dpt", "=", applyDept.getPkValue());
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", qFilter.toArray());
        if (userMap == null || userMap.size() == 0) {
            model.setValue("applyuser", null);
            return;
        }
        // 找出是否包含当前用户
        String userId = RequestContext.get().getUserId();
        DynamicObject toUser = null;
        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            // The ids are compared as strings because RequestContext returns the user id as a
            // String.
            String userIdTmp = userEntry.getKey().toString();
            if (userId.equals(userIdTmp)) {
                toUser = userEntry.getValue();
                break;
            }
        }
        if (toUser == null) {
            // Fallback example: if the department has users 11 and 12 and the current user is 99,
            // whichever entry the map yields first is chosen.
            toUser = userMap.entrySet().iterator().next().getValue();
        }
        model.setValue("applyuser", toUser);
    }

    /**
     * 
     * 处理转出组织
     *
     * @param newValue
     * @param rowIndex
     * @param model
     * @param transType
     */
    private void changeOutOrg(Object newValue, int rowIndex, IDataModel model, Object transType) {
        // The warehouse always belongs to the old out-org, so it is cleared. It stays locked until
        // a new out-org exists.
        model.setValue("warehouse", null, rowIndex);
        this.getView().setEnable(newValue != null, rowIndex, "warehouse");

        Object transtype = model.getValue("transtype");
        if (!CommonUtils.isNull(newValue)) {
            dealOwner((DynamicObject) newValue, rowIndex);
        } else {
            this.getModel().setValue("owner", null, rowIndex);
        }

        Object outOrgPK = newValue == null ? null : ((DynamicObject) newValue).getPkValue();
        // For type "A" the receiving side follows the sending side: inorg is set to the new
        // out-org's id, and the in-owner is derived from that org.
        if ("A".equals(transtype)) {
            if ("A".equals(transType)) {
                model.setValue("inorg", outOrgPK, rowIndex);
            }

            dealInOwner((DynamicObject) newValue, rowIndex);
        }
        Object keeperType = model.getValue("keepertype", rowIndex);
        // keeper takes the new out-org's id only when the keeper type is "bos_org"; otherwise it
        // is cleared.
        model.setValue("keeper", "bos_org".equals(keeperType) ? outOrgPK : null, rowIndex);
    }

    
    private void changeTransType(Object newValue, IDataModel model) {
        // Both warehouses are cleared on every row before the organizations are reset, so no
        // warehouse survives from the previous type.
        clearFiled("inwarehouse", "warehouse");

        int count = model.getEntryRowCount("billentry");
        // 申请组织
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");

        boolean isStartInv = NewInvOrgHelper.isStartInv((Long) applyOrg.getPkValue());
        for (int i = 0; i < count; i++) {
            this.initEntryRow((String) newValue, i, isStartInv);
        }
    }

    /**
     * 
     * 判断单据是否由下推生成
     *
     * @return
     */
    private boolean isDrawByBOTP() {
        // A bill counts as linked when its first entry row has at least one row in
        // invbillentry_lk; only row 0 is checked. A bill with no entries counts as not linked.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("billentry");
        if (entrys == null || entrys.size() == 0) {
            return false;
        } else {
            DynamicObjectCollection linkColl = entrys.get(0).getDynamicObjectCollection("invbillentry_lk");
            if (linkColl != null && linkColl.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 清空分录指定字段
     * @param EntryFiled
     */
    private void clearFiled(String... EntryFiled) {
        // Sets each named field to null on every billentry row. An empty entry, or no field names,
        // changes nothing.
        DynamicObjectCollection appEntry = this.getModel().getEntryEntity("billentry");
        if (null == appEntry || appEntry.size() == 0) {
            return;
        }
        for (int i = 0; i < appEntry.size(); i++) {
            for (int j = 0; j < EntryFiled.length; j++) {
                this.getModel().setValue(EntryFiled[j], null, i);
            }
        }
    }

    /**
     * 
     * 仓位
     *
     * @param newValue
     * @param rowIndex
     * @param location
     */
    private void dealLoaction(Object newValue, int rowIndex, String location) {
        // With no warehouse, the location is cleared and locked.
        if (null == newValue) {
            this.getModel().setValue(location, null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, location);
            return;
        }

        // 启用库位则需要录入库位，否则不需要录入库位
        boolean isopenlocation = ((DynamicObject) newValue).getBoolean("isopenlocation");
        // With a warehouse, the location is unlocked only when isopenlocation is true. An existing
        // location value is not cleared here.
        this.getView().setEnable(isopenlocation, rowIndex, location);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        String transType = (String) this.getModel().getValue("transtype");
        // The F7 is cancelled outright when ImBillEditHelper reports that this field is not under
        // the main org.
        boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.getView(), this.getModel(), fieldKey);
        if (!isMainOrg) {
            e.setCancel(true);
            return;
        }
        switch (fieldKey) {
        case "inorg":// 调入组织
            DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg", e.getRow());
            // The in-org list is filtered against the row's current out-org; the out-org list
            // below does the reverse.
            beforeInOrOutOrgSelect(outOrg, qFilters, transType);
            break;
        case "outorg":// 转出组织
            DynamicObject inOrg = (DynamicObject) this.getModel().getValue("inorg", e.getRow());
            beforeInOrOutOrgSelect(inOrg, qFilters, transType);
            break;
        case "warehouse":// 调出仓库
            IDataModel model = this.getModel();
            // 转出组织
            DynamicObject org = (DynamicObject) model.getValue("outorg", e.getRow());

            // The warehouse list depends on the row's out-org; with no out-org the F7 is
            // cancelled.
            commonWareHouseFilter(org, e);
            break;

        default:
            super.beforeF7Select(e);
            break;
        }
    }

    /**
     * 调入、调出组织的选择范围过滤
     */
    private void beforeInOrOutOrgSelect(DynamicObject inOrOutOrg, List<QFilter> qFilters, String transType) {

        // The organizations of the view numbered "05" form the base range for both the in-org and
        // out-org lists.
        List<Long> orgList = OrgUnitServiceHelper.getAllOrgByViewNumber("05", false);
        qFilters.add(new QFilter("id", "in", orgList));

        // For type "B" the org already picked on the other side is excluded, so in and out cannot
        // be the same org.
        if (inOrOutOrg != null && "B".equals(transType)) {
            // 排除另一端已选的组织
            qFilters.add(new QFilter("id", "!=", inOrOutOrg.getPkValue()));
        }
        // 仅保留库存启用状态为B的组织
        QFilter qFilter = new QFilter("startstatus", "=", "B");
        Map<Object, DynamicObject> tempInvAccs = BusinessDataServiceHelper.loadFromCache("im_invstart",
                "id,org,startdate", new QFilter[] { qFilter });
        List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
        for (DynamicObject tempInvAcc : tempInvAccs.values()) {
            DynamicObject org = tempInvAcc.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getPkValue());
            }
        }
        if (!orgIds.isEmpty()) {
            qFilters.add(new QFilter("id", "in", orgIds));
        }

    }

    private void commonWareHouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (CommonUtils.isNull(org)) {
            e.setCancel(true);
        } else {
            // 增加组织控制数据
            String formId = this.getModel().getDataEntityType().getName();
            IDataModel bill = getModel();
            // Data-control isolation uses the entry's current row, not the row reported by the F7
            // event.
            int rowIdx = bill.getEntryCurrentRowIndex("billentry");
            DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
            WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter,
                    formId, row, "billentry.warehouse");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Location fields are re-evaluated from the saved warehouses, because stored enable states
        // are not part of the loaded data.
        int entryRowCount = getModel().getEntryRowCount("billentry");
        IDataModel model = getModel();
        for (int i = 0; i < entryRowCount; i++) {
            dealLoaction((DynamicObject) model.getValue("warehouse", i), i, "location");
            dealLoaction((DynamicObject) model.getValue("inwarehouse", i), i, "inlocation");
        }
        // 申请组织
        DynamicObject applyOrg = this.getModel().getDataEntity().getDynamicObject("org");
        if (null == applyOrg) {
            return;
        }
        // 交易类型
        String transType = this.getModel().getDataEntity().getString("transtype");
        int rows = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rows; i++) {
            // inorg stays editable only for transtype "B", as in initEntryRow.
            this.getView().setEnable("B".equals(transType), i, "inorg");
        }
        String status = (String) this.getModel().getValue("billstatus");
        // Status "D" locks the entry; status "A" unlocks it. Any other status keeps whatever
        // enable state was set earlier.
        if ("D".equals(status)) {
            this.disableAll();
        } else if ("A".equals(status)) {
            this.enableAll();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets every entry field, button and attachment panel enabled. addrow stays
        // locked only if the copy keeps link rows.
        this.enableAll();
    }

    @Override
    protected String getEntryLinkName() {
        // The same link entity that isDrawByBOTP reads to decide whether the bill was pushed from
        // upstream.
        return "invbillentry_lk";
    }
}
