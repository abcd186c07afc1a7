// Stand-in for the host platform: an operation-log entry whose operation has a key and a localized name.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String opNameText;
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The description: the localized text with the arguments put in. */
    public void setOpDesc(MultiLangEnumBridge text, Object[] args) {
        setOpDescription(String.format(text.loadKDString(), args));
    }

    public String getOpNameText() {
        return opNameText;
    }

    public void setOpName(String opKey, String opNameText) {
        setOpName(opKey);
        this.opNameText = opNameText;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opNameText) {
        setOpName(opKey, opNameText.loadKDString());
    }
}
