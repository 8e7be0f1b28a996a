// Small working replacement for the tax-base module's tax-org queries over bastax_taxorg (a tax org's id is its org's id).
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.bastax.TaxcOrgConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class TaxcOrgDataServiceHelper {
    private static final String ENTITY = TaxcOrgConstant.ENTITYNAME;
    private static final String FIELDS = "id,number,name,istaxpayer";

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("id", "=", orgId)}));
    }

    public static TaxResult<Boolean> isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        return TaxResult.success(QueryServiceHelper.exists(ENTITY,
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("istaxpayer", "=", true)}));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        return TaxResult.success(query(FIELDS, new QFilter("id", "in", orgIds), new QFilter("istaxpayer", "=", true)));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        List<DynamicObject> rows = query(FIELDS, new QFilter("number", "in", orgNumbers));
        for (DynamicObject row : rows) {
            // each tax org with its org (the same id)
            row.set("org", BusinessDataServiceHelper.loadSingle(row.get("id"), "bos_org"));
        }
        return TaxResult.success(rows);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return TaxResult.success(query(FIELDS + ",entryentity.entry_unifiedsocialcode,entryentity.entry_taxpayer",
                new QFilter("id", "in", orgIds)));
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayer() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : query("id", new QFilter("istaxpayer", "=", true))) {
            ids.add(row.getLong("id"));
        }
        return TaxResult.success(ids);
    }

    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllSubFieldString(ENTITY),
                new QFilter[]{new QFilter("id", "=", orgId)});
        return TaxResult.success(rows.length == 0 ? null : rows[0]);
    }

    private static List<DynamicObject> query(String fields, QFilter... filters) {
        return new ArrayList<>(QueryServiceHelper.query(ENTITY, fields, filters, "id"));
    }
}
