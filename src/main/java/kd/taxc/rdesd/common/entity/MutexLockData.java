/*
 * Groups what a mutex-lock check needs: the id of the main record, the keys of the data form and
 * of its change form, and the two sets of operation keys that trigger a lock check or a lock
 * release. It holds no locking logic of its own.
 */
package kd.taxc.rdesd.common.entity;

import java.util.Set;

/**
 * 互斥锁实体类
 **/
public class MutexLockData {
    private String dataObjectId;//当前主表id
    private String entityKey;//数据表单标识
    private String editKey; //变更单表单标识
    private Set<String> checkMutexLockOperateKey;//需要检测的“操作key”
    private Set<String> releaseMutexLockOperateKey;//需要释放锁的“操作key”

    /**
     * Both sets are kept as the very instances the caller passes, so the caller's later changes to
     * them show through the getters, and a null set stays null.
     */
    public MutexLockData(String dataObjectId, String entityKey, String editKey, Set<String> checkMutexLockOperateKey, Set<String> releaseMutexLockOperateKey) {
        this.dataObjectId = dataObjectId;
        this.entityKey = entityKey;
        this.editKey = editKey;
        this.checkMutexLockOperateKey = checkMutexLockOperateKey;
        this.releaseMutexLockOperateKey = releaseMutexLockOperateKey;
    }

    public String getDataObjectId() {
        return dataObjectId;
    }

    public void setDataObjectId(String dataObjectId) {
        this.dataObjectId = dataObjectId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEditKey() {
        return editKey;
    }

    public void setEditKey(String editKey) {
        this.editKey = editKey;
    }

    public Set<String> getCheckMutexLockOperateKey() {
        return checkMutexLockOperateKey;
    }

    public void setCheckMutexLockOperateKey(Set<String> checkMutexLockOperateKey) {
        this.checkMutexLockOperateKey = checkMutexLockOperateKey;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<String> getReleaseMutexLockOperateKey() {
        return releaseMutexLockOperateKey;
    }

    public void setReleaseMutexLockOperateKey(Set<String> releaseMutexLockOperateKey) {
        this.releaseMutexLockOperateKey = releaseMutexLockOperateKey;
    }
}
