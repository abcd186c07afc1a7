package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Warehouse isolation: which org and warehouse pairs the user may work on.
 */
public class WareHouseIsolateHelper {

    private WareHouseIsolateHelper() {
    }

    /**
     * Filter on the rows of an entity that carry an org ("org") and a warehouse (warehouseField): the given orgs, or
     * with none given the orgs the user is permitted in, and a warehouse filled in.
     */
    public static QFilter getCAWHIsolateQFilter(String appId, List<Long> orgIds, String entityName, String warehouseField) {
        List<Long> orgs = new ArrayList<>(orgIds);
        if (orgs.isEmpty()) {
            orgs.addAll(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "05", appId, entityName,
                    "47150e89000000ac").getHasPermOrgs());
        }
        return new QFilter("org", "in", orgs).and(new QFilter(warehouseField, "is not null", null));
    }
}
