/*
 * Finds a supplier's default contact or default address by querying the given entity for that
 * supplier's records marked isdefault and not invalid; the address lookup then returns only the
 * address text.
 */
package kd.scmc.im.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A supplier's default contact (bd_supplierlinkman) and default address (bd_supplieraddress): the valid record
 * marked isdefault.
 */
public class SupplierHelper {

    private SupplierHelper() {
    }

    /**
     * Null when the supplier has no valid default address.
     */
    public static Object getValidDefaultMultilingualAddress(DynamicObject supplier) {
        DynamicObject address = validDefault("bd_supplieraddress", supplier);
        return address == null ? null : address.getString("address");
    }

    public static DynamicObject getDefaultLinkMan(DynamicObject supplier) {
        return validDefault("bd_supplierlinkman", supplier);
    }

    /**
     * A null supplier returns null without querying.
     */
    private static DynamicObject validDefault(String entity, DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        QFilter filter = new QFilter("supplierid", "=", supplier.getPkValue()).and("isdefault", "=", true).and("invalid", "=", false);
        List<DynamicObject> found = java.util.Arrays.asList(BusinessDataServiceHelper.load(entity, "id,address,supplierid", filter.toArray()));
        // With several matching defaults, the first loaded record is returned.
        return found.isEmpty() ? null : found.get(0);
    }
}
