// Stand-in for the host platform: the task scheduler. The stand-in runs each task at once on the caller's thread and
// keeps every run's progress and custom data under its task id.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.stub.Console;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    private final Map<String, TaskInfo> tasks = new HashMap<>();
    private final ObjectFactory objectFactory = () -> new TaskDao() {
        @Override
        public void updateProgress(String taskId, int progress, String desc, Map<String, Object> data) {
            TaskInfo info = queryTask(taskId);
            info.setProgress(progress);
            info.setData(data);
            Console.note("task progress " + progress + ": " + desc);
        }

        @Override
        public TaskInfo queryTask(String taskId) {
            synchronized (tasks) {
                return tasks.computeIfAbsent(taskId, k -> new TaskInfo());
            }
        }
    };

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Runs the task class with these parameters; returns the run's task id. */
    public String execute(String taskClassName, Map<String, Object> params) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create task " + taskClassName + ": " + e);
        }
        String taskId = UUID.randomUUID().toString();
        task.setTaskId(taskId);
        objectFactory.getTaskDao().queryTask(taskId);
        task.execute(RequestContext.get(), params);
        return taskId;
    }

    /** Gives the scheduler's stores. */
    public interface ObjectFactory {
        TaskDao getTaskDao();
    }

    /** The stored state of task runs. */
    public interface TaskDao {
        void updateProgress(String taskId, int progress, String desc, Map<String, Object> data);

        TaskInfo queryTask(String taskId);
    }

    /** One run's progress and custom data. */
    public static class TaskInfo {
        private int progress;
        private Map<String, Object> data = new HashMap<>();

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }
    }
}
