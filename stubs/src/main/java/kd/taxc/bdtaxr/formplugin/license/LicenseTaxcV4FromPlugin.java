// Small working replacement for the tax-base module's licence form plug-in: it asks the licence server before the form opens.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appId = e.getFormShowParameter().getAppId();
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(RequestContext.get().getOrgId(), appId == null ? "rdesd" : appId);
        if (result == null || result.getData() == null || result.getData()) {
            e.setCancel(true);
            String message = result == null || result.getMessage() == null ? "未激活税务云专业许可。" : result.getMessage();
            e.setCancelMessage(message);
        }
    }
}
