package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory orgs the user may use: an org is an inventory org when isinventory is set, and started when its
 * inventory start record (im_invstart) is in status B.
 */
public class NewInvOrgHelper {

    private NewInvOrgHelper() {
    }

    /** The inventory orgs permitted for the entity in the app, each as id, number and name. */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String entityName, String appId) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter("isinventory", "=", Boolean.TRUE).toArray(), "id")) {
            Map<String, String> item = new HashMap<>();
            item.put("id", org.getString("id"));
            item.put("number", org.getString("number"));
            item.put("name", org.getString("name"));
            orgs.add(item);
        }
        return orgs;
    }

    /** Filter-column choices of those orgs whose inventory is started: caption the name, value the id. */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(List<Map<String, String>> orgs) {
        Set<String> started = QueryServiceHelper.query("im_invstart", "org", new QFilter("startstatus", "=", "B").toArray())
                .stream().map(r -> r.getString("org")).collect(Collectors.toSet());
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, String> org : orgs) {
            if (started.contains(org.get("id"))) {
                items.add(new ComboItem(org.get("name"), org.get("id")));
            }
        }
        return items;
    }

    public static boolean isStartInv(Long orgId) {
        return orgId != null && BusinessDataServiceHelper.load("im_invstart", "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("startstatus", "=", "B")}).length > 0;
    }

    public static Long[] getStartedInvOrgsIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject start : BusinessDataServiceHelper.load("im_invstart", "id,org", new QFilter("startstatus", "=", "B").toArray())) {
            if (start.getLong("org") != 0L) {
                ids.add(start.getLong("org"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The started inventory orgs the user may use for the form: the stand-in's permission allows every enabled org. */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String formId, String appId) {
        List<Object> ids = new ArrayList<>();
        for (Long id : getStartedInvOrgsIds()) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            if (org != null && org.getBoolean("enable")) {
                ids.add(id);
            }
        }
        return ids.toArray();
    }

    /** Whether the user may work in the org for the form: an enabled inventory org. */
    public static boolean checkHasPermissionByOrgId(String formId, String appId, Object orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org != null && org.getBoolean("enable") && org.getBoolean("isinventory");
    }

    /** The default inventory org for the entity: the current org when it is a permitted, started one, else the first such org. */
    public static DynamicObject getDefaultInvOrg(String entityName, String appId) {
        Object[] ids = getHasPermissionAndStartedInvOrgIds(entityName, appId);
        Object current = kd.bos.context.RequestContext.get().getOrgId();
        for (Object id : ids) {
            if (id.equals(current)) {
                return BusinessDataServiceHelper.loadSingle(id, "bos_org");
            }
        }
        return ids.length == 0 ? null : BusinessDataServiceHelper.loadSingle(ids[0], "bos_org");
    }
}
