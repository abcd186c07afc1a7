// Stand-in for the host platform: opens a report form; a linked query runs with the parameters it is given.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private boolean linkQuery;

    public boolean isLinkQuery() {
        return linkQuery;
    }

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }
}
