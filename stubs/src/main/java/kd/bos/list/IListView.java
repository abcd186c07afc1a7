// Stand-in for the host platform: the view of a list page.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    List<Long> getSelectedMainOrgIds();

    ListSelectedRowCollection getSelectedRows();
}
