/*
 * Write-back plugin that updates OCC delivery records and sales orders after a downstream bill is
 * processed. beforeReadSourceBill adds the quantity and status fields each source type needs.
 * afterSaveSourceBill reloads the affected sources from cache, derives new status values from
 * their entry quantities, and saves them in one call. For delivery records it also marks
 * serial-number sub entries whose numbers appear in relations of im_purinbill bills. Delivery
 * records react to audit, unaudit and cancel; sales orders react only to audit and unaudit.
 */
package kd.scmc.im.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 回写OCC发货记录及销售订单的签收状态与单据状态
 */
public class OccDeliveryRecord2OutWriteBackPlugin extends AbstractWriteBackPlugIn {

  /**
   * Delivery record entity; the closestatus of each source passed in chooses between billstatus D
   * and C.
   */
  private static final String SOURCEENTITY = "ocbsoc_delivery_record";
  private static final String SOURCESALEENTITY = "ocbsoc_saleorder";

  @SdkDeprecated
  @Override
  public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    super.beforeReadSourceBill(e);
    // Each source type adds the fields that its status rules in afterSaveSourceBill read.
    if (SOURCEENTITY.equals(e.getSrcMainType().getName())) {
      e.getFieldKeys().add("sumpurinbaseqty");
      e.getFieldKeys().add("closestatus");
      e.getFieldKeys().add("signstatus");
      e.getFieldKeys().add("billstatus");
    }
    if (SOURCESALEENTITY.equals(e.getSrcMainType().getName())) {
      e.getFieldKeys().add("approvebaseqty");
      e.getFieldKeys().add("totalinstockbaseqty");
      e.getFieldKeys().add("signstatus");
      e.getFieldKeys().add("billstatus");
    }
  }

  @SdkDeprecated
  @Override
  public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

    BillEntityType srcSubMainType = e.getSrcSubMainType();
    String opType = this.getOpType();// 获取操作类型
    // saveValue is replaced by whichever branch matches; if neither matches, nothing is saved.
    List<DynamicObject> saveValue = new ArrayList(16);

    if (SOURCEENTITY.equals(srcSubMainType.getName())) {
      // Cancel is accepted here, but the serial sign flag is true only for audit, so cancel and
      // unaudit both set issign to false.
      if (opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit")
          || "cancel".equalsIgnoreCase(opType)) {
        // 查询要更新的源单
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        // Sources are reloaded by primary key, and all changes are made on the loaded objects, not
        // on the event's entities.
        Map<Object, DynamicObject> deliveryRecordMap = querySrcData(srcDataEntities, SOURCEENTITY);
        saveValue = getDeliveryRecSaveValues(deliveryRecordMap, srcDataEntities);

        // 赋值交货明细序列号上的签收标识
        Set<Long> deliveryIdSet = Arrays.asList(srcDataEntities).stream().map(m -> m.getLong("id"))
            .collect(Collectors.toSet());
        boolean isAudit = opType.equalsIgnoreCase("audit");
        // Works on the reloaded records already in saveValue, so issign changes are saved together
        // with the status changes.
        this.setDeliverySubEntrySignValue(saveValue, deliveryIdSet, isAudit);
      }
    }

    if (SOURCESALEENTITY.equals(srcSubMainType.getName())
        && (opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit"))) {
      // 查询要更新的源单
      DynamicObject[] srcDataEntities = e.getSrcDataEntities();
      Map<Object, DynamicObject> saleOrderMap = querySrcData(srcDataEntities, SOURCESALEENTITY);
      saveValue = getSaleOrderSaveValues(saleOrderMap, srcDataEntities, opType);
    }

    // One save covers whichever source type was handled.
    if (saveValue != null && saveValue.size() > 0) {
      DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
      // 更新源单
      SaveServiceHelper.save(saveValues);
    }
  }

  private Map<Object, DynamicObject> querySrcData(DynamicObject[] srcDataEntities,
      String sourceEntity) {
    // A null array yields an empty map, which both save-value builders turn into an empty list.
    if (srcDataEntities == null) {
      return new HashMap<>(0);
    }
    // 源单主键
    Set<Object> srcPkValues = new HashSet<>(srcDataEntities.length);
    // Keys go into a set, so duplicate sources are loaded once.
    for (DynamicObject srcDataEntity : srcDataEntities) {
      srcPkValues.add(srcDataEntity.getPkValue());
    }
    // 查询要更新的源单
    Map<Object, DynamicObject> saleOrderMap = BusinessDataServiceHelper
        .loadFromCache(srcPkValues.toArray(), MetadataServiceHelper.getDataEntityType(sourceEntity));
    return saleOrderMap;
  }

  private List<DynamicObject> getDeliveryRecSaveValues(Map<Object, DynamicObject> deliveryRecordMap,
      DynamicObject[] srcDataEntities) {
    if (deliveryRecordMap == null || deliveryRecordMap.size() <= 0) {
      return new ArrayList<>(0);
    }
    // 准备要回写的目标单
    List<DynamicObject> saveValue = new ArrayList(deliveryRecordMap.size());
    // Every source passed in is looked up in the reloaded map by its primary key and added to the
    // save list.
    for (DynamicObject srcEntity : srcDataEntities) {
      DynamicObject record = deliveryRecordMap.get(srcEntity.getPkValue());
      DynamicObjectCollection deliverydetails = record.getDynamicObjectCollection("deliverydetail");
      // Sums sumpurinbaseqty over all deliverydetail rows; for example, rows of 3 and 0 give 3,
      // which takes the signed branch below.
      BigDecimal allstockSum = deliverydetails.stream()
          .map(m -> m.getBigDecimal("sumpurinbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
      // With a positive total, billstatus becomes D if the source's closestatus is A and C
      // otherwise, and signer and sign time are set to the current user and now. With a total of
      // zero, billstatus goes back to B and both signer fields are cleared.
      if (allstockSum.compareTo(BigDecimal.ZERO) > 0) {
        if ("A".equals(srcEntity.getString("closestatus"))) {
          record.set("billstatus", "D");
        } else {
          record.set("billstatus", "C");
        }
        record.set("signer", RequestContext.get().getUserId());
        record.set("signtime", TimeServiceHelper.now());
      } else {
        record.set("billstatus", "B");
        record.set("signer", null);
        record.set("signtime", null);
      }
      saveValue.add(record);
    }

    return saveValue;
  }

  private List<DynamicObject> getSaleOrderSaveValues(Map<Object, DynamicObject> saleOrderMap,
      DynamicObject[] srcDataEntities, String opType) {
    if (saleOrderMap == null || saleOrderMap.size() <= 0) {
      return new ArrayList<>(0);
    }
    // 准备要回写的目标单
    List<DynamicObject> saveValue = new ArrayList(saleOrderMap.size());
    for (DynamicObject srcEntity : srcDataEntities) {
      DynamicObject saleOrder = saleOrderMap.get(srcEntity.getPkValue());
      DynamicObjectCollection itementry = saleOrder.getDynamicObjectCollection("itementry");
      // Orders without entries are skipped and are not saved.
      if (itementry == null || itementry.size() == 0) {
        continue;
      }
      // Rows count when they have no combination id or a combineparentid above 0. Counted rows
      // with entryclosestatus A are summed here, and those with B are summed separately below.
      List<DynamicObject> itemEntryDynObjList = itementry.stream()
          .filter(m -> m.getLong("combinationid_id") == 0 || m.getLong("combineparentid") > 0)
          .filter(m -> m.getString("entryclosestatus").equals("A")).collect(Collectors.toList());
      BigDecimal totalInstockBaseQty = itemEntryDynObjList.stream()
          .map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
      BigDecimal totalApproveBaseQty = itemEntryDynObjList.stream()
          .map(m -> m.getBigDecimal("approvebaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
      BigDecimal totalOutstockBaseQty = itemEntryDynObjList.stream()
          .map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

      List<DynamicObject> itemEntryDynObjList_Close = itementry.stream()
          .filter(m -> m.getLong("combinationid_id") == 0 || m.getLong("combineparentid") > 0)
          .filter(m -> m.getString("entryclosestatus").equals("B")).collect(Collectors.toList());
      BigDecimal totalInStockBaseQty_Close = itemEntryDynObjList_Close.stream()
          .map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
      BigDecimal totalOutStockBaseQty_Close = itemEntryDynObjList_Close.stream()
          .map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
      setStatus(totalInstockBaseQty, totalOutstockBaseQty, totalApproveBaseQty,
          totalInStockBaseQty_Close, totalOutStockBaseQty_Close, saleOrder, opType);

      saveValue.add(saleOrder);
    }
    return saveValue;
  }

  private void setStatus(BigDecimal totalInstockBaseQty, BigDecimal totalOutstockBaseQty,
      BigDecimal totalApproveBaseQty, BigDecimal totalInStockBaseQty_Close,
      BigDecimal totalOutStockBaseQty_Close, DynamicObject saleOrder, String opType) {

    // True when the instock total is at least the outstock total; the _Close flag applies the same
    // test to the B rows. With no B rows both sums are zero, so that flag is true.
    boolean inQty_LE_OutQty = totalInstockBaseQty.compareTo(totalOutstockBaseQty) >= 0;
    boolean inQty_LE_OutQty_Close =
        totalInStockBaseQty_Close.compareTo(totalOutStockBaseQty_Close) >= 0;

    // 更新销售订单签收状态
    if (opType.equalsIgnoreCase("unaudit")) {
      // Unaudit always sets signstatus B; otherwise it is D when both flags hold and C when either
      // fails.
      saleOrder.set("signstatus", "B");
    } else {
      if (inQty_LE_OutQty && inQty_LE_OutQty_Close) {
        saleOrder.set("signstatus", "D");
      } else {
        saleOrder.set("signstatus", "C");
      }
    }

    // 更新销售订单业务状态
    if (inQty_LE_OutQty && inQty_LE_OutQty_Close) {
      // Checked in order: F when both flags hold, E when outstock equals approve, D when outstock
      // is positive and below approve. Example: in 4, out 10, approve 10 gives E; with out 0 and a
      // false flag, billstatus keeps its loaded value.
      saleOrder.set("billstatus", "F");
    } else if (totalOutstockBaseQty.compareTo(totalApproveBaseQty) == 0) {
      saleOrder.set("billstatus", "E");
    } else if (totalOutstockBaseQty.compareTo(BigDecimal.ZERO) > 0
        && totalOutstockBaseQty.compareTo(totalApproveBaseQty) < 0) {
      saleOrder.set("billstatus", "D");
    }
  }

  /**
   * Collects every serial number in the delivery sub entries, finds which ones appear in
   * sbs_billsnrelation entries of billtype im_purinbill, and sets issign to isAudit on exactly
   * those sub entries.
   */
  private void setDeliverySubEntrySignValue(List<DynamicObject> deliveryDynObjList,
      Set<Long> deliveryIdSet, boolean isAudit) {

    // 交货单分录序列号集合
    Set<String> snNumberSet = new HashSet<>(20);
    for (DynamicObject deliveryDynObj : deliveryDynObjList) {
      DynamicObjectCollection deliveryEntryColl = deliveryDynObj.getDynamicObjectCollection("deliverydetail");
      for (DynamicObject deliveryEntryDynObj : deliveryEntryColl) {
        DynamicObjectCollection deliverySubEntryColl = deliveryEntryDynObj
            .getDynamicObjectCollection("subentryentity");
        snNumberSet
            .addAll(deliverySubEntryColl.stream().map(obj -> obj.getString("serialnumber")).collect(Collectors.toSet()));
      }
    }
    // With no serial numbers, no query runs and nothing changes.
    if (snNumberSet.size() > 0) {
      QFilter qFilter = new QFilter("entryentity.snnumber", "in", snNumberSet);
      qFilter.and("billtype", "=", "im_purinbill");
      // String.join with a single element simply yields that field name as the selector.
      DynamicObjectCollection channelSerialDynObjColl = QueryServiceHelper.query("sbs_billsnrelation",
          String.join(",", "entryentity.snnumber"), qFilter.toArray());
      if (channelSerialDynObjColl != null && channelSerialDynObjColl.size() > 0) {
        Set<String> serialNumberSet = channelSerialDynObjColl.stream()
            .map(obj -> obj.getString("entryentity.snnumber")).collect(Collectors.toSet());
        for (DynamicObject deliveryDynObj : deliveryDynObjList) {
          DynamicObjectCollection deliveryEntryColl = deliveryDynObj.getDynamicObjectCollection("deliverydetail");
          for (DynamicObject deliveryEntryDynObj : deliveryEntryColl) {
            DynamicObjectCollection deliverySubEntryColl = deliveryEntryDynObj
                .getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryDynObj : deliverySubEntryColl) {
              if (serialNumberSet.contains(subEntryDynObj.getString("serialnumber"))) {
                subEntryDynObj.set("issign", isAudit);
              }
            }
          }
        }
      }
    }
  }
}
