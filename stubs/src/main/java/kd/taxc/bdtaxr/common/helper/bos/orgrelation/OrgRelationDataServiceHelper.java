// Small working replacement for the tax-base module's org-relation queries: which accounting orgs a tax org takes charge of (entity bos_org_orgrelation).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {
    private static final String ENTITY = "bos_org_orgrelation";

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        return TaxResult.success(related("taxorgid", taxcOrgId, "accountorgid"));
    }

    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgId(Long accountingOrgId) {
        return TaxResult.success(related("accountorgid", accountingOrgId, "taxorgid"));
    }

    private static List<Long> related(String byField, Long id, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, field, new QFilter[]{new QFilter(byField, "=", id)}, "id")) {
            if (!ids.contains(row.getLong(field))) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
