/*
 * Keeps intellectual-property links in step with R&D project fee registrations on save, and
 * validates the registration's collection end date. For each saved entity it loads the IPR records
 * that are either selected in its entries or already linked to it. It points the selected ones at
 * the entity's id and resets the rest to 0, so deselected records lose the link. A validator
 * rejects an end date that is not the last day of a month, or that falls before the project start
 * or end.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 研发项目费用登记保存，修改知识产权表中的配置项目基础信息字段
 */
public class YfxmxxSaveOp extends AbstractOperationServicePlugIn {

    private static final String SAVE_OPERATION_KEY = "save";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Operations with any other key pass straight through without changing IPR links.
        if (!StringUtil.equalsIgnoreCase(e.getOperationKey(), SAVE_OPERATION_KEY)) {
            return;
        }

        // Each entity gets its own query and save, so the links of one entity never depend on
        // another entity's entries.
        for (DynamicObject object : e.getDataEntities()) {
            // 关联研发项目id
            // Each entity of the operation is handled.
            Long pRDIds = object.getLong("id");

            // 从研发费用登记明细中选中的知识产权
            DynamicObjectCollection highTechIprCollection = (DynamicObjectCollection)object.get("entryentity");
            Set<Long> highTechIprIds = highTechIprCollection.stream().map(p -> p.getLong("gxzscq.id")).collect(Collectors.toSet());

            // 查找选中的及已关联该研发项目的知识产权
            QFilter highTechIprFilter = new QFilter("id", "in", highTechIprIds).or(new QFilter("yfxmxx", "=", pRDIds));
            // The OR brings in records that are currently linked to this project but no longer
            // selected; without it they would keep a stale link.
            DynamicObject[] highTechIprs = BusinessDataServiceHelper.load("tdm_high_tech_ipr", "id,yfxmxx", new QFilter[]{highTechIprFilter});

            for (DynamicObject highTechIpr : highTechIprs) {
                // 若在选中知识产权内设置关联研发费用归集，否则清除关联
                Long value = highTechIprIds.contains(highTechIpr.getLong("id")) ? pRDIds : 0L;
                // Example: with entity id 5, selected {1,2}, and record 3 linked to 5, records 1
                // and 2 get 5 and record 3 gets 0.
                highTechIpr.set("yfxmxx", value);
            }

            // 保存所有数据
            SaveServiceHelper.save(highTechIprs);
        }
    }

    // 保存时添加开始时间、结束时间与费用归集截止时间的校验
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject yfxmDyo = dataEntity.getDataEntity();
                    Date start = yfxmDyo.getDate("start");
                    Date end = yfxmDyo.getDate("end");
                    Date gatherEndtime = yfxmDyo.getDate("gatherendtime");
                    // When gatherendtime is empty, no check is made and the entity passes.
                    if(gatherEndtime != null){
                        // The derived date must equal gatherendtime exactly; as the message says,
                        // only the last day of a month is accepted.
                        Date dateOfMonth = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(gatherEndtime));
                        // The checks run in this order, and each failure skips the rest, so an
                        // entity receives at most one error message.
                        if(dateOfMonth.compareTo(gatherEndtime) != 0){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("费用归集结束时间只能选择每月最后一日。", "YfxmxxSaveOp_0", "taxc-rdesd"));
                            continue;
                        }
                        if(start == null){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("项目开始时间不存在。", "YfxmxxSaveOp_1", "taxc-rdesd"));
                            continue;
                        }
                        if(gatherEndtime.compareTo(start) < 0){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("费用归集结束时间不能早于项目开始时间。", "YfxmxxSaveOp_2", "taxc-rdesd"));
                            continue;
                        }
                        // The end-date check is skipped when the project has no end date.
                        if(end != null && gatherEndtime.compareTo(end) < 0){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("费用归集结束时间不能早于项目结束时间。", "YfxmxxSaveOp_3", "taxc-rdesd"));
                            continue;
                        }
                    }
                }
            }
        });

    }
}
