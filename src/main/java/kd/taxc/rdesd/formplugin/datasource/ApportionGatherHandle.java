/*
 * Runs one gather step for an org and period. It builds a single EngineModel from the arguments,
 * runs it through ExpenseEngineUtils with the current request context, and turns any failure into
 * a KDException.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class ApportionGatherHandle {
    private final static Log logger = LogFactory.getLog(ApportionGatherHandle.class);

    public static void calFzzStepTwoData(String orgId, String startdate, String enddate, String type) {
        // The type argument becomes the model's declare type, which picks the engines to run.
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate, type, null);
        List<EngineModel> engineModels = new ArrayList<>();
        engineModels.add(engineModel);
        try {
            ExpenseEngineUtils.execute(RequestContext.getOrCreate(), engineModels);
        } catch (Exception t) {
            // Every failure is logged; a timeout is reported with its own message and other
            // errors with theirs, so the caller sees the failure.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(t);
            logger.error("计算出现异常:" + exceptionStackTraceMessage);
            // A TimeoutException comes from the 600-second wait on an engine result, and its
            // message tells the user to narrow the gathering and apportionment rules.
            if (t instanceof TimeoutException) {
                throw  new KDException(ResManager.loadKDString("计算超时，请细化归集、分摊规则后再重试。", "ApportionGatherHandle_0", "taxc-rdesd", new Object[0]));
            }
            // Any other exception, including an ExecutionException that wraps an engine's failure,
            // is rethrown with only its message; the full stack trace is kept only in the log.
            throw new KDException(t.getMessage());
        }
    }
}
