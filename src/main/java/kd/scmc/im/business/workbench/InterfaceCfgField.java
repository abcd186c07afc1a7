/*
 * A plain holder for one field-mapping row of an interface config. It is built by
 * WorkbenchServiceHelper.getInterfaceFieldList and written to and read back from JSON in the page
 * cache through its getters and setters.
 */
package kd.scmc.im.business.workbench;

/** One row of an interface config (im_wb_interfacecfg.entryentity): a grid field and the target-bill field it maps to. */
public class InterfaceCfgField {

    private String interfaceField;
    /**
     * A head field key or "entry.field"; the text before the first dot names the target bill's
     * entry.
     */
    private String tarBillField;
    private String tab;
    /**
     * When true, the cell is disabled whatever the row's state.
     */
    private boolean lock;
    private boolean mustInput;

    public String getInterfaceField() {
        return interfaceField;
    }

    public void setInterfaceField(String interfaceField) {
        this.interfaceField = interfaceField;
    }

    public String getTarBillField() {
        return tarBillField;
    }

    public void setTarBillField(String tarBillField) {
        this.tarBillField = tarBillField;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public boolean getLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
