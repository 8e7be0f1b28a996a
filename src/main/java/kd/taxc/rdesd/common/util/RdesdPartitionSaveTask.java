/*
 * Save task that keeps its own copy of the list passed to the constructor. getValue splits that
 * copy into chunks of at most 5000, and executor saves whatever list it is given in one call.
 */
package kd.taxc.rdesd.common.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;

/**
 * 保存任务
 */
public class RdesdPartitionSaveTask extends PartitionSaveTask{

    private List<DynamicObject> list;

    public RdesdPartitionSaveTask(List<DynamicObject> list) {
        super(list);
        // Copying means later changes to the caller's list do not alter the chunks getValue
        // returns.
        this.list = new ArrayList<>(list);
    }

    public List<List<DynamicObject>> getValue(){
        // The chunks are views of the copy, and only the last one may be shorter, so 12000 rows
        // give chunks of 5000, 5000 and 2000.
        List<List<DynamicObject>> partition = Lists.partition(list,  5000);
        return partition;
    }


    @Override
    public List<DynamicObject> executor(List<DynamicObject> list) {
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        // Returns null rather than the saved objects.
        return null;
    }


}
