package kd.scmc.im.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7 list helpers.
 */
public class F7Utils {

    private F7Utils() {
    }

    /** Adds the filter to those of the F7 list (the ones set before stay). */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }
}
