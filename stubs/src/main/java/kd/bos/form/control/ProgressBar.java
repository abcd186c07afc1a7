// Stand-in for the host platform: a progress bar. While started, the console polls it once after each command:
// its listeners' onProgress sets the percent and text, until one of them stops it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.stub.View;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        addOnce(listeners, listener);
    }

    public void start() {
        running = true;
    }

    public void run(boolean run) {
        running = run;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent, String text) {
        ((View) getView()).setState(getKey(), "percent", percent + " " + text);
    }

    /** Stand-in only: one poll of the running bar. */
    public void poll() {
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            if (!running) {
                return;
            }
            ProgressEvent e = new ProgressEvent(this);
            l.onProgress(e);
            setPercent(e.getProgress(), e.getText());
        }
    }
}
