package kd.scmc.im.midway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.stub.Store;
import kd.bos.stub.View;

/** The wizard's guards that no console run reaches: a bill check that did not complete, and a result that does not parse. */
class MidwayOpenAuxptyGuardTest {

    private View wizard;

    @BeforeEach
    void open() {
        Store.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("im_midwayopenauxpty");
        parameter.setCustomParam("midwayOpenAuxptyMode", "unopenauxpty");
        wizard = View.open(parameter, null);
    }

    /** MW-13: without a completed bill check the wizard does not leave tab_billcheck. */
    @Test
    void nextStepWaitsForTheBillCheck() {
        wizard.click("tab_billcheck");
        wizard.getPageCache().remove("pc_billcheck" + wizard.getPageId());
        wizard.takeOutput();
        wizard.click("nextstep");
        assertTrue(String.join("\n", wizard.takeOutput()).contains("请先进行单据检查。"));
        assertTrue(wizard.states().contains("tabap: current=tab_billcheck"));
    }

    /** MW-24: a finished run whose result does not parse ends with a business error. */
    @Test
    void unreadableResultIsAnError() {
        wizard.getPageCache().put("midwayopenauxpty_progress", "100");
        wizard.getPageCache().put("midwayopenauxpty_result", "{bad");
        ProgressBar bar = wizard.getControl("progressbarap");
        bar.start();
        assertEquals("序列化处理辅助属性结果失败。", assertThrows(KDBizException.class, bar::poll).getMessage());
    }
}
