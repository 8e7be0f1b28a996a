/*
 * Runs gather engines for a list of models, one model at a time. For each model, every prototype
 * whose template type equals the model's declare type, ignoring case, is copied into a new engine.
 * That engine gets the context and the model and is sent to the shared thread pool. All of a
 * model's futures are awaited before the next model starts, and their non-empty results are added
 * to one list.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

import org.apache.commons.collections4.CollectionUtils;

public class ExpenseEngineUtils {
    // 任务列表
    private static final List<AbstractDataGatherEngine> ENGINE_TASK_LIST = new ArrayList<>(2);

    static {
        ENGINE_TASK_LIST.add(new YfDataGatherEngine());
        ENGINE_TASK_LIST.add(new GxDataGatherEngine());
    }

    public static List<DynamicObject> execute(RequestContext context, List<EngineModel> engineModels
    ) throws InterruptedException, ExecutionException, TimeoutException {
        List<Future> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        List<DynamicObject> dyoList = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            String declareType = engineModel.getDeclareType();
            for (AbstractDataGatherEngine task : ENGINE_TASK_LIST) {
                if (declareType.equalsIgnoreCase(task.getTemplateType())) {
                    // A new instance is made because setCtx and setEngineModel store per-run
                    // state, and runs for different models may overlap on the pool.
                    AbstractDataGatherEngine engine = newEngine(task);
                    engine.setCtx(context);
                    engine.setEngineModel(engineModel);
                    futures.add(ThreadPoolsService.getInstance().submitFutrue(engine));
                }
            }
            // 将异步执行结果逐个返回
            for (Future future : futures) {
                // 超时预警设置为10分钟
                List<DynamicObject> result = (List<DynamicObject>) future.get(600, TimeUnit.SECONDS);
                if (CollectionUtils.isNotEmpty(result)) {
                    dyoList.addAll(result);
                }
            }
            // Clearing the list keeps the next model from awaiting futures that are already done.
            futures.clear();
        }
        return dyoList;
    }

    /**
     * A YfDataGatherEngine prototype yields a new YfDataGatherEngine; any other prototype yields a
     * GxDataGatherEngine.
     */
    private static AbstractDataGatherEngine newEngine(AbstractDataGatherEngine task) {
        return task instanceof YfDataGatherEngine ? new YfDataGatherEngine() : new GxDataGatherEngine();
    }
}
