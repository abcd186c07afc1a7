// Stand-in for the host platform: a field's edited value is about to be sent to the model; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {

    private final String key;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, int rowIndex) {
        super(source);
        this.key = key;
        this.rowIndex = rowIndex;
    }

    public String getKey() {
        return key;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
