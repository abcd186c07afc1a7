package kd.scmc.im.business.balanceinv.pojo;

/**
 * The result of one step of a balance-inventory run: the outcome (Boolean or a text) and its detail.
 */
public class StepResult {

    private Object stepResult;

    private String detailMsg;

    public Object getStepResult() {
        return stepResult;
    }

    public void setStepResult(Object stepResult) {
        this.stepResult = stepResult;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public void setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
    }
}
