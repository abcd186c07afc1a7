// Stand-in for the host platform: a progress bar asks for the percent and text to show.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
