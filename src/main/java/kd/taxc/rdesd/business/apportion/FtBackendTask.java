/*
 * Runs cost apportionment as a scheduled background task and reports progress to the scheduler.
 * The taxorg, skssqq, skssqz and sbXmPurpose parameters select the org, the period and the
 * variant. "jjkc" picks YfCostApportionBusiness; any other value, including a missing one, picks
 * GxCostApportionBusiness. Progress moves through 0, 1, 99 and 100 around one
 * generateCostApportion call, and custom data with success "true" is sent at the end.
 */
package kd.taxc.rdesd.business.apportion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 后台任务：生成费用分摊汇总
 *
 */
public class FtBackendTask extends AbstractTask {

    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    /**
     * Progress only moves forward and stays between 0 and 100. setProgress(50) after 60 leaves 60,
     * and setProgress(120) stores 100.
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
     * Returns the stored value, which is the clamped, non-decreasing number that gets reported.
     */
    private int getAndSetProgress(final int progress) {
        setProgress(progress);
        return getProgress();
    }

    @Override
    public void execute(final RequestContext rc, final Map<String, Object> params) throws KDException {

        // 已经进入到任务的执行环节，开始执行任务。
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "FtBackendTask_0", "taxc-rdesd", new Object[0]),
            null);
        // taxorg must be a numeric string; a missing value becomes "null", which Long.parseLong
        // rejects.
        final String taxOrg = String.valueOf(params.get("taxorg"));
        Date skssqq = DateUtils.stringToDate2((String)params.get("skssqq"));
        Date skssqz = DateUtils.stringToDate2((String)params.get("skssqz"));
        String getSbXmPurpose = (String)params.get("sbXmPurpose");
        AbstractCostApportionBusiness apportionBusiness;
        if ("jjkc".equalsIgnoreCase(getSbXmPurpose)) {
            apportionBusiness = new YfCostApportionBusiness();
        } else {
            apportionBusiness = new GxCostApportionBusiness();
        }

        // 执行分摊
        feedbackProgress(getAndSetProgress(1));

        apportionBusiness.generateCostApportion(Long.parseLong(taxOrg), skssqq, skssqz);

        feedbackProgress(getAndSetProgress(99));

        // 执行分摊结束，反馈结果
        HashMap<String, Object> result = new HashMap<>(1);
        result.put("success", "true");
        feedbackProgress(getAndSetProgress(100));
        feedbackCustomdata(result);
    }
}
