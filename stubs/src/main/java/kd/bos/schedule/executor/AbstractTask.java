// Stand-in for the host platform's scheduled task base.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import standin.Jobs;

public abstract class AbstractTask {

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent) {
        Jobs.feedback(percent, null, null);
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        Jobs.feedback(percent, desc, customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Jobs.feedback(null, null, customData);
    }
}
