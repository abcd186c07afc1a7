/*
 * Write-back plugin that, when a downstream bill is audited or unaudited, updates the close fields
 * on a source receipt notice or purchase order. It then asks the pm PurOrderService to recompute
 * joined quantities for the notices. beforeReadSourceBill adds the close fields to the source
 * fields read, and afterSaveSourceBill relies on them to test and set closer and close date.
 * needWriteBack gates both steps by source type.
 */
package kd.scmc.im.formplugin.wb;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 来料通知单关闭状态回写采购入库单.
 */
public class NoticeBill2PurReceiveWriteBackPlugin extends AbstractWriteBackPlugIn {

  /**
   * User id written as closer when audit fills an empty closer.
   */
  private static final Long ADMINISTRATORID = 1L;
  private static final String CLOSESTATUS = "closestatus";
  private static final String CLOSER = "closer";
  private static final String CLOSEDATE = "closedate";

  /**
   * 重写beforeReadSourceBill方法
   */
  @Override
  public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    super.beforeReadSourceBill(e);
    String opType = this.getOpType();
    // Both branches add the same three fields; other operation types read none, matching
    // afterSaveSourceBill, which only acts on audit or unaudit.
    boolean needWriteBack = needWriteBack(e.getSrcMainType().getName());
    if (needWriteBack && "audit".equalsIgnoreCase(opType)) {
      e.getFieldKeys().add(CLOSER);
      e.getFieldKeys().add(CLOSEDATE);
      e.getFieldKeys().add(CLOSESTATUS);
    } else if (needWriteBack && "unaudit".equalsIgnoreCase(opType)) {
      e.getFieldKeys().add(CLOSER);
      e.getFieldKeys().add(CLOSEDATE);
      e.getFieldKeys().add(CLOSESTATUS);
    }
  }

  /**
   * 重写afterSaveSourceBill方法
   */
  @Override
  public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    super.afterSaveSourceBill(e);
    BillEntityType srcSubMainType = e.getSrcSubMainType();
    String opType = this.getOpType();
    // Checked against the source sub main type here, while beforeReadSourceBill checks the source
    // main type.
    if (!needWriteBack(srcSubMainType.getName())) {
      return;
    }
    DynamicObject[] srcDataEntities = e.getSrcDataEntities();
    List<DynamicObject> bills = new ArrayList(16);
    Set<Long> needWriteBackBillIds = new HashSet(16);
    boolean isNoticeBill = "pm_receiptnotice".equals(srcSubMainType.getName());
    if ("audit".equalsIgnoreCase(opType)) {
      for (DynamicObject srcDataEntity : srcDataEntities) {
        // On audit, a source with closestatus B but no closer or close date gets the fixed closer
        // and the current time and is queued for saving; one that already has either value is left
        // unchanged.
        if ((srcDataEntity.get(CLOSESTATUS).equals("B"))
            && (srcDataEntity.get(CLOSER) == null)
            && (srcDataEntity.get(CLOSEDATE) == null)) {
          srcDataEntity.set(CLOSER, ADMINISTRATORID);
          srcDataEntity.set(CLOSEDATE, new Date());
          bills.add(srcDataEntity);
        }
        // Only receipt notices are collected for the joined-quantity update; purchase order
        // sources can be saved here but are not passed to the service.
        if (isNoticeBill) {
          needWriteBackBillIds.add(srcDataEntity.getLong("id"));
        }
      }
    } else if ("unaudit".equalsIgnoreCase(opType))
      for (DynamicObject srcDataEntity : srcDataEntities) {
        // On unaudit the reverse applies: closestatus A with both closer and date set has both
        // cleared.
        if ((srcDataEntity.get(CLOSESTATUS).equals("A"))
            && (srcDataEntity.get(CLOSER) != null)
            && (srcDataEntity.get(CLOSEDATE) != null)) {
          srcDataEntity.set(CLOSER, null);
          srcDataEntity.set(CLOSEDATE, null);
          bills.add(srcDataEntity);
        }
        if (isNoticeBill) {
          needWriteBackBillIds.add(srcDataEntity.getLong("id"));
        }
      }
    if (bills.size() > 0) {
      // Only sources changed above are saved, in one batch call.
      SaveServiceHelper.save((DynamicObject[]) bills.toArray(new DynamicObject[bills.size()]));
    }
    if ((needWriteBackBillIds != null) && (needWriteBackBillIds.size() > 0)) {
      // Sends the notice ids and the operation type to batchUpdatePOJoinQty, even when no close
      // fields changed.
      DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "batchUpdatePOJoinQty",
          new Object[] {needWriteBackBillIds, opType});
    }
  }

  /**
   * 是否需要回写
   * 
   * @param srcEntity 来源单据
   * @return
   */
  private boolean needWriteBack(String srcEntity) {
    // True only for pm_receiptnotice or pm_purorderbill.
    return ("pm_receiptnotice".equals(srcEntity)) || ("pm_purorderbill".equals(srcEntity));
  }
}
