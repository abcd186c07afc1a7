// Stand-in for an external purchase system's service (scm, pur): close status of its purchase orders; that system does not run
// here, so the call is printed (RemoteCall) and answered as received.
package kd.bos.stub.biz;

import java.util.HashMap;
import java.util.Map;


public class IBillGenericService {

    private IBillGenericService() {
    }

    public static Map<String, Object> updatePurCloseStatus(Map<String, Object> orders) {
        RemoteCall.note("IBillGenericService", "updatePurCloseStatus", orders);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }
}
