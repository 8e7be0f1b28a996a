/*
 * Applies the same license gate as RdesdLicenseCheck2Op, but keyed on the org field instead of
 * taxorg. onPreparePropertys adds org to the loaded fields, and the validator reads org.id and
 * org.name from it. The records' org ids are gathered and, only when isCheckLicense is true,
 * checked in one batch call. Each failing record then gets its own error naming its organization.
 */
package kd.taxc.rdesd.opplugin.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;

import org.apache.commons.lang3.ObjectUtils;

public class RdesdLicenseCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 加载许可校验所需的组织字段
        e.getFieldKeys().add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                if (ObjectUtils.isEmpty(dataEntities)) {
                    return;
                }
                //获取组织id
                List<Long> orgList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    long orgId = objs.getDataEntity().getLong("org.id");
                    orgList.add(orgId);
                }
                // With license checking disabled the validator returns without errors, after the
                // id list has already been built.
                if (RdesdLicenseCheckBusinessImpl.isCheckLicense()) {
                    //校验税务云专业许可
                    Map<Long, Boolean> licenseBatchCheckMap = RdesdLicenseCheckBusinessImpl.orgLicenseBatchCheck(orgList);
                    for (ExtendedDataEntity obj : dataEntities) {
                        long orgId = obj.getDataEntity().getLong("org.id");
                        // A record is flagged when its id is absent from the map or mapped to
                        // true, so an org the batch call omits is always rejected.
                        if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                            addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。", "RdesdLicenseCheckOp_0", "taxc-rdesd"),obj.getDataEntity().getString("org.name")));
                        }
                    }
                }
            }
        });
    }
}
