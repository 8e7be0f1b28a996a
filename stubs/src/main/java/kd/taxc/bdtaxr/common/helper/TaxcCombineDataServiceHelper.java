// Small working replacement for the tax-base module's combined org queries; every user may see every org (no permission records are kept).
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

public class TaxcCombineDataServiceHelper {
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(long userId, String viewType, boolean includeChild) {
        return TaxResult.success(ids("bastax_taxorg", "id", new QFilter[0]));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId) {
        return TaxResult.success(ids("tctb_tax_main", "orgid", new QFilter[]{new QFilter("istaxpayer", "=", true)}));
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdsByIsTaxpayerWithPerm(long userId) {
        return TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer();
    }

    private static List<Long> ids(String entity, String field, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filters, field)) {
            if (!ids.contains(row.getLong(field))) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
