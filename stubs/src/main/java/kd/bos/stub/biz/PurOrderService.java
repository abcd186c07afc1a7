// Stand-in for another module's service (purchase, pm): purchase-order quantities joined by receipt notices; the pm server
// does not run here, so the call is printed (RemoteCall).
package kd.bos.stub.biz;

import java.util.Set;


public class PurOrderService {

    private PurOrderService() {
    }

    public static void batchUpdatePOJoinQty(Set<Long> noticeIds, String opType) {
        RemoteCall.note("PurOrderService", "batchUpdatePOJoinQty", noticeIds, opType);
    }
}
