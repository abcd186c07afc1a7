// Stand-in for the host platform: the grid of an entry: its selected rows and bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.View;

public class EntryGrid extends AbstractGrid {

    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        addOnce(bindListeners, listener);
    }

    /** Recomputes the grid's totals row (remembered as the grid's state). */
    public void summary() {
        ((kd.bos.stub.View) getView()).setState(getKey(), "summary", "recomputed");
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addOnce(linkListeners, listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        addOnce(packageListeners, listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** Stand-in only: the cell that has the focus. */
    public void focus(String field) {
        entryState.focusField = field;
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle c : styles) {
            ((View) getView()).setState(getKey() + "[" + c.getRow() + "]." + c.getFieldKey(), "foreColor", c.getForeColor());
        }
    }

    /** Stand-in only: the user clicks a hyperlink cell; a cell packed without its link does nothing. */
    public void clickLink(String field, int row) {
        PackageDataEvent pack = new PackageDataEvent(getView().getControl(field), getView().getModel().getEntryRowEntity(getKey(), row));
        for (PackageDataListener l : packageListeners) {
            l.packageData(pack);
        }
        if (pack.getNoLinkKey().contains(field)) {
            ((View) getView()).print(field + "[" + row + "] has no link");
            return;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        for (HyperLinkClickListener l : linkListeners) {
            l.hyperLinkClick(e);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addOnce(rowClickListeners, listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindListeners;
    }

    /** The editors of the entry's fields, in the entry's order. */
    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        List<kd.bos.form.field.FieldEdit> edits = new ArrayList<>();
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) getView().getModel().getProperty(getKey());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : entry.getItemType().getProperties()) {
            if (!(p instanceof kd.bos.entity.property.EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                edits.add(getView().getControl(p.getName()));
            }
        }
        return edits;
    }

    public void bindData(kd.bos.form.BindingContext context) {
        bindData();
    }

    /** Stand-in only: the grid binds every row of its entry. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < getView().getModel().getEntryRowCount(getKey()); i++) {
            rows.add(new RowDataEntity(i, getView().getModel().getEntryRowEntity(getKey(), i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : bindListeners) {
            l.entryGridBindData(e);
        }
        if (e.isReloadRows()) {
            ((View) getView()).print("grid " + getKey() + " rows reloaded");
        }
    }
}
