package kd.scmc.im.midway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.stub.Store;
import kd.bos.stub.View;

/**
 * The guards of both mid-way wizards (aux properties, lot and shelf life) that no console run reaches: a bill check that
 * did not complete, and a result that does not parse.
 */
class MidwayWizardGuardTest {

    private static View open(String formId, String modeParam, String mode) {
        Store.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(modeParam, mode);
        return View.open(parameter, null);
    }

    /** MW-13, MW-42: without a completed bill check the wizard does not leave tab_billcheck. */
    @ParameterizedTest
    @CsvSource({"im_midwayopenauxpty,midwayOpenAuxptyMode,unopenauxpty", "im_midwayopenlot,midwayOpenLotMode,unopenlot"})
    void nextStepWaitsForTheBillCheck(String formId, String modeParam, String mode) {
        View wizard = open(formId, modeParam, mode);
        wizard.click("tab_billcheck");
        wizard.getPageCache().remove("pc_billcheck" + wizard.getPageId());
        wizard.takeOutput();
        wizard.click("nextstep");
        assertTrue(String.join("\n", wizard.takeOutput()).contains("请先进行单据检查。"));
        assertTrue(wizard.states().contains("tabap: current=tab_billcheck"));
    }

    /** MW-24, MW-53: a finished run whose result does not parse ends with a business error. */
    @ParameterizedTest
    @CsvSource({"im_midwayopenauxpty,midwayOpenAuxptyMode,unopenauxpty,midwayopenauxpty_progress,midwayopenauxpty_result,序列化处理辅助属性结果失败。",
        "im_midwayopenlot,midwayOpenLotMode,unopenlot,progress_midwayopenlot,progress_result_midwayopenlot,序列化处理批号/保质期结果失败"})
    void unreadableResultIsAnError(String formId, String modeParam, String mode, String progressKey, String resultKey, String message) {
        View wizard = open(formId, modeParam, mode);
        wizard.getPageCache().put(progressKey, "100");
        wizard.getPageCache().put(resultKey, "{bad");
        ProgressBar bar = wizard.getControl("progressbarap");
        bar.start();
        assertEquals(message, assertThrows(KDBizException.class, bar::poll).getMessage());
    }
}
