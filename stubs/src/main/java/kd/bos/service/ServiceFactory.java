// Stand-in for the host platform: hands out the platform's services.
package kd.bos.service;

import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.stub.Console;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            // The log service here only prints each operation log to the console, where the
            // platform's service stores the logs.
            return (T) (ILogService) logs -> logs.forEach(log -> Console.note("oplog " + log.getBizObjID() + " " + log.getOpName()
                    + (log instanceof OpLogAppInfo ? " " + ((OpLogAppInfo) log).getOpNameText() : "") + ": " + log.getOpDescription()
                    + (log instanceof OpLogAppInfo && ((OpLogAppInfo) log).getStatus() != null ? " (status " + ((OpLogAppInfo) log).getStatus() + ")" : "")));
        }
        if (type == IInteService.class) {
            // The time zone here is always this machine's default, not the one configured on the
            // platform.
            return (T) (IInteService) () -> {
                DynamicObjectType t = new DynamicObjectType("inte_timezone");
                t.registerSimpleProperty(new DynamicProperty("number", "text"));
                DynamicObject zone = new DynamicObject(t);
                zone.set("number", TimeZone.getDefault().getID());
                return zone;
            };
        }
        if (type == kd.bos.service.metadata.MetadataService.class) {
            return (T) new kd.bos.service.metadata.MetadataService();
        }
        throw new KDException("No service " + type.getName());
    }
}
