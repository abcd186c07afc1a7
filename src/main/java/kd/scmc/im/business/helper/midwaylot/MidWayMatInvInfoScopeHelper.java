/*
 * Loads material inventory info records by id in one query and maps each found id to its material
 * master id and an org scope built from its creating org.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料库存信息的适用范围：对应的物料主数据与适用的库存组织。
 */
public class MidWayMatInvInfoScopeHelper {

    private MidWayMatInvInfoScopeHelper() {
    }

    /** 物料库存信息的范围：物料主数据 id，适用组织（创建组织；为 null 时不限组织）。 */
    public static class MatInvInfoScope {
        public Long masterId;
        public Set<Long> orgScope;
    }

    /** 每个物料库存信息 id 的范围；没有物料主数据的略去。 */
    public static Map<Long, MatInvInfoScope> buildMatInvInfoScopeMap(Set<Long> matInvInfoIds) {
        Map<Long, MatInvInfoScope> scopes = new HashMap<>();
        // Null or empty input returns an empty, mutable map without querying.
        if (matInvInfoIds == null || matInvInfoIds.isEmpty()) {
            return scopes;
        }
        QFilter filter = new QFilter("id", "in", matInvInfoIds);
        for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", "id,masterid,createorg", filter.toArray())) {
            DynamicObject master = info.getDynamicObject("masterid");
            // Records without a master get no key, the same as ids that were not found, so callers
            // must handle a missing key.
            if (master == null) {
                continue;
            }
            MatInvInfoScope scope = new MatInvInfoScope();
            scope.masterId = master.getLong("id");
            DynamicObject org = info.getDynamicObject("createorg");
            // A one-element immutable set; a null createorg leaves orgScope null.
            scope.orgScope = org == null ? null : Collections.singleton(org.getLong("id"));
            scopes.put(info.getLong("id"), scope);
        }
        return scopes;
    }
}
