// Stand-in for the host platform: base of a bill form plug-in.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** Batch fill is about to write a value into the entry's rows. */
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
    }

    /** An imported bill's data has been put into the model. */
    public void afterImportData(ImportDataEventArgs e) {
    }
}
