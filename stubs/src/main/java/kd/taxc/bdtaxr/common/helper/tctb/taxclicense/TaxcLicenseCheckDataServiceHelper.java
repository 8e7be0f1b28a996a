// Small working replacement for the tax-base module's licence server: it always refuses (data true = not activated).
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxcLicenseCheckDataServiceHelper {
    private static final String REFUSED = "组织%s未激活税务云专业许可。";

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), String.format(REFUSED, orgName(orgId)), Boolean.TRUE);
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.TRUE);
        }
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, result);
    }

    public static TaxResult<LicenseCheckResult> checkTxftPerformGroup(String appId) {
        return TaxResult.success(new LicenseCheckResult(Boolean.FALSE, "没有计税底稿服务许可。"));
    }

    private static String orgName(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bastax_taxorg", "id,name", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }
}
