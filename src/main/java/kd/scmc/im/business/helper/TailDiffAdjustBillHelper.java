package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * The newer adjustment builder: the header values of the custom parameter "head" (field to value), then the rows as
 * the measure deviation builder makes them.
 */
public class TailDiffAdjustBillHelper extends MeasureDeviationAdjustHelper {

    public TailDiffAdjustBillHelper(IFormView view, Map<String, Object> customParams) {
        super(view, customParams);
    }

    @Override
    public void dealMeasureDeviAdjust() {
        Object head = getCustomParams().get("head");
        if (head instanceof Map) {
            ((Map<?, ?>) head).forEach((field, value) -> getView().getModel().setValue(field.toString(), value));
        }
        super.dealMeasureDeviAdjust();
    }
}
