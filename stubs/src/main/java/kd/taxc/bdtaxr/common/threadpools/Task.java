// Small working replacement for the tax-base module's partitioned task: getValue() gives the partitions, executor() works one.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class Task<T> {
    public abstract List<List<DynamicObject>> getValue();

    public abstract T executor(List<DynamicObject> partition);
}
