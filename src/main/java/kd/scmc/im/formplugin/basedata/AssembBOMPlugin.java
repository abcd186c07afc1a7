/*
 * On the bill form, keeps the bill's own header material out of the list offered when picking an
 * entry material.
 */
package kd.scmc.im.formplugin.basedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Assembly BOM plugin.
 */
public class AssembBOMPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AssembBOMPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit entryMaterialEdit = (BasedataEdit) getView().getControl("entrymaterial");
        if (entryMaterialEdit != null) {
            entryMaterialEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The picker's show parameter is treated as a list parameter so that extra filters can be
        // added to it.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The trace span is closed by try-with-resources even if filter building throws.
        try (TraceSpan span = Tracer.create("AssembBOMPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (key) {
                case "entrymaterial":
                    DynamicObject material = (DynamicObject) getModel().getValue("material");
                    if (material != null) {
                        // Leaves the header material, compared by primary key, out of the picker;
                        // with no header material the list stays unfiltered.
                        QFilter materialFilter = new QFilter("id", "!=", (Long) material.getPkValue());
                        showParameter.getListFilterParameter().getQFilters().add(materialFilter);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
