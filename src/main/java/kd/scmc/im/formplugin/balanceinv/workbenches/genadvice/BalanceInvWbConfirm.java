/*
 * Turns workbench match-detail rows into balance-inventory advices and saves them.
 * genBalanceAdvise sorts the rows by demand bill type and advice type. It then runs the matching,
 * non-matching and safe-stock generators in turn, but only while the shared BalanceInvGenResult is
 * still successful. It then saves every advice in a new transaction and writes the saved bill
 * numbers back onto the rows. Save failures become grouped messages and roll the transaction back,
 * and attachments are persisted only for advices that saved. Automatic release runs last, and its
 * errors are logged without failing the result.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;

public class BalanceInvWbConfirm {

	private static final String SCMC_IM_FORM = "scmc-im-formplugin";

	private static final Log log = LogFactory.getLog(BalanceInvWbConfirm.class);

	/**
	 * 生成利库建议
	 *
	 * @param matchDetailCol
	 * @param schemeId
	 * @return
	 */
	public BalanceInvGenResult genBalanceAdvise(DynamicObjectCollection matchDetailCol, Long schemeId) {
		// 需求申请单分录：存在且不是现存量库存
		List<DynamicObject> matchDetailInfo = new ArrayList<>();
		List<DynamicObject> reqMatchEntry = new ArrayList<>(16);
		List<DynamicObject> reqUnMatchEntry = new ArrayList<>(16);
		List<DynamicObject> safeStockEntry = new ArrayList<>(16);
		// Rows with stock type B are skipped here; every other row goes to matchDetailInfo for
		// write-back, and some of them also go to one generator list.
		matchDetailFilter(matchDetailCol, reqMatchEntry, reqUnMatchEntry, safeStockEntry, matchDetailInfo);

		DynamicObject scheme = BalanceInvExecuteHelper.getBalanceSchemeInfo(schemeId);
		BalanceInventoryScheme inventoryScheme = new BalanceInventoryScheme(scheme);

		BalanceInvGenResult genResult = new BalanceInvGenResult();
		// All rows, including those skipped above, are indexed by entry id before any generator
		// runs.
		genResult.putMatchDetailEntry(matchDetailCol);
		if (!reqMatchEntry.isEmpty()) {
			// 需求申请单匹配类型
			new BalanceInvWbGenMatchAdvice().reqGenMatchBalanceAdvise(reqMatchEntry, inventoryScheme, genResult);
		}
		// Each later step runs only if no earlier step has called setErrorMsg, so one failure
		// skips the rest and the save.
		if (genResult.isSuccess() && !reqUnMatchEntry.isEmpty()) {
			// 需求申请单非匹配类型 -- 采购、外部委外
			new BalanceInvWbGenUnMatchAdvice().reqGenUnMatchBalanceAdvise(reqUnMatchEntry, inventoryScheme, genResult);
		}
		if (genResult.isSuccess() && !safeStockEntry.isEmpty()) {
			new BalanceInvWbSafeStockGenAdvice().safeStockGenBalanceAdvise(safeStockEntry, inventoryScheme, genResult);
		}
		if (genResult.isSuccess()) {
			saveAdviseWriteBack(matchDetailInfo, genResult);
		}
		// 利库建议保存成功执行自动投放 -- 计划内
		if (genResult.isSuccess()) {
			// Release has its own try because the save ran in its own transaction and is not
			// undone here; a release exception is only logged, and the result stays successful.
			try {
				// Ids are read as Long here, while BalanceInvGenResult records them as strings.
				Set<Long> adviceIdSet = genResult.getGenAdviceList().stream().map(advice -> advice.getLong("id"))
						.collect(Collectors.toSet());
				StepResult stepResult = new StepResult();
				BalanceInvExecuteHelper.autoOutPut(adviceIdSet, inventoryScheme, stepResult);
				log.info("自动投放执行：" + stepResult.getStepResult() + "日志信息：" + stepResult.getDetailMsg());
			} catch (Exception e) {
				// 列表利库建议确认，投放失败不回滚
				log.info("利库建议自动投放执行异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}
		return genResult;
	}

	/**
	 * 需求申请单分录：存在[只显示分录数据、不显示合计行]、不是现存量库存[隐藏分录数据、显示合计行]
	 *
	 * @param matchDetailCol
	 */
	private void matchDetailFilter(DynamicObjectCollection matchDetailCol, List<DynamicObject> reqMatchEntry,
								   List<DynamicObject> reqUnMatchEntry, List<DynamicObject> safeStockMatchEntry, List<DynamicObject> matchDetailInfo) {
		for (DynamicObject entry : matchDetailCol) {
			String billType = entry.getString("demandbilltype");
			String stockType = entry.getString("invstocktype");
			String adviceType = entry.getString("advicetype");
			// For example, a pm_requirapplybill row with advice type F goes to reqUnMatchEntry and
			// one with type C goes to reqMatchEntry. Safe-stock rows are used only with type A or
			// F; with any other type they are kept for write-back but generate nothing.
			boolean purOutOrFocus = "A".equals(adviceType) || "F".equals(adviceType);
			if (!"B".equals(stockType)) {
				if ("pm_requirapplybill".equals(billType)) {
					if (purOutOrFocus) {
						reqUnMatchEntry.add(entry);
					} else {
						reqMatchEntry.add(entry);
					}
				} else if ("invp_safestock_record".equals(billType)) {
					if (purOutOrFocus) {
						safeStockMatchEntry.add(entry);
					}
				}
				// Rows of any other bill type also land here, although no generator receives them.
				matchDetailInfo.add(entry);
			}
		}
	}

	/**
	 * 保存利库建议并回写到工作台策略匹配明细
	 *
	 * @param matchInfoList
	 * @param genResult
	 */
	public void saveAdviseWriteBack(List<DynamicObject> matchInfoList, BalanceInvGenResult genResult) {
		List<DynamicObject> balanceAdviseList = genResult.getGenAdviceList();
		// requiresNew keeps the save apart from any caller transaction, so marking rollback undoes
		// only this save.
		try (TXHandle requiresNew = TX.requiresNew()) {
			try {
				OperateOption option = OperateOption.create();
				option.setVariableValue("mutex_writeback", "false");
				OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_advice",
						balanceAdviseList.toArray(new DynamicObject[0]), option);
				// Bill numbers are keyed by saved pk, and each row's current invadvice value is
				// used as the lookup key; a value that is not a key there writes null.
				Map<Object, String> billNos = result.getBillNos();
				if (!result.isSuccess()) {
					String errorInfo = parseErrorMsg(getOperateErrorMsg(result), genResult.getReqBillAdviceId(),
							genResult.getSafeStockAdviceId());
					genResult.setErrorMsg(errorInfo);
				} else {
					for (DynamicObject matchInfo : matchInfoList) {
						matchInfo.set("invadvice", billNos.get(matchInfo.get("invadvice")));
					}
					// Attachments are stored only after a successful save and only for the pks
					// reported as saved.
					saveAttachmentPanelInfos(result.getSuccessPkIds(), genResult.getSourceAttachmentPanelInfo());
				}
			} catch (Exception e) {
				StringBuilder exceptionMsg = new StringBuilder(ResManager.loadKDString("利库建议保存发生异常：", "IM-N-027102", SCMC_IM_FORM));
				exceptionMsg.append(BalanceInvExecuteHelper.getExceptionMessage(e));
				genResult.setErrorMsg(exceptionMsg.toString());
			} finally {
				// Checking in finally covers both a failed OperationResult and a caught exception,
				// since both set the error.
				if (!genResult.isSuccess()) {
					requiresNew.markRollback();
				}
			}
		}
	}

	private void saveAttachmentPanelInfos(List<Object> successPkIds,
			Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentPanelInfo) {
		// 一个个持久化存储
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
		Set<Object> successPkSet = new HashSet<>(successPkIds);
		Iterator<Map.Entry<Object, Map<String, List<AttachmentItemInfo>>>> iterator = attachmentPanelInfo
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentIndex = iterator.next();
			// The key is parsed to Long before the lookup, so a match needs the success pks to be
			// Long too; a non-numeric key throws NumberFormatException.
			Long targetPk = Long.parseLong(billAttachmentIndex.getKey().toString());
			Map<String, List<AttachmentItemInfo>> billAttachmentItemInfoList = billAttachmentIndex.getValue();
			// 目标单在成功列表不存在则直接移除
			if (!successPkSet.contains(targetPk)) {
				// Removing through the iterator deletes the entry from the result's shared map, so
				// afterwards that map holds no unsaved advice.
				iterator.remove();
				continue;
			}
			if (billAttachmentItemInfoList != null && !billAttachmentItemInfoList.isEmpty()) {
				persistAttachments(entityType, targetPk, billAttachmentItemInfoList);
			}
		}
	}

	private void persistAttachments(MainEntityType targetEntityType, Object targetPk,
			Map<String, List<AttachmentItemInfo>> billAttachItemInfos) {
		// Each advice's attachments are persisted by a separate package and persist call.
		AttachmentInfoPackage pkg = new AttachmentInfoPackage();
		pkg.setAppId(targetEntityType.getAppId());// 增加appId
		pkg.setFormId(targetEntityType.getName());
		pkg.setPkId(targetPk);
		pkg.setAttachmentInfo(billAttachItemInfos);
		pkg.persist();
	}

	/**
	 * 操作结果错误信息
	 *
	 * @param opResult
	 * @return
	 */
	private Map<String, String> getOperateErrorMsg(OperationResult opResult) {
		// Maps each pk string to all of its messages, each one ending in a newline, and puts the
		// overall message under key 0.
		Map<String, String> errorMap = new HashMap<>();
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
			for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
				Object billId = operateInfo.getPkValue();
				// Seeding an empty string keeps the concatenation below free of null; for example,
				// two messages m1 and m2 for pk 5 give m1\nm2\n under key 5.
				errorMap.putIfAbsent(billId.toString(), "");
				errorMap.put(billId.toString(), errorMap.get(billId.toString()) + operateInfo.getMessage() + "\n");
			}
		}
		String msg = opResult.getMessage();
		if (StringUtils.isNotEmpty(msg)) {
			// Unless 0 is also an advice id, parseErrorMsg files this overall message as other
			// info.
			errorMap.put("0", msg);
		}
		return errorMap;
	}

	private String parseErrorMsg(Map<String, String> errorInfo, Set<String> reqIds, Set<String> safeStockIds) {
		// Each message goes to one group chosen by which id set holds its key; a key in both sets
		// counts as requisition.
		StringBuilder reqMsg = new StringBuilder(), stockMsg = new StringBuilder(), otherInfo = new StringBuilder();
		for (Map.Entry<String, String> entry : errorInfo.entrySet()) {
			String key = entry.getKey(), value = entry.getValue();
			if (reqIds.contains(key)) {
				reqMsg.append(value);
			} else if (safeStockIds.contains(key)) {
				stockMsg.append(value);
			} else {
				otherInfo.append(value);
			}
		}
		if (reqMsg.length() > 0) {
			reqMsg.insert(0, "\n");
			reqMsg.insert(0, ResManager.loadKDString("需求申请单生成利库建议失败：", "IM-N-810486", SCMC_IM_FORM));
		}
		if( stockMsg.length() > 0) {
			stockMsg.insert(0, "\n");
			stockMsg.insert(0, ResManager.loadKDString("安全库存记录生成利库建议失败：", "IM-N-130526", SCMC_IM_FORM));
			// Safe-stock text follows requisition text after a newline, so when there were no
			// requisition errors the result begins with that newline.
			reqMsg.append("\n").append(stockMsg);
		}
		// Other messages appear only when no advice-specific error exists; for example, only key 0
		// with message X yields X, and an empty map yields an empty string that still marks
		// failure.
		if (reqMsg.length() <= 0 && otherInfo.length() > 0) {
			reqMsg.append(otherInfo);
		}
		return reqMsg.toString();
	}
}
