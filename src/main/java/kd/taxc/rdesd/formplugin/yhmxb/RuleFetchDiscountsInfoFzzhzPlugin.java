/*
 * Fills a dialog's entryentity grid with at most one row of totals from rdesd_fzz_hz_info. The org
 * and period come from the dialog's custom params. Only datatype "1", which is also the default
 * when the param is missing, loads any data.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RuleFetchDiscountsInfoFzzhzPlugin extends AbstractFormPlugin {


    /**
     * 根据组织和所属期查询辅助账汇总信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // A missing datatype counts as "1", so callers that send nothing still get data.
        String datatype =  customParams.get("datatype") == null? "1" : (String) customParams.get("datatype");
        // skssqq and skssqz must be strings in yyyy-MM-dd form.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("org");
        // The grid is cleared before the datatype check, so any other datatype, or no match,
        // leaves it empty.
        getModel().deleteEntryData("entryentity");
        if ("1".equals(datatype)){
            // 查询条件：组织、所属期开始、结束时间
            QFilter orgQfilter = new QFilter("org", "=", Long.valueOf(orgId));
            QFilter skssqqQfilter = new QFilter("skssqq", "=", startDate);
            QFilter skssqzQfilter = new QFilter("skssqz", "=", endDate);
            // Both period dates must match exactly, and only the two totals are read.
            DynamicObject rdesd = QueryServiceHelper.queryOne("rdesd_fzz_hz_info", "fyhjjkcxj,zbhjjkcxj", new QFilter[]{orgQfilter, skssqqQfilter, skssqzQfilter});
            // If no summary exists for that org and period, no row is added.
            if (rdesd != null) {
                int row = getModel().createNewEntryRow("entryentity");
                getModel().setValue("org", Long.valueOf(orgId), row);
                getModel().setValue("skssqq", startDate, row);
                getModel().setValue("skssqz", skssqz, row);
                getModel().setValue("fyhjjkcxj", rdesd.getBigDecimal("fyhjjkcxj"), row);
                getModel().setValue("zbhjjkcxj", rdesd.getBigDecimal("zbhjjkcxj"), row);
            }
        }
    }

}
