/*
 * Fills the owner and keeper F7 lists and the default owners from the bill held in this service.
 * setView must run first: it stores the view and takes the bill from the view's model, and setBill
 * can later replace that bill. Each F7 handler reads the row's type field from billentry, points
 * the list at that entity and narrows it. defaultOwner picks an owner id from the bill's partner,
 * the row's orgs or the org's default owner.
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.OwnerHelper;

/**
 * Owner and keeper F7s of a bill: the list of the row's owner (keeper) type; org owners are those the bill's org
 * may hold stock for, other types their enabled records.
 */
public abstract class AbstractSchemeService implements InvSchemeService {

    private IFormView view;
    /**
     * The bill every method reads; it is null until setView or setBill runs, so the F7 and
     * default-owner methods need one of those calls first.
     */
    private DynamicObject bill;

    @Override
    public void setView(IFormView view) {
        this.view = view;
        this.bill = view.getModel().getDataEntity();
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public void setOwnerF7Select(BeforeF7SelectEvent e, int row) {
        // In-side handlers take their org from "org"; the out-side handlers pass "outorg", which
        // typeFilter replaces with "org" when it is missing.
        typeFilter(e, row, "ownertype", "org");
    }

    @Override
    public void setKeeperF7Select(BeforeF7SelectEvent e, int row) {
        typeFilter(e, row, "keepertype", "org");
    }

    @Override
    public void setOutOwnerF7Select(BeforeF7SelectEvent e, int row) {
        typeFilter(e, row, "outownertype", "outorg");
    }

    @Override
    public void setOutKeeperF7Select(BeforeF7SelectEvent e, int row) {
        typeFilter(e, row, "outkeepertype", "outorg");
    }

    private void typeFilter(BeforeF7SelectEvent e, int row, String typeField, String orgField) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(row);
        String type = entry.getString(typeField);
        // With no type on the row, the F7 opens unchanged.
        if (type == null || type.isEmpty()) {
            return;
        }
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        list.setBillFormId(type);
        if ("bos_org".equals(type)) {
            // The out-org is read only when the bill type declares that field; when the field is
            // absent or empty, the bill's org is used instead.
            DynamicObject org = bill.getDataEntityType().getProperty(orgField) == null ? null : bill.getDynamicObject(orgField);
            org = org == null ? bill.getDynamicObject("org") : org;
            // With no org at all, the id filter gets an empty list instead of the org's owners.
            ArrayList<Object> owners = org == null ? new ArrayList<>() : OwnerHelper.getOwners((Long) org.getPkValue());
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", owners));
        } else {
            // Any type other than bos_org lists only its enabled records.
            list.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", true));
        }
    }

    /** An org owner is the row's settle org, else its requesting org, else the org's default owner; a supplier or customer the bill's. */
    @Override
    public Object getDefalutOwner(String ownerType, int row) {
        return defaultOwner(ownerType, row, "org");
    }

    @Override
    public Object getDefalutOutOwner(String ownerType, int row) {
        // The out-owner falls back to the bill org when the bill type has no outorg field.
        return defaultOwner(ownerType, row, bill.getDataEntityType().getProperty("outorg") != null ? "outorg" : "org");
    }

    private Object defaultOwner(String ownerType, int row, String orgField) {
        // Partner types ignore the row and the org. They take the bill's supplier or customer, or
        // null when the bill type lacks that field or the field is empty.
        if ("bd_supplier".equals(ownerType) || "bd_customer".equals(ownerType)) {
            String partner = "bd_supplier".equals(ownerType) ? "supplier" : "customer";
            DynamicObject found = bill.getDataEntityType().getProperty(partner) == null ? null : bill.getDynamicObject(partner);
            return found == null ? null : found.getPkValue();
        }
        // Types other than a partner or an org have no default.
        if (!"bos_org".equals(ownerType)) {
            return null;
        }
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(row);
        // Order matters: the settle org wins over the requesting org, and each is used only when
        // the entry type has the field and the field is filled.
        for (String field : new String[] {"entrysettleorg", "entryreqorg"}) {
            if (entry.getDataEntityType().getProperty(field) != null && entry.getDynamicObject(field) != null) {
                return entry.getDynamicObject(field).getPkValue();
            }
        }
        // Only when neither entry org is set does the bill-level org decide; if that org is empty,
        // the result is null.
        DynamicObject org = bill.getDynamicObject(orgField);
        return org == null ? null : OwnerHelper.getDefaultOwner((Long) org.getPkValue());
    }
}
