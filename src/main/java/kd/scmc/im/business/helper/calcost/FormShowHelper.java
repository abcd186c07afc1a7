/*
 * Opens the modal dialogs of the unit-cost configuration bill and writes their answers back into
 * its model. Each show method packs its inputs as custom parameters and registers a close callback
 * tagged with the caller's actionId, so the plugin's callback can route the answer to the matching
 * closeCall method. The row-level dialogs leave the row index in the page cache, where
 * closeCallSetEntryFormula reads it back after the dialog closes.
 */
package kd.scmc.im.business.helper.calcost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.scmc.im.business.helper.calcost.strategy.CalCostEntryStrategy;
import kd.scmc.im.business.helper.calcost.strategy.FieldStrategy;

/**
 * The dialogs of the unit-cost configuration form: what each one is opened with, and how its answer is written back.
 * Field and entry choosers answer a JSON array [{id, text}]; the filter and formula editors answer a JSON object
 * {text, json, script}.
 */
public class FormShowHelper {

    /**
     * Page-cache key shared by the row dialogs and the formula callback; opening a second row
     * dialog overwrites the row of the first.
     */
    private static final String ROW_INDEX = "rowindex";

    /** Fills the combo with the operations (key, name) of the bill chosen in billField; no bill, no items. */
    public static void setOperationItems(IDataModel model, IFormView view, String billField, String comboField) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObject bill = (DynamicObject)model.getValue(billField);
        if (bill != null) {
            // Operations are looked up by the chosen bill's number, and each becomes an item with
            // its name as caption and its key as stored value.
            for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(bill.getString("number"))) {
                items.add(new ComboItem((String)op.get("name"), (String)op.get("key")));
            }
        }
        ((ComboEdit)view.getControl(comboField)).setComboItems(items);
    }

    public static void showEntrySelectForm(AbstractBillPlugIn plugin, String billNumber, CalCostEntryStrategy strategy,
        String actionId) {
        // The strategy decides which entries of the bill's metadata are offered, so the same
        // chooser serves different bills.
        List<IDataEntityProperty> entries = strategy.getEntries(EntityMetadataCache.getDataEntityType(billNumber));
        show(plugin, "im_calcost_entryselect", actionId, "entries", toNodes(entries), "billnumber", billNumber);
    }

    public static void showFilterForm(AbstractBillPlugIn plugin, IDataModel model, String billNumber, String jsonTagField,
        String actionId) {
        // The current filter JSON is passed in so the editor can open on the saved filter rather
        // than an empty one.
        show(plugin, "im_calcost_filter", actionId, "billnumber", billNumber, "filterjson", model.getValue(jsonTagField));
    }

    public static void showColsTreeForm(AbstractBillPlugIn plugin, String billNumber, int row, FieldStrategy strategy,
        Object unused, List<String> selectedKeys, String actionId) {
        // The row is cached before the dialog opens because the close callback gets only the
        // returned data, not the row it was opened for.
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(row));
        List<IDataEntityProperty> fields = strategy.getFields(EntityMetadataCache.getDataEntityType(billNumber));
        // selectedKeys lets the tree show the fields already chosen as checked.
        show(plugin, "im_calcost_colstree", actionId, "fields", toNodes(fields), "selected", selectedKeys);
    }

    public static void showEntryFormulaForm(AbstractBillPlugIn plugin, int row, String billNumber, String formulaJson,
        String actionId) {
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(row));
        show(plugin, "im_calcost_formula", actionId, "billnumber", billNumber, "formulajson", formulaJson);
    }

    /**
     * Unlike the others this dialog gets no close callback, so nothing is written back when it
     * closes.
     */
    public static void showApplyOrgForm(IFormView view, long configId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("im_calcost_applyorg");
        param.setCustomParam("id", configId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    /** Writes the first chosen node: its text to the field, its id to the key field. */
    public static void closeCallSetField(IDataModel model, String returnData, String field, String fieldKey) {
        JSONArray nodes = JSON.parseArray(returnData);
        // A null or empty answer, such as a dialog closed without a choice, leaves both fields as
        // they were.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // Only the first node is used; any further chosen nodes are ignored.
        JSONObject node = nodes.getJSONObject(0);
        model.setValue(field, node.getString("text"));
        model.setValue(fieldKey, node.getString("id"));
    }

    public static void closeCallSetFilter(IDataModel model, IPageCache pageCache, String returnData, String field,
        String jsonTag, String scriptTag) {
        JSONObject result = JSON.parseObject(returnData);
        model.setValue(field, result.getString("text"));
        model.setValue(jsonTag, result.getString("json"));
        model.setValue(scriptTag, result.getString("script"));
    }

    /** As closeCallSetFilter, on the amountcalentry row kept in the page cache. */
    public static void closeCallSetEntryFormula(IDataModel model, IPageCache pageCache, String returnData, String field,
        String jsonTag, String scriptTag) {
        JSONObject result = JSON.parseObject(returnData);
        // The row is the one stored by the last row dialog opened, so the formula lands on that
        // amount row.
        int row = Integer.parseInt(pageCache.get(ROW_INDEX));
        model.setValue(field, result.getString("text"), row);
        model.setValue(jsonTag, result.getString("json"), row);
        model.setValue(scriptTag, result.getString("script"), row);
    }

    /**
     * Both id and text carry the property name, so the chosen node writes the same name to the
     * shown field and the key field.
     */
    private static List<Map<String, String>> toNodes(List<IDataEntityProperty> props) {
        List<Map<String, String>> nodes = new ArrayList<>();
        for (IDataEntityProperty p : props) {
            Map<String, String> node = new HashMap<>();
            node.put("id", p.getName());
            node.put("text", p.getName());
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * params are read as alternating name and value pairs: an odd count makes params[i + 1] run
     * past the end and throw.
     */
    private static void show(AbstractBillPlugIn plugin, String formId, String actionId, Object... params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String)params[i], params[i + 1]);
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The actionId travels with the callback so the plugin can tell which dialog has closed.
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(param);
    }
}
