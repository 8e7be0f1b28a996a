/*
 * Before a query, copies the form's custom parameters into the query parameters, where the list
 * plugin reads them. Fills xmmc and xmbh with the parsed sbxmId and wcqk with its text; a missing
 * sbxmId makes parseLong throw.
 */
package kd.taxc.rdesd.report.higntech;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 明细累计计算报表插件
 */
public class FzzGxMxRptPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        queryParam.getCustomParam().putAll(customParams);
        this.getModel().setValue("xmmc", Long.parseLong(String.valueOf(customParams.get("sbxmId"))));
        this.getModel().setValue("xmbh", Long.parseLong(String.valueOf(customParams.get("sbxmId"))));
        this.getModel().setValue("wcqk", String.valueOf(customParams.get("wcqk")));
        return super.verifyQuery(queryParam);
    }
}
