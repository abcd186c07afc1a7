// Stand-in for the host platform: the org views (structures) orgs are arranged in.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ADMINISTRATIVE("01"), IS_ORGUNIT("00");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
