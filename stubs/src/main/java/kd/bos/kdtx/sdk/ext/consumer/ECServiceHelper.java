// Stand-in for the host platform: a call through the distributed-transaction service; here a plain service call.
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECServiceHelper {

    private ECServiceHelper() {
    }

    public static Object execute(String sceneCode, String method, String cloudId, String appId, String serviceName, CommonParam param) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, method, param);
    }
}
