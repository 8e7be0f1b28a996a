/*
 * Before the report runs, copies the form's custom show parameters into the query's custom params,
 * where FzzMxRptQueryPlugin reads them, and fills four model fields from them.
 */
package kd.taxc.rdesd.report;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * @Description:
 * 辅助账明细报表插件
 */
public class FzzMxRptPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        queryParam.getCustomParam().putAll(customParams);
        // sbxm goes through String.valueOf before Long.parseLong, so a missing value becomes
        // "null", which throws NumberFormatException.
        this.getModel().setValue("xmmc", Long.parseLong(String.valueOf(customParams.get("sbxm"))));
        this.getModel().setValue("xmbh", Long.parseLong(String.valueOf(customParams.get("sbxm"))));
        this.getModel().setValue("wcqk", String.valueOf(customParams.get("wcqk")));
        this.getModel().setValue("zclx", String.valueOf(customParams.get("zclx")));
        return super.verifyQuery(queryParam);
    }
}
