// Stand-in for the host platform: prepares print jobs: merged per form and template, bills in the order given, and
// split by template kind (bos_manageprinttpl type "B" is a new template).
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.stub.Query;

public class PrintOperationHelper {

    private PrintOperationHelper() {
    }

    /** One job per form and template, holding its bills in the order of billIds. */
    public static List<PrintJob> sortAndMergeJobs(List<Object> billIds, List<PrintJob> jobs) {
        Map<String, PrintJob> merged = new LinkedHashMap<>();
        for (PrintJob job : jobs) {
            PrintJob into = merged.computeIfAbsent(job.getFormId() + "/" + job.getTemplateId(), k -> {
                PrintJob j = new PrintJob();
                j.setFormId(job.getFormId());
                j.setTemplateId(job.getTemplateId());
                j.setPageId(job.getPageId());
                return j;
            });
            into.getBillIds().addAll(job.getBillIds());
        }
        for (PrintJob job : merged.values()) {
            List<Object> ordered = new ArrayList<>();
            billIds.stream().filter(job.getBillIds()::contains).distinct().forEach(ordered::add);
            job.setBillIds(ordered);
        }
        return new ArrayList<>(merged.values());
    }

    /** The jobs by template kind: "newPrintJobs" (template type "B") and "oldPrintJobs". */
    public static Map<String, List<PrintJob>> classifyPrintJob(List<PrintJob> jobs) {
        Map<String, List<PrintJob>> kinds = new HashMap<>();
        kinds.put("newPrintJobs", new ArrayList<>());
        kinds.put("oldPrintJobs", new ArrayList<>());
        for (PrintJob job : jobs) {
            List<DynamicObject> tpl = Query.find("bos_manageprinttpl", new QFilter("printtplid", "=", job.getTemplateId()).toArray());
            boolean isNew = !tpl.isEmpty() && "B".equals(tpl.get(0).getString("type"));
            kinds.get(isNew ? "newPrintJobs" : "oldPrintJobs").add(job);
        }
        return kinds;
    }
}
