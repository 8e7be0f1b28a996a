// Small working replacement for the tax-base module's org checks; true means the org fails (a message is shown).
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import standin.Store;

public class OrgCheckUtil {
    // Fails when the org is no enabled tax org, or when the licence server refuses it (it always does).
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        if (withoutLicenseCheck(view, orgId, appId, categoryCode)) {
            return true;
        }
        TaxResult<Boolean> licence = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId.trim()), appId);
        if (licence == null || !Boolean.FALSE.equals(licence.getData())) {
            view.showErrorNotification(licence == null ? "许可校验失败。" : licence.getMessage());
            return true;
        }
        return false;
    }

    // Fails when the org is no tax org or its tax org is not enabled (status "2").
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String categoryCode) {
        if (orgId == null || orgId.trim().isEmpty() || "0".equals(orgId.trim())) {
            view.showErrorNotification("请选择组织。");
            return true;
        }
        if (!OrgUtils.isEnabled(orgId)) {
            DynamicObject org = Store.find("bos_org", Long.valueOf(orgId.trim()));
            String name = org == null ? orgId : org.getString("name");
            view.showErrorNotification(String.format("“%s”组织尚未启用。", name));
            return true;
        }
        return false;
    }

    // The preferred org when it is among the candidates, else the first candidate; null without candidates.
    public static Long setDefaultOrg(IFormView view, Long preferredOrgId, DynamicObjectCollection candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        for (DynamicObject c : candidates) {
            if (preferredOrgId != null && c.getLong("id") == preferredOrgId) {
                return preferredOrgId;
            }
        }
        return candidates.get(0).getLong("id");
    }
}
