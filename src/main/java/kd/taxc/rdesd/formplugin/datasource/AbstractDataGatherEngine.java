/*
 * Template for a gather engine run by the thread pool: execute takes the engine model, deletes
 * that model's earlier data, then runs the engine and returns its records. Subclasses give a
 * template type, which callers match against the model's declare type.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

public abstract class AbstractDataGatherEngine extends EngineTask<EngineModel, List<DynamicObject>> {

    @Override
    public List<DynamicObject> execute() {
        EngineModel model = getEngineModel();
        deleteData(model);
        return runEngine(model);
    }

    public abstract String getTemplateType();

    /**
     * 先删除
     */
    public abstract void deleteData(EngineModel model);

    /**
     * 运行
     */
    public abstract List<DynamicObject> runEngine(EngineModel model);

}
