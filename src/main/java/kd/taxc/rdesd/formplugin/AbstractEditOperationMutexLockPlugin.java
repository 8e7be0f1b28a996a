/*
 * Guards a bill's edit action with a mutex lock in the "rdesd_edit" group, using lock data the
 * subclass supplies on each toolbar click. A click on the edit key tries to take the lock and
 * cancels with the holder's name if it is taken. Check keys only look up the holder and cancel
 * unless it is the current user. Release keys free the lock held under the edit key by the current
 * user.
 */
package kd.taxc.rdesd.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.rdesd.common.entity.MutexLockData;

/**
 *  单据编辑操作互斥锁实现
 *  子类通过 getMutexLockData() 提供互斥锁数据
 */
public abstract class AbstractEditOperationMutexLockPlugin extends AbstractFormPlugin {
    /**
     * 互斥分组标识
     */
    private static final String MUTEX_GROUP = "rdesd_edit";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        MutexLockData mutexLockData = this.getMutexLockData();
        // Empty or "0" ids return before any key comparison, so no lock, check or release happens
        // for such records.
        if (StringUtils.isEmpty(mutexLockData.getDataObjectId()) || mutexLockData.getDataObjectId().equals("0")) {
            return;
        }
        // 单据编辑操作加锁
        if (mutexLockData.getEditKey().equals(key)) {
            // The lock is identified by record, entity, operation and group; operationKey here is
            // the edit key, the same key later passed when releasing.
            Map<String, String> customParams = new HashMap<>(4);
            customParams.put("dataObjId", mutexLockData.getDataObjectId());
            customParams.put("entityKey", mutexLockData.getEntityKey());
            customParams.put("operationKey", key);
            customParams.put("groupId", MUTEX_GROUP);
            MutexServiceImpl mutexService = new MutexServiceImpl();
            mutexService.setMutexLockInfo(customParams);
            boolean isSuccessLock = mutexService.setMutexLock();
            if (!isSuccessLock) {
                // When locking fails, the holder is looked up by record id alone; if no lock row
                // is found, the click is not cancelled.
                DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", QCP.equals, mutexLockData.getDataObjectId()));
                if (dynamicObject != null) {
                    String user = dynamicObject.getString("user.name");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractEditOperationMutexLockPlugin_0", "taxc-rdesd", new Object[0]), user));
                    evt.setCancel(true);
                }
            }
        }
        // 校验操作判断锁是否被他人持有，不加锁
        else if (mutexLockData.getCheckMutexLockOperateKey().contains(key)) {
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", QCP.equals, mutexLockData.getDataObjectId()));
            if (dynamicObject != null) {
                // Comparing the holder with the current user lets the user who holds the lock run
                // check operations on the record.
                if (dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                    return;
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractEditOperationMutexLockPlugin_0", "taxc-rdesd", new Object[0]), dynamicObject.get("user.name")));
                evt.setCancel(true);
            }
        }
        // 释放锁操作
        else if (mutexLockData.getReleaseMutexLockOperateKey().contains(key)) {
            // 释放锁
            MutexServiceImpl.releaseMutexLock(mutexLockData.getDataObjectId(), mutexLockData.getEditKey(), RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 子类继承的抽象方法
     */
    protected abstract MutexLockData getMutexLockData();
}
