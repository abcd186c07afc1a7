// Stand-in for the host platform: the events the runtime fires on a form plug-in, in the platform's order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    void initialize();

    void getEntityType(GetEntityTypeEventArgs e);

    void registerListener(EventObject e);

    void loadCustomControlMetas(LoadCustomControlMetasArgs e);

    void onGetControl(OnGetControlArgs e);

    void preOpenForm(PreOpenFormEventArgs e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void beforeDoOperation(BeforeDoOperationEventArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    /** A copy of an existing object was made and is about to show. */
    default void afterCopyData(EventObject e) {
    }

    default void afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs e) {
    }

    default void beforeBatchFillEntry(kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs e) {
    }
}
