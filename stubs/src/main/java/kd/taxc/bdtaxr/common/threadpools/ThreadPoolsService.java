// Small working replacement for the tax-base module's thread pools: every task runs to its end on the caller's thread.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public void submit(Task task) {
        List<List<DynamicObject>> partitions = task.getValue();
        if (partitions != null) {
            for (List<DynamicObject> partition : partitions) {
                task.executor(partition);
            }
        }
    }

    // One finished future per partition; a partition that throws gives a future that fails on get().
    public List<Future<Object>> submitReturnFuture(Task task) {
        List<Future<Object>> futures = new ArrayList<>();
        List<List<DynamicObject>> partitions = task.getValue();
        if (partitions != null) {
            for (List<DynamicObject> partition : partitions) {
                CompletableFuture<Object> f = new CompletableFuture<>();
                try {
                    f.complete(task.executor(partition));
                } catch (RuntimeException e) {
                    f.completeExceptionally(e);
                }
                futures.add(f);
            }
        }
        return futures;
    }

    public Future submitFutrue(EngineTask task) {
        CompletableFuture<Object> f = new CompletableFuture<>();
        try {
            f.complete(task.execute());
        } catch (RuntimeException e) {
            f.completeExceptionally(e);
        }
        return f;
    }
}
