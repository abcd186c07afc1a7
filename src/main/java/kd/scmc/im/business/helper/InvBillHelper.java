package kd.scmc.im.business.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;

/**
 * Helpers shared by inventory bills.
 */
public class InvBillHelper {

    private InvBillHelper() {
    }

    /** On a list of a bill with a book date, the book-date filter must be filled in. */
    public static void setBookDateMustByListPlugin(FilterContainerInitArgs args, String entityName) {
        if (EntityMetadataCache.getDataEntityType(entityName).getProperty("bookdate") == null) {
            return;
        }
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if ("bookdate".equals(column.getFieldName())) {
                column.setMustInput(true);
            }
        }
    }
}
