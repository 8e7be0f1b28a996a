/*
 * Deletes declaration records through the inherited DeclareListDeleteOp flow, then clears the
 * working data of each deleted draft. businessDelete keeps only ids that are status A drafts of
 * template hnte_fzzhz. For each such draft it deletes rows from a fixed list of rdesd_fzz
 * entities, each paired with its _tp counterpart, matching the draft's organization and tax
 * period. The validator blocks organizations that fail the batch license check when that check is
 * enabled.
 */
package kd.taxc.rdesd.opplugin.declare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GxDraftDeleteOp extends DeclareListDeleteOp {
    @Override
    public String getModelNumber() {
        return "TSD001";
    }

    @Override
    protected void businessDelete(List<Object> list) {
        // A null or empty id list returns before any query, so no delete is issued.
        if(CollectionUtils.isEmpty(list)){
            return;
        }
        // Ids that are not status A or not of the hnte_fzzhz template are dropped here, and their
        // period data is left in place.
        QFilter qFilter = new QFilter("id", "in", list).and(new QFilter("billstatus","=","A")).and(new QFilter("templatetype", "=", "hnte_fzzhz"));
        DynamicObjectCollection draftMains = QueryServiceHelper.query("tpo_declare_main_tsd", "id,org,skssqq,skssqz",qFilter.toArray());
        for (DynamicObject draftMain : draftMains) {
            // One filter serves every period delete below: for a draft with org 100, period start
            // S and end E, only rows with taxorg 100, skssqq S and skssqz E are removed.
            QFilter deleteFilterByskss = new QFilter("taxorg", "=", draftMain.getLong("org")).and("skssqq", "=", draftMain.getDate("skssqq")).and("skssqz", "=", draftMain.getDate("skssqz"));
            DeleteServiceHelper.delete("rdesd_fzz_gx_xm", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzzmx_gx_wft", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzzmx_gx_wft_tp", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_ftbl", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_ftbl_tp", deleteFilterByskss.toArray());
            // ftbl and its _tp copy are cleared a second time for rows of the same organization
            // whose period dates are both null, which the period filter cannot match.
            QFilter nullFilter = new QFilter("skssqq", "is null", null).and("skssqz", "is null", null).and("taxorg", "=", draftMain.getLong("org"));
            DeleteServiceHelper.delete("rdesd_fzz_gx_ftbl", nullFilter.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_ftbl_tp", nullFilter.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_fthz", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_fthz_tp", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzzmx_gx_yft", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzzmx_gx_yft_tp", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_zc", deleteFilterByskss.toArray());
            DeleteServiceHelper.delete("rdesd_fzz_gx_zc_tp", deleteFilterByskss.toArray());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                if (ObjectUtils.isEmpty(dataEntities)) {
                    return;
                }
                //获取组织id
                List<Long> orgList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    // Ids come from the org reference; entities sharing an org add the same id
                    // more than once.
                    long orgId = objs.getDataEntity().getLong("org.id");
                    orgList.add(orgId);
                }
                // When isCheckLicense is false the validator adds no errors, although the id list
                // has already been built.
                if (RdesdLicenseCheckBusinessImpl.isCheckLicense()) {
                    //校验税务云专业许可
                    Map<Long, Boolean> licenseBatchCheckMap = RdesdLicenseCheckBusinessImpl.orgLicenseBatchCheck(orgList);
                    for (ExtendedDataEntity obj : dataEntities) {
                        long orgId = obj.getDataEntity().getLong("org.id");
                        // An entity is flagged when its org id is absent from the returned map or
                        // maps to true.
                        if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                            addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。", "DiscountsTnfoDelete_0", "taxc-rdesd"),obj.getDataEntity().getString("org.name")));
                        }
                    }
                }
            }
        });
    }
}
