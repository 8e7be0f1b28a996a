/*
 * Blocks batch delete, submit, unsubmit, audit and unaudit on a bill list when a selected record
 * has a row in bos_datalock. It collects the selected primary keys and finds lock rows for them.
 * It then reads each locked record's number from the entity the subclass names, building one
 * message per record. A single message shows as a tip and several are joined into one confirm
 * dialog; either way the operation is cancelled.
 */
package kd.taxc.rdesd.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 适用于单据列表，批量校验操作的互斥锁加锁问题。
 * 子类提供：实体标识
 */
public abstract class AbstractListOperationMutexLockPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof AbstractOperate)) {
            return;
        }
        String operateKey = ((AbstractOperate) source).getOperateKey();
        // Any other operation key returns before the selection is read.
        if (Stream.of("delete", "submit", "unsubmit", "audit", "unaudit").noneMatch(p -> p.equals(operateKey))) {
            return;
        }
        // 批量操作校验互斥锁
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // Keys become strings to match the lock table's objectid column, and duplicates collapse
        // in the set.
        Set<String> dataObjectIdSet = list.stream().map(a -> String.valueOf(a.getPrimaryKeyValue())).collect(Collectors.toSet());
        DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock", "objectid,objectname,entitykey,user.id,user.name", new QFilter[]{new QFilter("objectid", "in", dataObjectIdSet)});
        if (mutexCollection == null || mutexCollection.isEmpty()) {
            return;
        }
        // Lock rows are keyed by the record id parsed as a Long so that the later getLong("id")
        // lookups match; if one record has several lock rows, the first holder's name is kept.
        Map<Long, String> mutexMap = mutexCollection.stream().collect(Collectors.toMap(e -> Long.valueOf(e.getString("objectid")), e -> e.getString("user.name"), (k, v) -> k));
        String numberField = this.getEntityNumberField();
        String selectFields = "id," + numberField;
        // Only locked records are read back, selecting id plus the number field, e.g. "id,billno"
        // by default.
        DynamicObjectCollection dataCollection = QueryServiceHelper.query(this.getEntityName(), selectFields, new QFilter[] { new QFilter("id", QCP.in, mutexMap.keySet()) });
        List<String> errorMsgList = new ArrayList<>(mutexMap.size());
        for (DynamicObject data : dataCollection) {
            String msg = String.format(ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。", "AbstractListOperationMutexLockPlugin_3", "taxc-rdesd", new Object[0]), mutexMap.get(data.getLong("id")), data.getString(numberField));
            errorMsgList.add(msg);
        }
        // The list is still empty when no locked id has a record in the subclass entity, and then
        // the operation goes ahead.
        if (errorMsgList.size() == 0) {
            return;
        }
        if (errorMsgList.size() == 1) {
            this.getView().showTipNotification(errorMsgList.get(0));
        }
        else {
            // Only the Yes button is relabelled; the messages are joined with no separator between
            // them.
            Map<Integer, String> btnNameMaps = new HashMap<>(1);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractListOperationMutexLockPlugin_1", "taxc-rdesd", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OK;
            this.getView().showConfirm(ResManager.loadKDString("操作失败。", "AbstractListOperationMutexLockPlugin_2", "taxc-rdesd", new Object[0]), String.join("", errorMsgList), options, ConfirmTypes.Save, null, btnNameMaps);
        }
        args.setCancel(true);
    }

    /**
     * 获取实体名称
     */
    protected abstract String getEntityName();

    /**
     * 获取实体数据Number字段
     */
    protected String getEntityNumberField() {
        return "billno";
    }
}
