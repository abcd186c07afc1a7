// Stand-in for the host platform: whether the distributed-transaction (EC) service is on; no such service runs here.
package kd.bos.kdtx.sdk.ext.consumer;

public class ECServiceSwitch {

    private ECServiceSwitch() {
    }

    public static boolean isOpened() {
        return false;
    }
}
