// Stand-in for the host platform: calls another module's service. The stand-in runs kd.bos.stub.biz.<service>'s method of that name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            // cloudId is ignored and appId appears only in the error text; the platform routes the
            // call by cloud and app.
            Class<?> service = Class.forName("kd.bos.stub.biz." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
            throw new KDException("Service " + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDException("No service " + appId + "/" + serviceName + ": " + e);
        }
    }
}
