/*
 * Before a report query runs, copies every custom parameter the form was opened with into the
 * query's custom parameters, then lets the base class finish validation.
 */
package kd.taxc.rdesd.report;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FzzHzDetailRptPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        queryParam.getCustomParam().putAll(customParams);//取外层传入的值

        return super.verifyQuery(queryParam);
    }
}
