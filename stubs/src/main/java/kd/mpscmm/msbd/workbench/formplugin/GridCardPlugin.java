// Stand-in for the other module's workbench card base: a form plug-in with the user's card config kept in the page cache
// and a small card event bus (events registered by id are delivered to handleEvent).
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridCardPlugin extends AbstractFormPlugin {

    private static final String CARD_CONFIG = "cardConfig";
    private final Set<String> eventIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerEventListener();
    }

    protected boolean isDesignMode() {
        return "true".equals(getView().getFormShowParameter().getCustomParam("designMode"));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> getCurCardConfigMap() {
        String json = getPageCache().get(CARD_CONFIG);
        return json == null ? new HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
    }

    protected void updateCurCardConfigMap(Map<String, String> map) {
        getPageCache().put(CARD_CONFIG, SerializationUtils.toJsonString(map));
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
