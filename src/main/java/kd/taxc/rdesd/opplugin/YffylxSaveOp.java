/*
 * Save validator for R&D expense types in rdesd_cost_type. Each saved entity is compared with
 * stored rows other than itself, excluded by primary key. It gets a fatal error for a duplicate
 * number and, checked separately, another for a duplicate name, so one entity can receive both
 * messages.
 */
package kd.taxc.rdesd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class YffylxSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 校验编码和名称是否唯一
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    // 获取研发费用类型编码
                    String number = entity.getString("number");
                    QFilter numberFilter = new QFilter("number", "=", number);
                    String name = entity.getString("name");
                    QFilter nameFilter = new QFilter("name", "=", name);
                    Object pkValue = entity.getPkValue();
                    // Excluding the entity's own id keeps a re-save of an unchanged record from
                    // matching itself.
                    QFilter idFilter = new QFilter("id", "!=", pkValue);
                    // 使用 QueryServiceHelper.exists() 方法查询数据库是否存在相同编码的研发费用类型
                    boolean numberExists = QueryServiceHelper.exists("rdesd_cost_type", new QFilter[]{numberFilter, idFilter});
                    // 如果数据库中已存在相同编码的研发费用类型，则提示错误信息
                    if (numberExists) {
                        addFatalErrorMessage(dataEntity,ResManager.loadKDString("已存在相同的研发费用类型编号，请修改。","YffylxSaveOp_2","taxc-rdesd",new Object[0]));
                    }
                    boolean nameExists = QueryServiceHelper.exists("rdesd_cost_type", new QFilter[]{nameFilter, idFilter});
                    if (nameExists) {
                        addFatalErrorMessage(dataEntity,ResManager.loadKDString("已存在相同的研发费用类型名称，请修改。","YffylxSaveOp_3","taxc-rdesd",new Object[0]));
                    }
                }
            }
        });
    }
}
