// Stand-in for the module's thread pool: runs a task at once in the caller's thread, so a console run is repeatable.
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SCMCThread {

    private static final SCMCThread DEFAULT = new SCMCThread();

    public static SCMCThread getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public <T> Future<T> submit(Callable<T> job) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(job.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
