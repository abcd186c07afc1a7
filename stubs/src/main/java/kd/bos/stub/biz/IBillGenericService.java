// Stand-in for an external purchase system's service (scm, pur): close status of its purchase orders; that system does not run
// here, so the call is recorded (kd.bos.stub.Remote) and answered as received.
package kd.bos.stub.biz;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Remote;

public class IBillGenericService {

    private IBillGenericService() {
    }

    public static Map<String, Object> updatePurCloseStatus(Map<String, Object> orders) {
        Remote.called("IBillGenericService", "updatePurCloseStatus", orders);
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }
}
