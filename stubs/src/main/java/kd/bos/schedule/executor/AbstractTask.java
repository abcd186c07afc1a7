// Stand-in for the host platform: a background task that the scheduler (here ExecutorService, started by the console's task command or a form) runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** The id the scheduler gave this run. */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Stand-in only: the scheduler names the run. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Tells whoever watches the task how far it is (percent). */
    public void feedbackProgress(int progress) {
        ExecutorService.TaskDao dao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        dao.updateProgress(taskId, progress, "", dao.queryTask(taskId).getData());
    }

    /** Hands custom data (results) of this run to whoever watches the task. */
    public void feedbackCustomdata(Map<String, Object> data) {
        ExecutorService.getInstance().getObjectFactory().getTaskDao().queryTask(taskId).setData(data);
    }
}
