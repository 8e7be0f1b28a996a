/*
 * Form plugin for a multi-sheet declaration report on the TSD001 model with template hnte_fzzhz.
 * It reads the org, the period start and end dates, and the draft number from the form's custom
 * show parameters. It writes these to the data model and the page cache. getUniKey builds its key
 * from the cached orgid and the model's period dates, so getCustomOrg and initPeriod must have run
 * first. setRequestModel merges business parameters into the request and, for draft editing,
 * resends it as an add with refresh.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;

public class HighTechDeclareShowPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(HighTechDeclareShowPlugin.class);

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        return "hnte_fzzhz";
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if(extendParams == null){
            // A missing map is replaced by an empty one so putAll below cannot fail on null.
            extendParams = new HashMap<>(1);
        }
        // Any key present in both maps takes the business-parameter value.
        extendParams.putAll(this.getBizParams());
        requestModel.setExtendParams(extendParams);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operationStatus = (String) customParams.get("OperationStatus");
        //草稿编辑
        if("edit".equalsIgnoreCase(operationStatus)){
            requestModel.setRefresh(true);
            requestModel.setId(null);
            requestModel.setCustomEvent("add");
        }
        return requestModel;
    }

    @Override
    protected String[] getTaxLimits() {
        return new String[]{"year"};
    }

    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        String paramOrg = (String) customParams.get("orgid");
        // If orgid is absent or not numeric, Long.parseLong throws NumberFormatException.
        Long orgId = Long.parseLong(paramOrg);
        this.getModel().setValue("org", orgId);
        // The org is cached as a string because getUniKey reads it back from the page cache.
        this.getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    @Override
    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = this.getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
        // For example, orgid 100 gives "100_<formatted start>_<formatted end>_hnte_fzzhz".
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, this.getTemplateType());
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void init(){
        // The panels flexpanelap4 and dataflex are hidden when the form opens.
        this.getView().setVisible(false, "flexpanelap4", "dataflex");
    }

    @Override
    protected boolean viewDialog(){
        return Boolean.FALSE;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid){

    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams){
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        String draftNumber = (String)customParams.get("draftnumber");

        // Both dates must use the yyyy-MM-dd pattern; the model gets Date values while the cache
        // keeps the raw strings.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");

        this.getModel().setValue("skssqq", startDate);
        this.getPageCache().put("skssqq", skssqq);

        this.getModel().setValue("skssqz", endDate);
        this.getPageCache().put("skssqz", skssqz);

        this.getModel().setValue("billno", draftNumber);
        this.getPageCache().put("billno", draftNumber);
        // The values are set by code, not by the user, so the changed flag is cleared and the form
        // does not start out modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams){
        // The custom parameters are passed through unchanged.
        return customParams;
    }
}
