// Stand-in for the host platform's report query plug-in base.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
