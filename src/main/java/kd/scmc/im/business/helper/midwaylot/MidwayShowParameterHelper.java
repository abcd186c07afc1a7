/*
 * Opens a base-data or bill list in a new main tab, filtered to the given primary keys; the three
 * public methods differ only in the entity they list.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.util.Collection;
import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 中途启用向导处理结果的联查：按主键打开物料、物料库存信息或形态转换单列表。
 */
public class MidwayShowParameterHelper {

    private MidwayShowParameterHelper() {
    }

    public static void showMaterialList(IFormView view, Collection<?> materialPks) {
        showList(view, "bd_material", materialPks);
    }

    public static void showMaterialInventoryList(IFormView view, Collection<?> matInvPks) {
        showList(view, "bd_materialinventoryinfo", matInvPks);
    }

    /** 形态转换单列表；没有生成单据（null 或空）时列表为空。 */
    public static void showAdjustBillList(IFormView view, Collection<Long> billIds) {
        showList(view, "im_adjustbill", billIds);
    }

    private static void showList(IFormView view, String entity, Collection<?> pks) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null collection becomes an empty set, so the id filter is still applied with no keys
        // and the list is not left unfiltered.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pks == null ? Collections.emptySet() : pks));
        view.showForm(parameter);
    }
}
