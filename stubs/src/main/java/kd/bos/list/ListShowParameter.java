// Stand-in for the host platform: opens a list of an entity (an F7 picker among them) with filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<Object> linkQueryPkIdCollection = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The bill ids a link query opened the list with; empty for a plain list. */
    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
