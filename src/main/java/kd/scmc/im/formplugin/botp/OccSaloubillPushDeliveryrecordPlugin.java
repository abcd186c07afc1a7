/*
 * Finishes the conversion of sale-out bills into delivery records after the platform has built the
 * target bills. It collects the source out-bill and entry ids, asks a remote ocbsoc service
 * whether any out-bill has already produced a delivery record, and throws if one has. It then
 * fetches each out-entry's linked sale order entry and copies order data, serial numbers and the
 * bill type's trade type into the target. Default warehouses are set per entry from the order
 * channel, and the entries are finally regrouped into one bill per channel combination, which
 * replaces the target set; afterConvert runs these steps in that fixed order.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.BillTypeParameterHelper;

/**
 * Conversion plugin whose target main entity is the delivery record; all work happens in the two
 * overridden platform events.
 */
public class OccSaloubillPushDeliveryrecordPlugin extends AbstractConvertPlugIn {
    /**
     * Key of the target entry collection, also used as the entity key when looking up or
     * registering entry rows in an ExtendedDataEntitySet.
     */
    private static final String BILLENTRY = "deliverydetail";
    /**
     * Key of the serial-number subentry under each target entry row.
     */
    private static final String SUBENTRY = "subentryentity";
    /**
     * Entity key of the sale order, used both for queries and as the main-bill entity written into
     * target entries.
     */
    private static final String BBC_SALEORDER = "ocbsoc_saleorder";
    private final static String OCBSOC_DELIVERY_RECORD = "ocbsoc_delivery_record";
    private static final String F_BIZTYPE = "biztype";


    /**
     * Adds source fields to the conversion query so that the source rows in ConvertSource carry
     * them; the "id" field added here is read later through e.getFldProperties() to find each
     * row's out-bill id.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {

        e.addSrcField("id");
        e.addSrcField("biztype");

        e.addSrcField("billentry.mainbillentryid");
        e.addSrcField("billentry.srcbillentity");
        super.afterBuildQueryParemeter(e);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        if (entitySet == null) {
            return;
        }

        // Out-bill id to its distinct out-entry ids; this throws if any target bill has no source
        // rows.
        Map<Long, List<Long>> imSaleOutBillEntryIdsMap = getImSaleOutBillEntryIdsMap(e);

        // The returned list is compared against the out-bill ids (the map keys), so it must hold
        // ids of out-bills that already have a delivery record.
        List<Long> saleOutBillPushDeliveryRecordIds = (List<Long>) DispatchServiceHelper.invokeBizService("occ",
                "ocbsoc", "OCBSOCBosExtendService", "isSaleOutBillPushDeliveryRecords", new Object[]{imSaleOutBillEntryIdsMap});

        isSaleOutBillPushDeliveryRecord(imSaleOutBillEntryIdsMap, saleOutBillPushDeliveryRecordIds);

        // For each out-bill id, a map from out-entry id to linked sale order entry id; an entry id
        // of 0 is treated as "no link" in dealDeliveryRecord.
        Map<Long, Map<Long, Long>> saleOutBillEntryFromSaleOrderEntryMap = (Map<Long, Map<Long, Long>>) DispatchServiceHelper.invokeBizService("occ",
                "ocbsoc", "OCBSOCBosExtendService", "getSaleOutBillEntryFromSaleOrderEntryMaps", new Object[]{imSaleOutBillEntryIdsMap});

        dealDeliveryRecord(e, saleOutBillEntryFromSaleOrderEntryMap);

        //默认仓库
        dealWithChannel(e);

        groupTargeBillByChannel(e);
    }

    /**
     * 根据渠道维度分组，生成对应的发货记录
     */
    private void groupTargeBillByChannel(AfterConvertEventArgs e) {
        // Entry rows of every target bill are pooled here, regardless of which bill they came
        // from.
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entryDataEntitys = dataEntitySet.FindByEntityKey(BILLENTRY);
        Map<String, List<ExtendedDataEntity>> entryMap = new HashMap<>(16);
        for (ExtendedDataEntity entryDataEntity : entryDataEntitys) {
            // Grouping key joins the three channel ids with underscores; for example rows with ids
            // (1,2,3), (1,2,3) and (1,2,4) give keys "1_2_3" with two rows and "1_2_4" with one
            // row.
            String channelIdStr = entryDataEntity.getDataEntity().getLong("entryorderchannelid_id") + "_" +
                    entryDataEntity.getDataEntity().getLong("orderchannelid_id") + "_" +
                    entryDataEntity.getDataEntity().getLong("edistributionchannelid_id");
            List<ExtendedDataEntity> list;
            if (!entryMap.containsKey(channelIdStr)) {
                list = new ArrayList<>(1);
            }else {
                list = entryMap.get(channelIdStr);
            }
            list.add(entryDataEntity);
            entryMap.put(channelIdStr,list);
        }

        // With a single group the original bills and set are kept untouched and only the header
        // channel fields below are filled.
        int size = entryMap.size();
        if (size > 1){
            ExtendedDataEntity[] billDataEntitys = dataEntitySet.FindByEntityKey(OCBSOC_DELIVERY_RECORD);
            List<ExtendedDataEntity> billDataEntityList = new ArrayList<>(size);
            List<ExtendedDataEntity> entryDataEntityList = new ArrayList<>(entryDataEntitys.length);
            int dataEntityIndex = 0;
            // The first target bill's header is the template for every new bill, so all split
            // bills share its header values.
            DynamicObject billDynObj = billDataEntitys[0].getDataEntity();
            for (Map.Entry<String, List<ExtendedDataEntity>> mapEntry : entryMap.entrySet()) {
                // 初始化业务信息
                DynamicObject newBillDynObj = BusinessDataServiceHelper.newDynamicObject(OCBSOC_DELIVERY_RECORD);
                copyProperties(newBillDynObj, billDynObj);
                DynamicObjectCollection entryColl = newBillDynObj.getDynamicObjectCollection(BILLENTRY);
                entryColl.clear();

                int rowIndex = 0;
                for (ExtendedDataEntity entryDataEntity : mapEntry.getValue()) {
                    DynamicObject newEntryDynObj = entryDataEntity.getDataEntity();
                    // The existing entry object is moved under the new bill rather than copied, so
                    // values already set on it, such as the warehouse, are kept.
                    newEntryDynObj.setParent(newBillDynObj);
                    entryColl.add(newEntryDynObj);
                    // Index pair is the bill's position in the new list and the row's position
                    // inside that bill, both counted from zero per the loops.
                    ExtendedDataEntity newEntryDataEntity = new ExtendedDataEntity(newEntryDynObj, dataEntityIndex, rowIndex);
                    entryDataEntityList.add(newEntryDataEntity);
                    rowIndex++;
                }

                ExtendedDataEntity billDataEntity = new ExtendedDataEntity(newBillDynObj, dataEntityIndex, 0);
                billDataEntityList.add(billDataEntity);
                dataEntityIndex++;
            }
            // The new set registers only the bill and entry keys and replaces the platform's
            // target set.
            ExtendedDataEntitySet extendedEntitySet = new ExtendedDataEntitySet();
            extendedEntitySet.AddExtendedDataEntities(OCBSOC_DELIVERY_RECORD, billDataEntityList);
            extendedEntitySet.AddExtendedDataEntities(BILLENTRY, entryDataEntityList);
            e.setTargetExtDataEntitySet(extendedEntitySet);
        }

        // Runs whether or not a split happened; each bill's header channel, customer and
        // distribution channel are taken from its first entry, which within a split bill are the
        // same for all rows.
        ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection(BILLENTRY);
            if (CollectionUtils.isEmpty(billentrys)) {
                continue;
            }
            bill.set("receivechannelid", billentrys.get(0).getDynamicObject("orderchannelid"));
            bill.set("customer", billentrys.get(0).getDynamicObject("entryorderchannelid"));
            bill.set("distributionchannelid",billentrys.get(0).getDynamicObject("edistributionchannelid"));
        }
    }

    /**
     * Copies by name every property that exists on both objects, skipping the entry collection so
     * the target keeps its own (emptied) entries; here both objects are delivery records, so all
     * header properties are copied.
     */
    private void copyProperties(DynamicObject toObj, DynamicObject fromObj) {
        DataEntityPropertyCollection toPs = toObj.getDataEntityType().getProperties();
        DataEntityPropertyCollection fromPs = fromObj.getDataEntityType().getProperties();
        Set<String> fromPsSet = new HashSet<>(fromPs.size());
        for (IDataEntityProperty dp : fromPs) {
            fromPsSet.add(dp.getName());
        }
        String toKey = null;
        String fromKey = null;
        int len = toPs.size();
        for (int i = 0; i < len; i++) {
            toKey = ((IDataEntityProperty) toPs.get(i)).getName();
            fromKey = toKey;
            if (fromPsSet.contains(fromKey) && !BILLENTRY.equals(toKey)) {
                toObj.set(toKey, fromObj.get(fromKey));
            }

        }
    }

    /**
     * 单据转换
     */
    private void dealDeliveryRecord(AfterConvertEventArgs e,
                                    Map<Long, Map<Long, Long>> saleOutBillEntryFromSaleOrderEntryMap) {
        // Fills each target bill from the sale order entries linked to its source out-entries;
        // bills without source rows are skipped.
        ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            Object sourceRows = entity.getValue("ConvertSource");
            boolean isContinue = isContinue(e, sourceRows);
            if (isContinue) {
                continue;
            }
            List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
            Map<Long, Long> saleOutBillEntrySrcBillEntryMap = new HashMap<>(16);
            for (DynamicObject outbill : srcRows) {
                long outBillId = outbill.getLong((IDataEntityProperty) e.getFldProperties().get("id"));
                // Merges the per-out-bill maps so one lookup table covers all source rows of this
                // target bill.
                saleOutBillEntrySrcBillEntryMap.putAll(saleOutBillEntryFromSaleOrderEntryMap.get(outBillId));
            }
            Set<Long> srcEntryList = new HashSet<>(saleOutBillEntrySrcBillEntryMap.values());
            // Zero marks an out-entry with no sale order link; if no linked entry remains the bill
            // did not come from a sale order and the whole conversion is rejected.
            srcEntryList.remove(0L);
            if (CollectionUtils.isEmpty(srcEntryList)) {
                throw new KDBizException(ResManager.loadKDString("非“要货订单”下推的单据，无需下推发货记录。", "SaloubillPushDeliveryrecordPlugin_0", "scmc-im-formplugin"));
            }
            DynamicObjectCollection itementryCollection;
            String srcRelationEntity = getSrcRelationEntity();
            // Mode "A" means the linked ids are sale order entry ids; any other value means they
            // are ids of the entry's subentry, so the filter and the selected key field differ.
            if(srcRelationEntity.equals("A")){
                QFilter qfilter = new QFilter("itementry.id", "in", srcEntryList.toArray());
                 itementryCollection = QueryServiceHelper.query("ocbsoc_saleorder",
                        "id,billno,billtypeid,saleorgid,itementry.id,itementry.seq,itementry.itemid,itementry.itemid.enableserial,itementry.itemid.serialunit,itementry.totaloutstockbaseqty,itementry.auxptyid,itementry.approveqty",
                        qfilter.toArray());
            }else{
                QFilter qfilter = new QFilter("itementry.subentryentity.id", "in", srcEntryList.toArray());
                 itementryCollection = QueryServiceHelper.query("ocbsoc_saleorder",
                        "id,billno,billtypeid,saleorgid,itementry.id,itementry.seq,itementry.itemid,itementry.totaloutstockbaseqty,itementry.auxptyid,itementry.approveqty,itementry.subentryentity.id",
                        qfilter.toArray());
            }

            // If none of the linked ids match a sale order row the bill is left as built by the
            // platform.
            if (CollectionUtils.isEmpty(itementryCollection)) {
                continue;
            }
            setBillDynObj(bill, itementryCollection);
            // Property used to read each source row's out-entry id, which is the key into the link
            // map and the serial-number lookup.
            DynamicProperty billentryId = (DynamicProperty) e.getFldProperties().get("billentry.id");
            List<Long> imSaleOutBillEntryIds = getEntryIds(srcRows, e);
            setBillentrys(bill, itementryCollection, srcRows, imSaleOutBillEntryIds, saleOutBillEntrySrcBillEntryMap, billentryId,srcRelationEntity);
        }
    }

    /**
     *@Description: 得到优化参数中的订单关联字段
     *@return: java.lang.String
     */
   private String getSrcRelationEntity(){
       // Returns "B" when the parameter entity is not deployed, when the fixed parameter record is
       // missing, or when anything throws; otherwise the stored relation mode. It queries again on
       // every call.
       try {
           DynamicObjectType optimizeParamsType = EntityMetadataCache.getDataEntityType("ocdbd_optimize_params");
           if (optimizeParamsType == null) {
               return "B";
           }
           QFilter qFilter =  new QFilter("id","=",1970365529106004992L);
           DynamicObject optimizeParam = QueryServiceHelper.queryOne("ocdbd_optimize_params", "srcrelationentity", qFilter.toArray());
           if(optimizeParam == null){
               return "B";
           }
           return optimizeParam.getString("srcrelationentity");
       } catch (Exception e) {
           return "B";
       }

    }

    /**
     * 填充单据体
     */
    private void setBillentrys(DynamicObject bill, DynamicObjectCollection itementryCollection, List<DynamicObject> srcRows, List<Long> imSaleOutBillEntryIds, Map<Long, Long> saleOutBillEntrySrcBillEntryMap, DynamicProperty billentryId,String srcRelationEntity) {
        // Assumes target entry i was built from source row i, so both lists must have the same
        // order and at least as many source rows as entries.
        DynamicObjectCollection billentrys = bill.getDynamicObjectCollection(BILLENTRY);
        Map<Long, DynamicObject> itemMap;
        if(srcRelationEntity.equals("A")){
             // Keys the order rows by the same kind of id that the link map holds, chosen by the
             // relation mode; Collectors.toMap throws on a repeated key.
             itemMap = itementryCollection.stream().collect(Collectors.toMap(r -> r.getLong("itementry.id"), r -> r));
        }else{
             itemMap = itementryCollection.stream().collect(Collectors.toMap(r -> r.getLong("itementry.subentryentity.id"), r -> r));
        }

        Map<Long, DynamicObject> serialNumberMap = getSerialnumberByBillId(imSaleOutBillEntryIds);
        for (int i = 0; i < billentrys.size(); i++) {
            DynamicObject srcenrty = srcRows.get(i);
            DynamicObject billentry = billentrys.get(i);
            Long saleOutBillEntryId = srcenrty.getLong(billentryId);
            Long saleOrderEntryId = saleOutBillEntrySrcBillEntryMap.get(saleOutBillEntryId);
            // Only linked entries get item, auxiliary property, approved quantity and main-bill
            // references; unlinked ones (id 0) keep the platform's values.
            if (saleOrderEntryId > 0L) {
                DynamicObject saleOrderEntry = itemMap.get(saleOrderEntryId);
                billentry.set("item_id", saleOrderEntry.get("itementry.itemid"));
                billentry.set("auxpty_id", saleOrderEntry.get("itementry.auxptyid"));
                billentry.set("qty", saleOrderEntry.get("itementry.approveqty"));
                billentry.set("mainbillentity", BBC_SALEORDER);
                billentry.set("mainbillid", saleOrderEntry.get("id"));
                billentry.set("mainbillnumber", saleOrderEntry.get("billno"));
                billentry.set("mainbillentryid", saleOrderEntryId);
                billentry.set("mainbillentryseq", saleOrderEntry.get("itementry.seq"));
            }

            // Out-entries with serial numbers get the subentry rebuilt, with serial quantity and
            // unit taken from the delivered base quantity and base unit; others have any subentry
            // rows cleared.
            DynamicObject serialnumber = serialNumberMap.get(saleOutBillEntryId);
            if (serialnumber != null) {
                addSubentryentity(billentry, serialnumber);
                billentry.set("serialqty", billentry.get("deliverbaseqty"));
                billentry.set("serialunit", billentry.get("baseunit"));
            } else {
                billentry.getDynamicObjectCollection(SUBENTRY).clear();
            }
        }
    }

    /**
     * 填充单据头
     */
    private void setBillDynObj(DynamicObject bill, DynamicObjectCollection itementryCollection) {
        // The trade type comes from the bill-type parameter of the first order row's bill type and
        // is written only when it is non-empty.
        long bbcSaleOrderBillTypeId = itementryCollection.get(0).getLong("billtypeid");
        if (bbcSaleOrderBillTypeId > 0L) {
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(BBC_SALEORDER, bbcSaleOrderBillTypeId);
            if (billTypeParam != null) {
                String tradetype = billTypeParam.getString("tradetype");
                if (StringUtils.isNotEmpty(tradetype)) {
                    bill.set("pursalemodel", tradetype);
                }
            }
        }
        DynamicObjectCollection billentrys = bill.getDynamicObjectCollection(BILLENTRY);
        int size = billentrys.size();
        // Header receiving channel and customer come from the first entry; the regrouping step
        // sets them again per final bill.
        if (size > 0) {
            bill.set("receivechannelid", billentrys.get(0).getDynamicObject("orderchannelid"));
            bill.set("customer", billentrys.get(0).getDynamicObject("entryorderchannelid"));
        }
    }

    /**
     * 校验源单数据
     */
    private boolean isContinue(AfterConvertEventArgs e, Object sourceRows) {
        // True means "skip this bill": the source rows are null or empty.
        boolean isContinue = true;

        if (sourceRows == null){
            return isContinue;
        }
        List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
        if (srcRows.isEmpty()){
            return isContinue;
        }
        return false;
    }

    /**
     * 获取销售出库单ID 和 分录ID集合的map
     */
    private Map<Long, List<Long>> getImSaleOutBillEntryIdsMap(AfterConvertEventArgs e) {
        ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString());
        // Keyed by the out-bill id of each source row. Entry ids of bills sharing a source bill
        // are merged into one list.
        Map<Long, List<Long>> imSaleOutBillEntryIdsMap = new HashMap<Long, List<Long>>(entitys.length);
        // Each target bill must carry source rows; a null or empty list stops the conversion with
        // an error.
        for (ExtendedDataEntity entity : entitys) {
            Object sourceRows = entity.getValue("ConvertSource");
            if (sourceRows == null){
                throw new KDBizException(ResManager.loadKDString("未获取到“销售出库单”信息。", "SaloubillPushDeliveryrecordPlugin_1", "scmc-im-formplugin"));
            }
            List<DynamicObject> srcRows = (List<DynamicObject>) sourceRows;
            if (srcRows.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("未获取到“销售出库单”信息。", "SaloubillPushDeliveryrecordPlugin_1", "scmc-im-formplugin"));
            }
            for (DynamicObject outbill : srcRows) {
                Long outBillId = outbill.getLong((IDataEntityProperty) e.getFldProperties().get("id"));
                Long entryId = outbill.getLong((IDataEntityProperty) e.getFldProperties().get("billentry.id"));
                List<Long> imSaleOutBillEntryIds = imSaleOutBillEntryIdsMap.computeIfAbsent(outBillId, k -> new ArrayList<>());
                // Keeps entry ids distinct per out-bill, in first-seen order.
                if (!imSaleOutBillEntryIds.contains(entryId)) {
                    imSaleOutBillEntryIds.add(entryId);
                }
            }
        }
        return imSaleOutBillEntryIdsMap;
    }

    /**
     * 判断单据是否已下推发货记录
     */
    private void isSaleOutBillPushDeliveryRecord(Map<Long, List<Long>> imSaleOutBillEntryIdsMap, List<Long> saleOutBillPushDeliveryRecordIds) {

        // Any returned id that equals a source out-bill id means that out-bill was already pushed,
        // and the conversion is rejected.
        Set<Long> allImSaleOutBillEntryIds = imSaleOutBillEntryIdsMap.keySet();
        for (Long saleOutBillPushDeliveryRecordId : saleOutBillPushDeliveryRecordIds) {
            // 判断转入的单据是否已下推发货记录
            if (allImSaleOutBillEntryIds.contains(saleOutBillPushDeliveryRecordId)){
                throw new KDBizException(ResManager.loadKDString("销售出库单已下推发货记录，不允许多次下推。", "SaloubillPushDeliveryrecordPlugin_2", "scmc-im-formplugin"));
            }
        }
    }

    /**
     * 获取源单分录id集合
     */
    private List<Long> getEntryIds(List<DynamicObject> srcRows, AfterConvertEventArgs e) {
        // Entry ids in source-row order, one per row, duplicates kept; an empty list for null or
        // empty input.
        if (!CollectionUtils.isEmpty(srcRows)) {
            List<Long> entryIds = new ArrayList<Long>(srcRows.size());
            for (DynamicObject srcentry : srcRows) {
                entryIds.add(Long.valueOf(srcentry.getLong((IDataEntityProperty) e.getFldProperties().get("billentry.id"))));
            }
            return entryIds;
        }
        return new ArrayList<Long>(0);
    }

    /**
     * 获取序列号明细集合
     */
    private Map<Long, DynamicObject> getSerialnumberByBillId(List<Long> imSaleOutBillEntryIds) {
        // Loads serial-number relation records for the given out-entry ids, keyed by entry id;
        // records with no serial rows are left out, and if two records share an entry id the later
        // one wins.
        QFilter filter = new QFilter("entryid", "in", imSaleOutBillEntryIds);
        DynamicObject[] serialnumbers = BusinessDataServiceHelper.load("sbs_billsnrelation", "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid", filter.toArray());
        int size = serialnumbers != null && serialnumbers.length > 0 ? (serialnumbers.length) : 0;
        Map<Long, DynamicObject> serialnumberMap = new HashMap<>(size);
        if (size > 0) {
            for (DynamicObject serialnumber : serialnumbers) {
                DynamicObjectCollection entryenties = serialnumber.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryenties)) {
                    continue;
                }
                serialnumberMap.put(serialnumber.getLong("entryid"), serialnumber);
            }
        }
        return serialnumberMap;
    }

    /**
     * 添加子单据体数据
     */
    private void addSubentryentity(DynamicObject billentry, DynamicObject serialnumber) {
        // Rebuilds the subentry with one row per serial number, numbered from 1, carrying the
        // number and its master-file id.
        if (serialnumber == null || serialnumber.getDynamicObjectCollection("entryentity") == null) {
            return;
        }
        DynamicObjectCollection numberenties = billentry.getDynamicObjectCollection(SUBENTRY);
        if (!CollectionUtils.isEmpty(numberenties)) {
            numberenties.clear();
        }
        DynamicObjectCollection entryenties = serialnumber.getDynamicObjectCollection("entryentity");
        Set<Object> numberset = new HashSet<>(entryenties.size());
        int seq = 1;
        for (DynamicObject entry : entryenties) {
            // New rows are created with the subentry collection's own type so they fit the target
            // structure.
            DynamicObject number = new DynamicObject(numberenties.getDynamicObjectType());
            number.set("seq", Integer.valueOf(seq));
            number.set("serialnumber", entry.get("snnumber"));
            number.set("scmserialid_id", entry.get("snmainfileid"));
            numberset.add(entry.get("snnumber"));
            numberenties.add(number);
            seq++;
        }
        // A repeated serial number makes the set smaller than the row count; for example numbers
        // S1, S2, S1 give a set of 2 against 3 rows, and the conversion is rejected.
        if (numberset.size() != entryenties.size()) {
            throw new KDBizException(ResManager.loadKDString("存在重复序列号，无法下推发货记录。", "SaloubillPushDeliveryrecordPlugin_4", "scmc-im-formplugin"));
        }
        billentry.set(SUBENTRY, numberenties);
    }


    /**
     * 处理渠道，按订货渠道设置默认仓库
     */
    public void dealWithChannel(AfterConvertEventArgs e) {
        // For each entry, looks up the warehouse owned by the entry's order channel that is
        // flagged as default and sets it as the entry's warehouse; entries whose channel has no
        // default warehouse keep their current value.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        if (entitySet == null) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(BILLENTRY);
            for (DynamicObject entry : entrys) {
                Long orderChannelId = entry.getLong("orderchannelid.id");
                QFilter qFilter1 = new QFilter("ownerchannelid", "=", orderChannelId);
                QFilter qFilter2 = new QFilter("isdefault", "=", "1");
                // One query per entry row; when several default warehouses match, loadSingle
                // decides which one is returned.
                DynamicObject stock = BusinessDataServiceHelper.loadSingle("ococic_warehouse", "id", new QFilter[]{qFilter1, qFilter2});
                if (stock != null) {
                    entry.set("stockid", stock);
                }
            }
        }
    }
}
