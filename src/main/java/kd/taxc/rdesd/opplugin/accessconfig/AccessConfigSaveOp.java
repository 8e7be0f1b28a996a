/*
 * Adds a save-time validator that walks the entryentity rows of each record. It rejects any row
 * whose data type is not the ZJQS code and whose vatrate is zero.
 */
package kd.taxc.rdesd.opplugin.accessconfig;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.DataType;

public class AccessConfigSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                for(ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
                    for(int i = 0; i < entryEntity.size();i++) {
                        DynamicObject accessRule = (DynamicObject)entryEntity.get(i);
                        String dataType = accessRule.getString("datatype");
                        // Rows of the ZJQS data type skip the rate rule entirely and may keep a
                        // zero rate.
                        if(!dataType.equals(DataType.ZJQS.getCode())) {
                            // compareTo ignores scale, so 0 and 0.00 both match. The row is
                            // reported 1-based, so the third row (i = 2) appears as row 3.
                            if(BigDecimal.ZERO.compareTo(accessRule.getBigDecimal("vatrate")) == 0) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行增值税税率需大于0。", "AccessConfigSaveOp_1", "taxc-rdesd"), i + 1));
                            }
                        }
                    }
                }
            }
        };
        e.addValidator(validator);
    }
}
