// Small working replacement for the tax-base module's edit lock: bos_datalock records in the store, as the list's lock check reads them.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Meta;
import standin.Store;

public class MutexServiceImpl {
    private static final String ENTITY = "bos_datalock";
    private static final String FIELDS = "id,objectid,objectname,entitykey,opkey,groupid,user.id,user.name,locktime";
    private Map<String, String> lockInfo = new HashMap<>(4);

    public void setMutexLockInfo(Map<String, String> info) {
        this.lockInfo = info == null ? new HashMap<>(4) : info;
    }

    // Takes the lock for the current user: false when another user holds a lock on the record.
    public boolean setMutexLock() {
        String objectId = lockInfo.get("dataObjId");
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject lock : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("objectid", "=", objectId)})) {
            if (lock.getLong("user.id") != userId) {
                return false;
            }
            if (same(lock.getString("opkey"), lockInfo.get("operationKey")) && same(lock.getString("groupid"), lockInfo.get("groupId"))) {
                return true;
            }
        }
        DynamicObject lock = new DynamicObject(Meta.type(ENTITY));
        lock.set("objectid", objectId);
        lock.set("entitykey", lockInfo.get("entityKey"));
        lock.set("objectname", lockInfo.get("entityKey"));
        lock.set("opkey", lockInfo.get("operationKey"));
        lock.set("groupid", lockInfo.get("groupId"));
        lock.set("user", user(userId));
        lock.set("locktime", new Date());
        Store.save(lock);
        return true;
    }

    public static DynamicObject getMutexData(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, filter == null ? new QFilter[0] : new QFilter[]{filter});
    }

    public static void releaseMutexLock(String dataObjId, String operationKey, long userId) {
        for (DynamicObject lock : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("objectid", "=", dataObjId)})) {
            if (lock.getLong("user.id") == userId && (operationKey == null || same(lock.getString("opkey"), operationKey))) {
                Store.delete(ENTITY, lock.getPkValue());
            }
        }
    }

    private static DynamicObject user(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            user = new DynamicObject(Meta.type("bos_user"));
            user.set("id", userId);
            user.set("name", RequestContext.get().getUserName());
        }
        return user;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
