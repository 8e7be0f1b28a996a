/*
 * Backs the upload dialog for rdesd_yfjj_docmanage records, where basedatafield selects an sbxmxx
 * record rather than an org. Pressing btnok runs the inherited handleDocUpload with argument 2.
 * checkNull, saveDocManage and updateDocManage supply the validation, new-record and
 * existing-record steps for this entity. getOrgId reports the org of the selected sbxmxx record,
 * and the picker shows only entries whose org is in queryTaxcMainOrgIdByIsTaxpayerWithPerm.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import java.util.Date;
import java.util.EventObject;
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

public class YfjjUploadDocumentPlugin extends AbstractUploadDocumentPlugin {


    @Override
    public boolean checkNull() {
        // Only basedatafield is required here; unlike the Gxrd upload form, no year is checked.
        if (getModel().getDataEntity().get("basedatafield") == null) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写“申报项目编号”。", "YfjjUploadDocumentPlugin_0", "", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            handleDocUpload(2);
        }
    }

    @Override
    public void updateDocManage(DynamicObject bill, String filePath) {
        // Only the tag, url and modification stamp change on an existing record.
        bill.set("documenttag", getModel().getValue("documenttag"));
        bill.set("url",filePath);
        bill.set("modifier", RequestContext.get().getCurrUserId());
        bill.set("modifytime", new Date());
        SaveServiceHelper.update(bill);
    }

    @Override
    public void saveDocManage(Map<String, Object> data, String filePath) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("rdesd_yfjj_docmanage");
        // basedatafield is stored as sbxmxx; no org is written separately, and it is reached
        // through that reference.
        bill.set("sbxmxx",getModel().getValue("basedatafield"));
        bill.set("documenttag",getModel().getValue("documenttag"));
        bill.set("docname",data.get("name").toString());
        bill.set("url",filePath);
        // New records start with billstatus "A", and creator and modifier are both the current
        // user.
        bill.set("billstatus","A");
        bill.set("creator",RequestContext.get().getCurrUserId());
        bill.set("modifier", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        bill.set("modifytime", new Date());

        // Every field is set before the code rule runs, since the bill is passed to both code-rule
        // calls; the number becomes billno before the save.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(bill.getDataEntityType().getName(), bill, null);
        String slnumber = CodeRuleServiceHelper.getNumber(codeRule, bill);
        bill.set("billno",slnumber);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Override
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent evt) {
        // Filters on the org field rather than id, because the picker lists sbxmxx records, not
        // orgs.
        QFilter filter=new QFilter("org", "in", RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm());
        evt.addCustomQFilter(filter);
    }

    @Override
    public Long getOrgId() {
        // Follows basedatafield through the sbxmxx record to its org id.
        return getModel().getDataEntity().getLong("basedatafield.org.id");
    }

}
