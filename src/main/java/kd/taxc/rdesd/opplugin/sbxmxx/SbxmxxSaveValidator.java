/*
 * Rejects declared-project records when an R&D project on one of their entry rows is already
 * linked for the same purpose ("jjkc" or "gqrd"). The link can come from another enabled record in
 * the database, or from an earlier record in the same batch. For the "enable" operation, records
 * are first reloaded in full by id. Each row is checked with a database query, then against two
 * in-batch maps keyed by R&D project id. A record with no conflicts adds its project ids to those
 * maps, so batch order decides which duplicate is reported.
 */
package kd.taxc.rdesd.opplugin.sbxmxx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验同一个研发项目不会被同一用途（加计扣除、高企认定）的多个申报项目关联
 */
public class SbxmxxSaveValidator extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(SbxmxxSaveValidator.class);



    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {

                // These primary keys are used only to reload the records for enable.
                List<Object> ids = Arrays.stream(dataEntities).map(m -> m.getDataEntity().getPkValue())
                        .collect(Collectors.toList());

                // 按id索引的完整单据数据，仅启用操作使用
                Map<Long, DynamicObject> map = new HashMap<>();

                // 如果是启用操作，从数据库加载单据完整数据
                if("enable".equals(this.getOperateKey())) {
                    DynamicObject[] selectRowsDetail = getSelectRowsDetail(ids);
                    // The merge function keeps the first copy of a repeated id, so toMap does not
                    // throw on a duplicate key.
                    map = Arrays.stream(selectRowsDetail).collect(Collectors.toMap(
                            dynamicObject -> dynamicObject.getLong("id"),
                            dynamicObject -> dynamicObject,
                            (existing, duplicate) -> existing
                    ));
                }

                // Each map holds R&D project id to the number of the first record in this batch
                // that claimed the project for that purpose. They fill only from records that
                // passed every check.
                Map<Long, String> jjkcMap = new HashMap<>(12);
                Map<Long, String> gqrdMap = new HashMap<>(12);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 默认通过校验
                    boolean unique = true;

                    DynamicObject entity = dataEntity.getDataEntity();

                    if("enable".equals(this.getOperateKey())){
                        // On enable, the reloaded copy replaces the entity, so purpose and entry
                        // rows are read from stored data.
                        entity = map.get(entity.getLong("id"));
                    }

                    Object pkid = entity.getPkValue();
                    String purpose = entity.getString("purpose");

                    // 同时包含两种用途时不按用途过滤
                    boolean isContainAllType = purpose.contains("jjkc") && purpose.contains("gqrd");

                    DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : entryentity) {
                        DynamicObject yfxmxx = (DynamicObject)object.get("yfxmxx");
                        if(yfxmxx == null) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("关联的研发项目不存在。", "SbxmxxSaveValidator_3", "taxc-rdesd", new Object[0]));
                            continue;
                        }
                        // One R&D project id per row. Two rows of the same record with the same id
                        // are not caught by the maps, because a record only registers after all
                        // its rows.
                        long yfxmId = yfxmxx.getLong("id");

                        // 查询其他已启用且关联了同一研发项目的申报项目

                        QFilter qFilter = new QFilter("id", "!=", pkid).and("enable", "=", "1");
                        // Example: with purpose only "gqrd", the filter becomes id != pkid, enable
                        // = "1", purpose like %gqrd% and a matching entry project id. When purpose
                        // has both values, or neither, no purpose condition is added.
                        if(!isContainAllType){
                            if(purpose.contains("jjkc"))
                                qFilter.and("purpose", "like", "%jjkc%");
                            if(purpose.contains("gqrd"))
                                qFilter.and("purpose", "like", "%gqrd%");
                        }
                        // A condition on an entry field matches the header record if any of its
                        // rows links the project.
                        qFilter.and("entryentity.yfxmxx.id", "=", yfxmId);
                        // Only one conflicting record is fetched; its number is used in the
                        // message.
                        DynamicObject sbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,number,purpose", qFilter.toArray());
                        if(sbxmxx != null){
                            // One conflicting row marks the whole record, which then skips the
                            // in-batch check for later rows and is never registered in the maps.
                            unique = false;
                            // The enable message names both numbers; any other operation names
                            // only the R&D project number.
                            if("enable".equals(this.getOperateKey()))
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联的研发项目编号“%1$s”已被申报项目编号“%2$s”关联，不允许启用。", "SbxmxxSaveValidator_4", "taxc-rdesd", new Object[0]), yfxmxx.getString("baseproject.number"), sbxmxx.getString("number")));
                            else
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("研发项目编号：%s，已选择，请重新选择。", "SbxmxxSaveValidator_5", "taxc-rdesd", new Object[0]), yfxmxx.getString("baseproject.number")));
                        }

                        if(unique){
                            String sbxmNumberFromJjkc = jjkcMap.get(yfxmId);
                            String sbxmNumberFromGqrd = gqrdMap.get(yfxmId);
                            // Unlike the query, this check is split by purpose. A "gqrd"-only
                            // record conflicts with project 5 only if an earlier "gqrd" record in
                            // the batch claimed 5.
                            if(purpose.contains("jjkc"))
                                if(sbxmNumberFromJjkc != null){
                                    unique = false;
                                    if("enable".equals(this.getOperateKey()))
                                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联的研发项目编号“%1$s”已被申报项目编号“%2$s”关联，不允许启用。", "SbxmxxSaveValidator_4", "taxc-rdesd", new Object[0]), yfxmxx.getString("baseproject.number"), sbxmNumberFromJjkc));
                                    else
                                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("研发项目编号：%s，已选择，请重新选择。", "SbxmxxSaveValidator_5", "taxc-rdesd", new Object[0]), yfxmxx.getString("baseproject.number")));
                                }

                            if(purpose.contains("gqrd"))
                                if (sbxmNumberFromGqrd != null) {
                                    unique = false;
                                    if("enable".equals(this.getOperateKey()))
                                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联的研发项目编号“%1$s”已被申报项目编号“%2$s”关联，不允许启用。", "SbxmxxSaveValidator_4", "taxc-rdesd", new Object[0]), yfxmxx.getString("baseproject.number"), sbxmNumberFromGqrd));
                                    else
                                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("研发项目编号：%s，已选择，请重新选择。", "SbxmxxSaveValidator_5", "taxc-rdesd", new Object[0]), yfxmxx.getString("baseproject.number")));
                                }
                        }
                    }
                    // Registers the record only when no row conflicted. Later records in the batch
                    // are then checked against its projects.
                    if(unique){
                        DynamicObject finalEntity = entity;
                        entryentity.forEach(entryRow -> {
                            DynamicObject yfxmxx = (DynamicObject)entryRow.get("yfxmxx");
                            // This return leaves only the current forEach step.
                            if(yfxmxx == null)
                                return;
                            long yfxmId = yfxmxx.getLong("id");
                            if(purpose.contains("jjkc"))
                                jjkcMap.put(yfxmId, finalEntity.getString("number"));

                            if(purpose.contains("gqrd"))
                                gqrdMap.put(yfxmId, finalEntity.getString("number"));
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads full records of rdesd_sbxmxx for the given ids using the entity's cached metadata. It
     * is called only for the enable operation.
     */
    private DynamicObject[] getSelectRowsDetail(List<Object> ids){
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rdesd_sbxmxx"));
    }
}
