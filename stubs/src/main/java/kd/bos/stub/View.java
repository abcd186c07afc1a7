// Stand-in internals: an open form. It creates the plug-ins named in the metadata, fires their events in the
// platform's order, keeps control states, and records messages, confirmations and forms shown.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.bill.BillOperationStatus;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;

public class View implements BillView {

    /** Every page opened, by page id, as getViewNoPlugin finds them. */
    private static final Map<String, View> PAGES = new HashMap<>();

    protected final Meta meta;
    private final FormShowParameter parameter;
    private final List<String> pluginNames;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final BillModel model;
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, Control> controls = new HashMap<>();
    /** Keys of the controls the plug-ins made (onGetControl): each request's plug-ins make them anew. */
    private final java.util.Set<String> pluginControls = new java.util.HashSet<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final List<AbstractFormPlugin> itemListeners = new ArrayList<>();
    private final Map<AbstractFormPlugin, List<String>> itemKeys = new HashMap<>();
    protected final List<String> out = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private String focus;
    private String pendingCustomValue;
    private boolean closed;
    private View parent;
    private Object returnedData;
    /** The client's local storage, shared by every form. */
    private static final Map<String, String> LOCAL_STORAGE = new HashMap<>();
    /** Forms the client opened (slide panels) that the console has not yet taken on. */
    private static final List<View> OPENED = new ArrayList<>();

    protected View(Meta meta, FormShowParameter parameter) {
        this(meta, parameter, meta.plugins);
    }

    protected View(Meta meta, FormShowParameter parameter, List<String> pluginNames) {
        this.meta = meta;
        this.parameter = parameter;
        PAGES.put(pageId, this);
        this.pluginNames = new ArrayList<>(pluginNames);
        this.pluginNames.addAll(parameter.getCustPlugins());
        createPlugins();
        this.model = new BillModel(meta, plugins);
    }

    /** New instances of the form's plug-ins take the place of the ones before (the model fires on the same list). */
    private void createPlugins() {
        plugins.clear();
        for (String name : pluginNames) {
            try {
                plugins.add((IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create plug-in " + name + ": " + e);
            }
        }
    }

    /**
     * A request of the client to the open form: as on the platform, its plug-ins are made anew and get setView,
     * initialize and registerListener (the old ones' listeners dropped) before the request's event.
     */
    public void renew() {
        controls.values().forEach(Control::clearListeners);
        controls.keySet().removeAll(pluginControls);
        clickListeners.clear();
        itemListeners.clear();
        itemKeys.clear();
        createPlugins();
        EventObject e = new EventObject(this);
        fire(p -> p.setView(this));
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
    }

    /** The plug-in of this request of the class that registered a callback: the platform finds it by class name. */
    private IFormPlugin current(IFormPlugin registered) {
        return plugins.stream().filter(p -> p.getClass() == registered.getClass()).findFirst().orElse(registered);
    }

    /** Opens a form: a new object when pk is null, else the stored one. */
    public static View open(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, pk);
    }

    /** Opens the form the parameter names, with its custom parameters and plug-ins; a report opens as a report view. */
    public static View open(FormShowParameter parameter, Object pk) {
        return open(parameter, pk, null);
    }

    /** Opens the form as shown by the parent, which hears what it returns, even when it closes while opening. */
    public static View open(FormShowParameter parameter, Object pk, View parent) {
        return open(parameter, pk, parent, false);
    }

    /** Opens a new bill of the form on the given data (a bill converted by push, not saved) instead of blank data. */
    public static View openConverted(String formId, DynamicObject converted) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null, null, false, converted);
    }

    /** Opens the form; a new bill made through the Web API has its model marked so before afterCreateNewData. */
    public static View open(FormShowParameter parameter, Object pk, View parent, boolean webApi) {
        return open(parameter, pk, parent, webApi, null);
    }

    private static View open(FormShowParameter parameter, Object pk, View parent, boolean webApi, DynamicObject converted) {
        String formId = parameter.getFormId();
        Meta formMeta = Meta.of(formId);
        View view = "report".equals(formMeta.kind) ? new ReportView(formMeta, parameter) : new View(formMeta, parameter);
        view.parent = parent;
        EventObject e = new EventObject(view);
        view.fire(p -> p.setView(view));
        view.fire(IFormPlugin::initialize);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(formMeta.type);
        view.fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            view.model.setEntityType(typeArgs.getNewEntityType());
        }
        view.fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.out.add("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            view.closed = true;
            return view;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        view.fire(p -> p.loadCustomControlMetas(metas));
        view.addCustomControls(metas.getItems());
        if (pk == null) {
            view.model.setFromWebApi(webApi);
            if (converted == null) {
                view.model.createNewData();
            } else {
                view.model.createNewData(converted);
            }
            // as the platform does, new data is made in init mode: its values fire no change events
            view.model.beginInit();
            try {
                view.fire(p -> p.afterCreateNewData(e));
            } finally {
                view.model.endInit();
            }
        } else {
            parameter.setStatus(OperationStatus.EDIT);
            if (!view.model.load(pk)) {
                throw new KDException("No " + formId + " with id " + pk);
            }
            view.fire(p -> p.afterLoadData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        view.bindGrids();
        // only what changes once the form is shown counts as a change
        view.model.setDataChanged(false);
        return view;
    }

    protected Meta meta() {
        return meta;
    }

    protected List<IFormPlugin> plugins() {
        return plugins;
    }

    public void print(String line) {
        out.add(line);
    }

    /** Control metadata that plug-ins added: each container remembers its controls, each field its editor's settings. */
    @SuppressWarnings("unchecked")
    private void addCustomControls(List<Map<String, Object>> items) {
        for (Map<String, Object> container : items) {
            List<String> keys = new ArrayList<>();
            for (Map<String, Object> item : (List<Map<String, Object>>) container.get("items")) {
                keys.add(String.valueOf(item.get("key")));
                Map<String, Object> field = (Map<String, Object>) item.get("field");
                if (field != null) {
                    field.forEach((k, v) -> {
                        if (!"id".equals(k) && !"key".equals(k)) {
                            setState(String.valueOf(item.get("key")), k, v);
                        }
                    });
                }
            }
            setState(String.valueOf(container.get("id")), "items", String.join(" ", keys));
        }
    }

    /** Stand-in only: one poll of every running progress bar. */
    public void pollProgress() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isRunning()) {
                ((ProgressBar) c).poll();
            }
        }
    }

    /** The entry grids bind their rows, as the platform does after the form's data is bound. */
    private void bindGrids() {
        for (String entry : meta.entries.keySet()) {
            if (controls.get(entry) instanceof EntryGrid) {
                ((EntryGrid) controls.get(entry)).bindData();
            }
        }
    }

    /** The user clicks a row of an entry grid: the row becomes current and selected, then its sub-entry grids bind. */
    public void clickRow(String entry, int row) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(entry, row);
        for (RowClickEventListener l : grid.getRowClickListeners()) {
            l.entryRowClick(new RowClickEvent(grid, row));
        }
        meta.entries.forEach((name, ep) -> {
            if (ep.getParent().getName().equals(entry) && controls.get(name) instanceof EntryGrid) {
                ((EntryGrid) controls.get(name)).bindData();
            }
        });
    }

    protected void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : plugins) {
            event.accept(p);
        }
    }

    /** The lines this form printed since the last call. */
    public List<String> takeOutput() {
        List<String> lines = new ArrayList<>(out);
        out.clear();
        return lines;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                controls.put(key, args.getControl());
                pluginControls.add(key);
            }
        }
        return (T) controls.computeIfAbsent(key, k -> {
            if (meta.tabs.containsKey(k)) {
                return new Tab(k, this, meta.tabs.get(k).isEmpty() ? null : meta.tabs.get(k).get(0));
            }
            if (meta.toolbars.containsKey(k)) {
                return new Toolbar(k, this);
            }
            if ("progressbar".equals(meta.controls.get(k))) {
                return new ProgressBar(k, this);
            }
            if ("label".equals(meta.controls.get(k))) {
                return new Label(k, this);
            }
            if ("filtergrid".equals(meta.controls.get(k))) {
                return new kd.bos.form.control.FilterGrid(k, this);
            }
            if ("search".equals(meta.controls.get(k))) {
                return new kd.bos.form.control.Search(k, this);
            }
            if ("treeview".equals(meta.controls.get(k))) {
                return new kd.bos.form.control.TreeView(k, this);
            }
            if ("splitcontainer".equals(meta.controls.get(k))) {
                kd.bos.form.control.SplitContainer split = new kd.bos.form.control.SplitContainer();
                split.setKey(k);
                split.setView(this);
                return split;
            }
            if ("button".equals(meta.controls.get(k))) {
                return new kd.bos.form.control.Button(k, this);
            }
            IDataEntityProperty p = model.getDataEntityType().findProperty(k);
            if (p instanceof MulBasedataProp) {
                return new BasedataEdit(k, this, p);
            }
            if (p instanceof DynamicProperty && "text".equals(((DynamicProperty) p).getFieldType())) {
                return new TextEdit(k, this, p);
            }
            if (p instanceof DynamicProperty && "largetext".equals(((DynamicProperty) p).getFieldType())) {
                return new LargeTextEdit(k, this, p);
            }
            if (p instanceof EntryProp) {
                return p.getParent() == meta.type ? new EntryGrid(k, this) : new SubEntryGrid(k, this);
            }
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getFieldType().startsWith("date")) {
                return new DateEdit(k, this, p);
            }
            if (p == null && "label".equals(meta.controls.get(k))) {
                return new Label(k, this);
            }
            if (p instanceof ItemClassProp) {
                return new ItemClassEdit(k, this, p);
            }
            if (p instanceof BasedataProp && ((BasedataProp) p).getFieldType().startsWith("flex")) {
                return new FlexEdit(k, this, p);
            }
            if (p instanceof BasedataProp) {
                return new BasedataEdit(k, this, p);
            }
            if (p == null && "container".equals(meta.controls.get(k))) {
                return new Container(k, this);
            }
            if (p == null && "vector".equals(meta.controls.get(k))) {
                return new Vector(k, this);
            }
            if (p instanceof kd.bos.entity.property.ComboProp) {
                return new kd.bos.form.field.ComboEdit(k, this, p);
            }
            if (p != null && !(p instanceof EntryProp)) {
                return new FieldEdit(k, this, p);
            }
            return meta.strictControls ? null : new Control(k, this);
        });
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    private static final List<Runnable> LATER = new ArrayList<>();

    /** Queues what the client sends back once the current event is done (run by the console after each command). */
    public static void later(Runnable event) {
        LATER.add(event);
    }

    /** Runs the queued events; when one fails the rest are dropped with it. */
    public static void runLater() {
        try {
            while (!LATER.isEmpty()) {
                LATER.remove(0).run();
            }
        } finally {
            LATER.clear();
        }
    }

    public void setState(String key, String state, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(state, value);
    }

    /** Control states as "key: state=value, ..." lines. */
    public List<String> states() {
        List<String> lines = new ArrayList<>();
        states.forEach((k, v) -> lines.add(k + ": " + v.toString().replaceAll("[{}]", "")));
        return lines;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            setState(k, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            setState(k, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            setState(k + "[" + row + "]", "enable", enable);
        }
    }

    @Override
    public void showMessage(String message) {
        out.add("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        out.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        out.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        out.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        out.add("confirm (" + options + "): " + message);
        pendingConfirm = listener;
        pendingCustomValue = null;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " " + detail, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, detail, options, type, listener);
        if (buttonNames != null && !buttonNames.isEmpty()) {
            out.add("buttons: " + buttonNames);
        }
        pendingCustomValue = customValue;
    }

    /** The user answers the open confirmation. */
    public void answer(String result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            throw new KDException("No confirmation is waiting for an answer");
        }
        if (listener.getPlugin() != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), MessageBoxResult.valueOf(result));
            e.setCustomVaule(pendingCustomValue);
            current(listener.getPlugin()).confirmCallBack(e);
        }
    }

    @Override
    public void showForm(FormShowParameter shownParameter) {
        String target = shownParameter instanceof ListShowParameter ? ((ListShowParameter) shownParameter).getBillFormId() : shownParameter.getFormId();
        Map<String, Object> params = new LinkedHashMap<>();
        shownParameter.getCustomParams().forEach((k, v) -> params.put(k, v instanceof Object[] ? Arrays.asList((Object[]) v) : v));
        out.add("shows form " + target + " (" + shownParameter.getOpenStyle().getShowType() + ")"
                + (params.isEmpty() ? "" : " " + params)
                + (shownParameter.getCustPlugins().isEmpty() ? "" : " plug-ins " + shownParameter.getCustPlugins())
                + (shownParameter instanceof BaseShowParameter ? " #" + ((BaseShowParameter) shownParameter).getPkId() : "")
                + (shownParameter instanceof ListShowParameter ? " where " + ((ListShowParameter) shownParameter).getListFilterParameter().getQFilters() : ""));
        if (shownParameter.getCaption() != null) {
            out.add("  caption: " + shownParameter.getCaption());
        }
        if (shownParameter instanceof ListShowParameter && ((ListShowParameter) shownParameter).getListFilterParameter().getFilter() != null) {
            ListShowParameter list = (ListShowParameter) shownParameter;
            out.add("  list filter: " + list.getListFilterParameter().getFilter() + ", linked ids: " + list.getLinkQueryPkIdCollection());
        }
        shown.add(shownParameter);
    }

    /** Stand-in only: the forms the client opened (slide panels) since the last call. */
    public static List<View> takeOpened() {
        List<View> opened = new ArrayList<>(OPENED);
        OPENED.clear();
        return opened;
    }

    /** Stand-in only: a new script starts on a client with empty local storage. */
    public static void resetClient() {
        LOCAL_STORAGE.clear();
        OPENED.clear();
    }

    /** The client: actions are printed; showSlideBill opens (and sends afterShowSlideBill to) or closes a slide panel. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            throw new KDException("No stand-in for service " + type.getName());
        }
        return (T) new ClientViewProxy(this) {
            @Override
            public void addAction(String action, Object param) {
                out.add("client action " + action + " " + param);
                Map<?, ?> p = param instanceof Map ? (Map<?, ?>) param : new HashMap<>();
                if ("showSlideBill".equals(action) && Boolean.TRUE.equals(p.get("show"))) {
                    FormShowParameter slide = new FormShowParameter();
                    slide.setFormId((String) p.get("formId"));
                    View panel = open(slide, null, View.this);
                    OPENED.add(panel);
                    panel.fireCustomEvent("afterShowSlideBill");
                } else if ("showSlideBill".equals(action) && meta.id.equals(p.get("formId"))) {
                    close();
                }
            }

            @Override
            public void setClientLocalStorage(String key, String value) {
                LOCAL_STORAGE.put(key, value);
            }

            @Override
            public void getClientLocalStorage(String key) {
                Map<String, Object> answer = new HashMap<>();
                answer.put("actonResult", LOCAL_STORAGE.get(key));
                fire(p -> {
                    if (p instanceof AbstractFormPlugin) {
                        ((AbstractFormPlugin) p).clientCallBack(new ClientCallBackEvent(View.this, answer));
                    }
                });
            }
        };
    }

    /** The client sends a custom event to the form. */
    public void fireCustomEvent(String key) {
        fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).customEvent(new CustomEventArgs(this, key, key, null));
            }
        });
    }

    /** The last form this form showed with that id, taken off the list to be opened; null when there is none. */
    public FormShowParameter takeShown(String formId) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (formId.equals(shown.get(i).getFormId())) {
                return shown.remove(i);
            }
        }
        return null;
    }

    /** The form that showed this one: its close callback hears what this form returns when it closes. */
    public void setParent(View parent) {
        this.parent = parent;
    }

    /** The last form shown with a close callback returns its data. */
    public void returnData(Object data) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shown.get(i).getCloseCallBack();
            if (callBack != null) {
                // a list F7 hands back the rows picked: ids returned to it become its selected rows
                Object returned = shown.get(i) instanceof ListShowParameter && data instanceof List
                        && ((List<?>) data).stream().allMatch(id -> id instanceof Number) ? new kd.bos.entity.datamodel.ListSelectedRowCollection(
                        new ArrayList<Object>((List<?>) data)) : rows(shown.get(i), data);
                shown.remove(i);
                current(callBack.getPlugin(this)).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returned));
                return;
            }
        }
        throw new KDException("No form shown with a close callback");
    }

    /** Rows returned by a form whose metadata names the entry they are rows of become data objects of that entry. */
    private static Object rows(FormShowParameter shownForm, Object data) {
        Meta shownMeta = shownForm.getFormId() == null || !Meta.allIds().contains(shownForm.getFormId()) ? null : Meta.of(shownForm.getFormId());
        if (shownMeta == null || shownMeta.returnRows == null || !(data instanceof List)) {
            return data;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object item : (List<?>) data) {
            DynamicObject row = new DynamicObject(shownMeta.entries.get(shownMeta.returnRows).getItemType());
            ((Map<?, ?>) item).forEach((k, v) -> row.set(k.toString(), v));
            rows.add(row);
        }
        return rows;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "save".equals(operateKey) ? new Save(operateKey, option)
                : "submit".equals(operateKey) ? new Submit(operateKey, option)
                : "audit".equals(operateKey) ? new Audit(operateKey, option) : new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            out.add("op " + operateKey + ": cancelled");
            return result;
        }
        // the operation this request runs, for the helpers its events call (an after-entry query ends in 1)
        kd.bos.cache.ThreadCache.put("operateKey", operateKey);
        DynamicObject data = model.getDataEntity();
        if ("batchfillentry".equals(operateKey)) {
            batchFill(operate, result);
            return result;
        }
        if ("copy".equals(operateKey)) {
            copy();
            return result;
        }
        if ("submit".equals(operateKey) && !"A".equals(data.getString("billstatus"))) {
            result.setSuccess(false);
            out.add("op submit: failed, only a saved bill can be submitted");
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
            return result;
        }
        String service = meta.operations.get(operateKey);
        if (service != null && service.startsWith("newentry:")) {
            model.createNewEntryRow(service.substring(9));
        } else if (service != null && service.startsWith("deleteentry:")) {
            // the selected rows go; the row that takes the first one's place (or the new last row) is selected
            EntryGrid grid = getControl(service.substring(12));
            int[] picked = grid.getSelectRows();
            model.deleteEntryRows(service.substring(12), picked);
            int next = picked.length == 0 ? -1 : Math.min(Arrays.stream(picked).min().getAsInt(), model.getEntryRowCount(grid.getKey()) - 1);
            grid.selectRows(next < 0 ? new int[0] : new int[]{next});
        } else if (service != null) {
            try {
                AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) Class.forName(service).getDeclaredConstructor().newInstance();
                op.setOperationResult(result);
                op.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, new DynamicObject[]{data}));
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create operation plug-in " + service + ": " + e);
            }
        }
        if (!option.getVariables().isEmpty()) {
            out.add("op " + operateKey + " options: " + option.getVariables());
        }
        String status = statusAfter(operateKey);
        String oldStatus = meta.type.getProperty("billstatus") == null ? null : data.getString("billstatus");
        if (status != null) {
            data.set("billstatus", status);
        }
        if (meta.isStored()) {
            try {
                WriteBack.run(data, operateKey, oldStatus);
            } catch (RuntimeException e) {
                data.set("billstatus", oldStatus);
                throw e;
            }
        }
        if (meta.isStored() && ("save".equals(operateKey) || status != null)) {
            Store.save(data);
        } else if (meta.isStored() && "delete".equals(operateKey)) {
            Store.delete(meta.id, data.getPkValue());
        }
        result.getSuccessPkIds().add(data.getPkValue());
        out.add("op " + operateKey + ": done");
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /**
     * Batch fill: the focused entry cell's value goes into the rows below it that the plug-ins' predicate lets
     * through, as one change of several rows.
     */
    private void batchFill(FormOperate operate, OperationResult result) {
        IDataEntityProperty p = focus == null ? null : model.getProperty(focus);
        if (p == null || !(p.getParent() instanceof EntryType)) {
            throw new KDException("Batch fill needs a focused entry field: set one first");
        }
        String entry = p.getParent().getName();
        int from = model.getEntryCurrentRowIndex(entry);
        BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs(this, p);
        fire(x -> x.beforeBatchFillEntry(args));
        if (args.isCancel()) {
            out.add("op batchfillentry: cancelled");
            return;
        }
        List<Integer> rows = new ArrayList<>();
        for (int r = from + 1; r < model.getEntryRowCount(entry); r++) {
            if ((args.getBatchSetPredicate() == null || args.getBatchSetPredicate().test(model.getEntryRowEntity(entry, r)))
                    && args.getPredicate().test(new kd.bos.entity.datamodel.RowDataEntity(r, model.getEntryRowEntity(entry, r)))) {
                rows.add(r);
            }
        }
        model.setValues(focus, model.getValue(focus, from), rows);
        out.add("op batchfillentry: " + focus + " filled into rows " + rows);
        fire(x -> x.afterDoOperation(new AfterDoOperationEventArgs(operate, "batchfillentry", result)));
    }

    /** Copy: the form shows a new bill holding the current one's values, without id, number, links and status. */
    private void copy() {
        model.copyData();
        EventObject e = new EventObject(this);
        parameter.setStatus(OperationStatus.ADDNEW);
        fire(p -> p.afterCopyData(e));
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        bindGrids();
        out.add("op copy: done");
    }

    /** Stand-in only: fires an event on every plug-in of the form. */
    public void fireEvent(Consumer<IFormPlugin> event) {
        fire(event);
    }

    /** Stand-in only: the field the user last entered a value in. */
    public void setFocus(String field) {
        focus = field;
    }

    /** The bill status an operation leaves: submit B, audit C, unaudit and unsubmit A, close D, unclose C; null for others. */
    protected static String statusAfter(String operateKey) {
        switch (operateKey) {
            case "submit":
                return "B";
            case "audit":
            case "bar_unclosestatus":
                return "C";
            case "closed":
            case "bar_closestatus":
                return "D";
            case "unaudit":
            case "unsubmit":
                return "A";
            default:
                return null;
        }
    }

    /** The plug-in hears item clicks; the console does not tell toolbars apart, so any toolbar's items reach it. */
    public void listenItems(AbstractFormPlugin plugin, String... toolbars) {
        if (!itemListeners.contains(plugin)) {
            itemListeners.add(plugin);
        }
        itemKeys.computeIfAbsent(plugin, x -> new ArrayList<>()).addAll(Arrays.asList(toolbars));
    }

    /**
     * Whether a list plug-in hears a click on the item: a plug-in that named the items (or toolbars) it listens to hears
     * those and the items of a toolbar it named; one that named none hears every item of the list.
     */
    protected boolean listensToItem(AbstractFormPlugin plugin, String key) {
        List<String> keys = itemKeys.get(plugin);
        return keys == null || keys.contains(key)
                || keys.stream().anyMatch(k -> meta.toolbars.containsKey(k) && meta.toolbars.get(k).contains(key));
    }

    public void listenClicks(AbstractFormPlugin plugin, String... keys) {
        for (String k : keys) {
            List<AbstractFormPlugin> listeners = clickListeners.computeIfAbsent(k, x -> new ArrayList<>());
            if (!listeners.contains(plugin)) {
                listeners.add(plugin);
            }
        }
    }

    /** The user clicks a control: its click listeners get click, else the toolbar listeners get the item click. */
    public void click(String key) {
        for (Map.Entry<String, List<String>> tab : meta.tabs.entrySet()) {
            if (tab.getValue().contains(key) || ((Tab) getControl(tab.getKey())).getPages().stream().anyMatch(page -> key.equals(page.get("id")))) {
                ((Tab) getControl(tab.getKey())).select(key);
                return;
            }
        }
        Control control = getControl(key);
        boolean item = meta.toolbars.values().stream().anyMatch(items -> items.contains(key));
        if (control == null && item) {
            // an item that is no control of its own: its toolbar is the event's source
            control = getControl(meta.toolbars.entrySet().stream().filter(e -> e.getValue().contains(key)).findFirst().get().getKey());
        }
        // a control handed out for another key (onGetControl) has its listeners under its own key
        List<AbstractFormPlugin> listeners = clickListeners.getOrDefault(key, control == null ? null : clickListeners.get(control.getKey()));
        if (listeners != null && !item) {
            for (AbstractFormPlugin p : listeners) {
                p.click(new EventObject(control));
            }
            return;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, key, key);
        for (AbstractFormPlugin p : itemListeners) {
            p.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            for (AbstractFormPlugin p : itemListeners) {
                p.itemClick(new ItemClickEvent(control, key, key));
            }
        }
    }

    /** The user clicks the hyperlink of an entry field's cell. */
    public void clickLink(String field, int row) {
        IDataEntityProperty p = model.getProperty(field);
        ((EntryGrid) getControl(p.getParent().getName())).clickLink(field, row);
    }

    /** The user selects rows of an entry grid (the first becomes current) and focuses a cell of the field. */
    public void select(String entry, int[] rows, String field) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
        grid.focus(field);
        if (field != null) {
            focus = field;
        }
    }

    /** The user opens a base-data field's F7 list on a row; prints its filters and what may be picked. */
    public void f7(String field, int row) {
        IDataEntityProperty p = model.getProperty(field);
        if (!(p instanceof BasedataProp) && !(p instanceof MulBasedataProp)) {
            throw new KDException(field + " is not a base-data field");
        }
        if (p.getParent() instanceof EntryType) {
            model.setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        BasedataEdit edit = getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId());
        if (p instanceof ItemClassProp) {
            // An item-class field lists the entity its type field names on that row.
            list.setBillFormId((String) model.getValue(((ItemClassProp) p).getTypePropName(), row));
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, p, row, list);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            out.add("F7 " + field + ": cancelled");
            return;
        }
        out.add("F7 " + field + " lists " + list.getBillFormId() + (list.isShowApproved() ? "" : " (unapproved shown too)")
                + (list.isIsolationOrg() ? "" : " (no org isolation)") + (list.isMultiSelect() ? "" : " (single select)")
                + (list.getUseOrgId() == 0 ? "" : " (use org #" + list.getUseOrgId() + ")")
                + (list.getCustomParams().isEmpty() ? "" : " " + list.getCustomParams()));
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        for (QFilter f : filters) {
            out.add("filter: " + f);
        }
        List<String> picks = new ArrayList<>();
        for (DynamicObject o : Query.find(list.getBillFormId(), filters.toArray(new QFilter[0]))) {
            picks.add(Values.text(o));
        }
        out.add("pick: " + String.join(", ", picks));
    }

    @Override
    public void showLoading(LocaleString text) {
        out.add("loading: " + text);
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        out.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " " + detail.trim()));
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        setState("bill", "status", status);
    }

    @Override
    public void updateView() {
    }

    /** Sends the view's pending changes to the client; the console prints the form when asked. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Redrawing an entry grid binds its rows again. */
    @Override
    public void updateView(String key) {
        if (meta.entries.containsKey(key)) {
            out.add("grid " + key + " redrawn");
            bindGrids();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            out.add("close cancelled");
            return;
        }
        closed = true;
        out.add("closed " + meta.id + (before.isCheckDataChange() ? "" : " without the data-change check"));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.renew();
            parent.current(callBack.getPlugin(parent)).closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnedData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        out.add("returns " + data);
    }
}
