/*
 * Drives the edit form of a bill whose header holds organizations and whose billentry grid holds
 * materials. It defaults the header organizations on a new bill, fills blank material names before
 * display, and locks or unlocks the grid by bill status, by whether the bill was pushed down from
 * a source bill, and by each row's uncontrolledqty flag. Field edits reach propertyChanged, which
 * drops changes that alter nothing and sends business org, warehouse and tolerance-flag edits to
 * their handlers. On a pushed-down bill, changing the business org remaps each row's material to
 * inventory info usable in the new org. If some rows have no match, a confirm dialog carries the
 * pending data as JSON to confirmCallBack, which either deletes those rows or restores the old
 * org. beforeF7Select narrows the org, owner, warehouse and location pickers to values valid for
 * the current business org and row.
 */
package kd.scmc.im.formplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.BizTypeConsts;
import kd.scmc.im.enums.MaterialTypeEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImApplyBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class MaterialReqBillPlugin extends ImApplyBillEditPlugin {

    /**
     * Passed as the algo key to both DataSet queries in getMaterialInvSet.
     */
    private final static String algoKey = MaterialReqBillPlugin.class.getName();

    /**
     * FDATAID is the use-range column joined against the inventory-info id; FUSEORGID is the org
     * column that the same query filters on and carries into its result.
     */
    private static final String FDATAID = "FDATAID";

    private static final String FUSEORGID = "FUSEORGID";

    /**
     * Adds F7 listeners on the business org, inventory org, supply owner, applying department,
     * warehouse and location fields so that beforeF7Select fires for them, and listens for item
     * clicks on the two toolbars.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, new String[] { "bizorg", "org", "supplyowner", "applydept", "bizoperatorgroup", "bizoperator", "bizdept", "warehouse", "location" });
        addItemClickListeners("tbmain");
        addItemClickListeners("seradvcontoolbarap");
    }

    /**
     * 单据视图创建新单据事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据库存组织所属公司，进行结算组织的默认值设置
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");// 库存组织
        if (org != null) {
            Long orgId = (Long) org.getPkValue();
            Map<String, Object> map = OrgHelper.getCompanyByOrgAndCorporation(orgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (map != null) {
                settleOrgId = map.get("id");
            }
            this.getModel().setValue("settleorg", settleOrgId);// 结算组织
            // 组织为库存组织且已启用新库存时，默认为业务组织
            if (org.getBoolean("fisinventory") && NewInvOrgHelper.isStartInv(orgId)) {
                this.getModel().setValue("bizorg", orgId);
            }
        }
        // 设置货权组织默认值
        DynamicObject bizOrg = (DynamicObject) this.getModel().getValue("bizorg");// 业务组织
        // Reads bizorg only after the step above, so a business org just defaulted from the
        // inventory org also drives the default supply owner.
        if (bizOrg != null) {
            this.setDefaultOwner((Long) bizOrg.getPkValue());
        }

        DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
        // A business type whose domain is "6" defaults the owner type to supplier; addVMISelect
        // uses the same domain check to limit supplier picks to VMI-enabled ones.
        if (bizType != null && "6".equals(bizType.get("domain"))) {
            this.getModel().setValue("supplyownertype", "bd_supplier");
        }
    }

    /**
     * 实体模型数据被绑定到视图之前的事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding, so the names it fills show on the first display of the bill.
        setMaterialName();
    }

    private void setMaterialName() {
        IDataModel model = this.getModel();
        DynamicObjectCollection billEntries =
            model.getDataEntity().getDynamicObjectCollection("billentry");
        if (billEntries == null || billEntries.isEmpty()) {
            return;
        }
        // The names are written with setValueFast between beginInit and endInit, and
        // setDataChanged(false) afterwards keeps the bill from counting as edited just because it
        // was opened.
        model.beginInit();
        // Property metadata is read from the first row and applied to all rows, since every row is
        // an instance of the same entry type.
        DataEntityPropertyCollection properties =
            ((DynamicObject)billEntries.get(0)).getDynamicObjectType().getProperties();
        DynamicProperty materialNameProp =
            (DynamicProperty)properties.get("materialname");

        String materialName;
            for (DynamicObject billEntry : billEntries) {
            DynamicObject material = (DynamicObject)billEntry.getDynamicObject("material");
            materialName = billEntry.getString("materialname");
            // Only blank names are filled, and a stored name is kept. Example: a row whose
            // materialname is empty and whose material master is named X gets X, while a row that
            // already says Y keeps Y; rows with no material or no master stay blank.
            if (material != null && StringUtils.isEmpty(materialName)) {
                DynamicObject masterid =
                    (DynamicObject)material.getDynamicObject("masterid");
                if (masterid != null) {
                    materialName = masterid.getLocaleString("name").toString();
                    materialNameProp.setValueFast(billEntry, materialName);
                }
            }
        }
        model.endInit();
        model.setDataChanged(false);
    }

    /**
     * 实体数据已绑定到视图之上的事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置数量超溢比和数量短交比的可控制性
        setDefaultStatus();
        // Each row's uncontrolledqty flag decides whether excessratio and shortageratio can be
        // edited: true locks both, false unlocks both.
        int size = this.getModel().getEntryEntity("billentry").size();

        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            boolean uncontrolledqty = (boolean)this.getModel().getValue("uncontrolledqty", rowIndex);
            this.getView().setEnable(!uncontrolledqty, rowIndex, new String[] { "excessratio" });
            this.getView().setEnable(!uncontrolledqty, rowIndex, new String[] { "shortageratio" });
        }

        // 禁用/启用所有分录、按钮
        String status = (String)this.getModel().getValue("billstatus");
        // Status "D" locks the grid, the panel, the row buttons, batch fill and attachments, and
        // "A" unlocks them. Any other status leaves the view as the earlier steps set it.
        if ("D".equals(status)) {
            disableAll();
        } else if ("A".equals(status)) {
            enableAll();
        }
    }

    /**
     * A copied bill starts with all grid controls unlocked, whatever the state of the bill it was
     * copied from.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 启用全部行
        enableAll();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Closing calls disableAll, which only locks when the status is "D". Unclosing,
        // unsubmitting and unauditing first unlock everything; handleEnable and setDefaultStatus
        // then lock again what a pushed-down bill must keep fixed. Reversing that order would
        // leave those fields editable.
        String key = e.getOperateKey();
        switch (key) {
            case "closed":
                this.disableAll();
                break;
            case "bar_unclosestatus":
            case "unsubmit":
            case "unaudit":
                enableAll();
                handleEnable();
                setDefaultStatus();
                break;
            default:
        }
    }

    /**
     * Builds the candidate ids for the org-type owner picker: the owners OwnerHelper returns for
     * the business org, plus that org's company if one is found. With no business org the list is
     * empty.
     */
    private ArrayList<Object> getOwnerList() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("bizorg");
        ArrayList<Object> array = new ArrayList<Object>();
        if (!CommonUtils.isNull(org)) {
            Long orgId = (Long)org.getPkValue();
            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);

            Map<String, Object> companyByOrg =
                OrgHelper.getCompanyByOrgAndCorporation(orgId, Boolean.FALSE, Boolean.TRUE);
            if (companyByOrg != null) {
                array.add(companyByOrg.get("id"));
            }
        }
        return array;
    }

    /**
     * 禁用所有输入框
     */
    private void disableAll() {

        // The status check means a call on a bill whose status is not "D" changes nothing.
        if ("D".equals(getModel().getValue("billstatus"))) {
            this.getView().setEnable(false, new String[] { "billentry", "flexpanelap", "addrow", "deleterow",
                "fillbatch", "attachmentpanel" });
        }

    }

    @Override
    protected void setEnable4IsDraw(boolean isDraw) {
        super.setEnable4IsDraw(isDraw);
        IFormView view = getView();
        // For pushed-down bills this also locks the inventory org, business type and bill type;
        // unlocks them when isDraw is false.
        view.setEnable(!isDraw, new String[] { "org", "biztype", "billtype"});
    }

    /**
     * 启用所有输入框
     */
    private void enableAll() {
        // Uses the same control keys as disableAll but has no status check.
        this.getView().setEnable(true, new String[] { "billentry", "flexpanelap", "addrow", "deleterow", "fillbatch",
            "attachmentpanel" });
    }

    private void setDefaultStatus() {
        // Acts only for bills drawn from a source bill; for other bills the enablement is left as
        // it is.
        boolean draw = isDraw();
        if (draw) {
            // 物料单元格不可编辑
            setMaterialEnable();
            IFormView view = getView();
            // 根据来源单据新增按钮不可编辑
            view.setEnable(false, new String[] { "addrow" });
            // 根据来源单据，业务类型、组织、结算组织不可编辑
            view.setEnable(false, new String[] { "biztype" }); // 业务类型
            view.setEnable(false, new String[] { "org" });
            view.setEnable(false, new String[] { "settleorg" }); // 结算组织
        }
    }

    private void setMaterialEnable() {
        // Locks material and unit on every row that exists now; rows added later are not covered
        // by this loop.
        int size = this.getModel().getEntryRowCount("billentry");
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            this.getView().setEnable(false, rowIndex, new String[] { "material" });
            this.getView().setEnable(false, rowIndex, new String[] { "unit" });
        }
    }

    @Override
    protected void setEntryOtherEnable(DynamicObject billEntry, int rowIndex) {
        // Adds the tolerance rule to the base row enablement: the two ratios can be edited only
        // while the row's uncontrolledqty is false.
        super.setEntryOtherEnable(billEntry, rowIndex);
        IFormView view = getView();
        boolean isUncontrolledQty = billEntry.getBoolean("uncontrolledqty");
        view.setEnable(!isUncontrolledQty, rowIndex, new String[] { "excessratio" });
        view.setEnable(!isUncontrolledQty, rowIndex, new String[] { "shortageratio" });// 数量短交比
    }

    /**
     * Remaps each row's material to the inventory-info record usable in the new business org. If
     * every row matches, the rows are switched at once; otherwise the user is asked through
     * showMessage. Example: rows with masters 101 and 102, where only 101 has inventory info 9001
     * in the new org. This gives matchMaterialInvMap {"101": 9001} and indexList [1], so the
     * dialog opens instead of changeMaterial.
     */
    private void dealWithEntry(Long bizOrgId, DynamicObject oldBizOrg) {
        // 将分录物料替换为新业务组织下的物料库存信息
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
        boolean match = false;
        Set<Long> materialidSet = new HashSet<Long>(entryEntity.size());
        Map<Long, Long> materialInvMap = new HashMap<Long, Long>(entryEntity.size());
        Map<String, Long> matchMaterialInvMap = new HashMap<String, Long>(entryEntity.size());
        List<Integer> indexList = new ArrayList<Integer>(entryEntity.size());
        List<DynamicObject> materialList = new ArrayList<DynamicObject>(entryEntity.size());

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            DynamicObject material = (DynamicObject)entry.get("material");
            // Expects every row to have a material. The set dedupes master ids, so two rows of the
            // same master add only one id to the query.
            Long materialId = material.getLong("masterid.id");
            materialidSet.add(materialId);
        }
        QFilter materialFilter = new QFilter("masterid", "in", materialidSet);

        // 刷新新旧业务组织的物料库存信息使用范围
        Set<Long> orgidSet = new HashSet<Long>(2);
        // The use range of inventory info is refreshed for both the new and the old org before the
        // use-range table is queried below.
        orgidSet.add(bizOrgId);
        if (oldBizOrg != null) {
            orgidSet.add((Long)oldBizOrg.get("id"));
        }
        BaseDataServiceHelper.refreshBaseDataUseRange("bd_materialinventoryinfo", new ArrayList<Long>(orgidSet));
        // 查询物料库存信息关联维护业务组织和物料库存信息，
        DataSet matchMaterialInvSet = getMaterialInvSet(materialFilter, bizOrgId);
        // If one master has several inventory-info rows usable in the org, the last row read wins
        // in materialInvMap.
        try {
            while (matchMaterialInvSet.hasNext()) {
                Row row = matchMaterialInvSet.next();
                Long materialInvId = row.getLong("id");
                Long materialIId = row.getLong("masterid");
                materialInvMap.put(materialIId, materialInvId);
            }
        } finally {
            matchMaterialInvSet.close();
        }
        if (!materialInvMap.isEmpty()) {
            match = true;
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            DynamicObject material = (DynamicObject)entry.get("material");
            Long materialIId = material.getLong("masterid.id");
            Long matchMaterialInvId = materialInvMap.get(materialIId);
            // match only says that at least one master matched; the null check on each row still
            // decides whether that row keeps its material or is listed for the prompt.
            if (match && null != matchMaterialInvId) {
                // Keys are strings because this map travels in the dialog's JSON custom value,
                // where object keys come back as strings; changeMaterial looks them up with
                // String.valueOf so both paths agree.
                matchMaterialInvMap.put(String.valueOf(materialIId), matchMaterialInvId);
            } else {
                // 如果某一个物料匹配不上，则需要弹框问是否继续
                indexList.add(i);
                materialList.add(material);
            }
        }

        if (!materialList.isEmpty()) {
            showMessage(materialList, indexList, oldBizOrg, matchMaterialInvMap);
        } else {
            changeMaterial(entryEntity, matchMaterialInvMap);
        }
    }

    private DataSet getMaterialInvSet(QFilter materialFilter, Long bizOrgId) {
        DataSet materialInvInfo = QueryServiceHelper.queryDataSet(algoKey, "bd_materialinventoryinfo", "id,masterid", materialFilter.toArray(), null);
        String sql = "select FDATAID,FUSEORGID from T_BD_MATERIALINVINFO_U WHERE FUSEORGID = " + bizOrgId;
        DataSet materialInvInfo_U = DB.queryDataSet(algoKey, new DBRoute("sys"), sql);
        // The inner join keeps only inventory-info ids that appear in the use-range rows for
        // bizOrgId. The result is the given masters' inventory info usable by that org, with
        // columns masterid, FUSEORGID and id.
        DataSet matchMaterialInvSet = materialInvInfo.join(materialInvInfo_U, JoinType.INNER).on("id", FDATAID)
            .select(new String[] { "masterid", FUSEORGID, "id" }).finish();
        return matchMaterialInvSet;
    }

    /**
     * Builds one message line per unmatched material, naming its number, its name and the current
     * business org. It then shows an OK/Cancel confirm with callback id "dealEntry", whose custom
     * value carries indexList, oldBizOrg and the matched map as JSON.
     */
    private void showMessage(List<DynamicObject> materialList, List<Integer> indexList, DynamicObject oldBizOrg,
        Map<String, Long> matchMaterialInvMap) {
        // 构造弹框提示信息
        StringBuilder detailMsg = new StringBuilder();
        DynamicObject org = (DynamicObject)this.getModel().getValue("bizorg");// 业务组织
        Object orgname = org.get("name");
        for (int i = 0; i < materialList.size(); i++) {
            DynamicObject materialInv = materialList.get(i);
            // Each list item is a row's material, so number and name are read from its masterid.
            DynamicObject material = (DynamicObject)materialInv.get("masterid");
            Object materialNumber = material.get("number");
            Object materialName = material.get("name");
            String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s %3$s”，在%4$s中没有维护物料库存信息。",
                "MaterialReqBillPlugin_17", "scmc-im-formplugin"), indexList.get(i) + 1, materialNumber, materialName, orgname);
            detailMsg.append(msg);
        }
        Map<Object, Object> infoMap = new HashMap<>(2);
        infoMap.put("indexList", indexList);
        infoMap.put("oldBizOrg", oldBizOrg);
        infoMap.put("matchMaterialInvMap", matchMaterialInvMap);
        ConfirmCallBackListener cb = new ConfirmCallBackListener("dealEntry", this);
        this.getView().showConfirm(ResManager.loadKDString("以下物料没有维护物料库存信息，是否继续？", "MaterialReqBillPlugin_18", "scmc-im-formplugin"), detailMsg.toString(),
            MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(infoMap));
    }

    /**
     * Loads each row's matched inventory info by id and sets it as the row's material. Every row
     * still in the grid is expected to have a key in the map: this holds when dealWithEntry
     * matched all rows, or after deleteEntryRows has removed the rows that did not match.
     */
    private void changeMaterial(DynamicObjectCollection entryEntity, Map<String, Long> matchMaterialInvMap) {
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject)entryEntity.get(i);
            // 将每行的物料变为对应的物料库存信息
            DynamicObject material = (DynamicObject)entry.get("material");
            Long materialIId = material.getLong("masterid.id");
            Long matchMaterialInvId = matchMaterialInvMap.get(String.valueOf(materialIId));
            DynamicObject matarial =
                BusinessDataServiceHelper.loadSingle(matchMaterialInvId, "bd_materialinventoryinfo");
            entry.set("material", matarial);
        }
    }

    /**
     * For "dealEntry", Yes deletes the unmatched rows and remaps the rest, and Cancel restores the
     * previous business org; any other result changes nothing. The data comes back from JSON, so
     * oldBizOrg is read as a plain Map and its id is taken from the "id" key.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "dealEntry":
                String customVaule = e.getCustomVaule();
                if (null != customVaule) {
                    Map<Object, Object> infoMap = SerializationUtils.fromJsonString(customVaule, Map.class);
                    List<Integer> indexList = (List<Integer>)infoMap.get("indexList");
                    Map oldBizOrg = (Map)infoMap.get("oldBizOrg");
                    Map<String, Long> matchMaterialInvMap = (Map<String, Long>)infoMap.get("matchMaterialInvMap");
                    if (MessageBoxResult.Yes.equals(result)) {
                        deleteEntryRows(indexList, matchMaterialInvMap);
                    } else if (MessageBoxResult.Cancel.equals(result)) {
                        changeOldOrg(oldBizOrg == null ? null : oldBizOrg.get("id"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes in one deleteEntryRows call the rows listed under clearEntryIndexList; an empty map
     * or an empty list leaves the grid as it is.
     */
    private void dealWithMaterial(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        @SuppressWarnings("unchecked")
        List<Integer> clearEntryIndexList = (List<Integer>)confirmInfo.get("clearEntryIndexList");
        if (clearEntryIndexList.size() == 0) {
            return;
        }
        int[] clearEntryIndex = new int[clearEntryIndexList.size()];
        for (int i = 0; i < clearEntryIndexList.size(); i++) {
            clearEntryIndex[i] = clearEntryIndexList.get(i);
        }
        model.deleteEntryRows("billentry", clearEntryIndex);
    }

    /**
     * Clears the supply owner only when clearSupplier is present and true; a missing key counts as
     * false.
     */
    private void dealWithSupplier(Map<Object, Object> confirmInfo) {
        if (confirmInfo.isEmpty()) {
            return;
        }
        boolean clearSupplier = false;
        Object clear = confirmInfo.get("clearSupplier");
        if (null != clear) {
            clearSupplier = (boolean)clear;
        }
        if (clearSupplier) {
            this.getModel().setValue("supplyowner", null);
        }
    }

    /**
     * Writes the previous org back between beginInit and endInit and refreshes the bizorg control
     * explicitly.
     */
    private void changeOldOrg(Object oldBizOrg) {
        this.getModel().beginInit();
        this.getModel().setValue("bizorg", oldBizOrg);
        this.getView().updateView("bizorg");
        this.getModel().endInit();
    }

    /**
     * All indexes from the original grid are passed to one delete call. changeMaterial then runs
     * over the rows that remain, so only matched rows reach the lookup.
     */
    private void deleteEntryRows(List<Integer> indexList, Map<String, Long> matchMaterialInvMap) {
        // 删除无用数据行
        if (!CommonUtils.isNull(indexList)) {
            int[] rows = new int[indexList.size()];
            for (int j = 0; j < rows.length; j++) {
                rows[j] = indexList.get(j);
            }
            this.getModel().deleteEntryRows("billentry", rows);
        }
        if (null != matchMaterialInvMap) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
            changeMaterial(entryEntity, matchMaterialInvMap);
        }
    }

    /**
     * 属性变更监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // When DataChangeHelper's thread-local flag is false, all handling is skipped, including
        // the base class's.
        Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            return;
        }
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            int rowIndex = valueSet[i].getRowIndex();
            // A change that alters nothing is skipped: equal values, two objects with the
            // same primary key, or numerically equal decimals.
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }
            if (oldValue != null && newValue != null && oldValue instanceof DynamicObject
                    && newValue instanceof DynamicObject
                    && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
                continue;
            }
            // compareTo ignores scale, so 1.0 and 1.00 count as unchanged here even though equals
            // would treat them as different.
            if (oldValue != null && newValue != null && oldValue instanceof BigDecimal
                    && newValue instanceof BigDecimal && ((BigDecimal)oldValue).compareTo((BigDecimal)newValue) == 0) {
                continue;
            }
            switch (fieldName) {
                // Both the new and the old value are passed on, since the pushed-down path needs
                // the old org to restore or to refresh its use range.
                case "bizorg":
                    DynamicObject bizOrg = (DynamicObject)newValue;
                    DynamicObject oldBizOrg = (DynamicObject)oldValue;
                    changeBizOrg(bizOrg, oldBizOrg);
                    break;
                case "org":
                    changeOrg(newValue);
                    break;
                case "warehouse":
                    changeWarehouse(valueSet);
                    break;
                // Locks or unlocks the two tolerance ratios for the changed row to match the flag.
                case "uncontrolledqty":
                    boolean uncontrolledqty = (boolean)this.getModel().getValue("uncontrolledqty", rowIndex);
                    this.getView().setEnable(!uncontrolledqty, rowIndex, new String[] { "excessratio" });
                    this.getView().setEnable(!uncontrolledqty, rowIndex, new String[] { "shortageratio" });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the VMI material-out and VMI return types, or the asset material-out type, lead to a
     * check; no type or any other type returns without a prompt.
     */
    private void changeBizType(Object oldValue) {
        boolean bizTypeIsVMI = false;
        boolean bizTypeIsAsset = false;
        IDataModel model = getModel();
        DynamicObject bizType = (DynamicObject)model.getValue("biztype");
        if (bizType == null) {
            return;
        }
        Object bizTypeId = bizType.getPkValue();
        if (bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUT_VMI)
            || bizTypeId.equals(BizTypeConsts.BIZTYPE_MOUTRETURN_VMI)) {
            bizTypeIsVMI = true;
        }
        if (bizTypeId.equals(BizTypeConsts.BIZTYPE_MROUT_ASSET)) {
            bizTypeIsAsset = true;
        }
        if (!bizTypeIsVMI && !bizTypeIsAsset) {
            return;
        }
        DynamicObject oldBizType = oldValue == null ? null : (DynamicObject)oldValue;
        validateBizTypeAndConfirm(bizTypeIsVMI, bizTypeIsAsset, oldBizType);

    }

    /**
     * Asset is checked before VMI when building the confirm info. The prompt, with callback id
     * "clearSupplierOrEntry", appears only when alertMsg is true and carries the info map as JSON.
     */
    private void validateBizTypeAndConfirm(boolean bizTypeIsVMI, boolean bizTypeIsAsset, DynamicObject oldBizType) {
        Map<Object, Object> confirmInfo = new HashMap<>(4);
        if (bizTypeIsAsset) {
            confirmInfo = getEntryIndexMap4Asset(oldBizType);
        } else if (bizTypeIsVMI) {
            confirmInfo = getClearConfirmInfo4VMI(oldBizType);
        }
        boolean alertMsg = (boolean)confirmInfo.get("alertMsg");
        if (alertMsg) {
            ConfirmCallBackListener cb = new ConfirmCallBackListener("clearSupplierOrEntry", this);
            this.getView().showConfirm(
                ResManager.loadKDString("切换业务类型后，供应商或物料信息将被清除，请确认是否继续？", "ImBillPropChanged_13", "scmc-im-formplugin")
                , null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
        }

    }

    /**
     * VMI check. A prompt is asked for when the supplier owner has VMI off or when any row's
     * material master has VMI off. The map also holds the rows to clear and the previous business
     * type id, or null when there was none.
     */
    private Map<Object, Object> getClearConfirmInfo4VMI(DynamicObject oldBizType) {
        List<Integer> clearEntryIndexList = new ArrayList<>();
        Map<Object, Object> confirmInfo = new HashMap<>(4);
        boolean clearSupplier = checkIfClearSupplier();
        confirmInfo.put("clearSupplier", clearSupplier);
        // 检查未启用vmi的物料所在分录
        Map<String, List<Integer>> infoMap = getMaterialIndexInfoMap();
        clearEntryIndexList = infoMap.get("clearEntryIndexList");
        confirmInfo.put("alertMsg", false);
        confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
        confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());
        // 以下两种情况给出提示框：否则直接切换业务类型
        // 1、供应商没启用vmi、需要清空供应商信息
        // 2、物料没启用vmi、需要清空物料分录
        if (clearSupplier || clearEntryIndexList.size() != 0) {
            confirmInfo.put("alertMsg", true);
        }
        return confirmInfo;
    }

    private boolean checkIfClearSupplier() {
        IDataModel model = this.getModel();
        boolean clearSupplier = false;
        DynamicObject supplier = (DynamicObject)model.getValue("supplyowner");
        String supplyownerType = (String)model.getValue("supplyownertype");
        // Only a supplier-type owner is checked, reloaded from cache with enablevmi; an org or
        // customer owner never sets clearSupplier.
        if (supplier != null && "bd_supplier".equals(supplyownerType)) {
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier",
                "id,enablevmi");
            clearSupplier = !supplier.getBoolean("enablevmi");
        }
        return clearSupplier;
    }

    /**
     * Asset check: rows whose material master type differs from the asset type are listed for
     * clearing. Rows with no material or no master are not listed.
     */
    private Map<Object, Object> getEntryIndexMap4Asset(DynamicObject oldBizType) {
        Map<Object, Object> confirmInfo = new HashMap<>(4);
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        List<Integer> clearEntryIndexList = new ArrayList<>();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject materialInfo = (DynamicObject)model.getValue("material", i);
            if (null != materialInfo) {
                DynamicObject material = (DynamicObject)materialInfo.get("masterid");
                String materialtype = material == null ? null : (String)material.get("materialtype");
                if (null != material && !MaterialTypeEnum.ASSET.getValue().equals(materialtype)) {
                    clearEntryIndexList.add(i);
                }
            }
        }
        confirmInfo.put("alertMsg", false);
        confirmInfo.put("clearEntryIndexList", clearEntryIndexList);
        confirmInfo.put("oldBizTypeId", oldBizType == null ? null : oldBizType.getPkValue());
        if (clearEntryIndexList.size() != 0) {
            confirmInfo.put("alertMsg", true);
        }
        return confirmInfo;
    }

    private Map<String, List<Integer>> getMaterialIndexInfoMap() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        Map<String, List<Integer>> infoMap = new HashMap<>(2);
        List<Integer> clearEntryIndexList = new ArrayList<>();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject materialInfo = (DynamicObject)model.getValue("material", i);
            if (null != materialInfo) {
                DynamicObject material = (DynamicObject)materialInfo.get("masterid");
                // Lists the rows whose material master has enablevmi false; rows with no material
                // or no master are skipped.
                if (null != material && !material.getBoolean("enablevmi")) {
                    clearEntryIndexList.add(i);
                }
            }
        }
        infoMap.put("clearEntryIndexList", clearEntryIndexList);
        return infoMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        // 基础资料切非主业务组织时给予提示
        boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.getView(), bill, key);
        if (!isMainOrg) {
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject bizOrg = (DynamicObject)bill.getValue("bizorg");
        switch (key) {
            case "bizorg":
                bizOrgSelect(e, showParameter, bizOrg);
                break;
            case "warehouse":
                beforeWarehouse(e);
                break;
            case "location":
                beforeLocation(e);
                break;
            // After this case, control reaches default, which only breaks.
            case "supplyowner":
                supplyOwnerSelect(e, showParameter);
            default:
                break;
        }
    }

    /**
     * Narrows the owner picker by owner type: an empty type adds no filter. Org, customer and
     * supplier owners all require a business org, and otherwise the picker is cancelled with a
     * tip. Only the org type builds an id filter, from getOwnerList.
     */
    private void supplyOwnerSelect(BeforeF7SelectEvent e, ListShowParameter showParameter) {
        IDataModel model = this.getModel();
        String type = (String)this.getModel().getValue("supplyownertype");
        if (StringUtils.isEmpty(type)) {
            return;
        }
        QFilter f = null;
        DynamicObject bizorg = (DynamicObject)model.getValue("bizorg");
        switch (type) {
            case "bos_org":
                if (bizorg == null) {
                    getView().showTipNotification(
                        CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                f = new QFilter("id", "in", getOwnerList());
                // 存放一个标识供其根据businessOrg执行的一系列逻辑判断
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":
                // 业务组织为空时提示
                if (bizorg == null) {
                    getView().showTipNotification(
                        CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (bizorg == null) {
                    getView().showTipNotification(
                        CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                addVMISelect(e);
            default:
                break;
        }
        showParameter.getListFilterParameter().setFilter(f);
    }

    /**
     * Adds the enablevmi filter only when the business type's domain is "6"; with no business type
     * nothing is added.
     */
    private void addVMISelect(BeforeF7SelectEvent e) {
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        if (bizType != null) {
            String domain = bizType.getString("domain");
            if ("6".equals(domain)) {
                QFilter q = new QFilter("enablevmi", "=", "1");
                F7Utils.addF7Filter(e, q);
            }
        }
    }

    /**
     * Warehouse picks need a business org. When the isolation helper returns false, the list is
     * limited to all warehouse ids of that org.
     */
    private void beforeWarehouse(BeforeF7SelectEvent e) {
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject org = (DynamicObject)bill.getValue("bizorg");
        if (org == null) {
            getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
            e.setCancel(true);
            return;
        }
        // 根据启用隔离数携带相应过滤
        String formId = getModel().getDataEntityType().getName();
        Boolean result = WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, showParameter);
        if (!result) {
            Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
        }
    }

    /**
     * Location picks need a warehouse on the same row. With one, the list is limited to that
     * warehouse's locations; without one, the picker is cancelled with a tip.
     */
    private void beforeLocation(BeforeF7SelectEvent e) {
        IDataModel bill = this.getModel();
        int rowIndex = e.getRow();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // 货位范围限制在仓库内
        DynamicObject warehouse = (DynamicObject)bill.getValue("warehouse", rowIndex);
        if (CommonUtils.isNull(warehouse)) {
            getView().showTipNotification(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE(), new Object[0]));
            e.setCancel(true);
        } else {
            QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
            showParameter.getListFilterParameter().setFilter(qFilter1);
        }
    }

    @SuppressWarnings("rawtypes")
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List ids = new ArrayList();

        if (CommonUtils.isNull(locationCol) || locationCol.size() == 0) {
            return ids;
        } else {
            for (DynamicObject locDym : locationCol) {
                DynamicObject location = locDym.getDynamicObject("location");
                ids.add(Long.valueOf(location.getPkValue().toString()));
            }
            return ids;
        }
    }

    /**
     * The business org picker offers only orgs that have started new inventory.
     */
    private void bizOrgSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg) {
        Long[] startedInvOrgsIds = NewInvOrgHelper.getStartedInvOrgsIds();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", startedInvOrgsIds));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("billentry".equals(entryName)) {

            // The first pass sets up every new row; only then are the tolerance ratios locked or
            // unlocked per row from uncontrolledqty.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                initNewEntry(rowIndex);
            }
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                boolean uncontrolledqty = (boolean)this.getModel().getValue("uncontrolledqty", rowIndex);
                this.getView().setEnable(!uncontrolledqty, rowIndex, new String[] { "excessratio" });
                this.getView().setEnable(!uncontrolledqty, rowIndex, new String[] { "shortageratio" });
            }

        }
    }

    /**
     * On a pushed-down bill, clearing the business org is refused and the old one restored, while
     * a new org remaps the rows' materials. On any other bill the grid is emptied and one blank
     * row added. The default owner is refreshed in every branch; a null bizOrgId leaves it
     * unchanged.
     */
    private void changeBizOrg(DynamicObject bizOrg, DynamicObject oldBizOrg) {
        Long bizOrgId = null == bizOrg ? null : (Long)bizOrg.getPkValue();
        boolean isDraw = isDraw();
        if (isDraw) {
            if (null == bizOrg) {
                // Both values null means nothing changed, so there is nothing to refuse.
                if (oldBizOrg == null) {// 原值为空时无需处理
                    return;
                }
                // 清空业务组织，提示不可清空并且赋值
                this.getView().showErrorNotification(ResManager
                    .loadKDString("此单据为下推生成单据，不可清空库存组织。", "MaterialReqBillPlugin_19", "scmc-im-formplugin"));
                setValue("bizorg", oldBizOrg.get("id"), false);
            } else {
                dealWithEntry(bizOrgId, oldBizOrg);
            }
        } else {
            // 更换业务组织时，清空分录并新增一行
            this.getModel().deleteEntryData("billentry");
            this.getModel().createNewEntryRow("billentry");
        }
        setDefaultOwner(bizOrgId);
    }

    private void setDefaultOwner(Long bizOrgId) {
        // 更新货权组织默认值
        if (bizOrgId != null) {
            // Only an org-type owner gets a default from OwnerHelper; customer and supplier owners
            // keep their value.
            String supplyOwnerType = (String)this.getModel().getValue("supplyownertype");
            if ("bos_org".equals(supplyOwnerType)) {
                Object defaultOwner = OwnerHelper.getOwnerDefValue(bizOrgId);
                this.getModel().setValue("supplyowner", defaultOwner);
            }

        }
    }

    private void changeOrg(Object newValue) {
    }

    private void initNewEntry(int rowIndex) {
        IDataModel bill = this.getModel();
        DynamicObject bizorg = (DynamicObject)bill.getValue("bizorg");
        if (bizorg != null) {
            // Copies the header business org into the new row's bizorg field when one is set.
            bill.setValue("bizorg", bizorg, rowIndex);
        }

        // A new row's location stays locked until changeWarehouse sees a warehouse with location
        // management.
        this.getView().setEnable(false, rowIndex, new String[] { "location" });
    }

    private void changeWarehouse(ChangeData[] valueSet) {
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // This compares references, so two equal but distinct objects still go through the
            // reset below.
            if (newValue == oldValue) {
                continue;
            }
            int rowindex = valueSet[i].getRowIndex();
            // 清空货位
            setValue("location", null, rowindex, false);

            // 改变货位是否可编辑
            if (!CommonUtils.isNull(newValue)) {
                // The location can be edited only if the new warehouse has isopenlocation set; a
                // cleared warehouse locks it.
                boolean isopenlocation = ((DynamicObject)newValue).getBoolean("isopenlocation");
                // 开启货位管理，货位可编辑
                if (isopenlocation) {
                    this.getView().setEnable(Boolean.TRUE, rowindex, new String[] { "location" });
                }
                // 不启用，货位不可编辑
                else {
                    this.getView().setEnable(Boolean.FALSE, rowindex, new String[] { "location" });
                }
            } else {// 选空后，默认货位不可编辑
                this.getView().setEnable(Boolean.FALSE, rowindex, new String[] { "location" });
            }
        }

    }
}
