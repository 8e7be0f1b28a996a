// Small working replacement for the tax-base module's partitioned save: the rows are saved in chunks.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {
    private static final int SIZE = 5000;
    private final List<DynamicObject> rows;

    public PartitionSaveTask(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        List<List<DynamicObject>> parts = new ArrayList<>();
        for (int i = 0; i < rows.size(); i += SIZE) {
            parts.add(new ArrayList<>(rows.subList(i, Math.min(rows.size(), i + SIZE))));
        }
        return parts;
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> partition) {
        if (partition != null && !partition.isEmpty()) {
            SaveServiceHelper.save(partition.toArray(new DynamicObject[0]));
        }
        return partition;
    }
}
