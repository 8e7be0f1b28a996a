/*
 * Background task that runs a gather step for a tax org and period. It reports progress and
 * finally sends the front end a map with a success flag. The org, both period dates and a purpose
 * flag are read from params, and the flag chooses the declare type passed to
 * ApportionGatherHandle.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class GjBackendTask extends AbstractTask {
    private int progress = 0;


    public int getProgress() {
        return progress;
    }

    /**
     * Progress only moves forward and is held within 0 to 100; from 50, a value of 30 leaves it at
     * 50 and 150 makes it 100.
     */
    public void setProgress(int progress) {
        if (this.progress < progress) {
            this.progress = progress;
        }
        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }

    /**
     * Returns the value after the forward-only and clamping rules, so it may differ from the value
     * passed in.
     */
    private int getAndSetProgress(int progress) {
        this.setProgress(progress);
        return this.getProgress();
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。","GjBackendTask_0","taxc-rdesd",new Object[0]), null);
        String taxorg = String.valueOf(params.get("taxorg"));
        String skssqq = (String) params.get("skssqq");
        String skssqz = (String) params.get("skssqz");
        String getSbXmPurpose = (String) params.get("sbXmPurpose");

        this.feedbackProgress(this.getAndSetProgress(1));
        Map<String, Object> result = new HashMap<>();
        try {
            // A purpose of "jjkc", ignoring case, selects HZB001; any other value, null included,
            // selects hnte_fzzhz.
            if("jjkc".equalsIgnoreCase(getSbXmPurpose)){
                ApportionGatherHandle.calFzzStepTwoData(taxorg, skssqq, skssqz, "HZB001");
            }else{
                ApportionGatherHandle.calFzzStepTwoData(taxorg, skssqq, skssqz, "hnte_fzzhz");
            }
            this.feedbackProgress(this.getAndSetProgress(99));
            result.put("success", "true");
            this.feedbackProgress(this.getAndSetProgress(100));
        } catch (KDException e) {
            result.put("success", "false");
            result.put("errorMsg", e.getMessage());
        }
        //给前端反馈执行结果
        this.feedbackCustomdata(result);
    }
}
