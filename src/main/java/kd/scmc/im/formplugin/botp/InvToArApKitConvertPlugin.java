/*
 * Trims and reprices the target entries that a conversion builds from inventory bills, according
 * to each source entry's kit product type. afterGetSourceData stores the source bill ids, the kit
 * product types seen and the ids of standard entries in instance fields. afterConvert then reloads
 * the source bills and splits kit-parent entries into red and blue groups by direction and
 * charge-off. It sends those parents to the expandKitStructure business service and works out, for
 * each kit pid, how much base quantity can still be priced. Each target bill is then either only
 * repriced or capped and filtered by setQtyPrice, and both events return at once when the kit-sale
 * parameter is off.
 */
package kd.scmc.im.formplugin.botp;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 库存单据下推时,根据套件类型处理目标单分录
 */
public class InvToArApKitConvertPlugin extends AbstractConvertPlugIn{

    /**
     * Price model of each kit parent, keyed by its kit pid; cacheParam fills it, and
     * processChildKitPrice reprices only when the model is "child".
     */
    private Map<Long,String> priceModelMap = new HashMap<Long,String>(16);
    /**
     * One request map per kit-parent entry, holding bill entity, bill id, kitpid as entry id and
     * base quantity. All of them go to expandKitStructure in a single call, and afterConvert stops
     * if the list stays empty.
     */
    private List<Map<String,Object>> parameters = new ArrayList<Map<String, Object>>(16);
    /**
     * Source bill ids from afterGetSourceData; they filter the reload of the source bills and the
     * outbound quantity query, so afterConvert relies on that event having run first.
     */
    private Set<Long> srcBillIds = new HashSet<Long>(16);
    /**
     * Distinct kit product types of the source rows; when it holds only "standard", afterConvert
     * returns before any kit work.
     */
    private Set<String> srcBillKitProductType = new HashSet<String>(16);
    /**
     * Source entry ids of standard rows; target entries pointing at these are kept unchanged and
     * placed after the kit entries in setQtyPrice.
     */
    private Set<Long> srcBillStandardEntryId = new HashSet<Long>(16);

    /**
     * Reads the kit product type and entry id through the field keys the event maps, not through
     * fixed property names.
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        // When the application-level kit parameter is off, nothing is recorded and afterConvert
        // also returns before using these fields.
        boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
        if(!enableKitSale) {
            return;
        }
        List<DynamicObject> sourceRows = e.getSourceRows();
        for(DynamicObject sourceRow : sourceRows) {
            srcBillIds.add(sourceRow.getLong("id"));
            String kitProductType = sourceRow.getString(e.getFldProperties().get("kitproducttype"));
            srcBillKitProductType.add(kitProductType);
            
            // Only standard rows are recorded by entry id, because kit parents and children are
            // matched later through their kit pid.
            if("standard".equals(kitProductType)) {
                srcBillStandardEntryId.add(sourceRow.getLong(e.getFldProperties().get("billentry.id")));
            }
        }
    }

    /**
     * Needs the sets filled by afterGetSourceData and rewrites each target bill's "entry"
     * collection in place. Each step that leaves nothing to do returns early.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void afterConvert(AfterConvertEventArgs e) {
        boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
        if(!enableKitSale) {
            return;
        }
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().getName();
        String srcMainType = this.getSrcMainType().getName();

        QFilter billFilter = new QFilter("id", "in", srcBillIds);
        String selectProperties = "invscheme.bizdirection,ischargeoff, billentry.kitproducttype, billentry.kitpid, billentry.pricemodel, billentry.material, billentry.baseqty, billentry.unit, billentry.baseunit, billentry.mainbillentity, billentry.mainbillid, billentry.materialmasterid";

        // Loads the source bills again with the direction, charge-off and entry kit fields used
        // below.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcMainType, selectProperties, billFilter.toArray(), null);

        DynamicObjectCollection srcBillEntrys = new DynamicObjectCollection();
        DynamicObjectCollection blueBillEntrys = new DynamicObjectCollection();
        DynamicObjectCollection redBillEntrys = new DynamicObjectCollection();
        for(DynamicObject srcBill : srcBills) {
            srcBillEntrys.addAll(srcBill.getDynamicObjectCollection("billentry"));
            
            // 将套件拆成红蓝单
            String bizDirection = srcBill.getString("invscheme.bizdirection");
            boolean isChargeOff = srcBill.getBoolean("ischargeoff");
            // Red means direction "1" and not charged off, or direction "0" and charged off; blue
            // is the mirror case, so a charge-off reverses the direction. Entries of a bill that
            // is neither, such as one with a null direction, are only in srcBillEntrys.
            boolean redBill = ("1".equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff)) 
                    || ("0".equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));
            
            boolean blueBill = ("0".equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff)) 
                    || ("1".equals(bizDirection)) && Boolean.TRUE.equals(isChargeOff);
            
            if(redBill) {
                redBillEntrys.addAll(srcBill.getDynamicObjectCollection("billentry"));
            }else if(blueBill) {
                blueBillEntrys.addAll(srcBill.getDynamicObjectCollection("billentry"));
            }
        }
        
        // 套件满足条件的父项的pid
        List<Long> redPids = new ArrayList<Long>(16);
        List<Long> bluePids = new ArrayList<Long>(16);

        //分录上所有类型都是标准物料直接返回
        if(srcBillKitProductType.size() == 1 && srcBillKitProductType.contains("standard")) {
            return;
        }

        // Only kit-parent entries add requests and pids; child and standard entries add nothing.
        cacheParentEntryParam(blueBillEntrys, redBillEntrys, bluePids, redPids);
        // No kit parent among the entries means there is nothing to expand, so the targets stay as
        // converted.
        if(parameters.isEmpty()) {
            return;
        }
        
        //存在相同的pid，两者都在redPids,bluePids存在则根据出库单数量决定在哪里
        List<Long> samePids = bluePids.stream().filter(redPids::contains).collect(Collectors.toList());
        removeSamePid(samePids, bluePids, redPids);

        // Returns JSON that is parsed into a map keyed by kit pid. Each value carries a "status"
        // and a "parent" map with the prices read in processChildKitPrice.
        String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "expandKitStructure", new Object[] { parameters });
        Map<Long, Map<String, Object>> kitResult = JSON.parseObject(expandKitStructures, Map.class);
        if(kitResult == null || kitResult.isEmpty()) {
            return ;
        }
        
        // 判断是否有齐套发货单据
        Map<Long, Map<String, Object>> hasFullSetMap = new HashMap<Long, Map<String,Object>>(16);
        // Also fills hasFullSetMap with the per-pid maps from KitManagementHelper.calMaxBaseQty;
        // their full-set flags decide below whether a target bill is only repriced.
        Map<Long, BigDecimal> maxKitBaseQtyMap = calMaxKitBaseQty(srcMainType, kitResult, bluePids, redPids, hasFullSetMap);
        
        if(maxKitBaseQtyMap.isEmpty()) {
            return ;
        }
        
        // 计算父项物料可参与的套件数
        Map<Long, BigDecimal> maxKitQtyMap = calMaxKitQty(srcBillEntrys, maxKitBaseQtyMap);

        // Target field that links an entry back to its kit parent's pid; ar_revcfmbill uses
        // another name.
        String mainBillEntryIdField = "corebillentryid";

        if("ar_revcfmbill".equals(tgtMainType)) {
            mainBillEntryIdField = "e_corebillentryid";
        }

        // Only target bills of the main target entity are processed.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("entry");
            // 判断是否全部为齐套标准分录
            boolean isSkip = true;
            for(DynamicObject entryCol : entryCols) {
                long pid = entryCol.getLong(mainBillEntryIdField);
                Map<String, Object> fullsetMap = hasFullSetMap.get(pid);
                if(fullsetMap == null) {
                    continue;
                }
                boolean hasRedOrderFullSet = fullsetMap.get("hasredorderfullset")!=null ? (boolean)fullsetMap.get("hasredorderfullset") : false;
                boolean hasBlueOrderFullSet = fullsetMap.get("hasblueorderfullset")!=null ? (boolean)fullsetMap.get("hasblueorderfullset") : false;
                if(!(hasRedOrderFullSet || hasBlueOrderFullSet)) {
                    isSkip = false;
                    break;
                }
            }
            // 所有子项物料均为齐套发货标准分录
            if(isSkip) {
                for(DynamicObject entryCol : entryCols) {
                    long pid = entryCol.getLong(mainBillEntryIdField);
                    
                    String priceField = "e_unitprice";
                    // ar_revcfmbill gets an empty tax-price field name, so processChildKitPrice
                    // skips the tax price there.
                    String priceTaxField = "ar_revcfmbill".equals(tgtMainType) ? "" : "e_taxunitprice";
                    String discountModeField = "e_discountmode";
                    String discountRateField = "e_discountrate";
                    String discountAmountField = "e_discountamount";
                    
                    processChildKitPrice(pid, entryCol, kitResult, priceField, priceTaxField, discountModeField, discountRateField, discountAmountField);
                }
                continue;
            }
            // Otherwise quantities are capped to the kit amounts and kit entries without any are
            // removed; this throws when no kit entry is left.
            setQtyPrice(bill, tgtMainType, maxKitBaseQtyMap, maxKitQtyMap, kitResult);
        }
        
    }

    /**
     * Settles pids that are both blue and red by summing the base quantity of im_saloutbill
     * entries per kit pid. A sum of zero or more leaves the pid blue only, and a negative sum
     * leaves it red only. For example, sums of 5 and -2 remove the first pid from redPids and the
     * second from bluePids.
     */
    private void removeSamePid(List<Long> samePids, List<Long> bluePids, List<Long> redPids) {
        if(samePids.isEmpty()){
            return;
        }
        // Only bills with status "C" that are among the collected source bills count, and both the
        // kit pid and the main bill entry id must be in samePids.
        QFilter baseQtyFilter = new QFilter("billstatus","=","C")
                .and("id", "in", srcBillIds)
                .and("billentry.kitpid", "in", samePids)
                .and("billentry.mainbillentryid","in",samePids);
        DataSet baseQtyDataSet = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(),
                "im_saloutbill","billentry.kitpid, billentry.baseqty", baseQtyFilter.toArray(),null);
        DataSet baseQtySum = baseQtyDataSet.groupBy(new String[]{"billentry.kitpid"}).sum("billentry.baseqty").finish();
        for (Row row : baseQtySum) {
            Long pid = row.getLong("billentry.kitpid");
            BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
            // The boxed Long selects List.remove(Object), so the pid value is removed, not an
            // index.
            if(baseQty.compareTo(BigDecimal.ZERO)>=0){
                redPids.remove(pid);
            }else{
                bluePids.remove(pid);
            }
        }
        baseQtySum.close();
        baseQtyDataSet.close();
    }

    /**
     * Blue entries are cached before red ones, so blue requests come first in parameters.
     */
    private void cacheParentEntryParam(DynamicObjectCollection blueBillEntrys, DynamicObjectCollection redBillEntrys, List<Long> bluePids,List<Long> redPids) {
        cacheParam(blueBillEntrys, bluePids);
        cacheParam(redBillEntrys, redPids);
    }

    /**
     * A kitpid repeated across entries is added again to the pid list and parameters, while
     * priceModelMap keeps the last model.
     */
    private void cacheParam(DynamicObjectCollection billEntrys, List<Long> pids) {
        for(DynamicObject billEntry : billEntrys) {
            String kitProductType = billEntry.getString("kitproducttype");
            if("kitparent".equals(kitProductType)) {
                Long parentEntryPid = billEntry.getLong("kitpid");
                String mainBillEntity = billEntry.getString("mainbillentity");
                Long mainBillId = billEntry.getLong("mainbillid");
                BigDecimal baseQty = billEntry.getBigDecimal("baseqty");

                Map<String, Object> parameter = new HashMap<String, Object>(4);
                parameter.put("billEntity", mainBillEntity);
                parameter.put("billId", mainBillId);
                parameter.put("billEntryId", parentEntryPid);
                parameter.put("baseQty", baseQty);
                parameters.add(parameter);
                String priceModel = billEntry.getString("pricemodel");
                priceModelMap.put(parentEntryPid,priceModel);
                pids.add(parentEntryPid);
            }
        }
    }
    
	/**
	 * 父项物料的最大可参与的套件基本数量
	 * 
	 * @param srcMainType
	 * @param kitResult
	 * @param bluePids
	 * @param redPids
	 * @param baseQtyMap
	 * @return
	 */
    private Map<Long, BigDecimal> calMaxKitBaseQty(String srcMainType, Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids, Map<Long, Map<String, Object>> baseQtyMap) {
        //父项物料最大可齐套等量的最大基本数量
        Map<Long, Map<String, Object>> maxBaseQtyMap = KitManagementHelper.calMaxBaseQty(kitResult, bluePids, redPids);
        
        // The pids of the remote result drive the priced-quantity query below; an empty result
        // yields an empty map.
        Set<Long> pidSet = kitResult.keySet();
        if(pidSet.isEmpty()) {
            return new HashMap<Long, BigDecimal>(1);
        }
        
        // Copied before the query, so the full-set flags exist even for pids that get no priceable
        // quantity.
        baseQtyMap.putAll(maxBaseQtyMap);
        
        QFilter joinPriceFilter = new QFilter("billentry.kitpid","in",pidSet);
        // Sums the already priced base quantity per kit pid over all srcMainType entries with that
        // pid, not just the selected bills, because the filter is on kit pid alone.
        DataSet joinPriceData = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcMainType, "billentry.kitpid,billentry.joinpricebaseqty", joinPriceFilter.toArray(),null);
        DataSet joinPriceFinish = joinPriceData.groupBy(new String[]{"billentry.kitpid"}).sum("billentry.joinpricebaseqty").finish();
        
        // 父项物料可参与的套件基本数量(扣除已计价基本数量)
        Map<Long, BigDecimal> maxKitBaseQtyMap = new HashMap<Long, BigDecimal>(16);
        for (Row row : joinPriceFinish) {
            Long pid = row.getLong("billentry.kitpid");
            BigDecimal joinPriceBaseQty = row.getBigDecimal("billentry.joinpricebaseqty");
            
            Map<String, Object> entryMaxBaseQtyMap = maxBaseQtyMap.get(pid); 
            if(entryMaxBaseQtyMap == null) {
				continue;
			}
            BigDecimal maxOutBaseQty = (BigDecimal) entryMaxBaseQtyMap.get("maxOutBaseQty");
            
            // Remaining priceable base quantity: for example, maxOutBaseQty 10 with 4 already
            // priced gives 6. A pid missing from the query result or from maxBaseQtyMap gets no
            // value, and its target entries are then dropped in setQtyPrice.
            BigDecimal maxKitBaseQty = maxOutBaseQty.subtract(joinPriceBaseQty);
            maxKitBaseQtyMap.put(pid, maxKitBaseQty);
        }
        joinPriceFinish.close();
        joinPriceData.close();
        return maxKitBaseQtyMap;
    }
    
    /**
     * 计算某物料的最大可齐套等量的数量
     * 
     * @param srcBillEntrys
     * @param maxKitBaseQtyMap
     * @return
     */
    private Map<Long, BigDecimal> calMaxKitQty(DynamicObjectCollection srcBillEntrys, Map<Long, BigDecimal> maxKitBaseQtyMap) {
        // Converts each kit parent's remaining base quantity into its entry unit, using the
        // material and units of that source entry. Other entry types and pids without a base
        // quantity add nothing, and a pid on several parent entries keeps the last conversion.
        Map<Long, BigDecimal> maxKitQtyMap = new HashMap<Long, BigDecimal>(16);
        for(DynamicObject srcBillEntry : srcBillEntrys) {
            String kitProductType = srcBillEntry.getString("kitproducttype");
            if("kitparent".equals(kitProductType)) {
                long pid = srcBillEntry.getLong("kitpid");
                BigDecimal maxKitBaseQty = maxKitBaseQtyMap.get(pid);
                if(maxKitBaseQty != null) {
                	DynamicObject material = srcBillEntry.getDynamicObject("materialmasterid");
                    DynamicObject unit = srcBillEntry.getDynamicObject("unit");
                    DynamicObject baseUnit = srcBillEntry.getDynamicObject("baseunit");
                    int roundingMode = 1;
                    BigDecimal maxKitQty = KitManagementHelper.getDesQtyConv(material, baseUnit, maxKitBaseQty, unit, roundingMode);
					maxKitQtyMap.put(pid, maxKitQty);
				}
            }
        }
        return maxKitQtyMap;
    }
    
    /**
     * 设置目标单分录的数量和价格
     * 
     * @param bill
     * @param tgtMainType
     * @param maxKitBaseQtyMap
     * @param maxKitQtyMap
     * @param kitResult 
     */
    @SuppressWarnings("unchecked")
	private void setQtyPrice(DynamicObject bill, String tgtMainType, Map<Long, BigDecimal> maxKitBaseQtyMap, Map<Long, BigDecimal> maxKitQtyMap, Map<Long, Map<String, Object>> kitResult) {
        // Keeps standard entries unchanged and keeps kit entries only when their kit still has a
        // nonzero quantity in the same direction, capping larger quantities. The kept kit entries
        // then go before the standard ones.
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("entry");
        
        String qtyField = "e_quantity";
        String baseQtyField = "e_baseunitqty";
        String priceField = "e_unitprice";
        String priceTaxField = "e_taxunitprice";
        String mainBillEntryIdField = "corebillentryid";
        String discountModeField = "e_discountmode";
        String discountRateField = "e_discountrate";
        String discountAmountField = "e_discountamount";
        String sourceRowIdField = "e_srcentryid";
        
        // ar_revcfmbill has no tax price field and uses different link and source-entry field
        // names.
        if("ar_revcfmbill".equals(tgtMainType)) {
            priceTaxField = "";
            mainBillEntryIdField = "e_corebillentryid";
            sourceRowIdField = "e_sourcebillentryid";
        }
        
        DynamicObjectCollection newEntryCols = new DynamicObjectCollection();
        DynamicObjectCollection standardEntryCols = new DynamicObjectCollection();
        
        //标准物料的分录行,直接添加到标准分录行中
        for(DynamicObject entryCol : entryCols) {
            // Standard rows are recognised by source entry id rather than kit pid, because they
            // have no kit parent.
            long srcEntryId = entryCol.getLong(sourceRowIdField);
            if(srcBillStandardEntryId.contains(srcEntryId)) {
                standardEntryCols.add(entryCol);
                continue;
            }
            long pid = entryCol.getLong(mainBillEntryIdField);
            BigDecimal maxKitQty = maxKitQtyMap.get(pid);
            // A missing or zero quantity means the kit has nothing left to push, so the entry is
            // left out of the new collection.
            if(maxKitQty == null || maxKitQty.compareTo(BigDecimal.ZERO) == 0) {
            	continue;
            }
            BigDecimal qty = entryCol.getBigDecimal(qtyField);
            BigDecimal maxKitBaseQty = maxKitBaseQtyMap.get(pid);
            // 不是同向红蓝单,则不下推
            if((qty.multiply(maxKitQty)).compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }
            // 本次下推数量大于套件可下推数量
            if(maxKitQty.abs().compareTo(qty.abs()) < 0) {
                // Example: qty 8 with maxKitQty 5 sets the quantity to 5 and the base quantity to
                // maxKitBaseQty, while qty 4 is left as it is. The signs match here because
                // opposite signs were dropped above.
                entryCol.set(qtyField, maxKitQty);
                entryCol.set(baseQtyField, maxKitBaseQty);
            }
            
            // 处理子项协同物料价格
            processChildKitPrice(pid, entryCol, kitResult, priceField, priceTaxField, discountModeField, discountRateField, discountAmountField);

            newEntryCols.add(entryCol);
        }
        
        // Thrown when no kit entry survives, even if standard entries remain, so the conversion
        // stops with a localized message.
        if(newEntryCols.isEmpty()) {
        	throw new KDBizException(ResManager.loadKDString("您选择的套件物料未齐套发货，不符合下推条件，请重新选择。", "InvToArApKitConvertPlugin_0", "scmc-im-formplugin", new Object[0]));
        }

        newEntryCols.addAll(standardEntryCols);  

        // Replaces the bill's entry collection, so dropped entries are gone from the target bill.
        bill.set("entry",newEntryCols);
    }
    
	/**
	 * Copies the kit parent's price, tax price and discount from the expansion result onto a
	 * target entry, only for kits priced by the "child" model. A status of "FAIL" leaves the entry
	 * untouched.
	 */
	@SuppressWarnings("unchecked")
	private void processChildKitPrice(long pid, DynamicObject entryCol, Map<Long, Map<String, Object>> kitResult, String priceField, String priceTaxField, String discountModeField, String discountRateField, String discountAmountField) {
		String priceModel = priceModelMap.get(pid);
        if("child".equals(priceModel)){
            Map<String, Object> kitQtyPriceMap = kitResult.get(pid);
            Object status = kitQtyPriceMap.get("status");

            if("FAIL".equals(status)){
                return;
            }
            Map<String, Object> parent = (Map<String, Object>) kitQtyPriceMap.get("parent");
            BigDecimal price = (BigDecimal) parent.get("price");
            BigDecimal priceAndTax = (BigDecimal) parent.get("priceAndTax");
            BigDecimal discountRate = (BigDecimal) parent.get("discountRate");
            BigDecimal discountAmount = (BigDecimal) parent.get("discountAmount");
            entryCol.set(priceField, price);
            // Blank for ar_revcfmbill, so only the tax-exclusive price is set there.
            if(StringUtils.isNotBlank(priceTaxField)) {
                entryCol.set(priceTaxField, priceAndTax);
            }
            // Discount fields change only for a nonzero discount amount, with the mode then set to
            // "PERUNIT"; otherwise the converted discount values stay.
            if(discountAmount!=null && discountAmount.compareTo(BigDecimal.ZERO)!=0) {
            	entryCol.set(discountModeField, "PERUNIT");
            	entryCol.set(discountRateField, discountRate);
            	entryCol.set(discountAmountField, discountAmount);
            }
        }
	}
}
