// Stand-in for the host platform: a range field edit whose start and end lie in two fields.
package kd.bos.form.field;

public class TimeRangeEdit extends FieldEdit {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
