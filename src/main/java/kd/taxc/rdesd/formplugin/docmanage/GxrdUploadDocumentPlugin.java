/*
 * Backs the upload dialog for rdesd_gxrd_docmanage records: pressing btnok runs the inherited
 * handleDocUpload with argument 1, and the hooks here supply the entity-specific parts. checkNull
 * reports the first missing required field, checking the tax org and then the year. saveDocManage
 * builds and saves a new record with a rule-generated billno, and updateDocManage rewrites the
 * tag, url and modifier on an existing record. The tax org field is defaulted, and its F7 picker
 * is limited, using the same permission query, queryTaxcMainOrgIdByIsTaxpayerWithPerm.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

public class GxrdUploadDocumentPlugin extends AbstractUploadDocumentPlugin {


    @Override
    public boolean checkNull() {
        // Returns true when input is incomplete and shows one tip at a time; the org is checked
        // before the year, so a form missing both only mentions the org.
        if (getModel().getDataEntity().get("basedatafield") == null) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写“税务组织”。", "GxrdUploadDocumentPlugin_2", "", new Object[0]));
            return true;
        }
        if (getModel().getValue("year") == null) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写“年度”。", "GxrdUploadDocumentPlugin_3", "", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // This form passes 1; the Yfjj upload form passes 2 to the same inherited method.
            handleDocUpload(1);
        }
    }

    @Override
    public void updateDocManage(DynamicObject bill, String filePath) {
        // Only the tag, url and modification stamp change; the existing record's org, year,
        // docname and billno stay as they were.
        bill.set("documenttag", getModel().getValue("documenttag"));
        bill.set("url",filePath);
        bill.set("modifier", RequestContext.get().getCurrUserId());
        bill.set("modifytime", new Date());
        SaveServiceHelper.update(bill);
    }

    @Override
    public void saveDocManage(Map<String, Object> data,String filePath) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("rdesd_gxrd_docmanage");
        bill.set("orgfield",getModel().getValue("basedatafield"));
        bill.set("year",getModel().getValue("year"));
        bill.set("documenttag",getModel().getValue("documenttag"));
        // docname comes from the "name" entry of the data map; a missing entry throws
        // NullPointerException at toString.
        bill.set("docname", data.get("name").toString());
        bill.set("url",filePath);
        // New records start with billstatus "A", and creator and modifier are both the current
        // user.
        bill.set("billstatus","A");
        bill.set("creator",RequestContext.get().getCurrUserId());
        bill.set("modifier", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        bill.set("modifytime", new Date());

        // All fields are filled before the number is requested, since the bill itself is passed to
        // both code-rule calls; the result becomes billno just before the save.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(bill.getDataEntityType().getName(), bill, null);
        String slnumber = CodeRuleServiceHelper.getNumber(codeRule, bill);
        bill.set("billno",slnumber);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Override
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent evt) {
        // Matches on id because basedatafield here references org records directly; the Yfjj
        // upload form filters on an org field instead.
        QFilter filter=new QFilter("id", "in", RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm());
        evt.addCustomQFilter(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Uses the same permission query as the F7 filter. The default is the current org when it
        // is permitted, otherwise the first org in the list; with an empty list nothing is set.
        List<Long> list=RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if(list.contains(RequestContext.get().getOrgId())){
            getModel().setValue("basedatafield",RequestContext.get().getOrgId());
            return;
        }
        getModel().setValue("basedatafield",list.get(0));
    }

    @Override
    public Long getOrgId() {
        // Reads the master id of the selected org, not its id.
        return getModel().getDataEntity().getLong("basedatafield.masterid");
    }
}
