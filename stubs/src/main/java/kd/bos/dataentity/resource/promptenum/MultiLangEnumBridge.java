// Stand-in for the host platform: a localized text given by its default text and resource id.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, systemType);
    }
}
