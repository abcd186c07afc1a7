// Stand-in for the host platform: the server's time, which is this machine's.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
