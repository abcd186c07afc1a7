// Stand-in for the host platform: base-data services (use range, unit conversion, org filters) answered from the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** The stand-in keeps no use-range cache: its use-range tables are read as they are stored. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }

    /** The units the material's quantity may be entered in: the source unit and those it converts to (bd_measureunitconv). */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convertType, Boolean includeSelf) {
        List<Long> units = new ArrayList<>();
        if (Boolean.TRUE.equals(includeSelf)) {
            units.add(srcUnitId);
        }
        for (DynamicObject conv : Query.find("bd_measureunitconv",
                new QFilter[]{new QFilter("material", "=", materialId), new QFilter("srcunit", "=", srcUnitId)})) {
            units.add(conv.getLong("desunit"));
        }
        return units;
    }

    /** Base data of the entity that the org may use: created by that org. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
