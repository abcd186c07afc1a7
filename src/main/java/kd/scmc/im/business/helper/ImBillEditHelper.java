package kd.scmc.im.business.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * Helpers of inventory bill edit forms.
 */
public class ImBillEditHelper {

    private ImBillEditHelper() {
    }

    /**
     * Base data is picked under the bill's main org: an F7 of a field other than an org opens only once that org is
     * set; else the user is told to pick it and false is answered.
     */
    public static boolean isMainOrgByF7(IFormView view, IDataModel model, String fieldKey) {
        String mainOrg = model.getDataEntityType().getMainOrg();
        IDataEntityProperty p = model.getDataEntityType().findProperty(fieldKey);
        if (mainOrg == null || (p instanceof BasedataProp && "bos_org".equals(((BasedataProp) p).getBaseEntityId()))) {
            return true;
        }
        if (model.getValue(mainOrg) == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择%s。", "ImBillEditHelper_0", "scmc-im-business")
                    .replace("%s", model.getProperty(mainOrg).getDisplayName().toString()));
            return false;
        }
        return true;
    }

    /** The department picker lists the bill's org (outorg for outdept) and the orgs below it. */
    public static void beforeDept(ListShowParameter sp, DynamicObject bill, String fieldKey) {
        DynamicObject org = bill.getDynamicObject("outdept".equals(fieldKey) ? "outorg" : "org");
        if (org != null) {
            List<Long> ids = OrgServiceHelper.getOrgAllSubIds((Long) org.getPkValue(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), true);
            sp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    private IFormView view;

    public ImBillEditHelper(IFormView view) {
        this.view = view;
    }

    /** The warehouse picker lists the warehouses the bill's org may use. */
    public void warehouseSelect(BeforeF7SelectEvent e, ListShowParameter sp, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            sp.getListFilterParameter().getQFilters().add(kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", (Long) org.getPkValue()));
        }
    }

    /** The location picker lists the enabled locations of the row's warehouse; without one it does not open. */
    public void locationSelect(BeforeF7SelectEvent e, ListShowParameter sp, IDataModel model, int row, String warehouseField) {
        DynamicObject warehouse = (DynamicObject) model.getValue(warehouseField, row);
        if (warehouse == null) {
            view.showTipNotification(kd.scmc.im.utils.CommonUtils.getCodeErrorMessage(new kd.scmc.im.errorcode.InvBillErrorCode().getSELECT_WAREHOUSE()));
            e.setCancel(true);
            return;
        }
        sp.getListFilterParameter().getQFilters().add(WarehouseHelper.buildLocationQFilter(warehouse));
    }

    /** The location cell is editable only when the warehouse manages locations. */
    public void updateEnableLocation(String locationField, DynamicObject warehouse, int row) {
        view.setEnable(warehouse != null && warehouse.getBoolean("isopenlocation"), row, locationField);
    }
}
