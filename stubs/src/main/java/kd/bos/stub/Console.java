// Stand-in internals: the program's start. Reads commands (from the file named as its argument, or standard
// input), drives forms, lists and tasks as a user would, and prints what they show. In a script, a line
// "? text" holds text the previous command's output must contain, "?! text" text it must not (\n for a line break).
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Console {

    private final Path baseDir;
    private final PrintStream printer;
    private final Deque<View> views = new ArrayDeque<>();
    private final List<String> out = new ArrayList<>();
    private static final List<String> NOTES = new ArrayList<>();
    private int failures;
    /** Commands that are a request of the client to the open form: they reach new instances of its plug-ins. */
    private static final List<String> REQUESTS = Arrays.asList("set", "addrow", "delrow", "click", "event", "op", "f7", "answer",
            "return", "close", "search", "upload", "import", "split");

    public Console(Path baseDir, PrintStream printer) {
        this.baseDir = baseDir;
        this.printer = printer;
    }

    public static void main(String[] args) throws Exception {
        List<String> lines;
        Path base;
        if (args.length > 0) {
            Path script = Paths.get(args[0]);
            lines = Files.readAllLines(script, StandardCharsets.UTF_8);
            base = script.toAbsolutePath().getParent();
        } else {
            lines = new ArrayList<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            base = Paths.get("").toAbsolutePath();
        }
        int failed = new Console(base, System.out).run(lines);
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs a script on an empty store, with no default org; returns the number of expectations that failed. */
    public int run(List<String> lines) {
        Store.reset();
        RequestContext.get().setOrgId(0L);
        RequestContext.get().setOrgId(0L);
        DLock.reset();
        AppCache.reset();
        View.resetClient();
        NOTES.clear();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("?")) {
                boolean negated = line.startsWith("?!");
                String text = line.substring(negated ? 2 : 1).trim().replace("\\n", "\n");
                String shown = String.join("\n", out);
                if (shown.contains(text) == negated) {
                    failures++;
                    printer.println("EXPECTATION FAILED: output " + (negated ? "contains" : "lacks") + " \"" + text + "\"");
                }
                continue;
            }
            out.clear();
            printer.println("> " + line);
            try {
                try {
                    command(line.split("\\s+"), line);
                } finally {
                    View.runLater();
                }
            } catch (RuntimeException e) {
                out.add("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            View.takeOpened().forEach(views::push);
            for (View v : views) {
                v.pollProgress();
                out.addAll(v.takeOutput());
            }
            synchronized (NOTES) {
                out.addAll(NOTES);
                NOTES.clear();
            }
            views.removeIf(View::isClosed);
            out.forEach(printer::println);
        }
        return failures;
    }

    private View view() {
        if (views.isEmpty()) {
            throw new KDException("No form is open");
        }
        return views.peek();
    }

    private void command(String[] w, String line) {
        if (REQUESTS.contains(w[0]) && !views.isEmpty()) {
            view().renew();
        }
        switch (w[0]) {
            case "load":
                load(baseDir.resolve(w[1]));
                break;
            case "open":
            case "report":
                open(w);
                break;
            case "set":
                set(w);
                break;
            case "addrow":
                if (w.length > 2) {
                    out.add(w[1] + " rows " + Arrays.toString(view().getModel().batchCreateNewEntryRow(w[1], Integer.parseInt(w[2]))) + " added");
                } else {
                    out.add(w[1] + " row " + view().getModel().createNewEntryRow(w[1]) + " added");
                }
                break;
            case "delrow":
                view().getModel().deleteEntryRow(w[1], Integer.parseInt(w[2]));
                break;
            case "click":
                if (w.length > 2) {
                    if (view().getControl(w[1]) instanceof kd.bos.form.control.TreeView) {
                        // click <tree> <parent node|-> <node>
                        ((kd.bos.form.control.TreeView) view().getControl(w[1])).click("-".equals(w[2]) ? "" : w[2], w[3]);
                    } else if (view().getModel().getDataEntityType().findProperty(w[1]) instanceof EntryProp) {
                        view().clickRow(w[1], Integer.parseInt(w[2]));
                    } else {
                        view().clickLink(w[1], Integer.parseInt(w[2]));
                    }
                } else {
                    view().click(w[1]);
                }
                break;
            case "event":
                view().fireCustomEvent(w[1]);
                break;
            case "lock":
                out.add("lock " + w[1] + (DLock.create(w[1]).tryLock() ? " held" : " is held elsewhere"));
                break;
            case "op":
                if (w.length > 2) {
                    // op <operation> name=value ...: the operation with those option variables
                    kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
                    for (String v : Arrays.copyOfRange(w, 2, w.length)) {
                        option.setVariableValue(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
                    }
                    view().invokeOperation(w[1], option);
                    break;
                }
                view().invokeOperation(w[1]);
                break;
            case "f7":
                if (w.length > 2 && !w[2].matches("\\d+") && view().getControl(w[1]) instanceof FilterGrid) {
                    // f7 <filter grid> <referenced entity>: the F7 of a grid column referring to that entity
                    ((FilterGrid) view().getControl(w[1])).f7(w[1], w[2]).forEach(f -> out.add("filter: " + f));
                    break;
                }
                view().f7(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                break;
            case "answer":
                view().answer(w[1]);
                break;
            case "return":
                String json = line.substring(line.indexOf(' ') + 1).trim();
                view().returnData(JSON.parse(json, Feature.OrderedField));
                break;
            case "close":
                view().close();
                break;
            case "list":
                views.push(ListView.open(w[1], views.peek(), options(words(line))));
                break;
            case "select":
                if (view() instanceof ListView) {
                    ((ListView) view()).select(Arrays.asList(w).subList(1, w.length));
                } else {
                    select(w);
                }
                break;
            case "search":
                if (!(view() instanceof ListView)) {
                    // search <search box> <text>: the text entered in a form's search box
                    ((kd.bos.form.control.Search) view().getControl(w[1])).search(line.trim().substring(line.trim().indexOf(w[1]) + w[1].length()).trim());
                    break;
                }
                ((ListView) view()).search(w.length > 1 ? w[1] : null);
                break;
            case "upload":
                ((kd.bos.form.control.Button) view().getControl(w[1])).upload(baseDir.resolve(w[2]).toString());
                break;
            case "import":
                importData(w, line);
                break;
            case "org":
                RequestContext.get().setOrgId((Long) pkOf("bos_org", w[1]));
                break;
            case "cache":
                view().getPageCache().put(w[1], w.length > 2 ? w[2] : "");
                break;
            case "split":
                EntryRowOp.split(view(), w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "task":
                task(w);
                break;
            case "warn":
                warn(w);
                break;
            case "filter":
                FilterGrid grid = view().getControl(w[1]);
                grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow(w[2], w[3], w.length > 4 ? w[4] : null));
                out.add("filter " + w[1] + ": " + grid.getFilterGridState().getFilterCondition().getFilterRow().size() + " rows");
                break;
            case "push":
            case "ctsave":
                push(line, "push".equals(w[0]) ? "botp" : "ctbotp");
                break;
            case "show":
                show(w.length > 1 ? w[1] : null);
                break;
            default:
                throw new KDException("Unknown command: " + w[0]);
        }
    }

    /**
     * open|report <formId> [pk] [+plug-in class] [key=value ...]: a form the current form has shown opens with
     * the parameter it was shown with (its custom parameters, plug-ins and close callback); a report runs its query.
     * A value in {} or [] (no spaces), true or false is JSON.
     */
    private void open(String[] w) {
        View parent = views.peek();
        FormShowParameter parameter = parent == null ? null : parent.takeShown(w[1]);
        if (parameter == null) {
            parameter = "report".equals(w[0]) ? new ReportShowParameter() : new FormShowParameter();
            parameter.setFormId(w[1]);
        }
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        for (int i = 2; i < w.length; i++) {
            if (w[i].startsWith("+")) {
                parameter.addCustPlugin(w[i].substring(1));
            } else if (w[i].contains("=")) {
                String[] kv = w[i].split("=", 2);
                parameter.setCustomParam(kv[0], kv[1].matches("[\\[{].*|true|false") ? JSON.parse(kv[1], Feature.OrderedField) : kv[1]);
            } else {
                pk = Long.valueOf(w[i]);
            }
        }
        View v = View.open(parameter, pk, parent);
        views.push(v);
        out.add("opened " + w[1] + (pk != null ? " #" + pk : " (new)"));
        if (v instanceof ReportView && !((ReportView) v).isSearched()) {
            ((ReportView) v).search();
        }
    }

    /** select <entry> <row>[,<row>...] [field]: selects grid rows, the first becoming current, with a cell of the field focused. */
    private void select(String[] w) {
        int[] rows = w.length > 2 && !w[2].isEmpty() ? Arrays.stream(w[2].split(",")).mapToInt(Integer::parseInt).toArray() : new int[0];
        view().select(w[1], rows, w.length > 3 ? w[3] : null);
    }

    private void load(Path file) {
        try {
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
            int count = 0;
            for (String entity : data.keySet()) {
                for (Object record : data.getJSONArray(entity)) {
                    DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                    fill(o, (JSONObject) record);
                    Store.save(o);
                    count++;
                }
            }
            out.add("loaded " + count + " records");
        } catch (java.io.IOException e) {
            throw new KDException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private void fill(DynamicObject o, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(field.getKey());
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) field.getValue()) {
                    fill(o.getDynamicObjectCollection(p.getName()).addNew(), (JSONObject) row);
                }
            } else if (p instanceof BasedataProp && (field.getValue() instanceof String || field.getValue() instanceof Map)) {
                // base data by #id or number, or in the Web API's shape {"number": ..}
                Object value = field.getValue() instanceof Map ? ((Map<?, ?>) field.getValue()).get("number") : field.getValue();
                String entity = p instanceof ItemClassProp ? o.getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
                o.set(field.getKey(), pkOf(entity, (String) value));
            } else {
                o.set(field.getKey(), field.getValue());
            }
        }
    }

    /** The id of base data given as #id or by its number. */
    static Object pkOf(String entity, String value) {
        if (value.startsWith("#")) {
            return Long.valueOf(value.substring(1));
        }
        List<DynamicObject> found = Query.find(entity, new QFilter("number", "=", value).toArray());
        if (found.isEmpty()) {
            throw new KDException("No " + entity + " numbered " + value);
        }
        return found.get(0).getPkValue();
    }

    private void set(String[] w) {
        BillModel model = view().getModel();
        IDataEntityProperty p = model.getProperty(w[1]);
        boolean entryField = p.getParent() instanceof EntryType;
        int end = w.length;
        int row = -1;
        if (entryField && w.length > 3 && w[w.length - 1].matches("\\d+")) {
            row = Integer.parseInt(w[--end]);
        }
        String text = String.join(" ", Arrays.copyOfRange(w, 2, Math.max(2, end)));
        String entity = p instanceof ItemClassProp ? (String) model.getValue(((ItemClassProp) p).getTypePropName(), Math.max(row, 0))
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        Object value = text.isEmpty() ? null : entity != null ? pkOf(entity, text) : text;
        view().setFocus(w[1]);
        if (row >= 0) {
            // as a client edit does, the edited cell's row becomes the focused row of its entry
            model.setEntryCurrentRowIndex(p.getParent().getName(), row);
        }
        if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String one : text.isEmpty() ? new String[0] : text.split(",")) {
                ids.add(pkOf(((MulBasedataProp) p).getBaseEntityId(), one));
            }
            value = ids;
        }
        kd.bos.form.events.BeforeFieldPostBackEvent postBack = new kd.bos.form.events.BeforeFieldPostBackEvent(view(), w[1],
                row >= 0 || !entryField ? row : model.getEntryCurrentRowIndex(p.getParent().getName()));
        view().fireEvent(plugin -> {
            if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin && !postBack.isCancel()) {
                ((kd.bos.form.plugin.AbstractFormPlugin) plugin).beforeFieldPostBack(postBack);
            }
        });
        if (postBack.isCancel()) {
            out.add("edit of " + w[1] + " cancelled");
            return;
        }
        if (row >= 0) {
            model.setValue(w[1], value, row);
        } else {
            model.setValue(w[1], value);
        }
    }

    /** The key=value words after a command's first argument, in order. */
    private static Map<String, String> options(String[] w) {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 2; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            options.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return options;
    }

    /** Stand-in only: a line that a service (the op log, a task's progress) prints with the current command's output. */
    public static void note(String line) {
        synchronized (NOTES) {
            NOTES.add(line);
        }
    }

    /** task <class> [k=v...]: runs the task through the scheduler; a value in {} or [] is JSON (written without spaces). */
    private void task(String[] w) {
        Map<String, Object> params = new HashMap<>();
        options(w).forEach((k, value) -> params.put(k, value.startsWith("{") || value.startsWith("[") ? JSON.parse(value, Feature.OrderedField) : value));
        String taskId = ExecutorService.getInstance().execute(w[1], params);
        Map<String, Object> data = ExecutorService.getInstance().getObjectFactory().getTaskDao().queryTask(taskId).getData();
        out.add("task " + w[1] + " done" + (data.isEmpty() ? "" : ", data " + JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd",
                SerializerFeature.WriteMapNullValue)));
    }

    /**
     * warn <data source class> [key=value...]: the early-warning service runs the data source with that custom condition
     * data: its filters and filter columns, the message fields it offers, then the rows it warns on.
     */
    private void warn(String[] w) {
        IEarlyWarnDataSource source;
        try {
            source = (IEarlyWarnDataSource) Class.forName(w[1]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create data source " + w[1] + ": " + e);
        }
        String id = w[1].substring(w[1].lastIndexOf('.') + 1);
        EarlyWarnContext context = new EarlyWarnContext();
        context.getCustomConditionDataMap().putAll(options(w));
        List<QFilter> filters = source.buildFilter(id, new FilterCondition(), context);
        out.add("filters: " + filters + ", filter columns: " + source.getCommonFilterColumns(id));
        for (TreeNode tree : new TreeNode[]{source.getSingleMessageFieldTree(id), source.getMergeMessageFieldTree(id)}) {
            List<String> fields = new ArrayList<>();
            tree.getChildren().forEach(c -> fields.add(c.getId()));
            out.add("message fields of " + tree.getId() + (tree.isIsOpened() ? " (opened)" : "") + ": " + String.join(", ", fields));
        }
        DynamicObjectCollection rows = source.getData(id, filters, context);
        out.add("warn " + id + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            out.add("  " + cells(row));
        }
    }

    /** The words of a command line; a value written key='text with spaces' is one word, without the quotes. */
    private static String[] words(String line) {
        List<String> words = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\S+?='[^']*'|\\S+").matcher(line);
        while (m.find()) {
            words.add(m.group().replaceFirst("^(\\S+?=)'(.*)'$", "$1$2"));
        }
        return words.toArray(new String[0]);
    }

    /**
     * push|ctsave <source> <target> <pk or bill number...> [variable=value | variable='value with spaces'...]: converts, saves and
     * prints the targets; ctsave by the cross-org rule (ctbotp/), whose save plug-ins hear beforeSave; rule=<id> takes the
     * pair's rule <source>-<target>-<id>.json; open shows the converted targets unsaved in their form instead.
     */
    private void push(String line, String dir) {
        String[] w = words(line);
        List<Object> pks = new ArrayList<>();
        OperateOption option = OperateOption.create();
        String ruleId = null;
        boolean open = false;
        for (int i = 3; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if ("rule".equals(kv[0]) && kv.length > 1) {
                ruleId = kv[1];
            } else if ("open".equals(w[i])) {
                open = true;
            } else if (kv.length > 1) {
                option.setVariableValue(kv[0], kv[1]);
            } else if (w[i].matches("\\d+")) {
                pks.add(Long.valueOf(w[i]));
            } else {
                for (DynamicObject bill : Query.find(w[1], new QFilter("billno", "=", w[i]).toArray())) {
                    pks.add(bill.getPkValue());
                }
            }
        }
        if (open) {
            for (DynamicObject bill : Push.convert(dir, w[1], w[2], ruleId, pks, option)) {
                views.push(View.openConverted(w[2], bill));
                out.add("opened " + w[2] + " (pushed, not saved)");
            }
            return;
        }
        for (DynamicObject bill : Push.push(dir, w[1], w[2], ruleId, pks, option)) {
            out.add("pushed " + w[2] + ": " + cells(bill));
            rows(bill, "  ");
        }
    }

    /** The entry rows of an object, one a line, each followed by its sub-entry rows (links left out). */
    private void rows(DynamicObject o, String indent) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && !p.getName().endsWith("_lk")) {
                int r = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    out.add(indent + p.getName() + "[" + r++ + "]: " + cells(row));
                    rows(row, indent + "  ");
                }
            }
        }
    }

    /** The fields of an object that hold a value, as name=value. */
    private static String cells(DynamicObject o) {
        List<String> cells = new ArrayList<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = p instanceof EntryProp ? null : o.get(p.getName());
            if (shown(v)) {
                cells.add(p.getName() + "=" + Values.text(v));
            }
        }
        return String.join(", ", cells);
    }

    /** Whether a pushed bill's value is printed: not empty, false or zero. */
    private static boolean shown(Object v) {
        return v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !(v instanceof Number && new java.math.BigDecimal(v.toString()).signum() == 0);
    }

    /**
     * import [webapi] <json>: the values of an imported bill come into the open new form, then it hears the import;
     * import webapi <formId> [json]: the Web API first makes a new bill of the form itself. Words after the json are the
     * import's options (importtype=new|update).
     */
    private void importData(String[] w, String line) {
        boolean webApi = "webapi".equals(w[1]);
        if (webApi && w.length > 2 && !w[2].startsWith("{")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(w[2]);
            views.push(View.open(parameter, null, null, true));
            out.add("opened " + w[2] + " (new, through the Web API)");
            if (line.indexOf('{') < 0) {
                return;
            }
        }
        JSONObject data = JSON.parseObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1), Feature.OrderedField);
        Map<String, Object> source = new LinkedHashMap<>(data);
        BillModel model = view().getModel();
        if (!webApi) {
            // the importer hands each row's source data (a base-data field as {"number": ..}) to the plug-ins first
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view(), data);
            view().fireEvent(p -> ((kd.bos.form.plugin.AbstractFormPlugin) p).beforeImportData(before));
            out.add("import source: " + data);
            data.entrySet().removeIf(f -> f.getValue() instanceof Map);
        }
        model.beginInit();
        try {
            fill(model.getDataEntity(), data);
        } finally {
            model.endInit();
        }
        model.setFromWebApi(webApi);
        model.setFromImport(!webApi);
        ImportDataEventArgs e = new ImportDataEventArgs(view(), source);
        for (String option : line.substring(line.lastIndexOf('}') + 1).trim().split("\\s+")) {
            if (option.contains("=")) {
                e.getOption().put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
            }
        }
        view().fireEvent(p -> p.afterImportData(e));
        out.add("imported" + (webApi ? " through the Web API" : ""));
    }

    private void show(String what) {
        View v = view();
        if (v instanceof ListView) {
            ((ListView) v).show();
            return;
        }
        BillModel model = v.getModel();
        if (what != null && model.getDataEntityType().findProperty(what) == null && v.getPageCache().get(what) != null) {
            out.add("page cache " + what + " = " + v.getPageCache().get(what));
            return;
        }
        if (what != null && model.getDataEntityType().findProperty(what) instanceof EntryProp
                && !(model.getDataEntityType().findProperty(what) instanceof MulBasedataProp)) {
            showRows(model, what);
            return;
        }
        if (what != null) {
            IDataEntityProperty p = model.getProperty(what);
            if (p.getParent() instanceof EntryType) {
                for (int r = 0; r < model.getEntryRowCount(p.getParent().getName()); r++) {
                    out.add(what + "[" + r + "] = " + Values.text(model.getValue(what, r)));
                }
            } else {
                out.add(what + " = " + Values.text(model.getValue(what)));
            }
            return;
        }
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                showRows(model, p.getName());
            } else {
                out.add(p.getName() + " = " + Values.text(model.getValue(p.getName())));
            }
        }
        out.add("data changed: " + model.isDataChanged());
        out.addAll(v.states());
    }

    private void showRows(BillModel model, String entry) {
        for (int r = 0; r < model.getEntryRowCount(entry); r++) {
            DynamicObject row = model.getEntryRowEntity(entry, r);
            List<String> cells = new ArrayList<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    cells.add(p.getName() + "=" + Values.text(row.get(p.getName())));
                }
            }
            out.add(entry + "[" + r + "]: " + String.join(", ", cells));
        }
    }
}
