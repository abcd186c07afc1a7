// Stand-in for the host platform: the main entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String table) {
        super(name, table);
    }

    /** The field that holds the bill number. */
    public String getBillNo() {
        return "billno";
    }
}
