// Stand-in for the host platform: one print job: a form's bills printed with one template on a page.
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;

public class PrintJob {

    private String formId;
    private List<Object> billIds = new ArrayList<>();
    private String templateId;
    private String pageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
