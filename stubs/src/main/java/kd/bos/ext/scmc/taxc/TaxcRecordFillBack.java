// Stand-in for the maker's tax extension: what a bill hands back after its tax records were synchronised: the bill
// as recomputed and the entry fields to write back into the form.
package kd.bos.ext.scmc.taxc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordFillBack {

    private DynamicObject bill;
    private String entryKey = "billentry";
    private final List<String> entryFields = new ArrayList<>();

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getEntryFields() {
        return entryFields;
    }
}
