/*
 * Collects the outcome of one advice-generation run: a success flag with an error message, the
 * generated advice objects, and the ids of those advices split by whether they came from
 * requisition rows or safe-stock rows. It also holds the match-detail entries indexed by entry id,
 * and attachment info that is created on first use. Recording an error through setErrorMsg also
 * clears the success flag, which callers check between steps to stop further work. The getters
 * return the live collections, so callers change this shared state directly.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.genadvice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;

public class BalanceInvGenResult {
	
	/**
	 * Starts true in the constructor and is turned false only by setErrorMsg or setSuccess(false).
	 */
	private boolean success;
	
	private String errorMsg;

	/**
	 * 匹配明细分录，按分录id索引
	 */
	private Map<Long, DynamicObject> matchDetailEntry;
	
	private List<DynamicObject> genAdviceList;

	private Set<String> reqBillAdviceId;
	
	private Set<String> safeStockAdviceId;

    /**
     * Stays null until getSourceAttachmentPanelInfo first creates it.
     */
    private Map<Object, Map<String, List<AttachmentItemInfo>>> sourceAttachmentPanelInfos;
	
	public BalanceInvGenResult() {
		this.success = true;
		matchDetailEntry = new HashMap<>(16);
		genAdviceList = new ArrayList<>();
		reqBillAdviceId = new HashSet<>(16);
		safeStockAdviceId = new HashSet<>(16);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Any call, even one with a null or empty message, marks the run as failed.
	 */
	public void setErrorMsg(String errorMsg) {
		this.success = false;
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<DynamicObject> getGenAdviceList() {
		return genAdviceList;
	}

	public void addGenAdviceList(List<DynamicObject> genAdviceList, boolean isReqBill) {
		this.genAdviceList.addAll(genAdviceList);
		// 记录需求申请单或安全库存记录生成的建议id
		Set<String> ids = genAdviceList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
		if (isReqBill) {
			reqBillAdviceId.addAll(ids);
		} else {
			safeStockAdviceId.addAll(ids);
		}
	}

	public void putMatchDetailEntry(Collection<DynamicObject> collection) {
		for (DynamicObject entry : collection) {
			// Keyed by the id read through the entryentity.id path, so a later entry with the same
			// id replaces the earlier one.
			matchDetailEntry.put(entry.getLong("entryentity.id"), entry);
		}
	}

	public Map<Long, DynamicObject> getMatchDetailEntry() {
		return matchDetailEntry;
	}

	public Set<String> getReqBillAdviceId() {
		return reqBillAdviceId;
	}

	public Set<String> getSafeStockAdviceId() {
		return safeStockAdviceId;
	}
	public Map<Object, Map<String, List<AttachmentItemInfo>>> getSourceAttachmentPanelInfo() {
		// Created lazily, so callers never receive null and always share one map.
		if (sourceAttachmentPanelInfos == null) {
			sourceAttachmentPanelInfos = new HashMap<>(16);
		}
		return sourceAttachmentPanelInfos;
	}

}
