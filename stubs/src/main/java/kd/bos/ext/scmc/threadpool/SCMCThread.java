// Stand-in for the module's thread pool: runs a task at once in the caller's thread, so a console run is repeatable.
package kd.bos.ext.scmc.threadpool;

public class SCMCThread {

    private static final SCMCThread DEFAULT = new SCMCThread();

    public static SCMCThread getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
