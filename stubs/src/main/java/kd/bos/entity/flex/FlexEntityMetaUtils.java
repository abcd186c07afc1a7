// Stand-in for the host platform: reads auxiliary property definitions (entity bd_auxproperty) from the store.
package kd.bos.entity.flex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FlexEntityMetaUtils {

    private FlexEntityMetaUtils() {
    }

    /** The definitions of those ids, in the order given; unknown ids are left out. */
    public static List<FlexProperty> getFlexProperty(List<Long> ids) {
        List<FlexProperty> list = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(id, "bd_auxproperty");
            if (o == null) {
                continue;
            }
            FlexProperty p = new FlexProperty();
            p.id = o.getLong("id");
            p.name = o.getString("name");
            p.valueType = o.getString("valuetype");
            p.flexField = o.getString("flexfield");
            p.valueSource = o.getString("valuesource");
            p.assistantType = o.getString("assistanttype");
            p.displayStyle = new FlexProperty.DisplayStyle(o.getString("displayprop"));
            p.orgFunc = o.getLong("orgfunc");
            p.orgFuncNumber = o.getString("orgfuncnumber");
            if ("decimal".equals(o.getString("datatype"))) {
                p.dataTypeObject = new FlexProperty.FlexDecimal(o.getInt("precision"), o.getInt("scale"),
                        bound(o.getString("maxvalue")), bound(o.getString("minvalue")));
            } else if ("varchar".equals(o.getString("datatype"))) {
                p.dataTypeObject = new FlexProperty.FlexVarchar(o.getInt("length"));
            }
            list.add(p);
        }
        return list;
    }

    /** A bound of the range; blank means none. */
    private static BigDecimal bound(String text) {
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
    }
}
