package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * The adjustment rows of a measure deviation: each map of the custom parameter "entries" (field to value, base data
 * by id) becomes a billentry row.
 */
public class MeasureDeviationAdjustHelper implements TailDiffAdjust {

    private final IFormView view;
    private final Map<String, Object> customParams;

    public MeasureDeviationAdjustHelper(IFormView view, Map<String, Object> customParams) {
        this.view = view;
        this.customParams = customParams;
    }

    protected IFormView getView() {
        return view;
    }

    protected Map<String, Object> getCustomParams() {
        return customParams;
    }

    @Override
    public void dealMeasureDeviAdjust() {
        IDataModel model = view.getModel();
        Object entries = customParams.get("entries");
        if (!(entries instanceof List)) {
            return;
        }
        model.deleteEntryData("billentry");
        for (Object entry : (List<?>) entries) {
            int row = model.createNewEntryRow("billentry");
            for (Map.Entry<?, ?> field : ((Map<?, ?>) entry).entrySet()) {
                model.setValue(field.getKey().toString(), field.getValue(), row);
            }
        }
    }
}
