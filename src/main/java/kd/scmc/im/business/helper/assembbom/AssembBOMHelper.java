package kd.scmc.im.business.helper.assembbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Assembly BOM helper: the BOM components valid on a date and the components' inventory information in an org.
 */
public class AssembBOMHelper {

    /**
     * The BOM entry rows valid on the business date (validfrom/validto, either empty = open), filling the map with
     * component material id to usage.
     */
    public static List<DynamicObject> getValidBomEntryByBizTime(DynamicObjectCollection bomEntries, Date bizTime,
        Map<Long, BigDecimal> outMasterIdToRate) {
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject entry : bomEntries) {
            DynamicObject material = entry.getDynamicObject("entrymaterial");
            Date from = entry.getDate("validfrom");
            Date to = entry.getDate("validto");
            if (material == null || bizTime != null && (from != null && from.after(bizTime) || to != null && to.before(bizTime))) {
                continue;
            }
            valid.add(entry);
            outMasterIdToRate.put((Long)material.getPkValue(), entry.getBigDecimal("usage"));
        }
        return valid;
    }

    /** Inventory information of the given materials that the org may use: id, masterid, inventoryunit. */
    public static DynamicObjectCollection getMaterialInvInfoByOrgAndMasterIds(Set<Long> masterIds, Long orgId) {
        QFilter filter = new QFilter("masterid", "in", masterIds)
            .and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId));
        return QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,inventoryunit", filter.toArray());
    }
}
