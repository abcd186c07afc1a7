package kd.scmc.im.business.service;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;

/**
 * The scheme service of a bill form: forms whose rows hold owners get one, others none.
 */
public class InvSchemeServiceFactory {

    private InvSchemeServiceFactory() {
    }

    public static InvSchemeService getService(IFormView view) {
        InvSchemeService service = getService(view.getEntityId());
        if (service != null) {
            service.setView(view);
        }
        return service;
    }

    public static InvSchemeService getService(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId).findProperty("owner") == null ? null : new InvBillSchemeService();
    }
}
