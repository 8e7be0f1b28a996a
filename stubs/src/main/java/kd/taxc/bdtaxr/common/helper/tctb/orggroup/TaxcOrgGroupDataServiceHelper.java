// Small working replacement for the tax-base module's org-group queries over tctb_orggroup (groups with member rows orgrow).
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgGroupDataServiceHelper {
    private static final String ENTITY = "tctb_orggroup";

    public static TaxResult<DynamicObjectCollection> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "id,number,name,taxtype,status,effectdate,invaliddate,orgrow.orgid,orgrow.declaration",
                new QFilter[]{new QFilter("taxtype", "=", taxType), new QFilter("status", "=", status)}, "id");
        rows.removeIf(row -> orgId == null || row.getLong("orgrow.orgid") != orgId
                || !String.valueOf(declaration).equals(row.getString("orgrow.declaration")));
        return TaxResult.success(rows);
    }

    public static TaxResult<DynamicObjectCollection> queryOrgGroupByIdsAndDeclaration(List<Long> groupIds, String declaration) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,orgrow.orgid,orgrow.declaration",
                new QFilter[]{new QFilter("id", "in", groupIds)}, "id");
        rows.removeIf(row -> !String.valueOf(declaration).equals(row.getString("orgrow.declaration")));
        return TaxResult.success(rows);
    }
}
