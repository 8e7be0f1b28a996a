/*
 * Drives the filter panel of a detail report. The taxorgfilter selector is narrowed to
 * organisations the current user may see. The sbxmfilter and yfxmxxfilter selectors are narrowed
 * to the chosen organisation, so that organisation must be picked first and clearing it clears
 * them. A query is blocked until the filters are complete and consistent; only then are the form's
 * custom parameters copied into the query.
 */
package kd.taxc.rdesd.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class FzzMxDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * The same plugin instance handles the before-selection event of all three basedata controls,
     * and beforeF7Select tells them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit orgs = this.getView().getControl("taxorgfilter");
        orgs.addBeforeF7SelectListener(this);

        BasedataEdit sbxm = this.getView().getControl("sbxmfilter");
        sbxm.addBeforeF7SelectListener(this);

        BasedataEdit yfxm = this.getView().getControl("yfxmxxfilter");
        yfxm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("taxorgfilter".equalsIgnoreCase(name)) {
            // Limits choices to the organisation ids returned for the current user. If the
            // permission lookup does not succeed, this becomes an empty id list.
            List<Long> taxOrgIdsWithPerm = queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            QFilter qFilter = new QFilter("id", "in", taxOrgIdsWithPerm);
            evt.addCustomQFilter(qFilter);
        } else if("sbxmfilter".equalsIgnoreCase(name)) {
            // Needs an organisation to filter by. Without one, selection is cancelled with a tip;
            // otherwise only rows whose org equals the chosen organisation's id are offered.
            DynamicObject taxorgfilter = (DynamicObject) getModel().getValue("taxorgfilter");
            if (taxorgfilter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "FzzMxDetailRptPlugin_0", "taxc-rdesd", new Object[0]));
                evt.setCancel(true);
            } else {
                QFilter qFilter = new QFilter("org", "=", taxorgfilter.get("id"));
                evt.addCustomQFilter(qFilter);
            }
        } else if("yfxmxxfilter".equalsIgnoreCase(name)) {
            // Same rule as for sbxmfilter.
            DynamicObject taxorgfilter = (DynamicObject) getModel().getValue("taxorgfilter");
            if (taxorgfilter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "FzzMxDetailRptPlugin_0", "taxc-rdesd", new Object[0]));
                evt.setCancel(true);
            } else {
                QFilter qFilter = new QFilter("org", "=", taxorgfilter.get("id"));
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Both project selections were filtered by the previous organisation, so they are cleared
        // whenever taxorgfilter changes.
        if ("taxorgfilter".equalsIgnoreCase(name)) {
            getModel().setValue("sbxmfilter", null);
            getModel().setValue("yfxmxxfilter", null);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order and stop at the first failure with a tip: organisation,
        // start and end dates, sbxmfilter, version, then the cost type hierarchy. Returning false
        // stops the query.
        Object taxorgfilter = getModel().getValue("taxorgfilter");
        if (taxorgfilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "FzzMxDetailRptPlugin_0", "taxc-rdesd", new Object[0]));
            return false;
        }

        FilterInfo filterInfo = queryParam.getFilter();
        Date skssqq = filterInfo.getDate("startdate");
        Date skssqz = filterInfo.getDate("enddate");
        if (skssqq == null || skssqz == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择会计期间。", "FzzMxDetailRptPlugin_1", "taxc-rdesd", new Object[0]));
            return false;
        }

        Object sbxmfilter = getModel().getValue("sbxmfilter");
        if (sbxmfilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报项目。", "FzzMxDetailRptPlugin_2", "taxc-rdesd", new Object[0]));
            return false;
        }

        Object versionfilter = getModel().getValue("versionfilter");
        if (versionfilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择版本。", "FzzMxDetailRptPlugin_3", "taxc-rdesd", new Object[0]));
            return false;
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        // An empty cost type or parent cost type counts as 0 and skips the hierarchy check. When
        // both are set, the chosen cost type must have the chosen parent as its direct parent. For
        // example, cost type 101 with parent 100 passes only if rdesd_cost_type row 101 has parent
        // 100.
        long costtypefilter = dataEntity.get("costtypefilter") == null ? 0L : dataEntity.getLong("costtypefilter.id");
        long precosttypefilter = dataEntity.get("precosttypefilter") == null ? 0L : dataEntity.getLong("precosttypefilter.id");
        if (costtypefilter != 0 && precosttypefilter != 0) {
            QFilter qFilter = new QFilter("id", QCP.equals, costtypefilter);
            qFilter.and("parent", QCP.equals, precosttypefilter);
            boolean exists = QueryServiceHelper.exists("rdesd_cost_type", qFilter.toArray());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("上一级费用类型与费用类型不在同一个层级下", "FzzMxDetailRptPlugin_4", "taxc-rdesd", new Object[0]));
                return false;
            }
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        queryParam.getCustomParam().putAll(customParams);//取外层传入的值

        return super.verifyQuery(queryParam);
    }

    /**
     * 权限范围内的税务组织
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        // Success is judged by comparing the result code, ignoring case, with the success code.
        // Any other code gives an empty list rather than an exception.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

}
