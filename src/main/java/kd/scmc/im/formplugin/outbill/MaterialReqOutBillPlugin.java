/*
 * Drives the edit form of an inventory bill with a header and billentry rows. It registers lookup
 * listeners, fills header defaults on a new bill, reacts to field edits and narrows lookup lists.
 * Header edits reach the rows through the shared data model: a new settlement currency re-rounds
 * every row, a business org change resets department, user and settlement org, and the supply
 * owner is copied into matching rows' out owner. Editing qty, price or amount recomputes the
 * dependent value on the same row. getOwnerList is the one source of candidate owner orgs for both
 * defaulting and filtering the supply owner, and resetTopDefaltOwner must run before
 * changeSupplyOwner so rows receive the freshly chosen owner.
 */
package kd.scmc.im.formplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.F7Utils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Each overridden hook calls the base plugin first, so the rules here are applied on top of the
 * shared inventory bill behaviour.
 */
public class MaterialReqOutBillPlugin extends ImBillEditPlugin
{

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // beforeF7Select branches on three of these keys; owner and settleorg get only the base
        // handling.
        FormUtils.addF7Listener(this, new String[] { "requser", "bizdept", "owner", "supplyowner", "settleorg" });
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e)
    {
        super.entryGridBindData(e);
        IFormView view = this.getView();
        String entityId = view.getEntityId();
        // Material locking applies only to the two listed entity ids; other bills keep whatever
        // the base binding set.
        if ("im_mdc_mftreturnorder".equals(entityId) || "im_mdc_mftfeedorder".equals(entityId))
        {
            List<RowDataEntity> entities = e.getRows();

            entities.forEach(entry -> setEntryEnable(entry));
        }
    }

    /**
     * Decides per bound row whether material and materialname are editable from the row's isadd
     * flag. Both branches set the state explicitly, so a row that is bound again never keeps a
     * stale state.
     */
    private void setEntryEnable(RowDataEntity row)
    {
        IFormView view = this.getView();
        // 仅新增行允许修改物料
        if (row.getDataEntity().getBoolean("isadd"))
        {
            view.setEnable(Boolean.TRUE, row.getRowIndex(), new String[] { "material", "materialname" });
        }
        else
        {
            view.setEnable(Boolean.FALSE, row.getRowIndex(), new String[] { "material", "materialname" });
        }

    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);

        // A new bill gets its settlement currency from org and its settlement org from bizorg.
        // Each step is skipped when its org is empty, leaving that field as the base defaults set
        // it.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject bizOrg = (DynamicObject)this.getModel().getValue("bizorg");
        if (!CommonUtils.isNull(org))
        {
            initCurrency((Long)org.getPkValue());
        }
        //默认结算组织
        if (!CommonUtils.isNull(bizOrg)){
            Long bizOrgId = (Long)bizOrg.getPkValue();
            // The second argument here is true, while changeBizOrg passes false for the same
            // lookup. A null map leaves settleorg null.
            Map<String, Object> map = OrgHelper.getCompanyByOrgAndCorporation(bizOrgId, true, true);
            Object settleOrgId=null;
            if (map!=null){
                settleOrgId=map.get("id");
            }
            this.getModel().setValue("settleorg", settleOrgId);
        }
        
        // resetTopDefaltOwner sets the header supply owner and changeSupplyOwner then copies it
        // into rows. Swapping the two would copy the previous owner.
        resetTopDefaltOwner();
        changeSupplyOwner();

        // 清空过账日期后重新初始化
        this.getView().getModel().setValue("bookdate", null);
        // initBookDate receives the full data entity (getDataEntity(true)) together with the
        // form's entity id.
        CloseDateHelper.initBookDate(this.getView().getEntityId(), this.getModel().getDataEntity(true));

    }

    /**
     * 重设供货货主
     */
    private void resetTopDefaltOwner()
    {
        
        // Chooses the header supply owner and its type from the inventory scheme. With no scheme,
        // or with a scheme whose isoutupdate is false, the type becomes bos_org and the owner
        // becomes the first entry of getOwnerList. Otherwise the scheme's default out owner type
        // decides the owner.
        IDataModel bill = this.getView().getModel();
        // Clearing first means that every early return leaves no stale owner. When the scheme
        // record cannot be loaded, the method stops here with supplyowner null and supplyownertype
        // unchanged.
        bill.setValue("supplyowner",null);
        DynamicObject scheme = (DynamicObject)bill.getValue("invscheme");
        if (scheme == null)
        {
            Long ownerId = null;
            ArrayList<Object> ownerList = this.getOwnerList();
            if (ownerList!=null&&ownerList.size()>0){
                // Only index 0 is used, so the order built by getOwnerList decides the default.
                // For example, delegation orgs [200, 300] give owner 200. An empty list gives a
                // null owner.
                ownerId=(Long)ownerList.get(0);
            }
            bill.setValue("supplyownertype", "bos_org");
            bill.setValue("supplyowner", ownerId);
            return;
        }
        DynamicObject invScheme = null;
        if (scheme != null && scheme.getPkValue() != null)
        {
            // The scheme record is reloaded through the cache by primary key, and its isoutupdate
            // flag is read from that copy rather than from the model reference.
            invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(),
                "im_invscheme");
        }
        if (invScheme == null)
        {
            return;
        }
        
        boolean isoutupdate = invScheme.getBoolean("isoutupdate");
        if (!isoutupdate)
        {
            Long ownerId = null;
            ArrayList<Object> ownerList = this.getOwnerList();
            if (ownerList!=null&&ownerList.size()>0){
                ownerId=(Long)ownerList.get(0);
            }
            bill.setValue("supplyownertype", "bos_org");
            bill.setValue("supplyowner", ownerId);
            return;
        }
        String outOwnerType = InvSchemeHelper.getDefaultOutOwnerType(invScheme);
        
        // The type is written before the empty check, which clears it again when no default type
        // exists.
        bill.setValue("supplyownertype", outOwnerType);
        Long ownerId = null;
        if (StringUtils.isEmpty(outOwnerType))
        {
            bill.setValue("supplyowner", null);
            bill.setValue("supplyownertype", null);
            return;
        }
        // For bd_supplier and bd_customer the type stays set but ownerId stays null, so the user
        // picks the owner. Any other type value also ends with a null owner.
        switch (outOwnerType)
        {
            case "bd_supplier":
                break;
            case "bd_customer":
                break;
            case "bos_org":
                ArrayList<Object> ownerList = this.getOwnerList();
                if (ownerList!=null&&ownerList.size()>0){
                    ownerId=(Long)ownerList.get(0);
                }
                break;

        }
        
        bill.setValue("supplyowner", ownerId);
        
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Every entry in the change set belongs to this same field, so one name drives the
        // dispatch for all rows changed together.
        String fieldName = e.getProperty().getName();

        Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
        // Only an explicit false from DataChangeHelper suppresses handling, and then even the base
        // plugin's propertyChanged is skipped. A null flag lets processing continue.
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal)
        {
            return;
        }
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++)
        {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // For entry fields this is the row that changed, and the qty, price, amount and
            // ispresent handlers act on that row alone.
            int rowIndex = valueSet[i].getRowIndex();
            // A change-set entry whose value is unchanged is skipped. Base data is compared by
            // primary key and decimals by compareTo, so 1.0 and 1.00 count as equal.
            if ((newValue != null) && newValue.equals(oldValue))
            {
                continue;
            }
            if (((oldValue != null) && (newValue != null)) && ((oldValue instanceof DynamicObject))
                && ((newValue instanceof DynamicObject)))
            {
                if (((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue()))
                {
                    continue;
                }
            }
            if (((oldValue != null) && (newValue != null)) && ((oldValue instanceof BigDecimal))
                && ((newValue instanceof BigDecimal)))
            {
                if (((BigDecimal)oldValue).compareTo((BigDecimal)newValue) == 0)
                    continue;
            }

            // Fields without a case still get the base handling done before the loop. qty and
            // price recompute amount, while amount recomputes price.
            switch (fieldName)
            {
                case "settlecurrency":
                    changeSettleCurrency();
                    break;

                case "ispresent":
                    changeIsPresent(newValue, rowIndex);
                    break;

                case "bizorg":
                    changeBizOrg(newValue);
                    break;

                case "org":
                    changeOrg(newValue);
                    break;

                case "bizdept":
                    changeBizDept();
                    break;

                case "requser":
                    // newValue is null when the user is cleared, and changeReqUser then returns
                    // without touching the department.
                    changeReqUser((DynamicObject)newValue);
                    break;

                case "invscheme":
                    changeInvScheme();
                    break;
                case "qty":
                    changeQty(newValue, oldValue, rowIndex);
                    break;
                case "price":
                    changePrice(newValue, oldValue, rowIndex);
                    break;
                case "amount":
                    changeAmout(newValue, oldValue, rowIndex);
                    break;
                case "supplyowner":
                    changeSupplyOwner();
                    break;

            }
        }

    }

    /**
     * A null or zero qty or price forces amount to zero, for example qty 0 with price 5 gives
     * amount 0. Otherwise the inherited helper computes amount from the named price, qty, amount
     * and currency fields of row i.
     */
    private void changeQty(Object newValue, Object oldValue, int i)
    {
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", i);
        BigDecimal price = (BigDecimal)this.getModel().getValue("price", i);
        if ((qty == null) || (price == null) || (price.compareTo(BigDecimal.ZERO) == 0)
            || (qty.compareTo(BigDecimal.ZERO) == 0))
        {
            setValue("amount", BigDecimal.ZERO, i, false);

        }
        else
        {
            calAmonutByQtyChange(i, "price", "qty", "amount", "settlecurrency");

        }
    }

    /**
     * Derives price from amount and qty. A null or zero amount or qty sets price to zero, so
     * clearing amount on a row with qty 3 also zeroes its price.
     */
    private void changeAmout(Object newValue, Object oldValue, int i)
    {
        BigDecimal amout = (BigDecimal)this.getModel().getValue("amount", i);
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", i);
        if ((qty == null) || (amout == null) || (amout.compareTo(BigDecimal.ZERO) == 0)
            || (qty.compareTo(BigDecimal.ZERO) == 0))
        {
            setValue("price", BigDecimal.ZERO, i, false);

        }
        else
        {
            calPriceByAmountChange(i, "price", "qty", "amount", "settlecurrency");

        }

    }

    /**
     * Same zero rule as changeQty, but the amount is recomputed through the price-change helper.
     */
    private void changePrice(Object newValue, Object oldValue, int i)
    {
        IDataModel model = getModel();

        BigDecimal price = (BigDecimal)model.getValue("price", i);
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", i);
        if ((qty == null) || (price == null) || (price.compareTo(BigDecimal.ZERO) == 0)
            || (qty.compareTo(BigDecimal.ZERO) == 0))
        {
            setValue("amount", BigDecimal.ZERO, i, false);

        }
        else
        {
            calAmonutByPriceChange(i, "price", "qty", "amount", "settlecurrency");

        }

    }

    /**
     * Re-rounds every row after a currency change. Without a currency the fallback precisions are
     * 2 for amount and 10 for price; otherwise both come from the currency's amtprecision and
     * priceprecision.
     */
    private void changeSettleCurrency()
    {
        int amountPrecision = 2;
        int pricePrecision = 10;
        DynamicObject currency = (DynamicObject)getModel().getValue("settlecurrency");
        if (currency != null)
        {
            amountPrecision = this.getPrecision("settlecurrency", "amtprecision");
            pricePrecision = this.getPrecision("settlecurrency", "priceprecision");
        }
        int entryRowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++)
        {
            BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", i);
            BigDecimal price = (BigDecimal)this.getModel().getValue("price", i);
            if (price != null)
            {
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. For example, price 1.23456 at price
                // precision 4 becomes 1.2346.
                price = price.setScale(pricePrecision, 4);
                setValue("price", price, i, false);
            }

            if ((qty == null) || (price == null) || (price.compareTo(BigDecimal.ZERO) == 0)
                || (qty.compareTo(BigDecimal.ZERO) == 0))
            {
                setValue("amount", BigDecimal.ZERO, i, false);

            }
            else
            {
                // Amount uses the already rounded price. With qty 3 and price 1.2346, the product
                // 3.7038 becomes 3.70 at amount precision 2.
                BigDecimal amout = qty.multiply(price).setScale(amountPrecision, 4);
                setValue("amount", amout, i, false);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        super.beforeF7Select(e);

        String key = e.getProperty().getName();
        IDataModel bill = getModel();
        // bizorg is read once here and passed to the department and user lookups, which both
        // depend on it.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject bizOrg = (DynamicObject)bill.getValue("bizorg");
        switch (key)
        {
            case "bizdept":
                bizDeptSelect(e, showParameter, bizOrg);
                break;
            case "requser":
                reqUsertSelect(e, showParameter, bizOrg);
                break;
            case "supplyowner":
                supplyOwnerSelect(e, showParameter);
                break;

        }
    }

    private void bizDeptSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg)
    {
        showParameter.getListFilterParameter();
    }

    /**
     * Restricts the requisition user lookup to users whose entryentity.dpt lies under the chosen
     * department, or under bizorg's administrative relation when no department is chosen. Without
     * bizorg the lookup is cancelled and a tip names the bizorg field by its display label.
     */
    private void reqUsertSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, DynamicObject bizOrg)
    {
        if (bizOrg == null)
        {
            String displayName = getBizOrgDisplayName();
            this.getView().showTipNotification(
                IMStringUtils.append(String.format(
                    ResManager.loadKDString("请先选择%s。", "MaterialReqOutBillPlugin_2", "scmc-im-formplugin",
                        new Object[0]), displayName),
                    new Object[0]));
            e.setCancel(true);
            return;
        }

        // isIncludeAllSub is set before any early return below, so it is passed even when no
        // department filter is added.
        showParameter.setCustomParam("isIncludeAllSub", true);
        DynamicObject bizdept = (DynamicObject)this.getModel().getValue("bizdept");
        List<Long> orgIds = new ArrayList<>(1);
        if (bizdept == null)
        {
            // With no department chosen, the administrative orgs related to bizorg become the
            // starting set.
            List<Long> subDeptIds =
                OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long)bizOrg.getPkValue()), true);
            if (!subDeptIds.isEmpty())
            {
                orgIds.addAll(subDeptIds);
            }
        }
        else
        {
            orgIds.add((Long)bizdept.getPkValue());
        }
        // An empty starting set adds no department filter at all, instead of a filter that matches
        // nothing.
        if (orgIds.isEmpty())
        {
            return;
        }

        // Expands the starting orgs to all their subordinates in the administrative view, so users
        // of child departments also match.
        List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),
            orgIds, true);
        showParameter.getListFilterParameter().setFilter(new QFilter("entryentity.dpt", "in", orgs));

    }

    /**
     * Builds the supply owner lookup filter from supplyownertype. All three known types require
     * org and otherwise cancel with a tip. Only bos_org builds f; for the other types the filter
     * passed at the end is null. An empty type returns with no change.
     */
    private void supplyOwnerSelect(BeforeF7SelectEvent e, ListShowParameter showParameter)
    {
        IDataModel model = getModel();
        String type = (String)getModel().getValue("supplyownertype");
        if (StringUtils.isEmpty(type))
        {
            return;
        }
        QFilter f = null;
        DynamicObject org = (DynamicObject)model.getValue("org");
        switch (type)
        {
            case "bos_org":
                if (org == null)
                {
                    this.getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }

                // The lookup is limited to the same candidate list used for the default owner; an
                // empty list passes an empty in-set.
                f = new QFilter("id", "in", this.getOwnerList());
                // The org function code is passed as given to the lookup form.
                showParameter.setCustomParam("orgFuncId", "10");
                break;
            case "bd_customer":
                if (org == null)
                {
                    this.getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                break;
            case "bd_supplier":
                if (org == null)
                {
                    this.getView()
                        .showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    e.setCancel(true);
                    return;
                }
                // 增加供应商vmi限制
                addVMISelect(e);
                // For suppliers, the extra condition comes from addVMISelect when the bill type
                // qualifies.
                break;

        }

        showParameter.getListFilterParameter().setFilter(f);

    }

    /**
     * Adds enablevmi = "1" to the supplier lookup only when biztype is set and its domain equals
     * "6"; otherwise the lookup is unchanged.
     */
    private void addVMISelect(BeforeF7SelectEvent e)
    {
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        if (bizType != null)
        {
            String domain = bizType.getString("domain");
            if ("6".equals(domain))
            {
                QFilter q = new QFilter("enablevmi", "=", "1");
                F7Utils.addF7Filter(e, q);
            }
        }
    }

    /**
     * Returns the candidate owner org ids for the current org, in the order that callers rely on
     * when they take index 0. It returns an empty list when org is empty. Duplicates are not
     * removed.
     */
    public ArrayList<Object> getOwnerList()
    {
        // 有委托组织时取委托组织及核算组织或所属公司,否则取默认货主及所属公司
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        ArrayList<Object> array = new ArrayList<>();
        if (CommonUtils.isNull(org))
        {
            return array;
        }
        Long orgId = ((Long)org.getPkValue());
        // The org's own id is added later only when it has org function "10"; otherwise its
        // company id is used.
        boolean isAccoutOrg = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");

        Map<String, Object> delegation = this.getDelegationOrgList(orgId);
        // A missing orgId key yields null and takes the same path as an empty list.
        List<Long> delegationOrgIds = (List<Long>)delegation.get("orgId");
        if (delegationOrgIds == null || delegationOrgIds.isEmpty())
        {
            // Without delegation orgs, the list holds the org's default owners followed by its
            // company id, when that id is present.
            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);
            Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(orgId, false, true);
            if (!companyByOrg.isEmpty() && companyByOrg.get("id") != null)
            {
                array.add(companyByOrg.get("id"));
            }
        }
        else
        {
            // With delegation orgs, those come first. For example, org 100 with delegations [200,
            // 300] and function "10" gives [200, 300, 100].
            array.addAll(delegationOrgIds);
            if (isAccoutOrg)
            {
                array.add(orgId);
            }
            else
            {
                Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(orgId, false, true);
                if (!companyByOrg.isEmpty())
                {
                    Object settleOrgId = companyByOrg.get("id");
                    if (settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString()))
                    {
                        // The company id is normalised to Long through its string form, so the
                        // callers' Long casts apply here.
                        array.add(Long.valueOf(Long.parseLong(settleOrgId.toString())));
                    }
                }
            }
        }

        return array;

    }

    /**
     * 获取委托组织列表
     * 
     * @param orgId 组织
     * @return 组织关系结果
     */
    private Map<String, Object> getDelegationOrgList(Long orgId)
    {
        // Queries org relations starting from orgId, with the view type codes and direction passed
        // as given. getOwnerList reads the resulting org list under key orgId.
        OrgRelationParam param = new OrgRelationParam();

        param.setOrgId(orgId);
        param.setFromViewType("10");
        param.setToViewType("05");
        param.setDirectViewType("fromorg");

        Map<String, Object> result = OrgUnitServiceHelper.getOrgRelation(param);
        return result;
    }

    /**
     * 根据是否赠品设置单价、金额是否可编辑
     * 
     * @param ispresent
     * @param rowIndex
     */
    private void initPriceField(boolean ispresent, int rowIndex)
    {
        // isEnable is the inverse of ispresent, so a row with ispresent true has price and amount
        // locked.
        IFormView view = this.getView();
        boolean isEnable = !ispresent;
        view.setEnable(isEnable, rowIndex, new String[] { "price" });
        view.setEnable(isEnable, rowIndex, new String[] { "amount" });
    }

    /**
     * 分录字段是否可编辑
     */
    @Override
    protected void setBillEntryEnable(RowDataEntity row)
    {
        // Re-applies the ispresent lock after the base rules, so rows loaded with ispresent true
        // keep price and amount locked.
        super.setBillEntryEnable(row);

        DynamicObject dynamicObject = row.getDataEntity();
        Boolean isPresent = dynamicObject.getBoolean("ispresent");
        initPriceField(isPresent, row.getRowIndex());
    }

    /**
     * When isDraw is true, ispresent is disabled on that row. When it is false, nothing is changed
     * here, so the state set by the base call stands.
     */
    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw)
    {
        super.setBillEntryEnable4IsDraw(row, isDraw);
        IFormView view = this.getView();
        int index = row.getRowIndex();
        if (isDraw)
        {
            view.setEnable(!isDraw, index, new String[] { "ispresent" });
        }

    }

    /**
     * Locks or unlocks price and amount for the row. Only a change to true also zeroes them;
     * switching back to false re-enables both fields but keeps their values.
     */
    private void changeIsPresent(Object newValue, int rowIndex)
    {
        IDataModel model = getModel();
        boolean isPresent = (Boolean)newValue;
        initPriceField(isPresent, rowIndex);

        if (isPresent)
        {
            
            model.setValue("price", Constants.ZERO, rowIndex);
            model.setValue("amount", Constants.ZERO, rowIndex);
        }
    }

    /**
     * Returns the localized label of the bizorg field, used in the tip shown when a user is picked
     * before bizorg.
     */
    private String getBizOrgDisplayName()
    {
        BasedataEdit bizOrgEdit = (BasedataEdit)getControl("bizorg");
        IDataEntityProperty orgProp = bizOrgEdit.getProperty();
        LocaleString displayName = orgProp.getDisplayName();
        return displayName.toString();
    }

    /**
     * A cleared bizorg clears the department, the operator group, the operator and the settlement
     * org. A new bizorg clears the department and the requisition user and looks up its company as
     * the settlement org. When the scheme's isinupdate is set, every row whose ownertype is
     * bos_org receives that settlement org as owner, possibly null.
     */
    private void changeBizOrg(Object newValue)
    {
        IDataModel model = getModel();
        Object settleOrgId=null;
        if (newValue == null)
        {
            model.setValue("bizdept", null);
            model.setValue("bizoperatorgroup", null);
            model.setValue("bizoperator", null);
            model.setValue("settleorg", settleOrgId);
            
        }
        else
        {

            DynamicObject bizOrg = (DynamicObject)newValue;
            model.setValue("bizdept", null);
            model.setValue("requser", null);
            
            Map<String, Object> map = OrgHelper.getCompanyByOrgAndCorporation((Long)bizOrg.getPkValue(), false, true);
            if (map!=null){
                settleOrgId=map.get("id");
            }
            model.setValue("settleorg", settleOrgId);

        }
        // The scheme is read from the model reference here, not reloaded from the cache as in
        // resetTopDefaltOwner.
        DynamicObject invscheme = (DynamicObject)this.getModel().getValue("invscheme");
        if (invscheme != null)
        {
            boolean isinupdate = invscheme.getBoolean("isinupdate");
            if (isinupdate)
            {
                int entryRowCount = getModel().getEntryRowCount("billentry");
                for (int i = 0; i < entryRowCount; i++)
                {
                    Object ownerType = this.getModel().getValue("ownertype", i);
                    if ((ownerType)!=null&&ownerType.equals("bos_org"))
                    {
                        setValue("owner", settleOrgId, i, false);

                    }

                }
            }

        }

    }

    /**
     * Copies the header supply owner id into outowner for each row whose outownertype equals the
     * header supplyownertype, and only when the scheme's isoutupdate flag is set. For example,
     * header type bos_org with owner 500 updates bos_org rows to 500 and leaves bd_supplier rows
     * unchanged.
     */
    private void changeSupplyOwner()
    {
        IDataModel model = getModel();
        DynamicObject supplyOwner = (DynamicObject)model.getValue("supplyowner");
        Object supplyOwnerId=null;
        if (supplyOwner!=null){
            supplyOwnerId=supplyOwner.getPkValue();
        }
        Object supplyOwnerType = model.getValue("supplyownertype");

        DynamicObject invscheme = (DynamicObject)this.getModel().getValue("invscheme");
        if (invscheme != null)
        {
            boolean isinupdate = invscheme.getBoolean("isoutupdate");
            if (isinupdate)
            {
                int entryRowCount = getModel().getEntryRowCount("billentry");
                for (int i = 0; i < entryRowCount; i++)
                {
                    Object outOwnerType = this.getModel().getValue("outownertype", i);
                    if ((supplyOwnerType!=null) && (supplyOwnerType).equals(outOwnerType))
                    {
                        // Unlike the other row writes in this class, this call passes true as the
                        // last argument.
                        setValue("outowner", supplyOwnerId, i, true);

                    }

                }
            }
        }

    }

    private void changeOrg(Object newValue)
    {
        // A cleared org clears the settlement currency through initCurrency.
        initCurrency((newValue == null) ? null : (Long)((DynamicObject)newValue).getPkValue());
    }

    /**
     * Fills an empty business department with the first department of the chosen user. It does
     * nothing when a department is already set, or when the user or bizorg is empty.
     */
    private void changeReqUser(DynamicObject user)
    {
        IDataModel model = getModel();
        DynamicObject dept = (DynamicObject)model.getValue("bizdept");
        DynamicObject bizOrg = (DynamicObject)this.getModel().getValue("bizorg");
        if ((dept != null) || (user == null) || (bizOrg == null))
        {
            return;
        }
        List<Long> userdeptIds = UserServiceHelper.getUserDepartments((Long)user.getPkValue(), true, false);
        if (CollectionUtils.isNotEmpty(userdeptIds))
        {
            this.getModel().setValue("bizdept", (userdeptIds.get(0)));
        }

    }

    /**
     * Clears the requisition user when that user is not among the users of the chosen department.
     * It does nothing when either field is empty.
     */
    private void changeBizDept()
    {
        DynamicObject bizDept = (DynamicObject)this.getModel().getValue("bizdept");
        DynamicObject reqUser = (DynamicObject)this.getModel().getValue("requser");
        if ((bizDept == null) || (reqUser == null))
        {
            return;
        }
        Long deptId = (Long)bizDept.getPkValue();
        Set<Long> userIds = UserServiceHelper.getAllUsersOfOrg(6,
            Collections.singletonList(deptId), true, false);
        if (!userIds.contains((Long)reqUser.getPkValue()))
        {
            this.getModel().setValue("requser", null);
        }

    }

    /**
     * Sets the settlement currency to the org's base currency. A null org or a null lookup map
     * clears it, and a map without baseCurrencyID also leaves it null.
     */
    private void initCurrency(Long orgId)
    {
        if (orgId == null)
        {
            getModel().setValue("settlecurrency", null);
            return;
        }
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
        if (map == null)
        {
            getModel().setValue("settlecurrency", null);
            return;
        }
        getModel().setValue("settlecurrency", map.get("baseCurrencyID"));

    }

    /**
     * Runs the same two steps as new-bill initialisation, so a scheme change re-derives the header
     * owner before the rows are updated.
     */
    private void changeInvScheme()
    {
        resetTopDefaltOwner();
        changeSupplyOwner();
    }

}
