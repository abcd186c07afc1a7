// Stand-in for another module's service (reservation, sbs): releases and restores the reserve of bill rows; the sbs server
// does not run here, so the calls are recorded (kd.bos.stub.Remote).
package kd.bos.stub.biz;

import kd.bos.stub.Remote;

public class ReserveService {

    private ReserveService() {
    }

    public static void doReleaseReserveByEntryIds(String entity, String reason, String entryIds) {
        Remote.called("ReserveService", "doReleaseReserveByEntryIds", entity, reason, entryIds);
    }

    public static void unDoReleaseReserveByEntryIds(String entity, String reason, String entryIds) {
        Remote.called("ReserveService", "unDoReleaseReserveByEntryIds", entity, reason, entryIds);
    }
}
