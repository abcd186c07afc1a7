// Stand-in for the other module's workbench card base: a form plug-in with the user's card config kept in the user's
// settings (bos_usersetting, key "<form id>_cardconfig") and a small card event bus (events registered by id are delivered to handleEvent).
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.stub.Query;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridCardPlugin extends AbstractFormPlugin {

    private static final String CARD_CONFIG = "_cardconfig";
    private final Set<String> eventIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerEventListener();
    }

    protected boolean isDesignMode() {
        return "true".equals(String.valueOf((Object) getView().getFormShowParameter().getCustomParam("designMode")));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> getCurCardConfigMap() {
        String json = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), cardConfigKey());
        return json == null ? new HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
    }

    protected void updateCurCardConfigMap(Map<String, String> map) {
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> found = Query.find("bos_usersetting",
                new QFilter("user", "=", userId).and(new QFilter("key", "=", cardConfigKey())).toArray());
        DynamicObject setting = found.isEmpty() ? BusinessDataServiceHelper.newDynamicObject("bos_usersetting") : found.get(0);
        setting.set("user", userId);
        setting.set("key", cardConfigKey());
        setting.set("value", SerializationUtils.toJsonString(map));
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    private String cardConfigKey() {
        return getView().getFormShowParameter().getFormId() + CARD_CONFIG;
    }

    protected void refreshCard(Map<String, String> cardConfigMap) {
        updateCurCardConfigMap(cardConfigMap);
    }

    protected void registerEventListener() {
    }

    protected void addEventListener(String[] ids) {
        for (String id : ids) {
            eventIds.add(id);
        }
    }

    protected void handleEvent(String eventId, Map<String, Object> params) {
    }
}
