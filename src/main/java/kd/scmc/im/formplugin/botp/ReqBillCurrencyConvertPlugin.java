/*
 * Fills the settlement currency and settlement organization on bills created by a conversion. For
 * each target bill, the settlement currency is the base currency looked up for the bill's "org"
 * organization, cached per organization id for the duration of one event. The settlement
 * organization is resolved from the requesting organization through OrgHelper and loaded from
 * "bos_org".
 */
package kd.scmc.im.formplugin.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.CurrencyHelper;

/**
 * 转换规则插件：
 * 初始化结算币种和结算组织
 */
public class ReqBillCurrencyConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(tgtMainType);

		// 缓存组织跟币种的映射关系，一次生成多张单据的情况下，同一组织可以直接取到币种
		Map<Long, DynamicObject> orgToCurrencyMapping = new HashMap<>(entities.length);

		for (ExtendedDataEntity entity : entities) {
			initCurrency(entity, orgToCurrencyMapping);

			// 初始化结算组织
			initSettleOrg(entity);
		}

	}

	/**
	 * 根据申请组织初始化结算组织
	 * 
	 * @param entity
	 */
	private void initSettleOrg(ExtendedDataEntity entity) {
		String tgtMainType = getTgtMainType().toString();
		DynamicObject dataEntity = entity.getDataEntity();
		DynamicObject org = null;
		// The organization field depends on the target bill type; for any type other than these
		// two, org stays null and no settlement organization is set.
		if ("im_materialreqbill".equals(tgtMainType)) {
			org = dataEntity.getDynamicObject("org");
		} else if ("im_materialreqoutbill".equals(tgtMainType)) {
			org = dataEntity.getDynamicObject("bizorg");
		}
		if (org == null) {
			return;
		}
		Long orgId = (Long) org.getPkValue();

		// 获取公司上级主体中第一个结算组织或财务组织
		Map<String, Object> map = OrgHelper.getCompanyByOrgAndCorporation(orgId, false, true /* 是否获取公司属性为结算组织 */);
		// Without a resolved organization id the existing settleorg value is kept.
		Object settleOrgId = null;
		if (map != null) {
			settleOrgId = map.get("id");
		}

		if (settleOrgId == null) {
			return;
		}
		DynamicObject settleOrg = BusinessDataServiceHelper.loadSingle(settleOrgId, "bos_org");
		dataEntity.set("settleorg", settleOrg);
	}

	private void initCurrency(ExtendedDataEntity entity, Map<Long, DynamicObject> orgToCurrencyMapping) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObject org = bill.getDynamicObject("org"); // 申请组织
		if (org == null) {
			return;
		}
		// The currency always comes from the "org" field, whichever target bill type is being
		// filled.
		long orgId = org.getLong("id");
		if (orgToCurrencyMapping.containsKey(orgId)) {
			bill.set("settlecurrency", orgToCurrencyMapping.get(orgId));
			return;
		}

		Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		// With no currency table for the organization, the currency is cleared and nothing is
		// cached, so later bills of that organization repeat the lookup.
		if (map == null) {
			bill.set("settlecurrency", null);
			return;
		}
		// The base currency id from the table is loaded as a full "bd_currency" object before
		// being set on the bill and cached.
		DynamicObject currency = BusinessDataServiceHelper.loadSingle(map.get("baseCurrencyID"),
				"bd_currency");
		bill.set("settlecurrency", currency);
		orgToCurrencyMapping.put(orgId, currency);
	}

}
