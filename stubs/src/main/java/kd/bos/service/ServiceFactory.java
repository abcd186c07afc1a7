// Stand-in for the host platform: hands out the platform's services; the stand-in serves the internationalisation service from this machine's zone.
package kd.bos.service;

import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.inte.api.IInteService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        if (type == IInteService.class) {
            return (IInteService) () -> {
                DynamicObject zone = BusinessDataServiceHelper.newDynamicObject("bos_timezone");
                zone.set("number", TimeZone.getDefault().getID());
                return zone;
            };
        }
        throw new KDException("No service " + type.getName());
    }
}
