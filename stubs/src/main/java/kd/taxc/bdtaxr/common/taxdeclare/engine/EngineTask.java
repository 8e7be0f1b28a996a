// Small working replacement for the tax-base module's engine task run through ThreadPoolsService.submitFutrue.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class EngineTask<M, R> {
    private M engineModel;
    private RequestContext ctx;

    public abstract R execute();

    public M getEngineModel() { return engineModel; }
    public void setEngineModel(M engineModel) { this.engineModel = engineModel; }
    public void setCtx(RequestContext ctx) { this.ctx = ctx; }

    // Waits for every future and joins their list results in order.
    public List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        List<DynamicObject> result = new ArrayList<>();
        if (futures == null) {
            return result;
        }
        for (Future<Object> f : futures) {
            Object v;
            try {
                v = f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    if (o instanceof DynamicObject) {
                        result.add((DynamicObject) o);
                    }
                }
            }
        }
        return result;
    }
}
