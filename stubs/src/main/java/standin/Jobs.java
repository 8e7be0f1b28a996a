// The stand-in host's job runner: creates the task class named in the job and runs it on this thread.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

public final class Jobs {

    /** One run of a job: the progress it fed back, its error, its task info. */
    public static final class Run {
        private final List<Integer> progress = new ArrayList<>();
        private Throwable error;
        private TaskInfo taskInfo;
        private Object returnData;

        public List<Integer> getProgress() { return progress; }
        public Throwable getError() { return error; }
        public Object getReturnData() { return returnData; }
    }

    private static final List<Run> RUNS = Collections.synchronizedList(new ArrayList<>());
    private static final ThreadLocal<Run> CURRENT = new ThreadLocal<>();

    private Jobs() {
    }

    public static Run last() { return RUNS.isEmpty() ? null : RUNS.get(RUNS.size() - 1); }
    public static void clear() { RUNS.clear(); }

    /** Called by AbstractTask's feedback methods. */
    public static void feedback(Integer percent, String desc, Map<String, Object> customData) {
        Run run = CURRENT.get();
        if (run == null) {
            return;
        }
        if (percent != null) {
            run.progress.add(percent);
            run.taskInfo.setProgress(percent);
        }
        if (desc != null) {
            run.taskInfo.setDesc(desc);
        }
        if (customData != null) {
            run.taskInfo.setData(JSON.toJSONString(customData));
        }
    }

    @SuppressWarnings("unchecked")
    public static Run run(JobInfo job) {
        Run run = new Run();
        TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString());
        info.setJobId(job.getId());
        info.setStatus("RUNNING");
        run.taskInfo = info;
        RUNS.add(run);
        AbstractTask task = Host.create(AbstractTask.class, job.getTaskClassname(), "task");
        Run outer = CURRENT.get();
        CURRENT.set(run);
        try {
            Map<String, Object> params = job.getParams() == null ? new HashMap<>()
                    : (Map<String, Object>) JSON.parseObject(JSON.toJSONString(job.getParams()));
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
        } catch (Throwable e) {
            run.error = e;
            info.setStatus("FAILED");
            info.setFailureReason(String.valueOf(e.getMessage()));
        } finally {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
        return run;
    }

    /** Runs the job, then closes its progress form: the opener's closedCallBack gets {"taskinfo": task info JSON}. */
    public static Run run(JobFormInfo formInfo, IFormView parentView) {
        Run run = run(formInfo.getJobInfo());
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(run.taskInfo));
        run.returnData = returnData;
        CloseCallBack cb = formInfo.getCloseCallBack();
        if (cb != null && parentView instanceof View) {
            ((View) parentView).closedCallBack(cb, returnData);
        } else if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parentView != null ? parentView : formInfo, cb.getActionId(), returnData));
        }
        return run;
    }
}
