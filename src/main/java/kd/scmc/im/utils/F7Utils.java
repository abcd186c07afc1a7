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

    /** Adds the filter to those the F7 list opens with. */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter q) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(q);
    }
}
