package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Operator groups (bd_operatorgroup) and their operators (bd_operator: operatorid user, operatorgrpid group).
 */
public class OperatorGroupHelper {

    private OperatorGroupHelper() {
    }

    /** Operators of the groups of the org that the user belongs to. */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org) {
        List<Object> orgGroups = QueryServiceHelper.queryPrimaryKeys("bd_operatorgroup",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue())}, null, -1);
        List<Object> groups = new ArrayList<>();
        for (DynamicObject op : QueryServiceHelper.query("bd_operator", "operatorgrpid",
                new QFilter("operatorid", "=", userId).and("operatorgrpid", "in", orgGroups).toArray())) {
            groups.add(op.get("operatorgrpid"));
        }
        return new QFilter("operatorgrpid", "in", groups);
    }
}
