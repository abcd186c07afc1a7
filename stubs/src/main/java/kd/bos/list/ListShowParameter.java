// Stand-in for the host platform: opens a list of an entity (an F7 picker among them) with filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final List<Object> linkQueryPkIdCollection = new ArrayList<>();

    private boolean showApproved = true;
    private boolean isolationOrg = true;
    private boolean multiSelect = true;
    private long useOrgId;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The org whose use range the listed base data is taken from; 0 for none. */
    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    private java.util.List<Long> useOrgIds;

    public java.util.List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(java.util.List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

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

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    /**
     * This stub stores the flag, but nothing here reads it back, while the platform uses it to
     * show or hide the list's quick filter.
     */
    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection.clear();
        this.linkQueryPkIdCollection.addAll(linkQueryPkIdCollection);
    }

    private boolean lookUp;
    private int f7Style;

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
