package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Work breakdown elements (bd_wbs, of a project bd_project) on bill rows.
 */
public class ImWBSHelper {

    private ImWBSHelper() {
    }

    /** The row's project changed: its WBS element no longer applies. */
    public static void clearWBS(int row, IFormView view, String wbsField) {
        DataChangeHelper.setValue(view.getModel(), wbsField, null, row, false);
    }

    /** A WBS element was chosen: the row's project becomes the element's project. */
    public static void changeWBSWithProject(Object newWbs, int row, IFormView view, String projectField) {
        if (newWbs != null) {
            DataChangeHelper.setValue(view.getModel(), projectField, ((DynamicObject) newWbs).get("project_id"), row, false);
        }
    }

    /** Only the elements of the row's project (none without a project). */
    public static void beforeF7WBS(ListShowParameter sp, int row, IDataModel model, String projectField) {
        DynamicObject project = (DynamicObject) model.getValue(projectField, row);
        sp.getListFilterParameter().getQFilters().add(new QFilter("project", "=", project == null ? 0L : project.getPkValue()));
    }
}
