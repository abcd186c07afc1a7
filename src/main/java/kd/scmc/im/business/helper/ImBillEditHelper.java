package kd.scmc.im.business.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Edit helpers of inventory bills.
 */
public class ImBillEditHelper {

    /** Fields whose choices belong to the bill's main org (org, outorg for the out- ones). */
    private static final List<String> ORG_FIELDS = Arrays.asList("dept", "outdept", "operatorgroup", "outoperatorgroup");

    private ImBillEditHelper() {
    }

    private static String orgField(IDataModel model, String fieldKey) {
        return fieldKey.startsWith("out") && model.getDataEntityType().findProperty("outorg") != null ? "outorg" : "org";
    }

    /** False, with a tip, when the field's choices need the main org and it is empty or disabled. */
    public static boolean isMainOrgByF7(IFormView view, IDataModel model, String fieldKey) {
        if (!ORG_FIELDS.contains(fieldKey)) {
            return true;
        }
        DynamicObject org = (DynamicObject) model.getValue(orgField(model, fieldKey));
        if (org == null || !org.getBoolean("enable")) {
            view.showTipNotification(ResManager.loadKDString("请先录入可用的主业务组织。", "ImBillEditHelper_0", "scmc-im-business"));
            return false;
        }
        return true;
    }

    /** Departments (orgs under it) of the org the field belongs to: bizorg for bizdept, outorg for outdept, else org. */
    public static void beforeDept(ListShowParameter sp, DynamicObject bill, String fieldKey) {
        String orgField = "bizdept".equals(fieldKey) && bill.getDataEntityType().getProperty("bizorg") != null ? "bizorg"
                : "outdept".equals(fieldKey) && bill.getDataEntityType().getProperty("outorg") != null ? "outorg" : "org";
        DynamicObject org = bill.getDynamicObject(orgField);
        sp.getListFilterParameter().getQFilters().add(new QFilter("parent", "=", org == null ? 0L : org.getPkValue()));
    }
}
