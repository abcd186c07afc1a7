// Stand-in for the host platform: writes the application's operation log.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

    void addBatchLog(List<AppLogInfo> logs);
}
