/*
 * Clears the project link on intellectual-property records when R&D project fee registrations are
 * deleted. Inside the operation transaction it loads every tdm_high_tech_ipr record whose yfxmxx
 * points at a deleted entity's id, sets that field to 0 and saves them back.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 研发项目费用登记删除
 */
public class YfxmxxDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 关联研发项目id
        List<Long> pRDIds = Arrays.stream(e.getDataEntities()).map(p -> p.getLong("id")).collect(Collectors.toList());

        // 查找所有关联这些研发项目的知识产权
        QFilter highTechIprFilter = new QFilter("yfxmxx", "in", pRDIds);
        DynamicObject[] highTechIprs = BusinessDataServiceHelper.load("tdm_high_tech_ipr", "id,yfxmxx", new QFilter[]{highTechIprFilter});

        for (DynamicObject highTechIpr : highTechIprs) {
            // 0 means the record is linked to no project; YfxmxxSaveOp writes the same value when
            // it unlinks a record.
            highTechIpr.set("yfxmxx", 0L);
        }

        // 保存所有数据
        SaveServiceHelper.save(highTechIprs);
    }
}
