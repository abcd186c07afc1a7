// Stand-in internals: an open list of an entity. It creates the list plug-ins named in the metadata ("listPlugins")
// and fires, in the platform's order, the filter-panel set-up, the data-provider choice, setFilter before each
// query and the page-data packaging; it runs filter F7s, toolbar clicks and operations on the selected rows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends View implements kd.bos.list.IListView {

    /** The main business org of a list: its filter column holds the orgs chosen. */
    private static final String MAIN_ORG = "org";

    private final BillList billList;
    private final List<FilterColumn> columns = new ArrayList<>();
    private final List<String> listColumns;
    private ListDataProvider provider = new ListDataProvider();
    private List<Object> shownKeys = new ArrayList<>();
    /** The panel columns the user chose a value in when opening the list. */
    private final List<String> chosen = new ArrayList<>();

    private ListView(Meta meta, ListShowParameter parameter) {
        super(meta, parameter, meta.listPlugins);
        this.billList = new BillList("billlistap", this, meta.type);
        this.listColumns = meta.listColumns.isEmpty() ? Arrays.asList("billno", "billstatus") : meta.listColumns;
        // The filter panel: each org field by its name, each date field of the head.
        for (IDataEntityProperty p : meta.type.getProperties()) {
            String type = p instanceof DynamicProperty ? ((DynamicProperty) p).getFieldType() : "";
            if ("org".equals(type)) {
                CommonFilterColumn c = new CommonFilterColumn(p.getName() + orgColumn());
                for (DynamicObject org : Store.loadAll("bos_org")) {
                    c.getComboItems().add(new ComboItem(org.getString("name"), String.valueOf(org.getPkValue())));
                }
                columns.add(c);
            } else if ("date".equals(type) || "datetime".equals(type)) {
                CommonFilterColumn c = new CommonFilterColumn(p.getName());
                // The filter scheme's business-date default: today.
                if ("biztime".equals(p.getName())) {
                    c.setDefaultValue(String.format("%tF", new java.util.Date()));
                }
                columns.add(c);
            }
        }
    }

    /**
     * Opens the list of an entity under the given page (may be null). Options: parent=<formId> names the parent form,
     * link=<pk,...> opens it by a link query, <column>=<value> is the user's choice in that panel column after its
     * set-up (an org by number), anything else is a custom parameter.
     */
    public static ListView open(String formId, View parentPage, Map<String, String> options) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        if (parentPage != null) {
            parameter.setParentPageId(parentPage.getPageId());
            parameter.setParentFormId(parentPage.getEntityId());
        }
        ListView view = new ListView(Meta.of(formId), parameter);
        for (Map.Entry<String, String> o : options.entrySet()) {
            if ("parent".equals(o.getKey())) {
                parameter.setParentFormId(o.getValue());
            } else if ("link".equals(o.getKey())) {
                for (String pk : o.getValue().split(",")) {
                    parameter.getLinkQueryPkIdCollection().add(Long.valueOf(pk));
                }
            } else if (view.column(o.getKey()) == null) {
                parameter.setCustomParam(o.getKey(), o.getValue().startsWith("[") ? JSON.parseArray(o.getValue()) : o.getValue());
            }
        }
        EventObject e = new EventObject(view);
        view.fire(p -> p.setView(view));
        view.fire(p -> p.initialize());
        view.fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(view.columns));
        view.fireList(p -> p.filterContainerInit(init));
        view.printColumns();
        // The user's choices in the panel, before the query.
        options.forEach((k, v) -> {
            FilterColumn column = view.column(k);
            if (column != null) {
                // several orgs by number, comma-separated
                column.setDefaultValue(!k.endsWith(view.orgColumn()) ? v : String.join(",",
                        Arrays.stream(v.split(",")).map(n -> String.valueOf(Console.pkOf("bos_org", n))).toArray(String[]::new)));
                view.chosen.add(k);
            }
        });
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        view.fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        if (providerArgs.getListDataProvider() != null) {
            view.provider = providerArgs.getListDataProvider();
        }
        view.query(false);
        return view;
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The org columns of the panel show this field of the org: ".name", or metadata "orgFilterField". */
    private String orgColumn() {
        return "." + meta.orgFilterField;
    }

    private FilterColumn column(String fieldName) {
        return columns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }

    private void printColumns() {
        for (FilterColumn c : columns) {
            StringBuilder line = new StringBuilder("filter " + c.getFieldName() + ":");
            if (c instanceof CommonFilterColumn && c.getFieldName().endsWith(orgColumn())) {
                List<String> captions = new ArrayList<>();
                ((CommonFilterColumn) c).getComboItems().forEach(i -> captions.add(i.getCaption()));
                line.append(" choices=[").append(String.join(", ", captions)).append(']');
            }
            line.append(c.getDefaultValue() == null ? " no default" : " default=" + caption(c));
            out.add(line.append(c.isMustInput() ? ", must input" : "").toString());
        }
    }

    private String caption(FilterColumn c) {
        String value = String.valueOf(c.getDefaultValue());
        if (c instanceof CommonFilterColumn) {
            for (ComboItem i : ((CommonFilterColumn) c).getComboItems()) {
                if (value.equals(i.getValue())) {
                    return i.getCaption();
                }
            }
        }
        return value;
    }

    /** The orgs chosen in the main org's filter column. */
    public List<Long> getSelectedMainOrgIds() {
        FilterColumn c = column(MAIN_ORG + orgColumn());
        List<Long> ids = new ArrayList<>();
        if (c != null && c.getDefaultValue() != null) {
            for (String id : c.getDefaultValue().toString().split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    @Override
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    /** Queries the list: the chosen orgs and the plug-ins' conditions; packages the page and prints it. */
    private void query(boolean selectAll) {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn c : columns) {
            if (c.getFieldName().endsWith(orgColumn()) && c.getDefaultValue() != null) {
                String field = c.getFieldName().substring(0, c.getFieldName().length() - orgColumn().length());
                filters.add(new QFilter(field + ".id", "in", field.equals(MAIN_ORG) ? getSelectedMainOrgIds()
                        : Arrays.asList(Long.valueOf(c.getDefaultValue().toString()))));
            }
        }
        List<Object> linked = ((ListShowParameter) getFormShowParameter()).getLinkQueryPkIdCollection();
        if (!linked.isEmpty()) {
            filters.add(new QFilter("id", "in", linked));
        }
        SetFilterEvent setFilter = new SetFilterEvent();
        // A date the user chose in the panel is a condition of the query the plug-ins may still drop.
        for (String field : chosen) {
            if (!field.endsWith(orgColumn())) {
                setFilter.getQFilters().add(new QFilter(field, "=", column(field).getDefaultValue()));
            }
        }
        fireList(p -> p.setFilter(setFilter));
        for (QFilter f : setFilter.getQFilters()) {
            out.add("query filter: " + f);
        }
        filters.addAll(setFilter.getQFilters());
        billList.getEntryState().setSelectAllRows(selectAll);
        boolean keysOnly = selectAll && provider.keysOnlyOnSelectAll();
        List<String> paths = new ArrayList<>();
        paths.add("id");
        if (!keysOnly) {
            paths.addAll(listColumns);
        }
        if (setFilter.getOrderBy() != null) {
            out.add("order by: " + setFilter.getOrderBy());
        }
        DynamicObjectCollection page = QueryServiceHelper.query(meta.id, String.join(",", paths), filters.toArray(new QFilter[0]), setFilter.getOrderBy());
        BeforePackageDataEvent packaging = new BeforePackageDataEvent(page);
        fireList(p -> p.beforePackageData(packaging));
        shownKeys = new ArrayList<>();
        for (DynamicObject row : page) {
            if (!shownKeys.contains(row.getPkValue())) {
                shownKeys.add(row.getPkValue());
            }
        }
        out.add((selectAll ? "select all" + (keysOnly ? " (primary keys only)" : "") + ": " : "list " + meta.id + ": ")
                + page.size() + " rows");
        for (DynamicObject row : page) {
            List<String> cells = new ArrayList<>();
            for (String path : paths.subList(1, paths.size())) {
                cells.add(path + "=" + Values.text(row.get(path)));
            }
            out.add("row #" + row.getPkValue() + (cells.isEmpty() ? "" : ": " + String.join(", ", cells)));
        }
    }

    /** The user selects rows by id, or every row with "all". */
    public void select(List<String> keys) {
        if (keys.size() == 1 && "all".equals(keys.get(0))) {
            query(true);
            billList.selectAll(shownKeys);
            return;
        }
        List<Object> pks = new ArrayList<>();
        keys.forEach(k -> pks.add(Long.valueOf(k)));
        billList.getEntryState().setSelectAllRows(false);
        billList.select(pks);
        out.add("selected " + pks.size() + " rows");
    }

    /**
     * The user clicks search in the filter panel, with a custom filter <field>=<value> (an empty value clears it) or
     * none: the plug-ins hear the click, then the list is queried again.
     */
    public void search(String customFilter) {
        Map<String, Object> values = new java.util.HashMap<>();
        if (customFilter != null) {
            String[] kv = customFilter.split("=", 2);
            Map<String, List<Object>> item = new java.util.HashMap<>();
            item.put("FieldName", new ArrayList<>(Arrays.asList(kv[0])));
            item.put("Value", kv[1].isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(kv[1])));
            values.put("customfilter", new ArrayList<>(Arrays.asList(item)));
        }
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(values);
        fireList(p -> p.filterContainerSearchClick(args));
        query(billList.getEntryState().isSelectAllRows());
    }

    /** The rows shown, as on opening. */
    public void show() {
        printColumns();
        query(billList.getEntryState().isSelectAllRows());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : super.getControl(key);
    }

    /** A toolbar item of the list: the list plug-ins may cancel it before it runs. */
    @Override
    public void click(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(billList, key, key);
        fireList(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            out.add("click " + key + ": cancelled");
            return;
        }
        fireList(p -> {
            if (listensToItem(p, key)) {
                p.itemClick(new ItemClickEvent(billList, key, key));
            }
        });
        out.add("click " + key + ": done");
    }

    /** F7 on a filter-panel field such as org.id: lists the base data the plug-ins' filters leave. */
    @Override
    public void f7(String field, int row) {
        IDataEntityProperty p = meta.type.getProperty(field.split("\\.")[0]);
        if (!(p instanceof BasedataProp)) {
            throw new KDException(field + " is not a base-data filter field");
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(field);
        fireList(l -> l.filterContainerBeforeF7Select(event));
        String entity = ((BasedataProp) p).getBaseEntityId();
        out.add("F7 " + field + " lists " + entity);
        for (QFilter f : event.getCustomQFilters()) {
            out.add("filter: " + f);
        }
        List<String> picks = new ArrayList<>();
        for (DynamicObject o : Query.find(entity, event.getCustomQFilters().toArray(new QFilter[0]))) {
            picks.add(Values.text(o));
        }
        out.add("pick: " + String.join(", ", picks));
    }

    /** A list operation on the selected bills; the options the plug-ins set are printed. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            out.add("op " + operateKey + ": cancelled");
            return result;
        }
        ((OperateOptionPrivate) operate.getOption()).getVariables().forEach((k, v) -> out.add("option " + k + " = " + v));
        String status = statusAfter(operateKey);
        for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject bill = Store.load(meta.id, pk);
            if (status != null && bill != null) {
                bill.set("billstatus", status);
                Store.save(bill);
            }
            result.getSuccessPkIds().add(pk);
        }
        out.add("op " + operateKey + ": done on " + result.getSuccessPkIds().size() + " bills");
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }
}
