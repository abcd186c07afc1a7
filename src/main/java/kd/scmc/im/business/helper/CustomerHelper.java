/*
 * Finds a customer's default contact or default address: the first record of that customer marked
 * isdefault and not invalid. The address comes back as a LocaleString holding the stored text.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A customer's default contact (bd_customerlinkman) and default address (bd_customeraddress): the valid record
 * marked isdefault.
 */
public class CustomerHelper {

    private CustomerHelper() {
    }

    public static Object getLinkman(DynamicObject customer) {
        return validDefault("bd_customerlinkman", customer);
    }

    public static ILocaleString getValidDefaultMultilingualAddress(DynamicObject customer) {
        DynamicObject address = validDefault("bd_customeraddress", customer);
        return address == null ? null : new LocaleString(address.getString("address"));
    }

    /**
     * A null customer gives null without a query. The address entity also loads its address field,
     * and when several records match, the first one loaded is returned.
     */
    private static DynamicObject validDefault(String entity, DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        QFilter filter = new QFilter("customerid", "=", customer.getPkValue()).and("isdefault", "=", true).and("invalid", "=", false);
        String fields = "bd_customeraddress".equals(entity) ? "id,customerid,address" : "id,customerid";
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, fields, filter.toArray());
        return found.length == 0 ? null : found[0];
    }
}
