// Stand-in for another module's service (reservation, sbs): releases and restores the reserve of bill rows; the sbs server
// does not run here, so the calls are printed (RemoteCall).
package kd.bos.stub.biz;


public class ReserveService {

    private ReserveService() {
    }

    public static void doReleaseReserveByEntryIds(String entity, String reason, String entryIds) {
        RemoteCall.note("ReserveService", "doReleaseReserveByEntryIds", entity, reason, entryIds);
    }

    public static void unDoReleaseReserveByEntryIds(String entity, String reason, String entryIds) {
        RemoteCall.note("ReserveService", "unDoReleaseReserveByEntryIds", entity, reason, entryIds);
    }
}
