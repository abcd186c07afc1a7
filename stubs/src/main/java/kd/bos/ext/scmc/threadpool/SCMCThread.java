// Stand-in for the supply-chain module's shared worker pool: the stand-in runs each job at once on the caller's thread.
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SCMCThread {

    private static final SCMCThread DEFAULT = new SCMCThread();

    public static SCMCThread getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable job) {
        job.run();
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
