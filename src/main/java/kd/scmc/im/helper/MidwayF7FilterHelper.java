/*
 * Builds a query filter that narrows F7 lists to the organizations the current user may view for a
 * given app and entity.
 */
package kd.scmc.im.helper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 中途启用向导的 F7 过滤：按当前用户有权限的组织限定。
 */
public class MidwayF7FilterHelper {

    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private MidwayF7FilterHelper() {
    }

    /**
     * 当前用户在应用 appId 下对实体 entityNumber 有权限的组织，作为 orgField in (...) 的过滤；拥有全部组织权限时不限定，返回 null。
     */
    public static QFilter buildPermOrgFilter(String appId, String entityNumber, String orgField) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", appId,
                entityNumber, PERM_ITEM_VIEW);
        // A user with rights on every organization gets null, so callers add no condition and the
        // list stays unrestricted.
        if (perm.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter(orgField, "in", perm.getHasPermOrgs());
    }
}
