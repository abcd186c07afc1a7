/*
 * Pushes sales outbound quantities back onto their source bills. On a sales order audit
 * write-back, afterCommitAmount converts the outbound base quantity into order units and spreads
 * it over the matching order line's delivery-plan rows, filling actual quantity and date.
 * afterExcessCheck flags outbound rows whose business date falls outside the order line's allowed
 * early/late delivery window. After a source bill is saved, its closer and close date are filled
 * or cleared to match its close status. For delivery notices, qualifying entry ids are cached in a
 * thread-local during audit or unaudit; finishWriteBack then uses them to call a reserve service
 * in a new transaction and clears the cache.
 */
package kd.scmc.im.formplugin.wb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.enums.StatusEnum;

/**
 * 类描述:销售订单改变出库单数量更新发货计划行中实际发货数量的插件
 */
public class SalesOrder2OutWriteBackPlugin extends AbstractWriteBackPlugIn {

	/**
	 * Fixed user id written as closer when a bill has a close status of B but no closer or close
	 * date.
	 */
	private static final Long ADMINISTRATORID = 1L;
	private static final String CLOSESTATUS = "closestatus";
	private static final String CLOSER = "closer";
	private static final String CLOSEDATE = "closedate";
	private static final String ROWCLOSESTATUS = "billentry.rowclosestatus";

	/**
	 * Business type ids compared with the outbound bill's biztype primary key; bills of either
	 * type skip the delivery-date check in afterExcessCheck.
	 */
	private final Long BIZTYPE_REFUND = 688855385217756160L;// 非控制发货日期的退款业务类型
	private final Long BIZTYPE_BACKFILL = 688858434904479744L;// 非控制发货日期的退货补差业务类型

	// 日志
	private static Log log = LogFactory.getLog(SalesOrder2OutWriteBackPlugin.class);

	// 当前线程中用于存放需要更新状态的物料明细ID
	private ThreadLocal delivEntryids = new ThreadLocal();

	/**
	 * 读取源单前添加回写需要的字段
	 */
	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		// The keys added below make the source bill load the fields later events touch:
		// delivery-plan quantities and dates for afterCommitAmount, close fields for
		// autoSetCloseInfo, and delivery-day controls for afterExcessCheck.
		super.beforeReadSourceBill(e);
		// 查询订单明细的计划、实际发货数字段
		e.getFieldKeys().add("orderdeliverentry.d_planqty");
		e.getFieldKeys().add("orderdeliverentry.d_actqty");
		e.getFieldKeys().add("orderdeliverentry.d_actdeliverydate");
		// 出入库时间
		e.getFieldKeys().add("biztime");
		// 关闭：关闭人、关闭日期、关闭状态、行关闭状态
		e.getFieldKeys().add("closer");
		e.getFieldKeys().add("closedate");
		e.getFieldKeys().add("closestatus");
		e.getFieldKeys().add("billentry.rowclosestatus");

		// 查询是否控制发货日期;发货日期
		e.getFieldKeys().add("billentry.iscontrolday");// 控制发货日期
		e.getFieldKeys().add("billentry.deliveradvdays");// 提前发货天数
		e.getFieldKeys().add("billentry.deliverdelaydays");// 延期发货天数
		e.getFieldKeys().add("billentry.deliverydate");// 发货日期
	}

	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		super.preparePropertys(e);
		// biztime is read from the outbound bill as the outbound date in afterCommitAmount and
		// afterExcessCheck.
		e.getFieldKeys().add("biztime");
	}

	/**
	 * 发货通知单反审核时，读取源单后缓存需要处理的明细行
	 */
	@Override
	public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
		super.afterReadSourceBill(e);

		BillEntityType srcSubMainType = e.getSrcSubMainType();

		// The op type decides whether finishWriteBack later releases the cached entries or undoes
		// that release.
		String opType = this.getOpType();
		// 发货通知单反审核
		if ("sm_delivernotice".equals(srcSubMainType.getName()) && "UnAudit".equals(opType)) {
			// 缓存部分出库且行已关闭的明细行
			DynamicObject[] srcDataEntities = e.getSrcDataEntities();
			// For unaudit the cache is filled here; for audit it is filled in afterSaveSourceBill.
			// finishWriteBack reads it on the same thread.
			setDelivEntryids(srcDataEntities);
		}
	}

	/**
	 * 将回写的数量和出库日期保存到对应的销售订单发货计划的实际发货数字段。回写的基本数量按销售订单明细的汇率换算为订单数量
	 */
	@Override
	public void afterCommitAmount(AfterCommitAmountEventArgs e) {
		super.afterCommitAmount(e);
		// 销售出库单审核求实际发货数量
		DynamicObject srcActiveRow;
		DynamicObject targetActiveRow;
		DynamicObject srcBill;
		DynamicObject tarBill;
		String op = e.getRule().getOp();
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		// Only sales-order write-backs of the Audit rule on the invbaseqty field are handled;
		// everything else passes through unchanged.
		if ("sm_salorder".equals(srcSubMainType.getName()) && "Audit".equals(op)) {
			if ("invbaseqty".equals(e.getSrcFieldKey())) {
				srcActiveRow = e.getSrcActiveRow();
				targetActiveRow = e.getTargetActiveRow();
				// If either active row is missing, nothing is written back.
				if (srcActiveRow == null || targetActiveRow == null) {
					return;
				}
				srcBill = (DynamicObject) srcActiveRow.getParent();
				tarBill = (DynamicObject) targetActiveRow.getParent();
				// The target status picks the direction: the AUDIT value goes to auditWriteBack,
				// the SAVE value to unAuditWriteBack, and any other status writes nothing.
				String targeStatus = tarBill.getString("billstatus");
				Date outStockDate = tarBill.getDate("biztime");
				// 出库单的基本数量
				BigDecimal backwriteBaseQty = (BigDecimal) targetActiveRow.getBigDecimal("baseqty");
				// 销售订单明细基本单位与辅助单位的汇率
				BigDecimal exchangeRate = ((BigDecimal) srcActiveRow.getBigDecimal("baseqty"))
						.divide((BigDecimal) srcActiveRow.getBigDecimal("qty"), 10, 4);
				// The order line's baseqty/qty ratio is computed with scale 10 and rounding mode 4
				// (half-up), and the outbound base quantity is divided by it to get order units.
				// Example: order qty 5 with baseqty 60 gives a rate of 12, so an outbound baseqty
				// of 24 gives backwriteQty 2.
				BigDecimal backwriteQty = backwriteBaseQty.divide(exchangeRate, 10, 4);
				DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");
				// 遍历对应的销售订单明细行
				for (int i = 0; i < srcEntrys.size(); i++) {
					// Only the entry whose primary key matches the active source row has its
					// delivery-plan rows updated.
					if (srcActiveRow.getPkValue().equals(((DynamicObject) srcEntrys.get(i)).getPkValue())) {
						DynamicObjectCollection deliverEntrys = ((DynamicObject) srcEntrys.get(i))
								.getDynamicObjectCollection("orderdeliverentry");
						// 判断目标单据的状态是不是已审核
						if (targeStatus.equals(StatusEnum.AUDIT.getValue())) {
							// 审核时回写方向是正向的
							auditWriteBack(deliverEntrys, backwriteQty, outStockDate);
						} else if (targeStatus.equals(StatusEnum.SAVE.getValue())) {
							// 反审核时回写方向为逆向
							unAuditWriteBack(deliverEntrys, backwriteQty, outStockDate);
						}
					}
				}
			}
		}

	}

	/**
	 * 销售出库单审核正向回写时，将源单的实际发货数和目标单的数量相加回写给销售订单
	 * 
	 * @param deliverEntrys
	 * @param backwriteQty
	 * @param outStockDate
	 */
	private void auditWriteBack(DynamicObjectCollection deliverEntrys, BigDecimal backwriteQty, Date outStockDate) {
		// 数量为0时直接返回
		if (backwriteQty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal planQty;// 计划发货数
		BigDecimal actualQty;// 回写前实际发货数
		String direction;// 回写方向
		// The sign chooses the fill order: a positive quantity fills plan rows top-down, and a
		// negative one drains them bottom-up.
		if (backwriteQty.compareTo(BigDecimal.ZERO) > 0) {
			direction = "F";
		} else {
			direction = "R";
		}
		// 正向回写，从上到下计算实际发货数并回写
		for (int j = 0; j < deliverEntrys.size(); j++) {
			// Stop as soon as the quantity has been fully distributed.
			if (backwriteQty.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
			if ("F".equals(direction)) {
				planQty = ((DynamicObject) deliverEntrys.get(j)).getBigDecimal("d_planqty");
				actualQty = ((DynamicObject) deliverEntrys.get(j)).getBigDecimal("d_actqty");
				// The last row takes all the remaining quantity, even beyond its plan, so none is
				// lost. Example: plans [10,10], actuals [0,0], quantity 15: row 0 is capped at 10
				// with 5 carried, and row 1 becomes 5.
				if (j == deliverEntrys.size() - 1) {
					((DynamicObject) deliverEntrys.get(j)).set("d_actqty", backwriteQty.add(actualQty));
					((DynamicObject) deliverEntrys.get(j)).set("d_actdeliverydate", outStockDate);
					return;
				}
				// 超出计划发货数的部分顺延到下一行
				if (backwriteQty.add(actualQty).compareTo(planQty) > 0) {
					// 累加实际发货数
					backwriteQty = backwriteQty.add(actualQty).subtract(planQty);
					((DynamicObject) deliverEntrys.get(j)).set("d_actqty", planQty);
				} else {
					((DynamicObject) deliverEntrys.get(j)).set("d_actqty", backwriteQty.add(actualQty));
					backwriteQty = BigDecimal.ZERO;
				}
				((DynamicObject) deliverEntrys.get(j)).set("d_actdeliverydate", outStockDate);
			}
			// For negative input, i walks from the last row upward; j only counts iterations.
			if ("R".equals(direction)) {
				// 反向回写，直接从下到上回写
				int i = deliverEntrys.size() - 1 - j;
				planQty = ((DynamicObject) deliverEntrys.get(i)).getBigDecimal("d_planqty");
				actualQty = ((DynamicObject) deliverEntrys.get(i)).getBigDecimal("d_actqty");
				// 处理到第一行时，剩余数量全部回写到该行
				if (i == 0) {
					((DynamicObject) deliverEntrys.get(i)).set("d_actqty", backwriteQty.add(actualQty));
					// Row 0 absorbs whatever remains, even below zero; its date is cleared only
					// when the result is exactly zero.
					if (backwriteQty.add(actualQty).compareTo(BigDecimal.ZERO) == 0) {
						((DynamicObject) deliverEntrys.get(i)).set("d_actdeliverydate", null);
						return;
					}
					((DynamicObject) deliverEntrys.get(i)).set("d_actdeliverydate", outStockDate);
					return;
				}
				// Example: actuals [10,5], quantity -8: row 1 would reach -3, so it is zeroed and
				// -3 carries up; row 0 becomes 7 and gets the outbound date.
				if (backwriteQty.add(actualQty).compareTo(BigDecimal.ZERO) <= 0) {
					// 本行实际发货数清零，剩余的负数继续向上一行回写
					backwriteQty = backwriteQty.add(actualQty);
					((DynamicObject) deliverEntrys.get(i)).set("d_actqty", BigDecimal.ZERO);
					((DynamicObject) deliverEntrys.get(i)).set("d_actdeliverydate", null);
				} else {
					((DynamicObject) deliverEntrys.get(i)).set("d_actqty", backwriteQty.add(actualQty));
					backwriteQty = BigDecimal.ZERO;
					((DynamicObject) deliverEntrys.get(i)).set("d_actdeliverydate", outStockDate);
				}
			}
		}
	}

	/**
	 * 销售出库单反审核逆向回写时，将源单对应销售订单的实际发货数减去目标单的数量
	 * 
	 * @param deliverEntrys
	 * @param backwriteQty
	 * @param outStockDate
	 */
	private void unAuditWriteBack(DynamicObjectCollection deliverEntrys, BigDecimal backwriteQty, Date outStockDate) {
		// 数量为0时直接返回
		if (backwriteQty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal actualQty;
		BigDecimal planQty;
		String direction;// 回写方向
		// Here a positive quantity is subtracted bottom-up, and a negative one is added back
		// top-down.
		if (backwriteQty.compareTo(BigDecimal.ZERO) > 0) {
			direction = "F";
		} else {
			direction = "R";
		}
		// 反审核逆向回写时，从下往上回写，用实际发货数减去回写数
		for (int j = deliverEntrys.size() - 1; j >= 0; j--) {
			if (backwriteQty.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
			if ("F".equals(direction)) {
				actualQty = ((DynamicObject) deliverEntrys.get(j)).getBigDecimal("d_actqty");
				planQty = ((DynamicObject) deliverEntrys.get(j)).getBigDecimal("d_planqty");
				// Example: actuals [10,5], quantity 8: row 1 is zeroed with its date cleared and 3
				// carries up; row 0 becomes 7. A row that is only partly reduced keeps its
				// existing date.
				if (backwriteQty.subtract(actualQty).compareTo(BigDecimal.ZERO) >= 0) {
					((DynamicObject) deliverEntrys.get(j)).set("d_actqty", BigDecimal.ZERO);
					((DynamicObject) deliverEntrys.get(j)).set("d_actdeliverydate", null);
					backwriteQty = backwriteQty.subtract(actualQty);
				} else {
					((DynamicObject) deliverEntrys.get(j)).set("d_actqty", actualQty.subtract(backwriteQty));
					backwriteQty = BigDecimal.ZERO;
				}
			}
			// For the negative case, i walks from the first row downward.
			if ("R".equals(direction)) {
				// 反向回写，从上到下回写
				int i = deliverEntrys.size() - 1 - j;
				actualQty = ((DynamicObject) deliverEntrys.get(i)).getBigDecimal("d_actqty");
				planQty = ((DynamicObject) deliverEntrys.get(i)).getBigDecimal("d_planqty");
				// Adding back (subtracting a negative) caps every row except the last at its plan
				// and carries the rest down. Example: plans [10,10], actuals [7,0], quantity -4:
				// row 0 is set to 10 and -1 carries; row 1 becomes 1.
				if (actualQty.subtract(backwriteQty).compareTo(planQty) > 0) {
					// 超出计划发货数时，最后一行全部回写，其他行按计划发货数回写，剩余数量顺延到下一行
					if (i == deliverEntrys.size() - 1) {
						((DynamicObject) deliverEntrys.get(i)).set("d_actqty", actualQty.subtract(backwriteQty));
						backwriteQty = BigDecimal.ZERO;
					} else {
						((DynamicObject) deliverEntrys.get(i)).set("d_actqty", planQty);
						backwriteQty = backwriteQty.add(planQty.subtract(actualQty));
					}
				} else {
					((DynamicObject) deliverEntrys.get(i)).set("d_actqty", actualQty.subtract(backwriteQty));
					backwriteQty = BigDecimal.ZERO;
				}
				((DynamicObject) deliverEntrys.get(i)).set("d_actdeliverydate", outStockDate);
			}
		}
	}

	/**
	 * 源单保存后根据关闭状态设置或清空关闭人和关闭日期；发货通知单审核时缓存需要处理的明细行
	 */
	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

		BillEntityType srcSubMainType = e.getSrcSubMainType();
		String opType = this.getOpType();
		DynamicObject[] srcDataEntities = e.getSrcDataEntities();
		// Close info is synced for sales orders, return applies and delivery notices whatever the
		// op type.
		if ("sm_salorder".equals(srcSubMainType.getName()) || "sm_returnapply".equals(srcSubMainType.getName())
				|| "sm_delivernotice".equals(srcSubMainType.getName())) {
			// 设置关闭信息
			autoSetCloseInfo(srcDataEntities);

		}

		// 发货通知单审核获取数据到线程变量缓存
		if ("sm_delivernotice".equals(srcSubMainType.getName()) && "Audit".equals(opType)) {
			// 获取单据行部分出库的明细行
			setDelivEntryids(srcDataEntities);
		}
	}

	/**
	 * 检验是否超出物料允许，提前发货、延期发货天数
	 */
	@Override
	public void afterExcessCheck(AfterExcessCheckEventArgs e) {
		super.afterExcessCheck(e);
		String opType = this.getOpType();
		DynamicObject srcActiveRow;
		DynamicObject targetActiveRow;
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		if ("sm_salorder".equals(srcSubMainType.getName())) {
			// This event compares the op type case-insensitively; the others match it exactly.
			if (opType.equalsIgnoreCase("audit")) {
				srcActiveRow = e.getSrcActiveRow();
				targetActiveRow = e.getTargetActiveRow();
				DynamicObject salOutBill = (DynamicObject) targetActiveRow.getParent();
				// Virtual outbound bills are not date-checked.
				boolean isVirtualBill = salOutBill.getBoolean("isvirtualbill");
				if (isVirtualBill) {
					return;
				}
				DynamicObject bizType = salOutBill.getDynamicObject("biztype");
				if (bizType != null) {
					Long pkValue = (Long) bizType.getPkValue();
					List<Long> fundBizTypeIds = new ArrayList<>();
					fundBizTypeIds.add(BIZTYPE_REFUND);
					fundBizTypeIds.add(BIZTYPE_BACKFILL);
					if (fundBizTypeIds.contains(pkValue)) {
						return;
					}
				}
				// 是否控制发货日期
				boolean isControlDay = srcActiveRow.getBoolean("iscontrolday");
				if (isControlDay) {
					Date deliverDate = (Date) srcActiveRow.get("deliverydate");
					// A source row without a delivery date is not checked, even when control is
					// on.
					if (deliverDate == null) {
						// 发货日期为空退出校验
						return;
					}
					Date salOutDate = (Date) salOutBill.getDate("biztime");

					int ahead = srcActiveRow.getInt("deliveradvdays");
					int delay = srcActiveRow.getInt("deliverdelaydays");
					int rowSeq = targetActiveRow.getInt("seq");

					// The allowed window runs from the delivery date minus the advance days to the
					// delivery date plus the delay days, at the delivery date's time of day.
					// Example: delivery on the 10th with 2 advance and 3 delay days allows the 8th
					// through the 13th; dates exactly on a bound pass, because only before/after
					// fail.
					Date aheadDate = getTargetDate(deliverDate, -ahead);
					Date delayDate = getTargetDate(deliverDate, delay);
					if (salOutDate.before(aheadDate) || salOutDate.after(delayDate)) {
						// The flag is set and the text appended to any earlier message, so one
						// check can report several rows.
						e.setExcess(true);
						String message = e.getMessage();
						StringBuilder sb = new StringBuilder();
						if (message != null) {
							sb.append(message);
						}
						String dataMessage = ResManager.loadKDString("物料明细第%s行，出库日期超出了物料允许发货的控制天数。",
								"SalesOrder2OutWriteBackPlugin_0", "scmc-im-formplugin", new Object[0]);
						// The outbound row's seq fills the %s of the localized template.
						dataMessage = String.format(dataMessage, rowSeq);
						e.setMessage(sb.append(dataMessage).toString());
					}
				}
			}
		}
	}

	/**
	 * Calendar.add on DAY_OF_MONTH rolls across month and year ends, and negative days move
	 * backward, in the default time zone.
	 */
	private Date getTargetDate(Date deliverDate, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(deliverDate);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		Date targetDate = calendar.getTime();
		return targetDate;
	}

	/**
	 * 自动设置关闭信息
	 * 
	 * @param srcDataEntities
	 */
	private void autoSetCloseInfo(DynamicObject[] srcDataEntities) {
		List<DynamicObject> saveValue = new ArrayList<>();
		for (int i = 0; i < srcDataEntities.length; i++) {
			// With close status B, closer and date are filled only when both are empty; with any
			// other status they are cleared when either is set.
			if (srcDataEntities[i].get(CLOSESTATUS).equals("B")) {
				// 如果关闭人、关闭日期为空，进行填充
				if (srcDataEntities[i].get(CLOSER) == null && srcDataEntities[i].get(CLOSEDATE) == null) {
					srcDataEntities[i].set(CLOSER, ADMINISTRATORID);
					srcDataEntities[i].set(CLOSEDATE, TimeServiceHelper.now());
					// Only bills that actually changed are collected, so bills that are already
					// consistent cause no save.
					saveValue.add(srcDataEntities[i]);
				}
			} else {
				if (srcDataEntities[i].get(CLOSER) != null || srcDataEntities[i].get(CLOSEDATE) != null) {
					srcDataEntities[i].set(CLOSER, null);
					srcDataEntities[i].set(CLOSEDATE, null);
					saveValue.add(srcDataEntities[i]);
				}
			}
		}
		if (saveValue.size() > 0) {
			DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
			// The changed bills are saved immediately in their own save call.
			SaveServiceHelper.save(saveValues);
		}
	}

	/**
	 * 将部分出库且行已关闭的发货通知单明细行ID保存到线程变量中
	 * 
	 * @param srcDataEntities
	 */
	private void setDelivEntryids(DynamicObject[] srcDataEntities) {
		List<Long> ids = new ArrayList<>(srcDataEntities.length);
		for (DynamicObject delbill : srcDataEntities) {
			ids.add((Long) delbill.getPkValue());
		}
		// The entry quantities and row status are re-queried from the database by header id, not
		// read from the in-memory bills.
		DynamicObjectCollection entrys = QueryServiceHelper.query("sm_delivernotice",
				"billentry.id entryid,"
						+ "billentry.rowclosestatus rowclosestatus,billentry.baseqty baseqty,billentry.invbaseqty invbaseqty,billentry.deliverbaseqtydown deliverbaseqtydown",
				new QFilter[] { new QFilter("id", "in", (Object) ids) });

		List<Long> entryIds = new ArrayList<>(8);
		String rowCloseStatus;
		BigDecimal baseqty;
		BigDecimal invbaseqty;
		BigDecimal downBaseQty;
		for (DynamicObject entry : entrys) {
			// 行状态
			rowCloseStatus = entry.getString("rowclosestatus");
			// 基本数量、实际出库数量、最小允许下达基本数量
			baseqty = (BigDecimal) entry.getBigDecimal("baseqty");
			invbaseqty = (BigDecimal) entry.getBigDecimal("invbaseqty");
			downBaseQty = (BigDecimal) entry.getBigDecimal("deliverbaseqtydown");
			// Entries with any null quantity are skipped.
			if (invbaseqty != null && downBaseQty != null && baseqty != null) {
				// An entry qualifies when its outbound base qty is at least the minimum allowed
				// and below its base qty, and its row status is B. Example: baseqty 100 and
				// minimum 90: invbaseqty 95 qualifies; 100 or 80 does not.
				if (invbaseqty.compareTo(downBaseQty) >= 0 && invbaseqty.compareTo(baseqty) < 0
						&& "B".equals(rowCloseStatus)) {
					entryIds.add((Long) entry.getLong("entryid"));
				}
			}
		}
		// The thread-local is set only when something qualifies, and a non-empty list replaces any
		// earlier one.
		if (entryIds.size() > 0) {
			delivEntryids.set(entryIds);
		}
	}

	/**
	 * 回写完成后根据线程变量缓存的明细行释放或恢复预留
	 */
	@Override
	public void finishWriteBack(FinishWriteBackEventArgs e) {
		// 获取单据操作类型
		String opType = this.getOpType();
		// 处理完成后必须释放对应缓存数据
		List<Long> entryIds = (List) delivEntryids.get();
		// The list is present only if a delivery-notice audit or unaudit filled it earlier on this
		// thread.
		if (entryIds != null && entryIds.size() > 0) {
			// 开启新事务，释放或恢复预留
			TXHandle tx = TX.requiresNew("doReleaseReserveByEntryIds");

			// The reserve calls run in a new transaction, separate from the write-back's own.
			try {
				// Audit releases reserves for the cached rows, and UnAudit undoes that release;
				// ids are passed as a JSON array string with the fixed arguments sm_delivernotice
				// and rowclose.
				if ("Audit".equals(opType)) {
					// 释放预留
					DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "doReleaseReserveByEntryIds",
							new Object[] { "sm_delivernotice", "rowclose",
									JSON.toJSONString(entryIds.toArray(new Long[0])) });
				}
				if ("UnAudit".equals(opType)) {
					DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService",
							"unDoReleaseReserveByEntryIds",
							new Object[] { "sm_delivernotice", "rowclose",
									JSON.toJSONString(entryIds.toArray(new Long[0])) });
				}
			} catch (KDBizException ex) {
				// On a business exception the new transaction is rolled back, and the error is
				// logged and rethrown so the operation fails.
				tx.markRollback();
				log.error(ex);
				throw ex;
			} finally {
				// Clearing in finally keeps the ids from reaching a later operation that runs on
				// the same thread.
				delivEntryids.remove();
				tx.close();
			}
		}

	}
}
