/*
 * Operation plug-in for the R&D expense auxiliary-ledger draft list. Its validator checks the
 * tax-cloud licence of each draft's tax organisation. On delete it clears the ledger data stored
 * for that organisation and period. beforeExecuteOperationTransaction reads each selected draft's
 * organisation and start/end dates and hands them to deleteFzz. deleteFzz removes the matching
 * draft rows and then a fixed list of rdesd_fzz tables, using deleteFzzHz and deleteFzzMx for info
 * tables whose child entity rows are linked by sbbid.
 */
package kd.taxc.rdesd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 研发费用加计扣除辅助账查询
 */
public class FzzQueryListOp  extends AbstractOperationServicePlugIn {

    private static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads taxorg onto the data entities so the validator can read taxorg.id and taxorg.name.
        e.getFieldKeys().add("taxorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if(ObjectUtils.isEmpty(dataEntities)){
                    return;
                }
                List<Long> orgList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    long orgId = objs.getDataEntity().getLong("taxorg.id");
                    orgList.add(orgId);
                }
                // The licence check runs only when licence checking is switched on; otherwise
                // every entity passes this validator.
                if (RdesdLicenseCheckBusinessImpl.isCheckLicense()) {
                    Map<Long, Boolean> licenseBatchCheckMap = RdesdLicenseCheckBusinessImpl.orgLicenseBatchCheck(orgList);
                    for(ExtendedDataEntity obj : dataEntities){
                        long orgId = obj.getDataEntity().getLong("taxorg.id");
                        // An entity is rejected when its org is absent from the batch result or is
                        // mapped to true; only an org mapped to false passes. The message names
                        // the org by taxorg.name.
                        if(!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)){
                            addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。", "FzzQueryListOp_0", "taxc-rdesd", new Object[0]), obj.getDataEntity().getString("taxorg.name")));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Only the delete operation triggers cleanup. The drafts are loaded here, before the
        // operation's transaction, by the ids of the selected entities.
        if ("delete".equals(args.getOperationKey())) {
            DynamicObject[] dataEntities = args.getDataEntities();
            // 获取单据的pkId（用于生成查询筛选条件）
            List<Object> pkIds = Arrays.stream(dataEntities).map(s -> s.get("id")).collect(Collectors.toList());
            // 设置筛选条件
            QFilter qFilter = new QFilter("id", "in", pkIds);
            // 加载草稿表
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(RDESD_DRAFT_MAIN, "id, billstatus, taxorg, startdate, enddate", new QFilter[]{qFilter});
            // Each loaded draft triggers one cleanup for its org and period. The draft's startdate
            // and enddate are matched against skssqq and skssqz in the ledger tables.
            for (DynamicObject dyn : dynamicObjects) {
                Long orgid = dyn.getLong("taxorg.id");
                Date startdate = dyn.getDate("startdate");
                Date enddate = dyn.getDate("enddate");
                deleteFzz(orgid, startdate, enddate);
            }

        }
    }

    /**
     * Deletes everything held for one org and period, keyed by the draft's startdate and enddate.
     */
    public void deleteFzz(Long orgId, Date startDate, Date endDate) {
        QFilter draftFilter = new QFilter("taxorg", QCP.equals, orgId)
                .and(new QFilter("startdate", QCP.equals, startDate))
                .and(new QFilter("enddate", QCP.equals, endDate));

        DynamicObject draftMain = QueryServiceHelper.queryOne(RDESD_DRAFT_MAIN, "id,billstatus", draftFilter.toArray());

        // Stops without deleting anything when a draft exists and its billstatus is not A
        // (case-insensitive). When no draft matches at all, the cleanup still runs.
        if (draftMain != null && !"A".equalsIgnoreCase(draftMain.getString("billstatus"))) {
            return;
        }

        // Two filters over the same org and period are needed because some tables name the
        // organisation field taxorg and others org.
        QFilter deleteFilterByskss = new QFilter("taxorg", QCP.equals, orgId).and("skssqq", QCP.equals, startDate).and("skssqz", QCP.equals, endDate);
        QFilter deleteFilterByOrgSkss = new QFilter("org", QCP.equals, orgId).and("skssqq", QCP.equals, startDate).and("skssqz", QCP.equals, endDate);

        // Removes every draft row matching the org and period, not only the one read above.
        DeleteServiceHelper.delete(RDESD_DRAFT_MAIN, draftFilter.toArray());

        // Both the _tp and the plain variants are cleared for the summary and the zc info/entity
        // pairs.
        deleteFzzHz(orgId, startDate, endDate, true);
        deleteFzzHz(orgId, startDate, endDate, false);
        deleteFzzMx(orgId, startDate, endDate, true);
        deleteFzzMx(orgId, startDate, endDate, false);

        DeleteServiceHelper.delete("rdesd_fzz_xm", deleteFilterByskss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_ftbl", deleteFilterByskss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_ftbl_tp", deleteFilterByskss.toArray());
        // The two ftbl tables also lose the org's rows whose skssqq and skssqz are both null,
        // whatever their period.
        QFilter nullFilter = new QFilter("skssqq", QCP.is_null, null).and("skssqz", QCP.is_null, null).and("taxorg", QCP.equals, orgId);
        DeleteServiceHelper.delete("rdesd_fzz_ftbl", nullFilter.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_ftbl_tp", nullFilter.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_ftjg_tp", deleteFilterByskss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_ftjg", deleteFilterByskss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_fthz_tp", deleteFilterByskss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_fthz", deleteFilterByskss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_zc", deleteFilterByOrgSkss.toArray());
        DeleteServiceHelper.delete("rdesd_fzz_zc_tp", deleteFilterByOrgSkss.toArray());

        QFilter orgFilter = new QFilter("taxorg", QCP.equals, orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate).and(new QFilter("skssqz", QCP.equals, endDate));
        // The array elements are combined with AND, so only rows matching the org and both period
        // dates are removed.
        DeleteServiceHelper.delete("rdesd_fzzmx_wft", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("rdesd_fzzmx_yft", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("rdesd_fzzmx_yft_tp", new QFilter[]{orgFilter, skssqqzFilter});
    }


    /**
     * Removes the summary info rows for the org and period, then the entity rows whose sbbid
     * appears on them. The sbbids come from the query result already in memory, so deleting the
     * info rows first does not lose them. With no info rows the entity table is left untouched,
     * and isTp selects the _tp tables.
     */
    public void deleteFzzHz(Long orgId, Date startDate, Date endDate, boolean isTp) {

        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";

        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate).and(new QFilter("skssqz", QCP.equals, endDate));
        DynamicObjectCollection rdesdFzzHzInfo = QueryServiceHelper.query(infoTable, "id,sbbid", new QFilter[]{orgFilter, skssqqzFilter});

        if (!rdesdFzzHzInfo.isEmpty()) {
            DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter, skssqqzFilter});

            List<String> sbbids = rdesdFzzHzInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(sbbids)) {
                DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
            }
        }
    }

    /**
     * Follows the same two-step pattern as deleteFzzHz, applied to the zc info and entity tables.
     */
    private void deleteFzzMx(Long orgId, Date startDate, Date endDate, boolean isTp) {

        String infoTable = isTp ? "rdesd_fzz_zc_info_tp" : "rdesd_fzz_zc_info";
        String entityTable = isTp ? "rdesd_fzz_zc_entity_tp" : "rdesd_fzz_zc_entity";

        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate).and(new QFilter("skssqz", QCP.equals, endDate));
        DynamicObjectCollection rdesdFzzHcInfo = QueryServiceHelper.query(infoTable, "id,sbbid", new QFilter[]{orgFilter, skssqqzFilter});

        if (!rdesdFzzHcInfo.isEmpty()) {
            DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter, skssqqzFilter});

            List<String> sbbids = rdesdFzzHcInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(sbbids)) {
                DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
            }
        }
    }

}
