/*
 * Builds a pick list of declaration projects for the parent bill's tax organization, fills each
 * row's deductible, already-transferred and this-transfer amounts, and returns the rows the user
 * picks to the parent view. On new data, createEntry joins completed drafts to summary periods to
 * find report ids, keeps capitalized and completed project rows whose projects are enabled and
 * audited, and keeps the latest period per project (distinctsbxm). It then fills the amounts
 * (changedataList and getAlreadyintangible) and writes the grid (setEntry). setEntry stores
 * preselected row indexes in the page cache under "selectRows", and afterBindData reads them back
 * to select those rows. Editing thisintangibleassets recomputes the row's already-transferred
 * amount, and the OK button validates the picked rows before returning them.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.rdesd.common.entity.SbxmkjjkcData;
import kd.taxc.rdesd.common.util.JsonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class KjjkcAssetsbxmListPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        createEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes clicks on btnok to beforeClick, which validates the picked rows and returns them
        // to the parent.
        Button previousPage = this.getView().getControl("btnok");
        previousPage.addClickListener(this);
        super.registerListener(e);
    }

    /**
     * 属性值发生改变
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only edits to the this-transfer column trigger a recount; edits made by setEntry inside
        // beginInit/endInit are expected not to reach here.
        if ("thisintangibleassets".equalsIgnoreCase(name)) {
            // 本次转无形资产金额
            Object newValue = e.getChangeSet()[0].getNewValue();
            // 计算已转无形资产金额
            settimelyalready(newValue);
        }

    }

    /**
     * Sets the current row's already-transferred amount to the sum of the largest transfer of each
     * other asset, plus the larger of this asset's largest transfer on other bills and the newly
     * typed value. Example: another asset has 50 and 70, this asset has 80 on another bill, and
     * the user types 120; the result is 70 + 120 = 190.
     */
    private void settimelyalready(Object newValue) {
        int currentRow = getModel().getEntryCurrentRowIndex("entryentity");
        // 税费申报项目
        DynamicObject sbxmnumber = (DynamicObject)getModel().getValue("sbxmnumber", currentRow);
        // The query below matches on this project id, so it returns every asset record whose entry
        // lines reference the current row's project.
        Long sbxid = sbxmnumber.getLong("id");
        // 会计加计扣除辅助详情
        DynamicObjectCollection list = QueryServiceHelper.query("rdesd_kjjkc_asset", "id,accountorg,taxcorg,assetcode,accountingperiod,entryentity.sbxmdetail,entryentity.thisintangibleassets",
                new QFilter[] { new QFilter("entryentity.sbxmdetail", "=", sbxid) });
        // 获取无形资产
        Long assetcode = getView().getParentView().getModel().getDataEntity().getLong("assetcode.id");
        // 获取不同无形资产
        List<DynamicObject> differentList = list.stream().filter(v -> (v.getLong("assetcode") != assetcode)).collect(Collectors.toList());
        BigDecimal dbOnew = getBigCommon(differentList);
        // 相同无形资产
        List<DynamicObject> sameList = list.stream().filter(v -> (v.getLong("assetcode") == assetcode)).collect(Collectors.toList());
        BigDecimal dbTwo = getTimely(sameList, newValue);
        getModel().setValue("alreadyintangible", dbOnew.add(dbTwo));
    }

    /**
     *
     * @param sameList 同一无形资产
     * @param newValue 本次转
     * @return 同一无形资产最大累计转
     */
    private BigDecimal getTimely(List<DynamicObject> sameList, Object newValue) {
        // 排除当前单据
        Long thisid = getView().getParentView().getModel().getDataEntity().getLong("id");
        // Drops the parent bill's own record, so its stored amount is replaced by the value being
        // typed rather than counted twice.
        sameList = sameList.stream().filter(v -> (v.getLong("id") != thisid)).collect(Collectors.toList());
        // 同一无形资产最大累计转
        BigDecimal dbTwo = getBigCommon(sameList);
        // Only the larger of the two is kept. With a stored maximum of 80, typing 60 still yields
        // 80.
        if ((new BigDecimal(newValue.toString())).compareTo(dbTwo) > 0) {
            dbTwo = new BigDecimal(newValue.toString());
        }
        return dbTwo;
    }

    /**
     *
     * @param differentList 不同无形资产
     * @return 已累计转
     */
    private BigDecimal getBigCommon(List<DynamicObject> differentList) {
        // Sums, for each distinct asset, the largest thisintangibleassets among its records.
        // Example: asset A has 100 and 150 and asset B has 40, so the sum is 150 + 40 = 190. An
        // empty list returns zero.
        Map<Long, List<DynamicObject>> assetmap = differentList.stream().collect(Collectors.groupingBy(v -> v.getLong("assetcode")));
        // 不同无形资产金额
        BigDecimal dbOne = BigDecimal.ZERO;
        for (Map.Entry<Long, List<DynamicObject>> map : assetmap.entrySet()) {
            List<DynamicObject> value = map.getValue();
            if (value.size() == 1) {
                // 累加
                dbOne = dbOne.add(value.get(0).getBigDecimal("entryentity.thisintangibleassets"));
                continue;
            }
            // Sorting ascending and taking the last element selects the largest amount of the
            // group.
            value = value.stream().sorted(Comparator.comparing(v -> v.getBigDecimal("entryentity.thisintangibleassets"))).collect(Collectors.toList());
            dbOne = dbOne.add(value.get(value.size() - 1).getBigDecimal("entryentity.thisintangibleassets"));
        }

        return dbOne;
    }

    /**
     * Rebuilds the grid from scratch for the parent bill's tax organization and leaves it empty
     * when that organization is unset.
     */
    public void createEntry() {
        //获取父form页面所属组织
        Long orgid = getView().getParentView().getModel().getDataEntity().getLong("taxcorg.id");
        if (orgid == null) {
            return;
        }
        // Clears earlier rows so that a rebuild does not duplicate projects.
        getModel().deleteEntryData("entryentity");

        //筛选草稿箱数据所包含的申报编号
        DataSet maindataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(), "rdesd_draft_main",
                "id,taxorg,startdate,enddate",
                new QFilter[]{new QFilter("billstatus", "=", "C"),
                        new QFilter("taxorg", "=", orgid),
                }, null);
        // Summary header periods for the same organization. The join below matches them to the
        // drafts by start and end date to find the report ids (sbbid) of the completed drafts.
        DataSet infodataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(), "rdesd_fzz_hz_info",
                "sbbid,skssqq,skssqz",
                new QFilter[]{new QFilter("org", "=", orgid)}, null);
        JoinDataSet join = maindataSet.leftJoin(infodataSet);
        DataSet result = join.on("startdate", "skssqq").on("enddate", "skssqz").select(new String[]{"startdate",
                        "enddate"},
                new String[]{"sbbid"}).finish();
        List<String> sbbidIds = new ArrayList<>();
        for (Row row : result) {
            sbbidIds.add(row.getString("sbbid"));
        }
        //获取研发加计扣除已填报表非主表数据
        QFilter kjjkcfilter = new QFilter("org", "=", orgid);
        // Only summary rows from those reports count, limited by the capitalized type and
        // completed status conditions that follow.
        kjjkcfilter.and(new QFilter("sbbid", "in", sbbidIds));
        kjjkcfilter.and(new QFilter("zclx", "=", ResManager.loadKDString("资本化", "KjjkcAssetsbxmListPlugin_0", "taxc-rdesd", new Object[0])));
        kjjkcfilter.and(new QFilter("wcqk", "=", ResManager.loadKDString("已完成", "KjjkcAssetsbxmListPlugin_1", "taxc-rdesd", new Object[0])));
        DataSet kjjkcdataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(), "rdesd_fzz_hz_entity",
                "org,sbxm,jjkc,skssqq,skssqz",
                new QFilter[]{kjjkcfilter},
                null);
        //获取本组织已启用、已审核的申报项目
        QFilter filter3 = new QFilter("eprojectstatus", "=", "1");
        filter3.and(new QFilter("enable", "=", "1"));
        filter3.and(new QFilter("status", "=", "C"));
        filter3.and(new QFilter("org", "=", orgid));
        DataSet sbxmdataSet = QueryServiceHelper.queryDataSet(KjjkcAssetsbxmListPlugin.class.getName(), "rdesd_sbxmxx",
                "id",
                new QFilter[]{filter3}, null);
        // The inner join drops deductible rows whose project is not enabled and audited for this
        // organization.
        JoinDataSet joindetail = kjjkcdataSet.join(sbxmdataSet);
        DataSet resultdetail = joindetail.on("sbxm", "id").select(new String[]{"org", "sbxm", "jjkc", "skssqq", "skssqz"},
                new String[]{"id"}).finish();
        List<SbxmkjjkcData> dataList = new ArrayList<>();
        for (Row row : resultdetail) {
            // Each project first carries its jjkc amount as the deductible total. changedataList
            // later overwrites the already-transferred and this-transfer amounts.
            SbxmkjjkcData data = new SbxmkjjkcData(row.getLong("sbxm"), row.getBigDecimal("jjkc"), new BigDecimal("0"), row.getBigDecimal("jjkc"), 1);
            data.setSkssqq(row.getDate("skssqq"));
            data.setSkssqz(row.getDate("skssqz"));
            dataList.add(data);
        }
        // 相同项目取税款所属期最后的
        List<SbxmkjjkcData> distinctdataList = new ArrayList<>();
        // If a project appears in several periods, only its latest one remains, so the grid has
        // one row per project.
        distinctsbxm(dataList, distinctdataList);
        // 计算已转和本次转金额
        changedataList(distinctdataList);
        if (CollectionUtils.isNotEmpty(distinctdataList)) {
            setEntry(distinctdataList);
        }
    }

    /**
     * Groups rows by project id and keeps the row with the latest skssqz for each group. Example:
     * rows ending in the first and second quarter keep the second-quarter row. Output order
     * follows hash map iteration, not query order.
     */
    private List<SbxmkjjkcData> distinctsbxm(List<SbxmkjjkcData> dataList, List<SbxmkjjkcData> distinctdataList) {
        Map<Long, List<SbxmkjjkcData>> map = dataList.stream().collect(Collectors.groupingBy(v -> v.getSbxmnumber()));
        for (Map.Entry<Long, List<SbxmkjjkcData>> mapdetail : map.entrySet()) {
            List<SbxmkjjkcData> addlist = mapdetail.getValue();
            if (addlist.size() == 1) {
                // 只有单个项目直接添加
                distinctdataList.addAll(addlist);
                continue;
            }

            // 相同项目取税款所属期最后的
            List<SbxmkjjkcData> sortList = addlist.stream().sorted(Comparator.comparing(v -> v.getSkssqz())).collect(Collectors.toList());
            // 取最后申报期
            distinctdataList.add(sortList.get(sortList.size() - 1));
        }

        return distinctdataList;
    }

    /**
     * Fills already-transferred and this-transfer amounts for each project. If the parent bill has
     * no entry lines, no project counts as selected on it.
     */
    private void changedataList(List<SbxmkjjkcData> dataList) {
        // 相同项目中，同一无形资产取本次转最大的作为已转
        Map<Long, Map<String, List<DynamicObject>>> thismap = getAlreadyintangible(dataList);
        // Entry lines of the parent bill. Lines with a project id become the preselected projects,
        // keyed by project id, and lines without a project (id 0) are ignored.
        DynamicObjectCollection objCol = getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 已勾选
        Map<Long, List<DynamicObject>> map = CollectionUtils.isEmpty(objCol) ? new HashMap<Long, List<DynamicObject>>()
                : objCol.stream().filter(v -> (v.getLong("sbxmdetail.id") != 0L)).collect(Collectors.groupingBy(v -> v.getLong("sbxmdetail.id")));
        Long thisid = getView().getParentView().getModel().getDataEntity().getLong("id");
        for (SbxmkjjkcData sbxmkjjkcData : dataList) {
            // Projects with no asset records keep the already-transferred value set at
            // construction.
            if (thismap.containsKey(sbxmkjjkcData.getSbxmnumber())) {
                List<DynamicObject> list = thismap.get(sbxmkjjkcData.getSbxmnumber()).get("delete");
                List<DynamicObject> addlist = thismap.get(sbxmkjjkcData.getSbxmnumber()).get("add");
                // The parent bill's record is in the "delete" list when it is not the largest
                // record for its asset. In that case already-transferred is the sum of every
                // asset's largest record. Each group holds at least one record, so the reduce
                // result is present.
                if (list.stream().anyMatch(v -> (v.getLong("id") == thisid))) {
                    // 当前单据不是最大值时，已转取各无形资产最大值之和
                    BigDecimal alreadyintangible = addlist.stream().map(v -> v.getBigDecimal("entryentity.thisintangibleassets"))
                            .reduce(BigDecimal::add).get();
                    sbxmkjjkcData.setAlreadyintangible(alreadyintangible);
                } else {
                    // 已转累加,
                    BigDecimal alreadyintangible = BigDecimal.ZERO;
                    // The parent bill's own record is excluded from the sum, so that the amount on
                    // its entry line can be added back instead when the project is already
                    // selected.
                    if (addlist.stream().anyMatch(v -> v.getLong("id") != thisid)) {
                        alreadyintangible = addlist.stream().filter(v -> (v.getLong("id") != thisid))
                                .map(v -> v.getBigDecimal("entryentity.thisintangibleassets"))
                                .reduce(BigDecimal::add)
                                .get();
                    }
                    if (map.containsKey(sbxmkjjkcData.getSbxmnumber())) {
                        // 已勾选
                        // 已选择
                        sbxmkjjkcData.setIsSelect(0);
                        List<DynamicObject> assectsList = map.get(sbxmkjjkcData.getSbxmnumber());
                        // Adds the amount the parent bill already transfers for this project,
                        // taken from its first line for that project.
                        sbxmkjjkcData.setAlreadyintangible(alreadyintangible.add(assectsList.get(0).getBigDecimal("thisintangibleassets")));
                    } else {
                        sbxmkjjkcData.setAlreadyintangible(alreadyintangible);
                    }
                }
            }
            // A project already on the parent bill keeps its line amount as this-transfer, so
            // reopening the picker does not overwrite the user's earlier figure.
            if (map.containsKey(sbxmkjjkcData.getSbxmnumber())) {
                // 查找已勾选
                // 已选择
                sbxmkjjkcData.setIsSelect(0);
                List<DynamicObject> assectsList = map.get(sbxmkjjkcData.getSbxmnumber());
                // 本次转
                sbxmkjjkcData.setThisintangibleassets(assectsList.get(0).getBigDecimal("thisintangibleassets"));
                continue;
            }
            // Otherwise this-transfer defaults to the remainder. Example: a deductible amount of
            // 500 with 190 already transferred gives 310.
            sbxmkjjkcData.setThisintangibleassets(sbxmkjjkcData.getKjjkcamount().subtract(sbxmkjjkcData.getAlreadyintangible()));
        }
    }

    /**
     * Maps each project id to "add" (the largest record per asset) and "delete" (the smaller
     * records of assets that have several). Example: an asset with 50 and 70 puts 70 in "add" and
     * 50 in "delete". Projects with no records are absent from the map.
     */
    private Map<Long, Map<String, List<DynamicObject>>> getAlreadyintangible(List<SbxmkjjkcData> dataList) {
        List<Long> sbmxList = dataList.stream().map(SbxmkjjkcData::getSbxmnumber).collect(Collectors.toList());
        // 会计加计扣除辅助详情
        DynamicObjectCollection list = QueryServiceHelper.query("rdesd_kjjkc_asset",
                "id,accountorg,taxcorg,assetcode,accountingperiod,entryentity.sbxmdetail,entryentity.thisintangibleassets",
                new QFilter[]{new QFilter("entryentity.sbxmdetail", "in", sbmxList)});
        Map<Long, Map<String, List<DynamicObject>>> alreadyintangibleMap = new HashMap<>(10);
        // The key is the project referenced by the record's entry line, so a bill listing several
        // projects falls into several groups.
        Map<Long, List<DynamicObject>> sbxmmap = list.stream().collect(Collectors.groupingBy(m -> m.getLong("entryentity" +
                ".sbxmdetail")));
        for (Map.Entry<Long, List<DynamicObject>> map : sbxmmap.entrySet()) {
            List<DynamicObject> maplist = map.getValue();
            Map<Long, List<DynamicObject>> assetmap = maplist.stream().collect(Collectors.groupingBy(v -> v.getLong("assetcode")));
            List<DynamicObject> addList = new ArrayList<>();
            List<DynamicObject> deleteList = new ArrayList<>();
            for (Map.Entry<Long, List<DynamicObject>> mapdetail : assetmap.entrySet()) {
                List<DynamicObject> detailList = mapdetail.getValue();
                if (detailList.size() == 1) {
                    // 只有单个无形资产添加
                    addList.addAll(detailList);
                    continue;
                }
                //多个无形资产，取最大值的为已转
                detailList = detailList.stream().sorted(Comparator.comparing(v -> v.getBigDecimal("entryentity.thisintangibleassets"))).collect(Collectors.toList());
                addList.add(detailList.get(detailList.size() - 1));
                deleteList.addAll(detailList.subList(0, detailList.size() - 1));
            }
            Map<String, List<DynamicObject>> listmap = new HashMap<>();
            listmap.put("add", addList);
            listmap.put("delete", deleteList);
            alreadyintangibleMap.put(map.getKey(), listmap);
        }
        return alreadyintangibleMap;
    }

    private void setEntry(List<SbxmkjjkcData> dataList) {
        // beginInit and endInit wrap the writes so that filling the grid does not run
        // propertyChanged for each value set.
        getModel().beginInit();
        List<Integer> selectRows = new ArrayList<>();
        for (SbxmkjjkcData sbxmkjjkcData : dataList) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("sbxmnumber", sbxmkjjkcData.getSbxmnumber(), row);
            getModel().setValue("kjjkcamount", sbxmkjjkcData.getKjjkcamount(), row);
            getModel().setValue("alreadyintangible", sbxmkjjkcData.getAlreadyintangible(), row);
            getModel().setValue("thisintangibleassets", sbxmkjjkcData.getThisintangibleassets(), row);
            if (sbxmkjjkcData.getIsSelect() == 0) {
                selectRows.add(row);
            }
        }
        getModel().endInit();
        getView().updateView();
        // Grid selection is applied later in afterBindData, so the row indexes wait in the page
        // cache as JSON until the grid is bound.
        if (CollectionUtils.isNotEmpty(selectRows)) {
            getPageCache().put("selectRows", JsonUtil.toJson(selectRows));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String jsonStr = getPageCache().get("selectRows");
        if (StringUtils.isNotEmpty(jsonStr)) {
            // Reselects the rows of projects already on the parent bill. The cache stays empty
            // when none are.
            List<Integer> selectRowsList = (List<Integer>)JsonUtil.fromJson(jsonStr, List.class);
            EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
            entryGrid.selectRows(selectRowsList.stream()
                    .mapToInt(Integer::intValue)
                    .toArray(), 1);
        }
        super.afterBindData(e);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Nothing is returned when no row is picked. The user only gets a tip.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "KjjkcAssetsbxmListPlugin_2", "taxc-rdesd", new Object[0]));
                return;
            } else {
                entryGrid.getEntryData();
                List<Long> sbxmIdList = new ArrayList(selectRows.length);
                BigDecimal kjjkccost = BigDecimal.ZERO;
                Map<Long, BigDecimal> entryMap = new HashMap();
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                int i;
                DynamicObject dynamicObject;
                if (selectRows.length > 0) {
                    for(i = 0; i < selectRows.length; ++i) {
                        int selectRow = selectRows[i];
                        dynamicObject = (DynamicObject)entity.get(selectRow);
                        // A picked row whose already-transferred amount exceeds its deductible
                        // amount stops the return, and the tip shows the row number from 1.
                        // Nothing is sent to the parent in that case.
                        if (dynamicObject.getBigDecimal("alreadyintangible").compareTo(dynamicObject.getBigDecimal("kjjkcamount")) > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请修改第%1$s行\"本次转无形资产金额\"，使累计转无形资产金额≤可加计扣除金额。", "KjjkcAssetsbxmListPlugin_3", "taxc-rdesd", new Object[0]), selectRow + 1));
                            return;
                        }

                        sbxmIdList.add(dynamicObject.getLong("sbxmnumber.id"));
                        // kjjkccost is the total this-transfer amount of the picked rows, and
                        // entryMap gives each project's own amount. If a project id repeats, its
                        // later entry replaces the earlier one in entryMap.
                        kjjkccost = kjjkccost.add(dynamicObject.getBigDecimal("thisintangibleassets"));
                        entryMap.put(dynamicObject.getLong("sbxmnumber.id"), dynamicObject.getBigDecimal("thisintangibleassets"));
                    }
                }

                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("sbxmIdList", sbxmIdList);
                customParams.put("kjjkccost", kjjkccost);
                customParams.put("entryMap", entryMap);
                // The parent receives the ids, the total and the per-project amounts through the
                // form's custom parameters, and the picker then closes.
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }

        super.beforeClick(evt);
    }


}
