/*
 * Delete operation for the declaration list of model TSD001, built on DeclareListDeleteOp. When
 * license checking is switched on, it adds a validator that batch-checks the org of each selected
 * row and can attach an error to that row.
 */
package kd.taxc.rdesd.opplugin.yhmxb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;

import org.apache.commons.lang3.ObjectUtils;

public class DiscountsTnfoDelete extends DeclareListDeleteOp {
    @Override
    public String getModelNumber() {
        // Ties this delete to the TSD001 model of MultiTableEnum.
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * Deletion touches no other business records here.
     */
    @Override
    protected void businessDelete(List<Object> list) {

    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // With nothing selected, there is nothing to validate.
                if (ObjectUtils.isEmpty(dataEntities)) {
                    return;
                }
                // 组织信息
                List<Long> orgList = new ArrayList<>(12);
                // Collects each row's org id, duplicates kept, so that one batch license call
                // covers every row.
                for (ExtendedDataEntity objs : dataEntities) {
                    long orgId = objs.getDataEntity().getLong("org.id");
                    orgList.add(orgId);
                }
                // 校验组织是否激活
                if(RdesdLicenseCheckBusinessImpl.isCheckLicense()) {
                    Map<Long, Boolean> licenseBatchCheckMap = RdesdLicenseCheckBusinessImpl.orgLicenseBatchCheck(orgList);
                    for (ExtendedDataEntity obj : dataEntities) {
                        long orgId = obj.getDataEntity().getLong("org.id");
                        if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。",
                                            "DiscountsTnfoDelete_0", "taxc-rdesd"),
                                    obj.getDataEntity().getString("org.name")));
                        }
                    }
                }
            }
        });
    }
}
