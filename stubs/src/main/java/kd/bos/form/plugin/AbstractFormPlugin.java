// Stand-in for the host platform: base of a form plug-in; every event does nothing until a plug-in overrides it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.stub.View;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The client sent a custom event to the form. */
    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    /** The client answered a request of the form. */
    public void clientCallBack(kd.bos.form.events.ClientCallBackEvent e) {
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Listens to the items of these toolbars. */
    public void addItemClickListeners(String... keys) {
        ((View) view).listenItems(this, keys);
    }

    /** Listens to clicks on these controls. */
    public void addClickListeners(String... keys) {
        ((View) view).listenClicks(this, keys);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    public void loadData(kd.bos.entity.datamodel.events.LoadDataEventArgs e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) {
    }

    /** A field's edited value is about to be sent to the model; cancelling keeps it out. */
    public void beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void click(EventObject e) {
    }

    public void beforeItemClick(BeforeItemClickEvent e) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
    }
}
