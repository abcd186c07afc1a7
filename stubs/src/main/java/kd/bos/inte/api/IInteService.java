// Stand-in for the host platform: the internationalisation service.
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    /** The system time zone (inte_timezone: number = zone id). */
    DynamicObject getSysTimezone();
}
