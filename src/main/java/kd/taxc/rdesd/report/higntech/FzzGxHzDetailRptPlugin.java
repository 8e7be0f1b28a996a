/*
 * Before each report query runs, copies the form's custom show parameters into the query's custom
 * parameters, so the list-data plugin can read them.
 */
package kd.taxc.rdesd.report.higntech;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FzzGxHzDetailRptPlugin extends AbstractReportFormPlugin {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
       queryParam.getCustomParam().putAll(customParams);

        return super.verifyQuery(queryParam);
    }
}
