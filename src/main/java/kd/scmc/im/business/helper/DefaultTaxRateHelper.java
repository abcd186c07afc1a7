package kd.scmc.im.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The default tax rate of a bill row: the partner's (supplier or customer) tax rate, else the material's, each only
 * when it is valid at the bill's business date (activedate .. expdate).
 */
public class DefaultTaxRateHelper {

    private DefaultTaxRateHelper() {
    }

    public static void changeMaterial(IDataModel model, String partnerField, DynamicObject material, int row) {
        if (material == null) {
            return;
        }
        Date bizTime = (Date) model.getValue("biztime");
        DynamicObject partner = (DynamicObject) model.getValue(partnerField);
        DynamicObject rate = partner == null ? null : valid(partner.getDynamicObject("taxrate"), bizTime);
        if (rate == null) {
            DynamicObject master = material.getDynamicObject("masterid");
            rate = master == null ? null : valid(master.getDynamicObject("taxrate"), bizTime);
        }
        if (rate != null) {
            model.setValue("taxrateid", rate.getPkValue(), row);
        }
    }

    private static DynamicObject valid(DynamicObject rate, Date date) {
        if (rate == null || date == null) {
            return rate;
        }
        Date active = rate.getDate("activedate");
        Date expiry = rate.getDate("expdate");
        return (active == null || !active.after(date)) && (expiry == null || !expiry.before(date)) ? rate : null;
    }
}
