/*
 * List plugin for rdesd_sbxmxx bills that keeps each rdesd_yfxmxx research project's sbxmxxs links
 * in line with bill changes made from the list, and fills project data into exports. A successful
 * delete removes the deleted bill ids from the research projects that reference them. Enable and
 * disable rebuild every link through updateYfxmRep, from the entry rows of enabled bills. During
 * export, afterQueryOfExport maps each entry row to the bd_project of its research project.
 */
package kd.taxc.rdesd.formplugin.sbxmxx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class DeclareProjectMessListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        // Operations with no result, or with no successful key, change nothing.
        if (opResult == null) {
            return;
        }
        List<Object> successPkIds = opResult.getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        if ("delete".equalsIgnoreCase(operateKey)) {
            // Ids are converted to Long so they can be compared with the getLong values read from
            // the links; the query itself uses the raw ids.
            List<Long> successSbxmIds = successPkIds.stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toList());
            QFilter qFilter = new QFilter("sbxmxxs.fbasedataid.id", "in", successPkIds);
            // Loads only the research projects that reference at least one deleted bill.
            DynamicObject[] yfxmList = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxxs,sbxmxxs.id", qFilter.toArray());
            if (yfxmList != null && yfxmList.length > 0) {
                Arrays.stream(yfxmList).forEach(
                    yfxmDyo -> {
                        MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection)yfxmDyo.get(
                            "sbxmxxs");
                        if (sbxmxxs == null) {
                            return;
                        }
                        // Drops each link whose bill id was deleted; links [10, 11] with bill 10
                        // deleted become [11]. Null elements or elements without a bill are kept.
                        sbxmxxs.removeIf(
                            dynamicObject -> {
                                if (dynamicObject != null && dynamicObject.getDynamicObject("fbasedataid") != null) {
                                    long sbxmIds = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
                                    return successSbxmIds.contains(sbxmIds);
                                }
                                return false;
                            }
                        );
                    }
                );
                // Every loaded record matched the filter, so the whole array is saved without a
                // per-record change check.
                SaveServiceHelper.save(yfxmList);
            }
        } else if ("disable".equalsIgnoreCase(operateKey) || "enable".equalsIgnoreCase(operateKey)) {
            // Enabling or disabling changes which bills count in updateYfxmRep, so all links are
            // recomputed.
            updateYfxmRep();
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        // Bill ids are de-duplicated before building the in filter.
        List<Long> sbxmIds = Arrays.stream(datas).map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
        QFilter sbxmFilter = new QFilter("id", "in", sbxmIds);
        // The query returns one row per entry row, with the entry row id under "entryentity" and
        // its research project's bd_project id beside it.
        DynamicObjectCollection rdesdSbxmxx = QueryServiceHelper.query("rdesd_sbxmxx", "entryentity,entryentity.yfxmxx.baseproject", sbxmFilter.toArray());
       // Maps an entry row id to the baseproject id of its rdesd_yfxmxx. Bills without entry rows
       // all give entry row id 0; the first one is kept.
       Map<Long,Long> idMap = rdesdSbxmxx.stream().collect(Collectors.toMap(k -> k.getLong("entryentity"),v -> v.getLong("entryentity.yfxmxx.baseproject"),(a, b) -> a));
       QFilter xmFilter = new QFilter("id","in",idMap.values());
       // Loads the referenced projects and indexes them by id for the per-row lookup below.
       DynamicObject[] bdProjects = BusinessDataServiceHelper.load("bd_project","id,number,name",xmFilter.toArray());
       Map<Long,DynamicObject>  xmMap = Arrays.stream(bdProjects).collect(Collectors.toMap(k -> k.getLong("id"),v -> v));
       for (DynamicObject data : datas) {
           DynamicObjectCollection collection = data.getDynamicObjectCollection("entryentity");
           for (DynamicObject object : collection) {
               // An entry row with no mapping or no loaded project gets baseproject set to null.
               Long xmId = idMap.get(object.getLong("id"));
               DynamicObject baseprojectDyo = xmMap.get(xmId);
               object.set("baseproject",baseprojectDyo);
           }
       }
    }

    /**
     * 启用、禁用后操作，重新计算研发项目中关联特定研发项目的关系（实际也有可能没变化，谨慎保存）
     */
    private void updateYfxmRep() {
        // 1.查询所有 研发项目
        QFilter filter = new QFilter("enable", "=", "1");
        // Same steps as the form plugin's save handler. Step 1 maps each research project id to
        // the enabled bills listing it, so bills 10 and 11 both listing project 5 give {5: [10,
        // 11]}.
        DynamicObject[] rdesdSbxmxxes = BusinessDataServiceHelper.load("rdesd_sbxmxx", "id,number,entryentity,entryentity.yfxmxx,entryentity.yfxmxx.id", filter.toArray());
        HashMap<Long, List<Long>> yfxm2sbxmMap = new HashMap<Long, List<Long>>(8);
        Arrays.stream(rdesdSbxmxxes).forEach(
            sbxmDyo -> {
                DynamicObjectCollection entryentity = sbxmDyo.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    return;
                }
                long sbxmId = sbxmDyo.getLong("id");
                entryentity.forEach(
                    yfxmDyoEntity -> {
                        long yfxmId = yfxmDyoEntity.getLong("yfxmxx.id");
                        if (yfxm2sbxmMap.containsKey(yfxmId)) {
                            yfxm2sbxmMap.get(yfxmId).add(sbxmId);
                        } else {
                            List<Long> sbxmIds = new ArrayList<Long>(8);
                            sbxmIds.add(sbxmId);
                            yfxm2sbxmMap.put(yfxmId, sbxmIds);
                        }
                    }
                );
            }
        );
        // 2. 研发立项信息 -> 关联特定研发项目
        List<DynamicObject> updateDyoList = new ArrayList<DynamicObject>(8);
        // All research projects are checked, so one referenced only by disabled bills ends up with
        // no links.
        DynamicObject[] yfxmList = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxxs,sbxmxxs.id", new QFilter[] {});
        Arrays.stream(yfxmList).forEach(
            yfxmDyo -> {
                long id = yfxmDyo.getLong("id");
                MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection)yfxmDyo.get("sbxmxxs");
                if (sbxmxxs == null) {
                    sbxmxxs = new MulBasedataDynamicObjectCollection();
                }
                List<Long> dbSbxmIds = sbxmxxs.stream().filter(m -> m.get("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid").getLong("id")).sorted().collect(Collectors.toList());
                // Both lists are sorted so the comparison ignores order; a project absent from the
                // map gets an empty target list.
                List<Long> finalSbxmIds = yfxm2sbxmMap.containsKey(Long.valueOf(id)) ? yfxm2sbxmMap.get(Long.valueOf(id)).stream().sorted().collect(Collectors.toList()) : new ArrayList<Long>();

                boolean equalList = ListUtils.isEqualList(finalSbxmIds, dbSbxmIds);
                if (!equalList) {
                    // The links are cleared and re-added, and the record is saved only when the
                    // sorted lists differ.
                    sbxmxxs.clear();
                    for (Long finalSbxmId : finalSbxmIds) {
                        DynamicObject dynamicObject = sbxmxxs.addNew();
                        dynamicObject.set("fbasedataid", finalSbxmId);
                        dynamicObject.set("fbasedataid_id", finalSbxmId);
                    }
                    updateDyoList.add(yfxmDyo);
                }
            }
        );
        // Changed records are saved in one batch; if none changed, no save is made.
        if (CollectionUtils.isNotEmpty(updateDyoList)) {
            SaveServiceHelper.save(updateDyoList.toArray(new DynamicObject[0]));
        }
    }
}
