// Stand-in for the host platform: the layout metadata of a field editor, with the field it edits.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class FieldAp extends ControlAp {

    private Field field;

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireUpdEvt", fireUpdEvt);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("quickAddNew", quickAddNew);
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.createField());
        }
        return map;
    }
}
