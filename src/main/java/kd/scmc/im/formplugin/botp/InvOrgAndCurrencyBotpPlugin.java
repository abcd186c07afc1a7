/*
 * After conversion, this code fills each target bill's settlement organization and settlement
 * currency from its business organization. The first loop resolves, for each bill, a company id
 * through OrgHelper and that company's base currency through CurrencyHelper, and records both
 * against the bill's primary key. Two cached batch loads then fetch the bos_org and bd_currency
 * objects for all recorded ids. The second loop sets both fields on every bill from these maps. It
 * also covers bills the first loop skipped, which have no recorded id.
 */
package kd.scmc.im.formplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.CurrencyHelper;

public class InvOrgAndCurrencyBotpPlugin extends AbstractConvertPlugIn {
    /**
     * Field key of the settlement organization on the target bill.
     */
    public static final String SETTLEORG = "settleorg";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(tgtMainType);
        // 单据 -> 结算组织id
        HashMap<Object, Object> settleOrg = new HashMap<>(entities.length);
        // 单据 -> 基本币id
        HashMap<Object, Object> currencyOrg = new HashMap<>(entities.length);
        // 结算组织id
        HashSet<Object> settleOrgIds = new HashSet<>(entities.length);
        // 基本币id
        HashSet<Object> currencyIds = new HashSet<>(entities.length);
        // A bill is skipped as soon as any lookup gives nothing; a bill whose currency lookup
        // fails still keeps its settlement organization id.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // 获取业务组织并查询对应结算组织
            DynamicObject org = dataEntity.getDynamicObject("bizorg");
            if (org == null) {
                continue;
            }
            // The business organization's primary key is cast to Long, so it must be a Long.
            long orgId = (Long) org.getPkValue();
            Map<String, Object> settleOrgMap = OrgHelper.getCompanyByOrgAndCorporation(orgId, Boolean.FALSE, Boolean.TRUE);
            if (settleOrgMap == null) {
                continue;
            }
            Object settleOrgId = settleOrgMap.get("id");
            if (settleOrgId == null) {
                continue;
            }
            settleOrgIds.add(settleOrgId);
            settleOrg.put(pkValue, settleOrgId);
            // 根据结算组织获取结算币种
            Map<String, Long> currencyMap = CurrencyHelper.getCurrencyAndExRateTable(Long.valueOf(settleOrgId.toString()));
            if (currencyMap == null) {
                continue;
            }
            // If the map lacks baseCurrencyID, a null id is recorded for the bill.
            currencyIds.add(currencyMap.get("baseCurrencyID"));
            currencyOrg.put(pkValue, currencyMap.get("baseCurrencyID"));
        }
        // 一次查询结算组织数据
        Map<Object, DynamicObject> settleOrgMapping = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id", new QFilter("id", "in", settleOrgIds).toArray());
        // 一次查询结算币种数据
        Map<Object, DynamicObject> currencyMapping = BusinessDataServiceHelper.loadFromCache("bd_currency",
                "id", new QFilter("id", "in", currencyIds).toArray());

        // 设置结算组织及对应结算币种
        for (ExtendedDataEntity entity : entities) {
            // Bills are matched to the recorded ids by primary key, so two bills with the same key
            // share one entry.
            DynamicObject dataEntity = entity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            Object settleOrgId = settleOrg.get(pkValue);
            dataEntity.set(SETTLEORG, settleOrgMapping.get(settleOrgId));

            // The currency is looked up from the id recorded for this bill in the first loop, not
            // from the settlement organization just set.
            Object currencyOrgId = currencyOrg.get(pkValue);
            dataEntity.set("settlecurrency", currencyMapping.get(currencyOrgId));
        }
    }
}
