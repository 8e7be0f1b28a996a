/*
 * Blocks deletion of a declared-project record while an auxiliary-ledger entity still points at
 * it. The validator takes each selected record's id and checks the "sbxm" field of rdesd_fzz_xm,
 * then of rdesd_fzz_gx_xm. Each entity that holds a reference adds its own fatal error, so a
 * record used by both gets two messages.
 */
package kd.taxc.rdesd.opplugin.sbxmxx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 研发加计辅助账，高新认定辅助账，如果其中一个辅助账引用了申报项目信息
 * 那么申报项目信息就不能再被删除
 */
public class SbxmxxDeleteValidator extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator(){

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    // The primary key is the value matched against "sbxm" in both ledger entities.
                    long id = entity.getLong("id");
                    // 查询是否被研发加计辅助账引用
                    QFilter idFilter = new QFilter("sbxm", "=", id);
                    boolean fzzExists = QueryServiceHelper.exists("rdesd_fzz_xm", idFilter.toArray());
                    if(fzzExists){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("研发加计辅助账引用了此数据，不能被删除。",
                                "SbxmxxDeleteValidator_2",
                                "taxc-rdesd",
                                new Object[0]));
                    }

                    // This runs even after the first check fails, so that every reference is
                    // reported, not just the first.
                    boolean gxExists = QueryServiceHelper.exists("rdesd_fzz_gx_xm", idFilter.toArray());
                    if(gxExists){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("高新认定辅助账引用了此数据，不能被删除。",
                                "SbxmxxDeleteValidator_3",
                                "taxc-rdesd",
                                new Object[0]));
                    }
                }
            }
        });
    }

}
