package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Projects and their WBS elements (bd_wbs.project) on entry rows.
 */
public class ImWBSHelper {

    private ImWBSHelper() {
    }

    public static void clearWBS(int row, IFormView view, String wbsField) {
        view.getModel().setValue(wbsField, null, row);
    }

    /** A chosen WBS sets the row's project to its own. */
    public static void changeWBSWithProject(Object newWbs, int row, IFormView view, String projectField) {
        if (newWbs instanceof DynamicObject) {
            DynamicObject project = ((DynamicObject) newWbs).getDynamicObject("project");
            DataChangeHelper.setValue(view.getModel(), projectField, project == null ? null : project.getPkValue(), row, false);
        }
    }

    /** The WBS picker lists the elements of the row's project. */
    public static void beforeF7WBS(ListShowParameter sp, int row, IDataModel model, String projectField) {
        DynamicObject project = (DynamicObject) model.getValue(projectField, row);
        if (project != null) {
            sp.getListFilterParameter().getQFilters().add(new QFilter("project", "=", project.getPkValue()));
        }
    }
}
