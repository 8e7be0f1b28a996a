/*
 * Checks rdesd service licences through TaxcLicenseCheckDataServiceHelper in three ways. A single
 * organisation check raises a business exception, a batch check returns a per-organisation map,
 * and a draft service check shows an error on the calling form. The first two are gated by
 * isCheckLicense and the third by RdesdLicenceConstant.IS_OPEN_PARTICULARITY_LICENSE_CHECK.
 */
package kd.taxc.rdesd.business.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.rdesd.common.constant.RdesdLicenceConstant;

import org.apache.commons.lang3.ObjectUtils;

public class RdesdLicenseCheckBusinessImpl {
    /**
     * Constant switch returned by isCheckLicense; because it is true, both organisation checks go
     * on to call the licence helper.
     */
    private static final Boolean isOpenLicense = true;

    // 服务appId定义
    private static final String DRAFT_SERVICE_APP_ID = "tcdrs";

    /**
     * 根据纳税组织ID和服务appId校验是否有服务许可
     *
     * @param orgId
     * @param appId
     */
    public static void orgLicenseCheck(Long orgId, String appId) {
        // A null or empty orgId returns at once, with no lookup and no exception.
        if (!ObjectUtils.isEmpty(orgId)) {
            //租户是否开启许可校验
            boolean isCheck = isCheckLicense();
            if (isCheck && !ObjectUtils.isEmpty(orgId)) {
                TaxResult<Boolean> license = TaxcLicenseCheckDataServiceHelper.check(orgId, appId);
                // Throws a KDBizException with the helper's message only under these conditions:
                // the result, its data and its code are all non-empty, the code equals the success
                // code ignoring case, and the data is true. Every other result returns normally.
                if (!ObjectUtils.isEmpty(license) && !ObjectUtils.isEmpty(license.getData())
                        && !ObjectUtils.isEmpty(license.getCode())
                        && license.getCode().equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode())) {
                    if (license.getData().equals(true)) {
                        throw new KDBizException(license.getMessage());
                    }
                }
            }
        }
    }
    /**
     * Batch form for app "rdesd": returns the helper's map of organisation id to Boolean. It
     * returns a new empty HashMap when the input list, the result or its data is empty, or when
     * the call is not successful, so it never returns null.
     */
    public static Map<Long, Boolean> orgLicenseBatchCheck(List<Long> orgIdList) {
        if (ObjectUtils.isEmpty(orgIdList)) {
            return new HashMap<>();
        }
        //租户是否开启许可校验
        boolean isCheck = isCheckLicense();
        if (isCheck && !ObjectUtils.isEmpty(orgIdList)) {
            TaxResult<Map<Long, Boolean>> mapTaxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(orgIdList, "rdesd");
            if(ObjectUtils.isNotEmpty(mapTaxResult) && mapTaxResult.isSuccess() && ObjectUtils.isNotEmpty(mapTaxResult.getData())){
                return mapTaxResult.getData();
            }
        }
        return new HashMap<>();
    }
    /**
     * 是否开启许可校验
     * @return
     */
    public static Boolean isCheckLicense() {
        return isOpenLicense;
    }

    /**
     * 特殊业务的saas鉴权
     *
     * @param view
     * @return
     */
    public static Boolean particularityLicenseCheck(IFormView view) {
        if (!RdesdLicenceConstant.IS_OPEN_PARTICULARITY_LICENSE_CHECK) {
            return true;
        }

        TaxResult<LicenseCheckResult> taxResult = TaxcLicenseCheckDataServiceHelper.checkTxftPerformGroup(DRAFT_SERVICE_APP_ID);
        // Returns true only when the result and its data are non-null and hasLicense is set;
        // otherwise the form shows the localized error and false is returned.
        if (taxResult != null && taxResult.getData() != null && taxResult.getData().getHasLicense()) {
            return true;
        }
        view.showErrorNotification(ResManager.loadKDString("没有计税底稿服务许可，请联系管理员。",
                "RdesdLicenseCheckBusinessImpl_1", "taxc-rdesd", new Object[0]));
        return false;
    }
}
