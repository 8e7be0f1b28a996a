// Small working replacement for the tax-base module's declaration-list delete operation.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {
    public abstract String getModelNumber();

    protected abstract void businessDelete(List<Object> deletedIds);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : e.getDataEntities()) {
            ids.add(o.getPkValue());
        }
        if (ids.isEmpty()) {
            return;
        }
        businessDelete(ids);
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        DeleteServiceHelper.delete(table.getDeclareDetailTabled(), new QFilter[]{new QFilter("entryid", "in", ids)});
        DeleteServiceHelper.delete(table.getDeclareMainTable(), new QFilter[]{new QFilter("id", "in", ids)});
    }
}
