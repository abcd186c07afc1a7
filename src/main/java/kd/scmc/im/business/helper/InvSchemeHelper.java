package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.service.InvSchemeService;

/**
 * Inventory schemes (im_invscheme): for a form and business type (entry bitypeentry) the inventory types with their
 * owner and keeper types (invtypeentry, outinvtypeentry) and statuses (invstatusentry, outinvstatusentry) the rows
 * take; isinupdate / isoutupdate say whether the bill puts stock in / takes it out.
 */
public class InvSchemeHelper {

    private static final String[] IN_FIELDS = {"invstatus", "invtype", "ownertype", "owner", "keepertype", "keeper"};
    private static final String[] OUT_FIELDS = {"outinvstatus", "outinvtype", "outownertype", "outowner", "outkeepertype", "outkeeper"};

    private InvSchemeHelper() {
    }

    /** The enabled scheme of the form for the business type; null when none. */
    public static DynamicObject getInvSchemeByEntityAndBizType(String formId, Long bizTypeId) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("im_invscheme", "id",
                new QFilter("billform", "=", formId).and("bitypeentry.biztype", "=", bizTypeId).and("enable", "=", true).toArray());
        return schemes.length == 0 ? null : BusinessDataServiceHelper.loadSingle(schemes[0].getPkValue(), "im_invscheme");
    }

    /** Each row takes the scheme's default (else first) inventory status and type, with the type's owner and keeper types. */
    public static void initEntrysValue(IFormView view, DynamicObject invScheme, int[] rows) {
        if (invScheme == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (int row : rows) {
            fill(model, row, pick(invScheme, "invstatusentry"), "invstatus", null, null);
            fill(model, row, pick(invScheme, "invtypeentry"), "invtype", "ownertype", "keepertype");
            fill(model, row, pick(invScheme, "outinvstatusentry"), "outinvstatus", null, null);
            fill(model, row, pick(invScheme, "outinvtypeentry"), "outinvtype", "outownertype", "outkeepertype");
        }
    }

    /** The out owner type of the scheme's default (else first) out inventory type; "" when it has none. */
    public static String getDefaultOutOwnerType(DynamicObject invScheme) {
        DynamicObject row = pick(invScheme, "outinvtypeentry");
        return row == null ? "" : row.getString("outownertype1");
    }

    private static DynamicObject pick(DynamicObject scheme, String entry) {
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection(entry);
        for (DynamicObject r : rows) {
            if (r.getBoolean("isdefault")) {
                return r;
            }
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean has(IDataModel model, String field) {
        return model.getDataEntityType().findProperty(field) != null;
    }

    private static void fill(IDataModel model, int row, DynamicObject schemeRow, String field, String ownerType, String keeperType) {
        if (schemeRow == null || !has(model, field)) {
            return;
        }
        DataChangeHelper.setValue(model, field, schemeRow.get(field + "_id"), row, false);
        if (ownerType != null) {
            DataChangeHelper.setValue(model, ownerType, schemeRow.get(ownerType + "1"), row, false);
            DataChangeHelper.setValue(model, keeperType, schemeRow.get(keeperType + "1"), row, false);
        }
    }

    /**
     * Owner and keeper types come from the scheme and stay locked; the owner is entered once its type is set; the keeper is
     * left as the bill's plug-ins set it (by keeper type, locked on drawn rows).
     */
    public static void setEntrySchemeEnable(InvSchemeService service, IFormView view, int row) {
        if (service != null) {
            setEntrySchemeInEnable(service, row);
            setEntrySchemeOutEnable(service, row);
        }
    }

    public static void setEntrySchemeEnable(InvSchemeService service, String entityId, RowDataEntity row) {
        if (service != null) {
            setEntrySchemeEnable(service, service.getView(), row.getRowIndex());
        }
    }

    public static void setEntrySchemeInEnable(InvSchemeService service, int row) {
        enable(service, row, "ownertype", "owner", "keepertype");
    }

    public static void setEntrySchemeOutEnable(InvSchemeService service, int row) {
        enable(service, row, "outownertype", "outowner", "outkeepertype");
    }

    private static void enable(InvSchemeService service, int row, String ownerType, String owner, String keeperType) {
        IFormView view = service == null ? null : service.getView();
        if (view == null || !has(view.getModel(), owner)) {
            return;
        }
        view.setEnable(false, row, ownerType, keeperType);
        view.setEnable(!"".equals(view.getModel().getValue(ownerType, row)), row, owner);
    }

    public static void setDefalutOwnerAndKeeeper(InvSchemeService service, IFormView view, int row) {
        setDefaultInOwnerAndKeeper(service, view, row);
        setDefaultOutOwnerAndKeeper(service, view, row);
    }

    /** An empty owner / keeper of type org is the bill's org, of type supplier or customer the bill's one. */
    public static void setDefaultInOwnerAndKeeper(InvSchemeService service, IFormView view, int row) {
        if (service != null) {
            defaults(view.getModel(), row, "org", "ownertype", "owner", "keepertype", "keeper");
        }
    }

    /** The same for the out- owner and keeper, with the out org where the bill has one. */
    public static void setDefaultOutOwnerAndKeeper(InvSchemeService service, IFormView view, int row) {
        if (service != null) {
            defaults(view.getModel(), row, has(view.getModel(), "outorg") ? "outorg" : "org", "outownertype", "outowner", "outkeepertype", "outkeeper");
        }
    }

    private static void defaults(IDataModel model, int row, String orgField, String ownerType, String owner, String keeperType, String keeper) {
        if (!has(model, owner)) {
            return;
        }
        String[][] pairs = {{ownerType, owner}, {keeperType, keeper}};
        for (String[] pair : pairs) {
            if (model.getValue(pair[1], row) != null) {
                continue;
            }
            String type = (String) model.getValue(pair[0], row);
            String from = "bos_org".equals(type) ? orgField : "bd_supplier".equals(type) ? "supplier" : "bd_customer".equals(type) ? "customer" : null;
            if (from != null && has(model, from) && model.getValue(from) != null) {
                DataChangeHelper.setValue(model, pair[1], ((DynamicObject) model.getValue(from)).getPkValue(), row, false);
            }
        }
    }

    /** The in fields show when the scheme puts stock in, the out fields when it takes stock out. */
    public static void setViewByUpdate(IFormView view, boolean isInUpdate, boolean isOutUpdate) {
        view.setVisible(isInUpdate, IN_FIELDS);
        view.setVisible(isOutUpdate, OUT_FIELDS);
    }

    /** A status the scheme offers only one choice of is locked. */
    public static void setSpecialEnable(IFormView view, DynamicObject invScheme) {
        if (invScheme == null) {
            return;
        }
        view.setEnable(invScheme.getDynamicObjectCollection("invstatusentry").size() != 1, "invstatus");
        view.setEnable(invScheme.getDynamicObjectCollection("outinvstatusentry").size() != 1, "outinvstatus");
    }
}
