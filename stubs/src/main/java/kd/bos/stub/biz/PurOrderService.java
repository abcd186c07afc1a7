// Stand-in for another module's service (purchase, pm): purchase-order quantities joined by receipt notices; the pm server
// does not run here, so the call is recorded (kd.bos.stub.Remote).
package kd.bos.stub.biz;

import java.util.Set;

import kd.bos.stub.Remote;

public class PurOrderService {

    private PurOrderService() {
    }

    public static void batchUpdatePOJoinQty(Set<Long> noticeIds, String opType) {
        Remote.called("PurOrderService", "batchUpdatePOJoinQty", noticeIds, opType);
    }
}
