// Stand-in for the host platform: the attachments of one bill, by panel; persist() stores one bos_attachment row each.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentInfoPackage {

    private String appId;
    private String formId;
    private Object pkId;
    private Map<String, List<AttachmentItemInfo>> attachmentInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    public void persist() {
        for (Map.Entry<String, List<AttachmentItemInfo>> panel : attachmentInfo.entrySet()) {
            for (AttachmentItemInfo item : panel.getValue()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                row.set("appid", appId);
                row.set("formid", formId);
                row.set("pkid", String.valueOf(pkId));
                row.set("panel", panel.getKey());
                row.set("name", item.getName());
                row.set("url", item.getUrl());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }
}
