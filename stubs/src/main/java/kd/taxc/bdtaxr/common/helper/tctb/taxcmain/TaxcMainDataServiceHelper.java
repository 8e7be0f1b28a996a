// Small working replacement for the tax-base module's tax-main queries over tctb_tax_main.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds) {
        return TaxResult.success(new ArrayList<>(QueryServiceHelper.query("tctb_tax_main", "id,orgid,istaxpayer,registertime",
                new QFilter[]{new QFilter("orgid", "in", orgIds), new QFilter("istaxpayer", "=", true)}, "id")));
    }
}
