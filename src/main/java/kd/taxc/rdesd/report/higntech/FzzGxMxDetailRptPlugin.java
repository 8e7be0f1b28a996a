/*
 * Runs the filter form of a detail report. It limits the tax-org lookup to orgs the current user
 * has permission for, and limits the declaration-project and R&D-project lookups to the chosen
 * org, refusing them until an org is picked. Changing the org clears both project filters so they
 * cannot point at another org's projects. Before a query runs, verifyQuery requires an org, both
 * period dates and a declaration project, then copies the form's custom show parameters into the
 * query's custom parameters.
 */
package kd.taxc.rdesd.report.higntech;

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
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class FzzGxMxDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the lookup listener on all three filter controls, so
        // beforeF7Select receives their events.
        BasedataEdit orgs = (BasedataEdit) getView().getControl("taxorgfilter");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit sbxm = (BasedataEdit) getView().getControl("sbxmfilter");
        sbxm.addBeforeF7SelectListener(this);
        BasedataEdit yfxm = (BasedataEdit) getView().getControl("yfxmxxfilter");
        yfxm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("taxorgfilter".equalsIgnoreCase(name)) {
            // Restricts the org lookup to the IDs that queryTaxOrgWithPerm returns for the current
            // user; when that list is empty, the "in" filter has no IDs to match.
            List<Long> taxOrgIdsWithPerm = queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            QFilter qFilter = new QFilter("id", "in", taxOrgIdsWithPerm);
            evt.addCustomQFilter(qFilter);
        } else if ("sbxmfilter".equalsIgnoreCase(name)) {
            // The declaration-project lookup is cancelled with a tip until a tax org is chosen,
            // and is then filtered on that org's id.
            DynamicObject taxorgfilter = (DynamicObject) this.getModel().getValue("taxorgfilter");
            if (taxorgfilter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "FzzGxMxDetailRptPlugin_0", "taxc-rdesd", new Object[0]));
                evt.setCancel(true);
            } else {
                QFilter qFilter = new QFilter("org", "=", taxorgfilter.get("id"));
                evt.addCustomQFilter(qFilter);
            }
        } else if ("yfxmxxfilter".equalsIgnoreCase(name)) {
            // This is the same rule as for sbxmfilter, applied to the R&D-project lookup.
            DynamicObject taxorgfilter = (DynamicObject) this.getModel().getValue("taxorgfilter");
            if (taxorgfilter == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "FzzGxMxDetailRptPlugin_0", "taxc-rdesd", new Object[0]));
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
        // Project values belong to one org, so switching the org resets both project filters.
        if ("taxorgfilter".equalsIgnoreCase(name)) {
            this.getModel().setValue("sbxmfilter", null);
            this.getModel().setValue("yfxmxxfilter", null);
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The checks run in a fixed order, and the first one that fails shows its tip and blocks
        // the query: org, then both period dates, then the declaration project. The R&D project is
        // not required.
        Object taxorgfilter = this.getModel().getValue("taxorgfilter");
        if (taxorgfilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "FzzGxMxDetailRptPlugin_0", "taxc-rdesd", new Object[0]));
            return false;
        }
        FilterInfo filterInfo = queryParam.getFilter();
        // The period is read from the query's FilterInfo under startdate and enddate, while the
        // org and project are read from the model.
        Date skssqq = filterInfo.getDate("startdate");
        Date skssqz = filterInfo.getDate("enddate");
        if (skssqq == null || skssqz == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择会计期间", "FzzGxMxDetailRptPlugin_1", "taxc-rdesd", new Object[0]));
            return false;
        }
        Object sbxmfilter = this.getModel().getValue("sbxmfilter");
        if (sbxmfilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报项目", "FzzGxMxDetailRptPlugin_2", "taxc-rdesd", new Object[0]));
            return false;
        }
        // Copying only happens after every check passes, so a blocked query never receives the
        // custom parameters.
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        queryParam.getCustomParam().putAll(customParams);
        return super.verifyQuery(queryParam);
    }

    /**
     * 获取存在权限的税务组织ID
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        // The view code "40" and the flag are passed through as they are; the org ID list is used
        // only when the returned code equals the success code.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        // Any other result code yields an empty list rather than an exception.
        return new ArrayList<>();
    }
}
