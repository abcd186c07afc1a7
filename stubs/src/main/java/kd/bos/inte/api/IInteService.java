// Stand-in for the host platform: the internationalisation service.
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    /** The system's time zone (bos_timezone, its number a zone id). */
    DynamicObject getSysTimezone();
}
