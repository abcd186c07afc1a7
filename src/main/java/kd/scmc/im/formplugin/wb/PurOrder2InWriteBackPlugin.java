/*
 * Write-back plugin for purchase receipts pushed from purchase orders, run when a receipt is
 * audited, unaudited or cancelled. The platform calls its hooks in turn: preparePropertys and
 * beforeReadSourceBill load the receipt and order fields that later hooks read. beforeExcessCheck
 * splits each order line's ordered quantity across its delivery plan rows and stamps planned
 * receive dates. afterExcessCheck, on audit only, flags a receipt dated outside the order line's
 * allowed early/late window. afterSaveSourceBill syncs closer and close date on the orders, traces
 * them to pur_order entries, and sends those orders' header and row open/closed states to a
 * purchase service.
 */
package kd.scmc.im.formplugin.wb;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 采购订单下推采购入库单回写插件
 *
 */
public class PurOrder2InWriteBackPlugin extends AbstractWriteBackPlugIn {

	private static final Log log = LogFactory.getLog(PurOrder2InWriteBackPlugin.class);
	/**
	 * Written into closer when an order is found closed without one, and sent as the closer in the
	 * purchase service payload.
	 */
	private static final Long ADMINISTRATORID = 1L;
	private static final String CLOSESTATUS = "closestatus";
	private static final String CLOSER = "closer";
	private static final String CLOSEDATE = "closedate";
	/**
	 * Turns the close time into text for the alertDate payload value; the conversion below uses
	 * the JVM default time zone.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		super.preparePropertys(e);
		// Adds receipt fields for the later hooks: biztime and receivedate feed beforeExcessCheck,
		// biztype and isvirtualbill feed afterExcessCheck.
		e.getFieldKeys().add("biztime");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("receivedate");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("isvirtualbill");
	}

	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
		// Only for order sources: loads the order-line and delivery-plan fields that the
		// excess-check hooks read and overwrite, plus the header close fields compared in
		// afterSaveSourceBill.
		if ("pm_purorderbill".equals(e.getSrcMainType().getName())) {
			e.getFieldKeys().add("unitrate");
			e.getFieldKeys().add("invqty");
			e.getFieldKeys().add("planqty");
			e.getFieldKeys().add("planreceiveqty");
			e.getFieldKeys().add("planreceivedate");
			e.getFieldKeys().add("closer");
			e.getFieldKeys().add("closedate");
			e.getFieldKeys().add("closestatus");
			e.getFieldKeys().add("receivedayup");
			e.getFieldKeys().add("receivedaydown");
			e.getFieldKeys().add("iscontrolday");
			e.getFieldKeys().add("deliverdate");
			e.getFieldKeys().add("supplier");
			e.getFieldKeys().add("qty");
		}
	}

	@Override
	public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
		super.beforeExcessCheck(e);

		String opType = this.getOpType();
		BillEntityType srcSubMainType = e.getSrcSubMainType();

		// Limited to order sources and to audit, unaudit or Cancel, compared case-insensitively;
		// any other operation leaves the delivery plan untouched.
		if ("pm_purorderbill".equals(srcSubMainType.getName())
				&& ("audit".equalsIgnoreCase(opType) || "unaudit".equalsIgnoreCase(opType) || "Cancel".equalsIgnoreCase(opType))) {

			DynamicObject srcActiveRow = e.getSrcActiveRow();// 采购订单分录
			DynamicObject targetActiveRow = e.getTargetActiveRow();// 采购入库单分录
			// Without both lines there is nothing to recompute, so the plan rows keep their
			// current values.
			if (srcActiveRow == null || targetActiveRow == null) {
				return;
			}

			/**
			 * 按入库数量重算采购订单执行计划的计划入库数量和计划入库日期
			 */

			// 入库单
			DynamicObject tarBill = (DynamicObject) targetActiveRow.getParent();
			// A line-level receivedate takes precedence over the header biztime; the chosen date
			// is what gets stamped into planreceivedate below.
			Date receiveDate = tarBill.getDate("biztime"); // 业务日期
			if (targetActiveRow.getDate("receivedate") != null) { // 如果分录的收货日期不为空，则取分录的收货日期
				receiveDate = targetActiveRow.getDate("receivedate");
			}

			// Plan rows are handled in collection order; planQtys is the running sum of planqty
			// including the current row, and totalReciveQty the sum of planreceiveqty already
			// assigned to earlier rows.
			DynamicObjectCollection srcDeliverEntrys = srcActiveRow.getDynamicObjectCollection("purbillentry_deliver");
			if (srcDeliverEntrys != null && srcDeliverEntrys.size() > 0) {
				BigDecimal invQty = srcActiveRow.getBigDecimal("invqty");// 下单数量
				BigDecimal planQtys = BigDecimal.ZERO; // 用来累计发货计划的数量
				BigDecimal totalReciveQty = BigDecimal.ZERO;

				// Example with invqty 100 and plans 30, 50, 40: rows get 30 and 50 (running sum
				// 30, 80 stays below 100), then the third row gets 100 - (120 - 40) = 20. With
				// only plans 30 and 50, the last row absorbs the remainder: 100 - 30 = 70.
				for (int i = 0; i < srcDeliverEntrys.size(); i++) {
					DynamicObject srcDeliverEntry = srcDeliverEntrys.get(i);
					BigDecimal planQty = srcDeliverEntry.getBigDecimal("planqty");// 发货数量
					BigDecimal planReceiveQty = srcDeliverEntry.getBigDecimal("planreceiveqty");// 当前计划入库数量、已入库数量
					planQtys = planQtys.add(planQty);
					if (invQty.compareTo(planQtys) > 0) {
						// 计划入库数量与发货数量，在采购订单的分录按顺序依次累加，累加的值不能超过采购订单下单数量（采购订单.分录.下单数量）
						// 说明累加发货计划的数量后，计划入库的数量后，还是比订单的下单数量要小

						if (i == srcDeliverEntrys.size() - 1) {
							// 如果是最后一条执行计划，则计划入库数量等于下单数量减去之前各行已累计的计划入库数量
							srcDeliverEntry.set("planreceiveqty", invQty.subtract(totalReciveQty));
							if (invQty.subtract(totalReciveQty).compareTo(BigDecimal.ZERO) == 0) {
								// 计划入库数量为0时清空计划入库日期
								srcDeliverEntry.set("planreceivedate", null);
							}
						} else {
							// 不是最后一笔执行，还简单设置为计划入库数量等于发货数量
							srcDeliverEntry.set("planreceiveqty", planQty);
						}

						// 如果计划数量>已入库数量，则把业务日期（本次关闭前可能没入库全部）回写到计划入库日期
						if (planQty.compareTo(planReceiveQty) > 0) {
							// planReceiveQty was read before this row was overwritten, so the new
							// date is set only when the plan quantity exceeds the row's previous
							// planned receive quantity.
							srcDeliverEntry.set("planreceivedate", receiveDate);
						}

					} else if (invQty.compareTo(planQtys) <= 0) {
						// 下单数量<=已有录入的计划发货数量，说明已经超出订单下单数量，
						// 那计算此条执行计划的计划入库数量(入库数量/采购订单下单数量-之前的汇总)
						BigDecimal receiveQty = invQty.subtract(planQtys.subtract(planQty));
						if (receiveQty.compareTo(BigDecimal.ZERO) <= 0) {
							// 设置为0;要不上面设置了执行计划的发货数量大于下单数量时的置位最后一条的计划入库数量，当前设置就受影响
							receiveQty = BigDecimal.ZERO;
							srcDeliverEntry.set("planreceiveqty", receiveQty);
							srcDeliverEntry.set("planreceivedate", null);// 配合上面同步设置计划入库数量为0时，再甄别标识此计划数量是发货计划>下单数量的置位，这时也要清除，避免后续影响反审核的判断
						} else {
							srcDeliverEntry.set("planreceiveqty", receiveQty);
							srcDeliverEntry.set("planreceivedate", receiveDate);
						}
					}

					// Reads back the value just written, so the last-row branch subtracts what
					// earlier rows were actually assigned, including zeros.
					totalReciveQty = totalReciveQty.add(srcDeliverEntry.getBigDecimal("planreceiveqty"));
				}
			}

		}

	}

	@Override
	public void afterExcessCheck(AfterExcessCheckEventArgs e) {
		super.afterExcessCheck(e);
		String opType = getOpType();
		BillEntityType srcSubMainType = e.getSrcSubMainType();

		// 采购订单
		if ("pm_purorderbill".equals(srcSubMainType.getName()) && opType.equalsIgnoreCase("audit")) {
			DynamicObject srcActiveRow = e.getSrcActiveRow();// 采购订单分录
			DynamicObject targetActiveRow = e.getTargetActiveRow();// 采购入库单分录
			DynamicObject purInBill = (DynamicObject) targetActiveRow.getParent();

			// 虚拟入库单不控制入库日期与收货日期范围
			boolean isvirtualbill = purInBill.getBoolean("isvirtualbill");
			if (isvirtualbill) {
				return;
			}

			// 一些特殊的业务类型：采购退料、委外退料、业务(直接)退货 的不控制
			DynamicObject biztype = purInBill.getDynamicObject("biztype");
			if (biztype != null) {
				Long pkValue = (Long) biztype.getPkValue();
				// The ids from getRefundBizTypeIDS are exempt; a receipt with no biztype still
				// goes through the check.
				if (getRefundBizTypeIDS().contains(pkValue)) {
					return;
				}
			}

			boolean iscontrolday = srcActiveRow.getBoolean("iscontrolday");// 采购订单_分录_"控制入库日期"

			// 勾选控制收货日期
			if (iscontrolday) {
				Date deliverdate = (Date) srcActiveRow.get("deliverdate");// 采购订单_分录_收货日期
				Date purInDate = purInBill.getDate("biztime");// 采购入库单 业务日期(入库日期)
				int ahead = srcActiveRow.getInt("receivedayup");// 采购订单_分录_允许提前
				int delay = srcActiveRow.getInt("receivedaydown");// 采购订单_分录_允许延后

				// 根据收货日期+提前天数或延后天数,算出最小日期和最大日期
				Date aheadDate = getTargetDate(deliverdate, -ahead);
				Date delayDate = getTargetDate(deliverdate, delay);

				// 判断入库日期是否在允许提前日期和允许延后天数的范围内，若不在该范围内则提示错误信息
				if (purInDate.compareTo(aheadDate) < 0 || purInDate.compareTo(delayDate) > 0) {
					// Marks this row as exceeding; the text is appended rather than replacing a
					// message set by earlier checks.
					e.setExcess(true);
					// 在已有提示信息后追加超出控制天数的提示
					String message = e.getMessage();
					StringBuilder sb = new StringBuilder();
					if (StringUtils.isNotEmpty(message)) {
						sb.append(message);
					}
					e.setMessage(sb.append(
							ResManager.loadKDString("入库日期超过了物料允许收货的控制天数。", "PurOrder2InWriteBackPlugin_0", "scmc-im-formplugin", new Object[0]))
							.toString());
				}
			}

		}

	}

	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		BillEntityType srcSubMainType = e.getSrcSubMainType();
		// Collects every saved order id; these seed the downstream link trace below.
		List<Long> IDs = new ArrayList<>(16);
		String opType = this.getOpType();

		if ("pm_purorderbill".equals(srcSubMainType.getName())
				&& (opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit") || "Cancel".equalsIgnoreCase(opType))) {
			DynamicObject[] srcDataEntities = e.getSrcDataEntities();

			List<DynamicObject> saveValue = new ArrayList<DynamicObject>();
			for (DynamicObject srcDataEntity : srcDataEntities) {
				Long billId = (Long) srcDataEntity.getPkValue();
				IDs.add(billId);

				/**
				 * 当采购入库单审核、反审核时，采购订单关闭人、关闭日期的回写
				 */
				if (srcDataEntity.get(CLOSESTATUS).equals("B")) { // 关闭
					// Only orders with both fields empty are filled, and only orders with both set
					// are cleared; an order with just one of the two set is left as is and not
					// queued for saving.
					if (srcDataEntity.get(CLOSER) == null && srcDataEntity.get(CLOSEDATE) == null) {
						srcDataEntity.set(CLOSER, ADMINISTRATORID); // 关闭人
						srcDataEntity.set(CLOSEDATE, TimeServiceHelper.now()); // 关闭时间
						// Changed orders are queued here and saved once at the end, after the
						// service call.
						saveValue.add(srcDataEntity);
					}
				} else { // 打开
					if (srcDataEntity.get(CLOSER) != null && srcDataEntity.get(CLOSEDATE) != null) {
						srcDataEntity.set(CLOSER, null); // 关闭人
						srcDataEntity.set(CLOSEDATE, null); // 关闭时间
						saveValue.add(srcDataEntity);
					}
				}
			}

			/**
			 * 调用采购服务接口更新采购订单关闭状态
			 */
			if (IDs != null && IDs.size() > 0) {
				// 1.按照链接关系查找下游目标单据的分录行信息
				OperateOption option = OperateOption.create();
				option.setVariableValue("botp_track_only_dirt_link", String.valueOf(true));
				// Loads link rows from these order ids to their target rows; below, only links
				// whose target table is the materialentry table of pur_order are kept.
				List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds("pm_purorderbill", IDs.toArray(new Long[0]),
						option);
				TableDefine purOrderTableDefine = ConvertMetaServiceHelper.loadTableDefine("pur_order", "materialentry");
				Long scmPurOrdertableId = purOrderTableDefine.getTableId();
				// 汇总下游目标为 pur_order 分录的源单 id
				HashSet<Long> pm_purorderbillid = new HashSet<Long>();
				for (BFRow bfRow : bfRows) {
					BFRowId bid = bfRow.getId();// 目标分录行的联查信息
					BFRowId sid = bfRow.getSId();// 源分录行的联查信息
					Long tTableId = bid.getTableId();// 目标分录的表Id
					if (scmPurOrdertableId != null && tTableId != null && scmPurOrdertableId.equals(tTableId)) {
						// Keeps the source bill id of each matching link; the set drops ids
						// repeated across several lines of the same order.
						pm_purorderbillid.add(sid.getBillId());
					}
				}

				QFilter orderFilter = new QFilter("id", "in", pm_purorderbillid);
				String selectFields = "id,closestatus,closer,closedate,billentry.id,billentry.rowclosestatus,billentry.rowterminatestatus";
				// Reloads just the orders that have pur_order targets, with header close fields
				// and the entry row statuses needed for the payload.
				DynamicObject[] pm_purorderbills = BusinessDataServiceHelper.load("pm_purorderbill", selectFields,
						new QFilter[] { orderFilter });

				Map<String, Object> purMap = new HashMap<>();
				if (pm_purorderbills != null && pm_purorderbills.length > 0) {
					Date now = TimeServiceHelper.now();
					// Formatted once, so every closed order in this batch carries the same
					// alertDate.
					String closeDate = now.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(FORMATTER);
					for (DynamicObject order : pm_purorderbills) {
						Map<String, Object> hashMap = new HashMap<>();
						String orderId = order.getPkValue().toString();
						// closestatus B sends closeStatus 0 with closer and alertDate filled; any
						// other status sends 1 with both set to null.
						if (order.get(CLOSESTATUS).equals("B")) { // 关闭
							String closeStatus = "0";
							hashMap.put("closeStatus", closeStatus);
							hashMap.put("closer", ADMINISTRATORID);
							hashMap.put("alertDate", closeDate);
						} else { // 打开
							String closeStatus = "1";
							hashMap.put("closeStatus", closeStatus);
							hashMap.put("closer", null);
							hashMap.put("alertDate", null);
						}

						// 分录的状态
						DynamicObjectCollection billentry = order.getDynamicObjectCollection("billentry");
						for (DynamicObject entry : billentry) {
							String entryId = entry.getPkValue().toString();
							String rowCloseStatus = entry.getString("rowclosestatus");
							String rowTerminateStatus = entry.getString("rowterminatestatus");
							String purRowStatus = "0";
							// An entry counts as closed (0) when either its row close status or
							// row terminate status is B, otherwise open (1).
							if (rowCloseStatus.equals("B") || rowTerminateStatus.equals("B")) { // 关闭
								purRowStatus = "0";
							} else {
								purRowStatus = "1";
							}
							// Entry ids are put into the same per-order map as closeStatus, closer
							// and alertDate, so the receiver tells them apart by key.
							hashMap.put(entryId, purRowStatus);
						}
						// purMap is keyed by order id text; if no orders matched it stays empty
						// and is still sent.
						purMap.put(orderId, hashMap);
					}

				}
				log.info("调用接口 IBillGenericService.updatePurCloseStatus 参数 --> " + purMap);
				// The service is called only when KC0004 in sbs_intersystemcallconf is enabled;
				// otherwise only the local closer fields get saved.
				if (SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004")) {
					// 调用ec接口
					if (ECServiceSwitch.isOpened()) {
						String scenesCode = "im_purinbill_unaudit";//场景编码
						// audit selects im_purinbill_audit; unaudit and Cancel both fall back to
						// im_purinbill_unaudit.
						if ("audit".equalsIgnoreCase(opType)) {
							scenesCode = "im_purinbill_audit";
						}
						// 1.组装参数
						CommonParam commonParam = new CommonParam();//入参基类
						commonParam.putAll(purMap);//入参更新到commonParam
						// 2.调用
						ECServiceHelper.execute(scenesCode, "writeBackPurOrder", "scm", "pur","OrderCloseService", commonParam);
					}else {
						// Without the EC switch, the same payload goes straight to
						// updatePurCloseStatus; its result is only logged, not checked.
						Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur",
								"IBillGenericService", "updatePurCloseStatus", new Object[] { purMap });
						log.info("调用接口 IBillGenericService.updatePurCloseStatus 结果 --> " + result);
					}
				}
			}
			DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
			// Saves the orders whose closer or closedate changed in the loop above; when none
			// changed the array is empty.
			SaveServiceHelper.save(saveValues);
		}
	}

	/**
	 * 获取到不需要校验入库日期与收货日期的业务类型的id 1：采购退料业务 2：委外退料业务 3：业务(直接)退货
	 */
	private List<Long> getRefundBizTypeIDS() {
		// Builds a fresh list of the three fixed biztype ids on every call; contains on it is a
		// linear scan.
		List<Long> list = new ArrayList<>(16);
		Collections.addAll(list, 688847172015446016L, 688850502762584064L, 691915699186345984L);
		return list;

	}

	/**
	 * Shifts fromDate by whole calendar days in the default time zone, keeping the time of day;
	 * negative counts move back, so -2 from the 10th gives the 8th.
	 */
	private Date getTargetDate(Date fromDate, int daysCount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(fromDate);
		cal.add(Calendar.DATE, daysCount);
		return cal.getTime();
	}

}
