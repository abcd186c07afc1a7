/*
 * Narrows the F7 list of a count bill field just before it opens, switching on the field key.
 * Fields that depend on the head org are cancelled with a tip when no org is set and otherwise get
 * an org-based filter. A location needs the row's warehouse. Unit, lot, configured code, track
 * number and WBS get filters built from the row, mostly through helper classes. Any other field
 * key is left unfiltered. The view is kept for the life of this object, and its model is read
 * again at each event.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.scmc.im.business.helper.ImWBSHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * Limits which records may be picked in each F7 lookup of a count bill (im_invcountbill): head lookups by the bill's
 * org, row lookups by the row's material, warehouse, owner type or project.
 */
public class InvCountBillBeforeF7Select {

    private final IFormView view;

    public InvCountBillBeforeF7Select(IFormView view) {
        this.view = view;
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        IDataModel model = view.getModel();
        // The entry row of the event; the head lookups ignore it.
        int row = e.getRow();
        DynamicObject org = (DynamicObject) model.getValue("org");
        switch (fieldKey) {
            case "material":
            case "warehouse":
            case "operatorgroup":
            case "operator":
            case "checker":
            case "checker2nd":
            case "dept":
            // The owner lookup also needs the org, even on rows whose owner type is not an org.
            case "owner":
                // These lists depend on the bill's org: without one nothing can be offered.
                if (org == null) {
                    view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
                    // Cancelling stops the lookup from opening, and the tip tells the user why.
                    e.setCancel(true);
                    return;
                }
                // The org's primary key is cast to Long, so this relies on org ids being Long
                // values.
                beforeOrgScoped(fieldKey, showParameter, (Long) org.getPkValue(), row);
                break;
            case "unit":
                beforeUnit(showParameter, model, row);
                break;
            case "location":
                DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", row);
                if (warehouse == null) {
                    view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
                    e.setCancel(true);
                    return;
                }
                // Locations are limited to those the warehouse helper finds for the chosen
                // warehouse.
                showParameter.getListFilterParameter().setFilter(WarehouseHelper.buildLocationQFilter(warehouse));
                break;
            case "lot":
                // The lot helper writes its filter onto the event itself, using the head and this
                // row of billentry.
                LotMainFileHelper.setLotMainfFileF7Filter(e, model.getDataEntity(), model.getEntryRowEntity("billentry", row), "billentry.lot");
                break;
            case "configuredcode":
                DynamicObject material = (DynamicObject) model.getValue("material", row);
                // A row without a material sends 0 as the master id rather than null.
                showParameter.getListFilterParameter().setFilter(InvBillHelper.getConfigureCodeFilter(material == null ? 0L : material.get("masterid_id")));
                break;
            case "tracknumber":
                showParameter.getListFilterParameter().setFilter(InvBillHelper.getTrackNumberFilter());
                break;
            case "wbs":
                // The WBS filter is built from the row's project field.
                ImWBSHelper.beforeF7WBS(showParameter, row, model, "project");
                break;
            default:
                break;
        }
    }

    private void beforeOrgScoped(String fieldKey, ListShowParameter showParameter, Long orgId, int row) {
        switch (fieldKey) {
            case "material":
                // Audited, enabled materials whose inventory info the org may use.
                QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
                // The status literal C matches StatusEnum.AUDIT.
                materialFilter.and("masterid.status", "=", "C").and("masterid.enable", "=", true);
                showParameter.getListFilterParameter().setFilter(materialFilter);
                break;
            case "warehouse":
                showParameter.getListFilterParameter().setFilter(BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId));
                break;
            case "operatorgroup":
                // An org with no enabled inventory group gives an empty id list here.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getInvGroups(orgId)));
                break;
            case "dept":
                // The org's departments: the orgs directly under it.
                showParameter.getListFilterParameter().setFilter(new QFilter("parent", "=", orgId).and("enable", "=", true));
                break;
            case "owner":
                // An org owner is one the org may hold stock for; other owner types are not narrowed.
                if ("bos_org".equals(view.getModel().getValue("ownertype", row))) {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", OwnerHelper.getOwners(orgId)));
                }
                break;
            default:
                // operator, checker, checker2nd: the operators of the org's inventory groups.
                showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrpid", "in", getInvGroups(orgId)));
                break;
        }
    }

    /** The enabled inventory operator groups of the org. */
    private List<Object> getInvGroups(Long orgId) {
        List<Object> groupIds = new ArrayList<>();
        // An operator group counts only if it belongs to the org, has the inventory group type and
        // is enabled.
        QFilter filter = new QFilter("org", "=", orgId).and("operatorgrouptype", "=", OperatorGrpTypeEnum.INVGRP.getValue())
                .and("enable", "=", true);
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id", filter.toArray())) {
            groupIds.add(group.get("id"));
        }
        return groupIds;
    }

    private void beforeUnit(ListShowParameter showParameter, IDataModel model, int row) {
        // The row's base unit and the units its master material converts it to.
        DynamicObject material = (DynamicObject) model.getValue("materialmasterid", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        // When the row lacks a material or a base unit, 0 is passed in its place.
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(material == null ? 0L : (Long) material.getPkValue(),
                baseUnit == null ? 0L : (Long) baseUnit.getPkValue(), "1", Boolean.TRUE);
        // Only the ids that the base data service returns are offered.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", unitIds));
    }
}
