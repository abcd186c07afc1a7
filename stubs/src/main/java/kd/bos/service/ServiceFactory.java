// Stand-in for the host platform: hands out the platform's services; the log service prints each entry on the console.
package kd.bos.service;

import kd.bos.exception.KDException;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.stub.Console;

public class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) logs -> logs.forEach(log -> Console.note("oplog " + log.getBizObjID() + " " + log.getOpName()
                    + (log instanceof OpLogAppInfo ? " " + ((OpLogAppInfo) log).getOpNameText() : "") + ": " + log.getOpDescription()));
        }
        throw new KDException("No stand-in for service " + type.getName());
    }
}
