// Stand-in for the host platform: id ranges. Here an id that carries its creation day is yyyyMMdd followed by
// six digits (20261110000001 was made on 2026-11-10); the ids the store hands out itself carry no day.
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ID {

    private ID() {
    }

    public static IDRange getIDRangeOfDay(Date day) {
        long prefix = Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(day));
        return new IDRange(prefix * 1_000_000L, prefix * 1_000_000L + 999_999L);
    }
}
