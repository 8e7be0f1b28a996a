/*
 * After the R&D project operation commits, creates one declaration-project record (rdesd_sbxmxx)
 * per processed project and saves them in a single batch. Each new record's id is then written
 * back into the project's sbxmxxs collection, and the projects are saved again. generateSbxm
 * copies the base project's number and name plus status fields from the project.
 * getReverseWriteMap links the saved records back to the projects through that number.
 */
package kd.taxc.rdesd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YfxmAutoGenerateSbxmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read by generateSbxm or written during the write-back, so they must be
        // loaded on the operation's data entities.
        e.getFieldKeys().add("sbxmxx");
        e.getFieldKeys().add("sbxmxxs");
        e.getFieldKeys().add("baseproject");
        e.getFieldKeys().add("sfkjjkc");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("start");
        e.getFieldKeys().add("end");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new YfxmAutoGenerateSbxmValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 操作后生成申报项目
        DynamicObject[] dataEntities = e.getDataEntities();
        // 保存申报项目
        List<DynamicObject> saveDyoList = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject result = generateSbxm(dataEntity);
            saveDyoList.add(result);
        }
        // The list is empty only when no entities were processed, since each entity adds exactly
        // one record.
        if (!saveDyoList.isEmpty()) {
            Object[] save = SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
            // Saved records are keyed by number, so two projects sharing a base project number
            // both get the id saved last. A number missing from the map yields a null fbasedataid.
            Map<String, Long> writeSbxmMap = getReverseWriteMap(save);
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject baseProject = dataEntity.getDynamicObject("baseproject");
                DynamicObjectCollection sbxmxxs = dataEntity.getDynamicObjectCollection("sbxmxxs");
                // 反写
                DynamicObject sbxmxx = sbxmxxs.addNew();
                String baseProNumber = baseProject.getString("number");
                sbxmxx.set("fbasedataid", writeSbxmMap.get(baseProNumber));
            }
            // This second save persists the written-back rows on the projects themselves.
            SaveServiceHelper.save(dataEntities);
        }
    }

    private Map<String, Long> getReverseWriteMap(Object[] save) {
        Map<String, Long> numberIdMap = new HashMap<>(save.length);
        for (Object sbxmxx : save) {
            DynamicObject info = (DynamicObject) sbxmxx;
            long id = info.getLong("id");
            String number = info.getString("number");
            numberIdMap.put(number, id);
        }
        return numberIdMap;
    }

    /**
     * 根据dataEntity创建一个新的申报项目对象
     * @param dataEntity 研发项目
     * @return rdesd_sbxmxx申报项目对象
     */
    private DynamicObject generateSbxm(DynamicObject dataEntity) {

        // 初始化申报项目对象
        DynamicObject sbxmxxDyo = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_sbxmxx"));
        sbxmxxDyo.set("org", dataEntity.get("org"));

        DynamicObject baseProject = dataEntity.getDynamicObject("baseproject");
        sbxmxxDyo.set("number", baseProject.getString("number"));
        sbxmxxDyo.set("name", baseProject.getString("name"));
        sbxmxxDyo.set("enable", dataEntity.get("enable"));
        sbxmxxDyo.set("status", dataEntity.get("status"));
        sbxmxxDyo.set("creator", RequestContext.get().getCurrUserId());
        //系统自动生成
        sbxmxxDyo.set("datasource", "4");
        sbxmxxDyo.set("start", dataEntity.get("start"));
        // 结束日期取当天最后时刻
        Date endDate = dataEntity.getDate("end");
        // 项目状态为 0:正常，已过结束日期为 1
        String eprojectstatus = "0";
        if (endDate != null) {
            // Example: an end date of yesterday becomes yesterday's last moment, which is before
            // now, so the status is 1. An end date of today stays 0 until the day is over. A null
            // end leaves end empty and the status at 0.
            endDate = DateUtils.getDayLast(endDate);
            if (endDate.compareTo(new Date()) < 0){
                eprojectstatus = "1";
            }
        }
        sbxmxxDyo.set("end", endDate);
        sbxmxxDyo.set("eprojectstatus", eprojectstatus);
        // 用途：加计扣除、高企认定
        sbxmxxDyo.set("purpose", ",jjkc,gqrd,");
        // 来源研发项目信息
        DynamicObjectCollection entryentity = sbxmxxDyo.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
        DynamicObject entry = new DynamicObject(entryentityType);
        // The single entry row links the declaration project back to the source project's id.
        entry.set("yfxmxx", dataEntity.get("id"));
        entryentity.add(entry);
        return sbxmxxDyo;
    }

}
