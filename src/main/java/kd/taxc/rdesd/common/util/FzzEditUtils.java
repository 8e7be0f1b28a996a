/*
 * Static helpers behind a multi-step form that builds summary records for one org and one period.
 * They set toolbar and step visibility, look up valid rdesd_yfxmxx records and the single
 * rdesd_sbxmxx each one links to, and copy rows between each entity and its "_tp" twin. The main
 * path is calAndSaveTpFzz. It rebuilds rdesd_fzzmx_yft_tp from rdesd_fzzmx_wft_tp, then
 * calAndSaveTempHzTable deletes the old temporary summary and builds new entry rows from
 * rdesd_fzzmx_yft_tp, rdesd_fzz_fthz_tp and qualifying history. It builds the header from those
 * rows, saves everything, and adjustByEditMap applies edited values and derived totals. Records
 * are matched by org id and the exact skssqq/skssqz pair.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.common.constant.FzzConst;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class FzzEditUtils {
    private final static Log logger = LogFactory.getLog(FzzEditUtils.class);
    private final static String IS_LEAF = "isleaf";
    /**
     * Each entry has the form "entity#row#field". adjustByEditMap applies only edit-map keys found
     * in this list, and writes each value to the header field named by the third part, such as
     * qtsxryrgxj. Every field here is "qtsx" plus one suffix from FYH_CELL_IDS, which lets step 2
     * of adjustByEditMap pair them by prefix.
     */
    public final static List<String> QTSX_CELL_IDS = Arrays.asList(
            "rdesd_fzz_hz_info#1#qtsxryrgxj",
            "rdesd_fzz_hz_info#1#qtsxzjtrxj",
            "rdesd_fzz_hz_info#1#qtsxzjfyxj",
            "rdesd_fzz_hz_info#1#qtsxwxzctxxj",
            "rdesd_fzz_hz_info#1#qtsxxcpsjfxj",
            "rdesd_fzz_hz_info#1#qtsxqtxj",
            "rdesd_fzz_hz_info#1#qtsxjnjgxj",
            "rdesd_fzz_hz_info#1#qtsxwtjwjgxj"
    );
    /**
     * Shared suffixes that adjustByEditMap combines with the prefixes fyh, qtsx, zbh and jehj to
     * form header field names. For example, "ryrgxj" gives fyhryrgxj, qtsxryrgxj, zbhryrgxj and
     * jehjryrgxj. Adding a suffix here makes every one of those four fields take part in steps 2
     * and 3.
     */
    public final static List<String> FYH_CELL_IDS = Arrays.asList(
            "ryrgxj",
            "zjtrxj",
            "zjfyxj",
            "wxzctxxj",
            "xcpsjfxj",
            "qtxj",
            "jnjgxj",
            "wtjwjgxj"
    );
    /**
     * The focus-page codes for which setBtnVisible shows "edit" in view mode, when billStatus is
     * "A".
     */
    public final static List<String> TWO_FIVE = Arrays.asList(
            "2",
            "3",
            "4",
            "5");

    /**
     * Pairs each permanent entity with its "_tp" twin. copyData refuses any call whose source or
     * target is a key here unless the other side is its exact partner. The map is filled once in
     * the static block below and is read by key only.
     */
    public final static Map<String, String> TABLE_MAP = new HashMap<>();
    public final static String SUBMIT = "A";

    static {
        TABLE_MAP.put("rdesd_fzzmx_wft", "rdesd_fzzmx_wft_tp");
        TABLE_MAP.put("rdesd_fzzmx_yft", "rdesd_fzzmx_yft_tp");
        TABLE_MAP.put("rdesd_fzz_hz_info", "rdesd_fzz_hz_info_tp");
        TABLE_MAP.put("rdesd_fzz_hz_entity", "rdesd_fzz_hz_entity_tp");
        TABLE_MAP.put("rdesd_fzz_ftbl", "rdesd_fzz_ftbl_tp");
        TABLE_MAP.put("rdesd_fzz_zc", "rdesd_fzz_zc_tp");
        TABLE_MAP.put("rdesd_fzzmx_gx_wft", "rdesd_fzzmx_gx_wft_tp");
        TABLE_MAP.put("rdesd_fzz_gx_ftbl", "rdesd_fzz_gx_ftbl_tp");
        TABLE_MAP.put("rdesd_fzzmx_gx_yft", "rdesd_fzzmx_gx_yft_tp");
        TABLE_MAP.put("rdesd_fzz_gx_zc", "rdesd_fzz_gx_zc_tp");
    }


    /**
     * 页签内容变更
     *
     * @param declarePageMap 页面信息
     * @param focuspage      当前选中页面
     * @param status         状态
     * @param getView        视图
     * @param getPageCache
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap, String focuspage, String status, IFormView getView, IPageCache getPageCache) {
        // Only the page count, focus page and status reach DeclareStepsUtils.resetSteps. The map
        // contents and the page cache are not read here.
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView);
    }

    /**
     * 按钮状态设置
     *
     * @param focuspage
     * @param operationStatus
     */
    public static void setBtnVisible(IFormView view, String focuspage, OperationStatus operationStatus, String billStatus) {
        //  首先全部设置不可见
        FzzConst.ALL_TOP_BAR_BTNS.forEach(m -> view.setVisible(false, m));
        FzzConst.ALL_BOTTOM_BAR_BTNS.forEach(m -> view.setVisible(false, m));
        // 看
        if (OperationStatus.VIEW.equals(operationStatus)) {
            // In view mode "close" is always shown. "edit" is added only on pages 2 to 5 when
            // billStatus equals "A", compared case-insensitively. For example, page "1" or bill
            // status "B" leaves only close.
            view.setVisible(true, "close");
            if (TWO_FIVE.contains(focuspage) && "A".equalsIgnoreCase(billStatus)) {
                view.setVisible(true, "edit");
            }
        } else if (OperationStatus.EDIT.equals(operationStatus)) {// 编辑
            // In edit mode, recalc and cancel_edit are always shown. Save appears only on page 5,
            // and the bkjjkc toggles and edit_fyxm appear only on page 2.
            view.setVisible(true, "recalc", "cancel_edit");
            if ("5".equals(focuspage)) {
                view.setVisible(true, "save");
            }
            if ("2".equals(focuspage)) {
                view.setVisible(true, "bkjjkc", "bkjjkc_yes", "bkjjkc_no", "edit_fyxm");
            }
        }
        // fzzmxbdc depends only on the page, so it is shown on page 5 in view and in edit mode
        // alike.
        if ("5".equals(focuspage)) {
            view.setVisible(true, "fzzmxbdc");
        }
        // 页签
        switch (focuspage) {
            case "1":
                view.setVisible(true, "next");
                break;
            case "2":
            case "3":
            case "4":
            case "5":
                if ("5".equals(focuspage)) {
                    view.setVisible(true, "forward");
                } else {
                    view.setVisible(true, "forward", "next");
                }
                break;
            default:
                break;
        }
    }

    public static String getBillliStap(Boolean isTp, IPageCache pageCache) {
        // A missing or empty CURRENT_TAB entry counts as "pz_tab". An unknown tab name also falls
        // through to the pz names at the end, so the result is always one of six list ids. isTp is
        // unboxed, so it must not be null.
        String tabName = StringUtils.isEmpty(pageCache.get("CURRENT_TAB")) ? "pz_tab" : pageCache.get("CURRENT_TAB");
        if ("pz_tab".equals(tabName)) {
            return (isTp ? "pz_billlistap_tp" : "pz_billlistap");
        } else if ("fthxz_tab".equals(tabName)) {
            return (isTp ? "fthxz_billlistap_tp" : "fthxz_billlistap");
        } else if ("zjtx_tab".equals(tabName)) {
            return (isTp ? "zjtx_billlistap_tp" : "zjtx_billlistap");
        }
        return (isTp ? "pz_billlistap_tp" : "pz_billlistap");
    }

    /**
     * 查询研究项目
     *
     * @param orgid 纳税组织id
     * @return
     */
    public static DynamicObjectCollection querySbxmList(Long orgid, Date startDate, Date endDate, String type) {
        // Any missing key input gives an empty collection before any query runs.
        if (orgid == null || startDate == null || endDate == null) {
            return new DynamicObjectCollection();
        }
        // 1、获取有效预费项目
        List<DynamicObject> yfMxList = queryValidYfmxList(orgid, startDate, endDate, type);
        if (CollectionUtils.isEmpty(yfMxList)) {
            return new DynamicObjectCollection();
        }
        // 2、获取有效项目id
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%").and("org", "=", orgid);
        // Valid sbxmxx ids are those of this org whose purpose contains the type text. For
        // example, type "jjkc" matches any purpose value containing "jjkc".
        List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject fzzXm : yfMxList) {
            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) fzzXm.get("sbxmxxs");
            // A yfxmxx record counts only when exactly one of its sbxmxxs links points at a valid
            // id. For example, links to valid ids 10 and 11 give two matches and the record is
            // skipped, as is a record with no valid links.
            List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
            // 没有有效项目或者有多个
            if (CollectionUtils.isEmpty(collect) || collect.size() != 1) {
                continue;
            }
            DynamicObject sbxmDyo = collect.get(0);
            ids.add(sbxmDyo.getLong("fbasedataid.id"));
        }
        // ids is a set, so a project linked from several records appears once. The result is
        // ordered by id, descending.
        DynamicObjectCollection sbxmCol = QueryServiceHelper.query("rdesd_sbxmxx", "id,number,name,end,eprojectstatus", new QFilter[]{new QFilter("id", "in", ids)}, "id desc");
        logger.info("查询得到申报项目id:{},条数：{}", SerializationUtils.toJsonString(sbxmIds), sbxmCol.size());

        return sbxmCol;
    }

    /**
     * 获取有效预费项目
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<DynamicObject> queryValidYfmxList(Long orgid, Date startDate, Date endDate, String type) {
        return queryValidYfmxList(orgid, startDate, endDate, true, true, type);
    }

    /**
     * Returns entry rows, not rule headers. Rows of this org's enabled private rules come first,
     * then rows of enabled public rules. A public rule qualifies only when an rdesd_rule_sharing
     * plan lists this org, and both kinds must have a purpose containing the type text.
     */
    public static List<DynamicObject> queryAllocateRules(Long orgId, String type) {
        // 直接查询纳税组织为私有规则
        QFilter privateFilter = new QFilter("org.id", "=", orgId).and("enable", "=", true)
                .and("ruletype", "=", "private").and("purpose", "like", "%" + type + "%");
        String selectFields = "id,number,name,entryentity.id,entryentity.table,entryentity.conditionjson," +
                "entryentity.filtercondition,entryentity.groupdime,entryentity.sharetype";
        DynamicObject[] privateCol = BusinessDataServiceHelper.load("rdesd_rule_fyftgz", selectFields, privateFilter.toArray());
        // 查询纳税组织共享规则，返回对应的私有规则
        QFilter publicFilter = new QFilter("planentity.orgentity.orgid", "=", orgId).and("planentity.ruleentity.type", "=", "fyftgz");
        DynamicObjectCollection fyftRule = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid", publicFilter.toArray());
        // The shared rule ids are collected from plan rows of type fyftgz that name this org. They
        // then go through the same enable and purpose checks as the private rules, and must also
        // have ruletype "public".
        List<Long> rule = fyftRule.stream().map(row -> row.getLong("planentity.ruleentity.ruleid")).collect(Collectors.toList());
        QFilter publicRuleIdQ = new QFilter("id", "in", rule).and("enable", "=", true)
                .and("ruletype", "=", "public").and("purpose", "like", "%" + type + "%");
        DynamicObject[] publicCol = BusinessDataServiceHelper.load("rdesd_rule_fyftgz", selectFields, publicRuleIdQ.toArray());
        // 处理数据
        List<DynamicObject> allRule = new ArrayList<>(12);
        for (DynamicObject dyo : privateCol) {
            DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
            allRule.addAll(entryentity);
        }
        for (DynamicObject dyo : publicCol) {
            DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
            allRule.addAll(entryentity);
        }
        return allRule;
    }

    /**
     * 获取有效预费项目
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<DynamicObject> queryValidYfmxList(Long orgid, Date startDate, Date endDate, boolean isJjkc, boolean hasSbxmxx, String type) {
        // 有效性条件过滤
        QFilter filter = new QFilter("org", "=", orgid)
                .and(new QFilter("start", "<=", endDate))
                .and(new QFilter("end", "is null", null)
                        .or("end", ">=", startDate))
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C"));
        // isJjkc adds the requirement sfkjjkc = "1". Without it, records of both kinds are
        // returned.
        if (isJjkc) {
            filter.and(new QFilter("sfkjjkc", "=", "1"));
        }
        // 获取有效的申报项目
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%").and("org", "=", orgid);
        // The valid sbxmxx ids are always queried, but they only filter the result when hasSbxmxx
        // is true.
        List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
        if (hasSbxmxx) {
            // When hasSbxmxx is true and no valid sbxmxx exists, an empty list comes back and
            // rdesd_yfxmxx is never loaded.
            if (CollectionUtils.isEmpty(sbxmIds)) {
                return new ArrayList<>();
            } else {
                filter.and(new QFilter("sbxmxxs.fbasedataid", "in", sbxmIds));
            }
        }
        // Arrays.asList gives a fixed-size list, so callers may replace elements but cannot add or
        // remove them.
        return Arrays.asList(BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,org,baseproject,sbxmxx,sbxmxxs,gjysz,ysxmdx,ysxmz,ysxmz.id,xmle,start,end,sfkjjkc,status,paytype", new QFilter[]{filter}));
    }


    /**
     * 删除汇总报表
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param isTp
     */
    public static void deleteFzzHz(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // isTp selects the three "_tp" tables instead of the permanent ones. Rows are matched by
        // org and the exact period start and end.
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
        String zcTable = isTp ? "rdesd_fzz_zc_tp" : "rdesd_fzz_zc";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        // 汇总单信息
        DynamicObjectCollection rdesdFzzHzInfo = QueryServiceHelper.query(infoTable, "id,sbbid", new QFilter[]{orgFilter, skssqqzFilter});
        // 先删除资产表
        DeleteServiceHelper.delete(zcTable, new QFilter[]{orgFilter, skssqqzFilter});
        // 删除汇总单
        if (!rdesdFzzHzInfo.isEmpty()) {
            DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter, skssqqzFilter});
            List<String> sbbids = rdesdFzzHzInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
            // 删除报表数据
            if (!CollectionUtils.isEmpty(sbbids)) {
                // Entry rows are found by sbbid alone, not by org or period. Any entry row whose
                // sbbid was on a deleted header goes.
                DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
            }
        }
    }

    // 保存已分摊费用临时数据
    private static void saveYtfTpFromWftTp(Long orgId, Date startDate, Date endDate) {
        // Clears this org's rdesd_fzzmx_yft_tp rows for the period, so saveYftFromWft writes a
        // fresh set instead of adding to the old one.
        QFilter expenseFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        DeleteServiceHelper.delete("rdesd_fzzmx_yft_tp", new QFilter[]{expenseFilter});
        saveYftFromWft(orgId, startDate, endDate);
    }

    /**
     * @param orgId      纳税主体
     * @param startdate  开始日期
     * @param enddate    结束日期
     * @param source     源数据表
     * @param target     目标数据表
     */
    public static void copyData(final Long orgId, final Date startdate,
                                final Date enddate, String source, String target) {
        // 检查是否允许本次调用
        if (TABLE_MAP.containsKey(source) && !target.equals(TABLE_MAP.get(source))) {
            return;
        }
        if (TABLE_MAP.containsKey(target) && !source.equals(TABLE_MAP.get(target))) {
            return;
        }
        // These lists collect rows until handleTargetList flushes them in batches of 5000.
        // Whatever is left over is saved at the end.
        List<DynamicObject> targetInfoList = new ArrayList<>(64 * 1024);
        List<DynamicObject> targetEntityList = new ArrayList<>(64 * 1024);
        // 与未分摊表/已分摊表/分摊汇总表/资产表/集成汇总关联
        List<String> tables = Arrays.asList(source, target);
        // These tables are matched through "taxorg". The target rows of the period are deleted
        // before the source rows are copied, so repeating the call replaces rather than duplicates
        // them.
        if (tables.contains("rdesd_fzzmx_wft") || tables.contains("rdesd_fzzmx_gx_wft")
                || tables.contains("rdesd_fzz_ftbl") || tables.contains("rdesd_fzz_gx_ftbl")) {
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
            targetInfoList = handleTargetList(source, target, targetInfoList, sourceFilter);
        } else if (tables.contains("rdesd_fzzmx_yft") || tables.contains("rdesd_fzzmx_gx_yft")
                || tables.contains("rdesd_fzz_gx_zc_tp") || tables.contains("rdesd_fzz_fthz")
                || tables.contains("rdesd_fzz_gx_fthz")) {
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
            targetInfoList = handleTargetList(source, target, targetInfoList, sourceFilter);
        } else if (tables.contains("rdesd_fzz_hz_info") || tables.contains("rdesd_fzz_hz_info_tp")) {
            // Summary headers are cleared through deleteFzzHz on the target side, with the "_tp"
            // suffix choosing which tables. That also removes the target's zc rows and its entry
            // rows found by sbbid.
            deleteFzzHz(orgId, startdate, enddate, target.endsWith("_tp"));
            // 查询汇总单数据
            QFilter qFilter = new QFilter("org", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            DynamicObject infoDyo = QueryServiceHelper.queryOne(source, "id,sbbid", new QFilter[]{qFilter});
            // When the source has no header, nothing is copied. The target rows deleted just above
            // stay deleted.
            if (infoDyo == null) return;
            String sbbid = infoDyo.getString("sbbid");
            // All fields are copied, including sbbid, so the copied header keeps the same sbbid as
            // the entry rows copied next. The two stay linked in the target tables.
            targetInfoList = handleTargetList(source, target, targetInfoList, qFilter);
            String targetEntity = target.endsWith("_tp") ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
            // Entry rows move in the same direction as the header: toward "_tp" when the target
            // ends in "_tp", and away from it otherwise.
            String sourceEntity = target.endsWith("_tp") ? "rdesd_fzz_hz_entity" : "rdesd_fzz_hz_entity_tp";
            targetEntityList = handleTargetList(sourceEntity, targetEntity, targetEntityList, new QFilter("sbbid", "=", sbbid));
        } else if (tables.contains("rdesd_fzz_zc")) {
            // The zc tables use "org" rather than "taxorg" as the org field.
            QFilter sourceFilter = new QFilter("org", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate));
            DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
            targetInfoList = handleTargetList(source, target, targetInfoList, sourceFilter);
        }

        // 异步保存
        if (!targetInfoList.isEmpty()) {
            // The remaining rows are saved on a pool thread, so copyData can return before this
            // last partial batch is stored. Full 5000-row batches were already saved during
            // handleTargetList.
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(targetInfoList));
        }
        if (!targetEntityList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(targetEntityList));
        }
    }

    /**
     * 获取保存的数据
     *
     * @param source
     * @param target
     * @param targetList
     * @param sourceFilter
     * @return
     */
    private static List<DynamicObject> handleTargetList(String source, String target, List<DynamicObject> targetList, QFilter sourceFilter) {
        // Every field of the source entity is copied by name, so source and target must share
        // field names. Any exception is logged and thrown again to the caller.
        try {
            long time = System.currentTimeMillis();
            // The field list comes from the source entity's metadata and is used both as the
            // query's select list and as the names set on each target object.
            String sourceFields = MetadataUtil.getAllFieldString(source);
            String[] fileds = sourceFields.split(",");
            DataSet dataSet = QueryServiceHelper.queryDataSet(source, source, sourceFields, new QFilter[]{sourceFilter}, null);
            if (!dataSet.isEmpty()) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    DynamicObject wtfDyo = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
                    for (String filed : fileds) {
                        wtfDyo.set(filed, row.get(filed));
                    }
                    targetList.add(wtfDyo);
                    // The reassignment matters: once the list reaches 5000 rows, limitSave saves
                    // them and hands back a new empty list. Later rows then go to the new list.
                    targetList = limitSave(targetList, 5000);
                }
            }
            dataSet.close();
            logger.info("获取保存数据耗时{}", System.currentTimeMillis() - time);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存出现异常:" + exceptionStackTraceMessage);
            throw new KDBizException(exceptionStackTraceMessage);
        }
        return targetList;
    }

    private static void saveYftFromWft(Long orgId, Date startdate, Date enddate) {
        // Only rdesd_fzzmx_wft_tp rows of this org and period with bkjjkc false and a non-zero
        // yfxmxx are read. Rows come back in ascending id order.
        QFilter wftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate))
                .and(new QFilter("bkjjkc", "=", false)).and(new QFilter("yfxmxx", "is not null", null).and(new QFilter("yfxmxx", "!=", 0L)));
        DataSet dataSet = QueryServiceHelper.queryDataSet("saveYftFromWft", "rdesd_fzzmx_wft_tp",
                "id,org,taxorg,precost,cost,paytype,sbxm,yfxmxx,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,baseproject",
                new QFilter[]{wftFilter}, "id asc");
        // A period ending on 12-31 is stamped "hsqj", and any other end date is stamped "dsyj".
        // For example, a quarter ending 03-31 gets "dsyj".
        String version = DateUtils.format(enddate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        List<DynamicObject> fzzYftList = new ArrayList<>(64 * 1024);
        // 提前查询预费项目的汇集结束日期
        QFilter qFilter = new QFilter("org", "=", orgId);
        // All of the org's rdesd_yfxmxx records are read once, rather than once per row. Records
        // without gatherendtime are left out of the map, and for a repeated id the first value is
        // kept.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx", "id,paytype,gatherendtime", qFilter.toArray());
        // 汇集结束日期晚于凭证日期 是有效的费用
        Map<Long, Date> yfxmGatherEndTimeMap = dynamicObjects.stream()
                .filter(m -> m.getDate("gatherendtime") != null)
                .collect(Collectors.toMap(a -> a.getLong("id"),
                        b -> b.getDate("gatherendtime"), (m, n) -> m));
        // Ids are reserved 10000 at a time. i only advances after a row is added, so a row skipped
        // by a continue below uses no id, and the next row takes the same slot.
        long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_yft", 10000);
        int i = 0;
        if (!dataSet.isEmpty()) {
            while (dataSet.hasNext()) {
                Row expense = dataSet.next();
                long longId = longIds[i];
                DynamicObject yftFzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_yft_tp"));
                yftFzzMx.set("id", longId);
                yftFzzMx.set("org", expense.get("org"));
                yftFzzMx.set("taxorg", expense.get("taxorg"));
                yftFzzMx.set("precost", expense.get("precost"));
                // Rows lacking cost or precost are dropped. The fields already set are discarded
                // with the unsaved object.
                if (expense.get("cost") == null || expense.get("precost") == null) {// costid为null的不能计入分摊表
                    continue;
                }
                yftFzzMx.set("cost", expense.get("cost"));
                yftFzzMx.set("paytype", expense.get("paytype"));

                Long baseproject = expense.get("baseproject") == null ? null : expense.getLong("baseproject");
                yftFzzMx.set("baseproject", baseproject);
                Long yfxmxx = expense.get("yfxmxx") == null ? null : expense.getLong("yfxmxx");
                yftFzzMx.set("yfxmxx", yfxmxx);
                Long sbxm = expense.get("sbxm") == null ? null : expense.getLong("sbxm");
                yftFzzMx.set("sbxm", sbxm);
                if (yftFzzMx.get("yfxmxx") == null) {
                    continue;
                }
                boolean isValid = true;
                // 汇集结束日期早于凭证日期的费用不计入
                if (yfxmGatherEndTimeMap.get(yfxmxx) == null ||
                        yfxmGatherEndTimeMap.get(yfxmxx).compareTo(expense.getDate("voucherdate")) >= 0) {
                    yftFzzMx.set("isvalid", isValid);
                } else {
                    continue;
                }
                yftFzzMx.set("voucherdate", expense.get("voucherdate"));
                yftFzzMx.set("vouchercode", expense.get("vouchercode"));
                yftFzzMx.set("voucherrow", expense.get("voucherrow"));
                yftFzzMx.set("vouchertype", expense.get("vouchertype"));
                yftFzzMx.set("voucherremark", expense.get("voucherremark"));
                yftFzzMx.set("debitlocalcurrency", expense.get("debitlocalcurrency"));
                yftFzzMx.set("creditlocalcurrency", expense.get("creditlocalcurrency"));
                yftFzzMx.set("balancelocalcurrency", expense.getBigDecimal("balancelocalcurrency"));
                yftFzzMx.set("balance", expense.get("balance"));
                yftFzzMx.set("version", version);
                yftFzzMx.set("skssqq", startdate);
                yftFzzMx.set("skssqz", enddate);
                fzzYftList.add(yftFzzMx);
                // 批量生成id
                if (++i >= 10000) {
                    longIds = DBUtils.getLongIds("rdesd_fzzmx_yft", 10000);
                    i = 0;
                }
                fzzYftList = limitSave(fzzYftList, 5000);
            }
        }
        dataSet.close();
        // Unlike copyData, the last partial batch is saved synchronously here, so the table is
        // complete when this returns.
        if (!fzzYftList.isEmpty()) {
            SaveServiceHelper.save(fzzYftList.toArray(new DynamicObject[0]));
            logger.info("保存已分摊费用数据条数：{}", fzzYftList.size());
        }
    }

    /**
     * Hands off a full batch once it reaches exactly maxNum, and returns a new empty list for the
     * caller to keep filling. Callers must reassign the result and add one row at a time.
     * Otherwise the size can pass maxNum without ever equalling it, and the batch would never be
     * flushed. The batch is saved before this returns.
     */
    private static List<DynamicObject> limitSave(List<DynamicObject> dyos, int maxNum) {
        if (dyos.size() == maxNum) {
            SaveServiceHelper.save(dyos.toArray(new DynamicObject[0]));
            dyos = new ArrayList<>(maxNum);
        }
        return dyos;
    }

    /**
     * 获取有效预费项目对应的申报项目id
     * 查询有效预费项目（费用明细表中包含研究项目，但是不在有效期时，不纳入核算）
     * id为 预费项目id, value为申报项目id
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<Long, Long> getValidYfmxSbxmIdMap(Long orgId, Date startDate, Date endDate, String type) {
        // Strict variant: only records with sfkjjkc set and at least one valid sbxmxx link.
        List<DynamicObject> yfmxList = queryValidYfmxList(orgId, startDate, endDate, type);
        return setYfxmSbxmMap(yfmxList, type, orgId);
    }

    public static Map<Long, Long> getYfmxSbxmIdMap(Long orgId, Date startDate, Date endDate, String type) {
        // Loose variant: sfkjjkc is not checked and records with no valid link are kept. Such
        // records map to 0L in setYfxmSbxmMap.
        List<DynamicObject> yfmxList = queryValidYfmxList(orgId, startDate, endDate, false, false, type);
        return setYfxmSbxmMap(yfmxList, type, orgId);
    }

    public static Map<Long, Long> setYfxmSbxmMap(List<DynamicObject> yfxmList, String type, Long orgId) {
        // An empty input, or no valid sbxmxx for the org and type, gives an empty map, not a map
        // of zeros.
        if (CollectionUtils.isEmpty(yfxmList)) {
            return new HashMap<>();
        }
        // 2、获取有效项目id
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%").and("org", "=", orgId);
        List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
        if (CollectionUtils.isEmpty(sbxmIds)) {
            return new HashMap<>();
        }
        // Each yfxmxx id maps to its single valid sbxmxx id, or to 0L when it has none or several.
        // For example, links to valid ids 10 and 11 give 0L, and only 10 gives 10. For a repeated
        // yfxmxx id the first entry is kept.
        return yfxmList.stream().collect(Collectors.toMap(o -> o.getLong("id"), yfxm -> {
            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) yfxm.get("sbxmxxs");
            List<Long> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id"))).map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList());
            // 没有有效项目或者有多个
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(collect) && collect.size() == 1) {
                return collect.get(0);
            }
            return 0L;
        }, (k1, k2) -> k1));
    }

    /**
     * 预费用项目信息缓存到第一步中
     *
     * @param orgId
     * @param start
     * @param end
     */
    public static void saveStepOne(Long orgId, Date start, Date end, String type, String stepOneEntityName) {
        QFilter filter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", start)).and(new QFilter("skssqz", "=", end));
        // The step-one rows of this org and period are deleted first, so rerunning replaces them.
        DeleteServiceHelper.delete(stepOneEntityName, new QFilter[]{filter});
        // 有效的研究项目id
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%");
        // Unlike the other lookups, these sbxmxx ids are filtered by purpose alone, with no org
        // condition.
        List<Long> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
        // 有效的预费项目
        List<DynamicObject> yfmxList = queryValidYfmxList(orgId, start, end, type);
        List<DynamicObject> infoList = new ArrayList<>(8);
        for (DynamicObject yfxm : yfmxList) {
            DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType(stepOneEntityName));
            entity.set("id", DBUtils.getLongId(stepOneEntityName));
            entity.set("taxorg", orgId);
            entity.set("skssqq", start);
            entity.set("skssqz", end);
            // The whole loaded yfxmxx object is set as the reference. sbxm is set only when
            // exactly one valid link exists, and stays unset otherwise.
            entity.set("yfxmxx", yfxm);
            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) yfxm.get("sbxmxxs");
            List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(collect) && collect.size() == 1) {
                DynamicObject sbxmDyo = collect.get(0);
                entity.set("sbxm", sbxmDyo.get("fbasedataid.id"));
            }
            infoList.add(entity);
        }
        Object[] save = SaveServiceHelper.save(infoList.toArray(new DynamicObject[0]));
        logger.info("保存辅助账第1步条数: {}", save.length);
    }


    private static DynamicObjectCollection queryExpenseData(Long orgId, Date startDate, Date endDate, DynamicObject sbxm, String typeCode) {
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("paytype", "=", typeCode)).
                and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate)).
                and(new QFilter("sbxm", "=", sbxm.get("id")));
        // Reads the rdesd_fzzmx_yft_tp rows of one sbxm and one paytype code in the period,
        // filtered by taxorg.
        return QueryServiceHelper.query("rdesd_fzzmx_yft_tp",
                "voucherdate,vouchertype,vouchercode,voucherrow,voucherremark,balancelocalcurrency,precost,cost", new QFilter[]{qFilter});
    }

    /***
     *  分摊操作
     * @param orgIdStr
     * @param skssqq
     * @param skssqz
     */
    public static void calAndSaveTpFzz(String orgIdStr, String skssqq, String skssqz, Map<String, String> editMap) {
        long time = System.currentTimeMillis();
        // orgIdStr must be numeric, or Long.parseLong throws NumberFormatException. The dates are
        // parsed as yyyy-MM-dd.
        Long orgId = Long.parseLong(orgIdStr);
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // 从wftp中保存已分摊费用
        saveYtfTpFromWftTp(orgId, startDate, endDate);
        // 生成临时汇总单
        calAndSaveTempHzTable(orgId, startDate, endDate, editMap);

        long costTime = System.currentTimeMillis() - time;
        logger.info("生成报表耗时:" + costTime);
    }


    /**
     * 查询汇总单
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param isTp
     * @return
     */
    public static ImmutablePair<DynamicObject, List<DynamicObject>> queryHzTable(String orgId, String skssqq, String skssqz, boolean isTp) {
        // Any empty argument, or no header for the org and period, gives a pair whose two sides
        // are both null. Callers must check the left side before use.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
            return ImmutablePair.of(null, null);
        }
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        // 汇总单信息
        DynamicObject hzInfo = QueryServiceHelper.queryOne(infoTable, "id", new QFilter[]{orgFilter, skssqqzFilter});
        if (hzInfo == null) {
            return ImmutablePair.of(null, null);
        }
        List<Long> ids = Collections.singletonList(hzInfo.getLong("id"));
// 汇总单信息
        DynamicObject[] declareData = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(infoTable));
        String sbbid = declareData[0].getString("sbbid");
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        // Entry rows are linked by sbbid, not by org or period, and come back ordered by ewblxh.
        DynamicObjectCollection query =
                QueryServiceHelper.query(entityTable, "id,ewblxh,ewblname,sbbid," +
                                "sbxm,sbxm.name,sbxm.number,xmbh,xmmc,wcqk,zclx,jjkc,ryrg,zjtr,zjfy,wxzctx,xcpsjf,qwxxj,qt,xeqt,jnjg,jwjg,wtjwjg,xehjw",
                        new QFilter[]{qFilter}, "ewblxh asc");
        return ImmutablePair.of(declareData[0], query);
    }

    /**
     * 生成临时的汇总单据
     *
     * @param orgId
     * @param start
     * @param end
     * @param editMap 编辑的值
     */
    public static void calAndSaveTempHzTable(Long orgId, Date start, Date end, Map<String, String> editMap) {
        // A fresh sbbid on each run links the new header to its entry rows. Old temporary rows are
        // removed next through their own sbbid.
        final String sbbid = String.valueOf(DBUtils.getLongId(null));
        // 先删除已有的临时汇总数据
        deleteFzzHz(orgId, start, end, true);
        // 生成汇总分录
        final ImmutablePair<List<DynamicObject>, List<DynamicObject>> pair = calSimpleHzEntityList(sbbid, orgId, start, end);
        List<DynamicObject> hzEntityList = pair.left;
        List<DynamicObject> zcEntityList = pair.right;
        // 生成汇总单据
        final DynamicObject hzInfo = calHzInfo(sbbid, orgId, start, end, hzEntityList);
        // 保存数据
        if (!CollectionUtils.isEmpty(hzEntityList)) {
            // Entity rows and the info row are saved synchronously.
            // adjustByEditMap then updates all of them again.
            SaveServiceHelper.save(hzEntityList.toArray(new DynamicObject[0]));
        }
        // 保存数据
        if (!CollectionUtils.isEmpty(zcEntityList)) {
            SaveServiceHelper.save(zcEntityList.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(new DynamicObject[]{hzInfo});
        // 单据信息调整
        adjustByEditMap(editMap, hzInfo, hzEntityList, zcEntityList);
    }


    public static void adjustByEditMap(Map<String, String> editMap, DynamicObject hzInfo, List<DynamicObject> hzEntityList, List<DynamicObject> zcEntityList) {
        // 1、调整其他事项（如果没有修改，则所有值为0）
        if (MapUtils.isEmpty(editMap)) {
            // With no edits, every qtsx header field is zero. With edits, only keys listed in
            // QTSX_CELL_IDS are applied, and the other qtsx fields keep the zero set by calHzInfo.
            // Values must be numeric strings, or new BigDecimal throws.
            for (String qtsxCellId : QTSX_CELL_IDS) {
                String filed = qtsxCellId.split("#")[2];
                hzInfo.set(filed, BigDecimal.ZERO);
            }
        } else {
            for (Map.Entry<String, String> entry : editMap.entrySet()) {
                if (QTSX_CELL_IDS.contains(entry.getKey())) {
                    String filed = entry.getKey().split("#")[2];
                    BigDecimal valueBig = new BigDecimal(entry.getValue());
                    hzInfo.set(filed, valueBig);
                }
            }
        }
        // 2、费用合计=其他事项+发生额
        for (String fyhCellId : FYH_CELL_IDS) {
            String fyhFiled = "fyh" + fyhCellId;
            String qtsxFiled = "qtsx" + fyhCellId;
            BigDecimal add = hzInfo.getBigDecimal(fyhFiled).add(hzInfo.getBigDecimal(qtsxFiled));
            hzInfo.set(fyhFiled, add);
        }
        // 3、加计合计
        for (String fyhCellId : FYH_CELL_IDS) {
            String jehjFiled = "jehj" + fyhCellId;
            String fyhFiled = "fyh" + fyhCellId;
            String zbhFiled = "zbh" + fyhCellId;
            BigDecimal add = hzInfo.getBigDecimal(fyhFiled).add(hzInfo.getBigDecimal(zbhFiled));
            hzInfo.set(jehjFiled, add);
        }
        // 4、全委小计
        for (String type : FzzConst.types) {
            BigDecimal qwxxjAmont = hzInfo.getBigDecimal(type + "ryrgxj")
                    .add(hzInfo.getBigDecimal(type + "zjtrxj"))
                    .add(hzInfo.getBigDecimal(type + "zjfyxj"))
                    .add(hzInfo.getBigDecimal(type + "wxzctxxj"))
                    .add(hzInfo.getBigDecimal(type + "xcpsjfxj"));
            hzInfo.set(type + "qwxxjxj", qwxxjAmont);
        }
        // 5、计算委托境外研发费用的80%
        // 费用化境外
        hzInfo.set("fyhjwjgxj", hzInfo.getBigDecimal("fyhjnjgxj").multiply(new BigDecimal("0.8"))
                .setScale(2, RoundingMode.HALF_UP));
        // 资本化境外
        hzInfo.set("zbhjwjgxj", hzInfo.getBigDecimal("zbhjnjgxj").multiply(new BigDecimal("0.8"))
                .setScale(2, RoundingMode.HALF_UP));
        // 其它事项境外
        hzInfo.set("qtsxjwjgxj", hzInfo.getBigDecimal("qtsxjnjgxj").multiply(new BigDecimal("0.8"))
                .setScale(2, RoundingMode.HALF_UP));
        // 合计境外
        hzInfo.set("jehjjwjgxj", hzInfo.getBigDecimal("jehjjnjgxj").multiply(new BigDecimal("0.8"))
                .setScale(2, RoundingMode.HALF_UP));
        //6、其他费用
        //(1)计算其他费用允许加计的金额，其他允许加计的金额：
        //加计合计外聘研发费用*10%/90%，但不得超过费用其他金额。
        BigDecimal jehjqwxxjxj = hzInfo.getBigDecimal("jehjqwxxjxj");
        BigDecimal jehjqtxj = hzInfo.getBigDecimal("jehjqtxj");
        // The jehjxeqtxj cap is jehjqwxxjxj times 0.1 divided by 0.9, rounded to 2 places, but
        // never more than jehjqtxj. For example, 900 gives 100, and if jehjqtxj is 60 the result
        // is 60.
        BigDecimal amount = jehjqwxxjxj.multiply(new BigDecimal("0.1"))
                .divide(new BigDecimal("0.9"), 2, RoundingMode.HALF_UP);
        BigDecimal jehjxeqtxj = amount.compareTo(jehjqtxj) <= 0 ? amount : jehjqtxj;
        //(2)计算委托境外研发费用外聘研发允许加计的金额
        //加计合计外聘研发费用+加计合计允许加计的金额+加计合计境外研发费用，
        // 乘以2/3，再与委托境外合计的80%比较，取小值
        // 部分合计
        BigDecimal sum = jehjqwxxjxj.add(jehjxeqtxj).add(hzInfo.getBigDecimal("jehjjwjgxj"));
        // The sum of jehjqwxxjxj, jehjxeqtxj and jehjjwjgxj is multiplied by 2 and divided by 3,
        // then capped at 0.8 of jehjwtjwjgxj. For example, 900 + 60 + 80 = 1040 gives 693.33, and
        // with jehjwtjwjgxj 500 the cap of 400 wins.
        sum = sum.multiply(new BigDecimal("2")).divide(new BigDecimal("3"), 2, RoundingMode.HALF_UP);
        // 设置委托境外允许加计的金额
        BigDecimal jehjwtjwjgxj = hzInfo.getBigDecimal("jehjwtjwjgxj");
        BigDecimal jehjwtjwjgxj80P = jehjwtjwjgxj.multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal result = sum.compareTo(jehjwtjwjgxj80P) <= 0 ? sum : jehjwtjwjgxj80P;
        // 费用化其他信息
        BigDecimal rateOne = jehjxeqtxj.compareTo(BigDecimal.ZERO) == 0 || jehjqtxj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jehjxeqtxj.divide(jehjqtxj, 100, RoundingMode.HALF_UP);
        hzInfo.set("zbhxeqtxj", hzInfo.getBigDecimal("zbhqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("fyhxeqtxj", hzInfo.getBigDecimal("fyhqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxxeqtxj", hzInfo.getBigDecimal("qtsxqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjxeqtxj", jehjxeqtxj);
        // 委托境外研发费用中允许加计的其他信息
        BigDecimal rateTwo = result.compareTo(BigDecimal.ZERO) == 0 || jehjwtjwjgxj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : result.divide(jehjwtjwjgxj, 100, RoundingMode.HALF_UP);
        hzInfo.set("zbhxehjwxj", hzInfo.getBigDecimal("zbhwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("fyhxehjwxj", hzInfo.getBigDecimal("fyhwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxxehjwxj", hzInfo.getBigDecimal("qtsxwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjxehjwxj", result);
        //7、加计扣除新额合计
        for (String type : FzzConst.types) {
            BigDecimal jjkcxjAmont = hzInfo.getBigDecimal(type + "qwxxjxj")
                    .add(hzInfo.getBigDecimal(type + "xeqtxj"))
                    .add(hzInfo.getBigDecimal(type + "xehjwxj"))
                    .add(hzInfo.getBigDecimal(type + "jwjgxj"));
            hzInfo.set(type + "jjkcxj", jjkcxjAmont);
        }
        // 保存汇总单
        SaveServiceHelper.update(hzInfo);
// 其他费用
        // 费用化的其他小计（汇总分录中）
        // 资本化的其他小计（汇总分录中）
        for (DynamicObject hzEntity : hzEntityList) {
            // Entry rows reuse the header's rateOne and rateTwo, so each row's xeqt and xehjw are
            // that row's share of the header amounts. A null amount counts as zero.
            BigDecimal qt = hzEntity.get("qt") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qt");
            hzEntity.set("xeqt", qt.multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
            // 委托境外
            BigDecimal wtjwjg = hzEntity.get("wtjwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("wtjwjg");
            hzEntity.set("xehjw", wtjwjg.multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
            // 加计扣除新额小计
            BigDecimal qwxxj = hzEntity.get("qwxxj") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qwxxj");
            BigDecimal jwjg = hzEntity.get("jwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("jwjg");
            // xeqt and xehjw are read back after being set above, so they are never null here.
            BigDecimal add = qwxxj.add(jwjg).add(hzEntity.getBigDecimal("xeqt")).add(hzEntity.getBigDecimal("xehjw"));
            hzEntity.set("jjkc", add);
        }
        SaveServiceHelper.update(hzEntityList.toArray(new DynamicObject[0]));
        // zc rows get the same formulas, including rows for unfinished capital projects that are
        // not in the summary list.
        for (DynamicObject hzEntity : zcEntityList) {
            BigDecimal qt = hzEntity.get("qt") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qt");
            hzEntity.set("xeqt", qt.multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
            // 委托境外
            BigDecimal wtjwjg = hzEntity.get("wtjwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("wtjwjg");
            hzEntity.set("xehjw", wtjwjg.multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
            // 加计扣除新额小计
            BigDecimal qwxxj = hzEntity.get("qwxxj") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qwxxj");
            BigDecimal jwjg = hzEntity.get("jwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("jwjg");
            BigDecimal add = qwxxj.add(jwjg).add(hzEntity.getBigDecimal("xeqt")).add(hzEntity.getBigDecimal("xehjw"));
            hzEntity.set("jjkc", add);
        }
        SaveServiceHelper.update(zcEntityList.toArray(new DynamicObject[0]));
    }


    /**
     * 只生成临时的汇总单
     *
     * @param sbbid
     * @param orgId
     * @param start
     * @param end
     */
    private static DynamicObject calHzInfo(String sbbid, Long orgId, Date start, Date end, List<DynamicObject> hzEntityList) {
        List<DynamicObject> dynamicObjectList = queryTaxcOrgByOrgIds(Collections.singletonList(orgId));
        // Throws a KDBizException when no tax org record comes back for the org.
        if (EmptyCheckUtils.isEmpty(dynamicObjectList)) {
            throw new KDBizException(ResManager.loadKDString("该税务组织不存在。", "FzzEditUtils_6", "taxc-rdesd"));
        }
        DynamicObject hzInfo = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_hz_info_tp"));
        // The id comes from the permanent header's id sequence, even though the object is a "_tp"
        // header.
        hzInfo.set("id", DBUtils.getLongId("rdesd_fzz_hz_info"));
        hzInfo.set("org", orgId);
        hzInfo.set("skssqq", start);
        hzInfo.set("skssqz", end);
        hzInfo.set("ewblxh", "1");
        hzInfo.set("sbbid", sbbid);
        //set税号、名称
        DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
        if (taxorg != null) {
            hzInfo.set("nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxorg));
            hzInfo.set("nsrmc", TaxOrgUtil.getTaxpayer(taxorg));
        }
        String skssqq = DateUtils.format(start, "yyyy-MM-dd");
        String skssqz = DateUtils.format(end, "yyyy-MM-dd");
        hzInfo.set("period", skssqq + "_" + skssqz);
        for (String type : FzzConst.types) {
            for (String subfiled : FzzConst.infoTypes) {
                String filed = type + subfiled;
                // Each entry field name is the header suffix without its last two characters. For
                // example, "ryrgxj" sums the entry field "ryrg".
                String entityFiled = subfiled.substring(0, subfiled.length() - 2);
                // zbh sums only rows marked completed with the capitalised label. fyh sums rows
                // with the expensed label. qtsx starts at zero, to be filled by adjustByEditMap.
                // Any other prefix sums every row whatever its label.
                if ("zbh".equalsIgnoreCase(type)) {
                    String typeStr = "zbh".equalsIgnoreCase(type) ? ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd") : ResManager.loadKDString("费用化", "FzzEditUtils_8", "taxc-rdesd");
                    // 过滤已完成
                    List<DynamicObject> filterList = hzEntityList.stream().filter(m -> m.getString("wcqk").equalsIgnoreCase(ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd"))).collect(Collectors.toList());
                    BigDecimal bigDecimal = queryInfoAmount(entityFiled, typeStr, filterList);
                    hzInfo.set(filed, bigDecimal);
                } else if ("fyh".equalsIgnoreCase(type)) {
                    String typeStr = "zbh".equalsIgnoreCase(type) ? ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd") : ResManager.loadKDString("费用化", "FzzEditUtils_8", "taxc-rdesd");
                    BigDecimal bigDecimal = queryInfoAmount(entityFiled, typeStr, hzEntityList);
                    hzInfo.set(filed, bigDecimal);
                } else if ("qtsx".equalsIgnoreCase(type)) {
                    hzInfo.set(filed, BigDecimal.ZERO);
                } else {
                    BigDecimal bigDecimal = queryInfoAmount(entityFiled, null, hzEntityList);
                    hzInfo.set(filed, bigDecimal);
                }
            }
        }
        return hzInfo;
    }

    // 查询税务组织信息
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        // Each returned object carries only unifiedsocialcode and taxpayer. A null or unsuccessful
        // result gives an empty list.
        List<DynamicObject> list = new ArrayList<>();
        final TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
        if (kd.taxc.bdtaxr.common.utils.EmptyCheckUtils.isNotEmpty(taxResult)) {
            if (StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
                taxResult.getData().forEach(v -> {
                    DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bastax_taxorg"));
                    org.set("unifiedsocialcode", v.getString("entryentity.entry_unifiedsocialcode"));
                    org.set("taxpayer", v.getString("entryentity.entry_taxpayer"));
                    list.add(org);
                });
            }
        }
        return list;
    }

    private static BigDecimal queryInfoAmount(String filed, String type, List<DynamicObject> hzEntityList) {
        BigDecimal result = BigDecimal.ZERO;
        if (type != null) {
            // With a label, only rows whose zclx matches it (ignoring case) are summed. With null,
            // all rows are summed. An empty list gives zero.
            hzEntityList = hzEntityList.stream().filter(m -> type.equalsIgnoreCase(m.getString("zclx"))).collect(Collectors.toList());
        }
        List<BigDecimal> decimals = hzEntityList.stream().map(m -> m.getBigDecimal(filed)).collect(Collectors.toList());
        for (BigDecimal decimal : decimals) {
            result = result.add(decimal);
        }
        return result;
    }

    /**
     * 计算汇总表
     * <p>
     * expenseTypes:  资本化  费用化
     * projectStatus：已完成  未完成
     *
     * @param startDate
     * @param endDate
     * @return List<DynamicObject> left 汇总表  right 资产表
     */

    private static ImmutablePair<List<DynamicObject>, List<DynamicObject>> calSimpleHzEntityList(String sbbid, Long orgId, Date startDate, Date endDate) {
        // The two localized labels, capitalised then expensed, drive two possible rows per
        // project. Projects come from querySbxmList with type "jjkc".
        List<String> types = Arrays.asList(ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd"), ResManager.loadKDString("费用化", "FzzEditUtils_8", "taxc-rdesd"));
        // 查询有效的申报项目
        DynamicObjectCollection sbxmList = querySbxmList(orgId, startDate, endDate, "jjkc");
        List<DynamicObject> hzEntityList = new ArrayList<>(16);
        List<DynamicObject> zcList = new ArrayList<>(16);
        int ewblxh = 1;
        // Only rows with a non-zero sbxm count toward the existence sets below.
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate)).and(new QFilter("sbxm", "is not null", null).and(new QFilter("sbxm", "!=", 0L)));
        // 已分摊表中存在数据的项目及类型
        Set<String> wxftSet = getWxftSet(qFilter);
        // 已分摊表
        QFilter yftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate)).and(new QFilter("cost", "is not null", null)
                        .and(new QFilter("cost", "!=", 0L))).and(new QFilter("sbxm", "is not null", null).and(new QFilter("sbxm", "!=", 0L)));
        // 已分摊费用汇总结果
        HashMap<String, BigDecimal> fytResultMap = getWxFtResultMap(yftFilter);
        HashMap<String, BigDecimal> fthzMap = getFthzMap(yftFilter);
        // 分摊汇总表中存在数据的项目及类型
        Set<String> fthzSet = getFthzSet(qFilter);

        // 项目完成情况
        Map<Long, String> wcqkMap = getWcqkMap(endDate, sbxmList);

        List<String> fields = Arrays.asList("ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg");
        // 查询历史数据的资产情况
        Map<Long, Map<String, BigDecimal>> histroyZcMap = getHistroyZcMap(orgId, startDate, fields);
        for (DynamicObject sbxm : sbxmList) {
            String eprojectstatus = wcqkMap.get(sbxm.getLong("id"));
            for (String type : types) {
                String typeCode = ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd").equalsIgnoreCase(type) ? "capital" : "cost";
                // 已完成的资本化，才会增加记账和资产
                String wcqk = wcqkMap.get(sbxm.getLong("id"));
                String key = sbxm.getString("id") + "#" + typeCode;
                // Keys have the form "sbxmId#paytype", such as "42#capital". A project and type
                // combination with no current rows in either table is built only when the project
                // is completed, the type is capital, and prior capital history exists.
                boolean exixtTpValue = wxftSet.contains(key) || fthzSet.contains(key);
                // 没有本期费用时，只有存在历史资产的已完成资本化项目才继续
                if (!exixtTpValue && (!ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equals(wcqk) ||
                        !"capital".equals(typeCode) || !histroyZcMap.containsKey(sbxm.getLong("id")))) {
                    continue;
                }
                // 汇总分录
                DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_hz_entity_tp"));
                // 资产
                DynamicObject zcEntity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_zc_tp"));
                // Ids come from the permanent entities' sequences. Each zc row copies the project,
                // period and label fields of its entry row.
                entity.set("id", DBUtils.getLongId("rdesd_fzz_hz_entity"));
                zcEntity.set("id", DBUtils.getLongId("rdesd_fzz_zc"));
                entity.set("org", orgId);
                zcEntity.set("org", orgId);
                entity.set("skssqq", startDate);
                zcEntity.set("skssqq", startDate);
                entity.set("skssqz", endDate);
                zcEntity.set("skssqz", endDate);
                entity.set("sbxm", sbxm.get("id"));
                zcEntity.set("sbxm", entity.get("sbxm"));
                entity.set("sbbid", sbbid);
                entity.set("xmbh", sbxm.getString("number"));
                zcEntity.set("xmbh", entity.get("xmbh"));
                entity.set("xmmc", sbxm.getString("name"));
                zcEntity.set("xmmc", entity.get("xmmc"));
                entity.set("wcqk", eprojectstatus);
                zcEntity.set("wcqk", entity.get("wcqk"));
                entity.set("zclx", type);
                zcEntity.set("zclx", entity.get("zclx"));

                for (String filed : fields) {
                    BigDecimal result = queryAmount(filed, orgId, startDate, endDate, typeCode, sbxm.getLong("id"), "rdesd_fzzmx_yft_tp", wxftSet, fthzSet
                            , fytResultMap, fthzMap);
                    // 资本化已完成，加上历史的资本化
                    if (ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equals(wcqk) && "capital".equals(typeCode)) {
                        Map<String, BigDecimal> map = histroyZcMap.getOrDefault(sbxm.getLong("id"), new HashMap<>());
                        result = result.add(map.getOrDefault(filed, BigDecimal.ZERO));
                    }
                    entity.set(filed, result);
                    zcEntity.set(filed, entity.get(filed));
                }
                BigDecimal total = entity.getBigDecimal("ryrg")
                        .add(entity.getBigDecimal("zjtr"))
                        .add(entity.getBigDecimal("zjfy"))
                        .add(entity.getBigDecimal("wxzctx"))
                        .add(entity.getBigDecimal("xcpsjf"));
                entity.set("qwxxj", total);
                zcEntity.set("qwxxj", entity.get("qwxxj"));
                // jwjg is jnjg times 0.8, rounded half-up to 2 places, matching the header rule in
                // adjustByEditMap.
                BigDecimal jwjgAmount = entity.getBigDecimal("jnjg").multiply(new BigDecimal("0.8"))
                        .setScale(2, RoundingMode.HALF_UP);
                entity.set("jwjg", jwjgAmount);
                zcEntity.set("jwjg", entity.get("jwjg"));
                // 费用化或已完成的资本化才计入汇总
                if (!"capital".equalsIgnoreCase(typeCode) || ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equalsIgnoreCase(wcqkMap.get(sbxm.getLong("id")))) {
                    entity.set("ewblxh", Integer.toString(ewblxh));
                    hzEntityList.add(entity);
                    ewblxh++;
                }
                // 资产数据无论结果如何都需要记录
                zcList.add(zcEntity);
            }
        }
        return ImmutablePair.of(hzEntityList, zcList);
    }

    private static Map<Long, String> getWcqkMap(Date endDate, DynamicObjectCollection sbxmList) {
        Map<Long, String> wcqkMap = new HashMap<>(8);
        for (DynamicObject dyo : sbxmList) {
            Date end = dyo.getDate("end");
            // A project with no end date is treated as ending a year after the period end, so it
            // is always reported as unfinished.
            if (end == null) {
                end = DateUtils.addYear(endDate, 1);
            }
            // A project is completed when the period end is on or after its truncated end date.
            // For example, a project ending on the period's last day counts as completed.
            String wcqk = endDate.compareTo(DateUtils.trunc(end)) < 0 ? ResManager.loadKDString("未完成", "FzzEditUtils_10", "taxc-rdesd") : ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd");
            wcqkMap.put(dyo.getLong("id"), wcqk);
        }
        return wcqkMap;
    }

    private static Set<String> getWxftSet(QFilter qFilter) {
        DataSet yftDataSet = QueryServiceHelper.queryDataSet("YFT-EXIST-QUERY",
                "rdesd_fzzmx_yft_tp", "sbxm,paytype", new QFilter[]{qFilter, new QFilter("isvalid", "=", true).or("isvalid", "is null", null)}, null);
        DataSet groupByYftDataSet = yftDataSet.groupBy(new String[]{"sbxm", "paytype"}).count().finish();
        Set<String> wxftSet = new HashSet<>(8);
        while (groupByYftDataSet.hasNext()) {
            Row row = groupByYftDataSet.next();
            wxftSet.add(row.getString("sbxm") + "#" + row.getString("paytype"));
        }
        groupByYftDataSet.close();
        return wxftSet;
    }

    private static HashMap<String, BigDecimal> getWxFtResultMap(QFilter yftFilter) {
        DataSet fytDataSet = QueryServiceHelper.queryDataSet("YFT-QUERY", "rdesd_fzzmx_yft_tp",
                "sbxm,paytype,precost,balancelocalcurrency", new QFilter[]{yftFilter, new QFilter("isvalid", "=", true).or("isvalid", "is null", null)}, null);
        HashMap<String, BigDecimal> fytResultMap = new HashMap<>(64);
        if (!fytDataSet.isEmpty()) {
            // Sums balancelocalcurrency per sbxm, paytype and precost. Keys look like
            // "42#capital#7". An empty data set gives an empty map.
            DataSet fzzs = fytDataSet.groupBy(new String[]{"sbxm", "paytype", "precost"}).sum("balancelocalcurrency").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                String key = row.getString("sbxm") + "#" + row.getString("paytype") + "#" + row.getString("precost");
                fytResultMap.put(key, row.getBigDecimal("balancelocalcurrency"));
            }
        }
        fytDataSet.close();
        return fytResultMap;
    }

    // 查询分摊汇总费用是否存在
    private static Set<String> getFthzSet(QFilter qFilter) {
        DataSet fthzDataSet = QueryServiceHelper.queryDataSet("FTHZ-EXIST-QUERY",
                "rdesd_fzz_fthz_tp", "sbxm,paytype", new QFilter[]{qFilter, new QFilter("ftamount", "!=", BigDecimal.ZERO)}, null);
        DataSet groupByFtHzDataSet = fthzDataSet.groupBy(new String[]{"sbxm", "paytype"}).count().finish();
        Set<String> fthzSet = new HashSet<>(8);
        while (groupByFtHzDataSet.hasNext()) {
            Row row = groupByFtHzDataSet.next();
            fthzSet.add(row.getString("sbxm") + "#" + row.getString("paytype"));
        }
        groupByFtHzDataSet.close();
        return fthzSet;
    }

    private static HashMap<String, BigDecimal> getFthzMap(QFilter yftFilter) {
        // Same grouping and key format as getWxFtResultMap, but it sums ftamount from
        // rdesd_fzz_fthz_tp under the filter that also requires a non-zero cost.
        DataSet fthzData = QueryServiceHelper.queryDataSet("rdesd_fzz_fthz_tp" +
                        System.currentTimeMillis(), "rdesd_fzz_fthz_tp", "sbxm,paytype,precost,ftamount",
                new QFilter[]{yftFilter, new QFilter("ftamount", "!=", BigDecimal.ZERO)}, null);
        HashMap<String, BigDecimal> fthzMap = new HashMap<>(64);
        if (!fthzData.isEmpty()) {
            DataSet fzzs = fthzData.groupBy(new String[]{"sbxm", "paytype", "precost"}).sum("ftamount").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                String key = row.getString("sbxm") + "#" + row.getString("paytype") + "#" + row.getString("precost");
                fthzMap.put(key, row.getBigDecimal("ftamount"));
            }
        }
        fthzData.close();
        return fthzMap;
    }

    private static Map<Long, Map<String, BigDecimal>> getHistroyZcMap(Long orgId, Date startDate, List<String> fields) {
        // 查看存在未完成并且进行资本化的项目
        Map<Long, Map<String, BigDecimal>> histroyZcMap = new HashMap<>(8);
        // Reads zc rows of earlier periods marked unfinished and capitalised.
        QFilter zcFilter = new QFilter("org", "=", orgId).and("skssqq", "<", startDate)
                .and("wcqk", "=", ResManager.loadKDString("未完成", "FzzEditUtils_10", "taxc-rdesd"))
                .and("zclx", "=", ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd"));
        DynamicObjectCollection zcDyoList = QueryServiceHelper.query("rdesd_fzz_zc", "skssqq,skssqz,sbxm,ryrg,zjtr,zjfy,wxzctx,xcpsjf,qt,jnjg,jwjg,wtjwjg,xehjw", zcFilter.toArray(), null);
        // Reads rdesd_draft_main headers with billstatus "C" and version "hsqj" that end before
        // this period.
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and("billstatus", "=", "C").
                and("enddate", "<", startDate).and("version", "=", "hsqj");
        DynamicObjectCollection draftMainList = QueryServiceHelper.query("rdesd_draft_main",
                "id,billno,startdate,enddate,version,billstatus,taxorg", new QFilter[]{qFilter});
        for (DynamicObject zcDyo : zcDyoList) {
            Date skssqqFromZc = zcDyo.getDate("skssqq");
            Date skssqzFromZc = zcDyo.getDate("skssqz");
            // A history row counts only when its period ends on 12-31 and a draft header has
            // exactly the same start and end dates. Its amounts are then added per sbxm and per
            // field. For example, two qualifying years of ryrg 100 and 50 give 150.
            if (!DateUtils.format(skssqzFromZc, "yyyy-MM-dd").endsWith("12-31")) {
                continue;
            }
            List<DynamicObject> result = draftMainList.stream()
                    .filter(m -> m.getDate("startdate").compareTo(skssqqFromZc) == 0 && m.getDate("enddate").compareTo(skssqzFromZc) == 0)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(result)) {
                continue;
            }
            Long sbxm = zcDyo.getLong("sbxm");
            Map<String, BigDecimal> map = histroyZcMap.getOrDefault(sbxm, new HashMap<>(8));
            for (String field : fields) {
                map.put(field, map.getOrDefault(field, BigDecimal.ZERO).add(zcDyo.getBigDecimal(field)));
            }
            histroyZcMap.put(sbxm, map);
        }
        return histroyZcMap;
    }

    private static BigDecimal queryAmount(String filed, final Long orgId,
                                          final Date startDate, final Date endDate,
                                          final String typeCode, final Long sbxmId,
                                          final String source,
                                          final Set<String> yftSet,
                                          final Set<String> fthzSet,
                                          final Map<String, BigDecimal> fytResultMap,
                                          final Map<String, BigDecimal> fthzMap) {
        List<Long> ids = new ArrayList<>(1);
        // wtjwjg and jnjg each get one fixed cost id for the fallback sum. Every other field gets
        // an empty list, so it falls back to zero when FzzConst.filedIDMap has no precost id for
        // it.
        if ("wtjwjg".equalsIgnoreCase(filed)) {
            ids.add(1479593612013528064L);
        } else if ("jnjg".equalsIgnoreCase(filed)) {
            ids.add(1479593847993459712L);
        }
        Long precostId = FzzConst.filedIDMap.get(filed);
        return queryAmount(precostId, ids, orgId, startDate, endDate, typeCode, sbxmId, source, yftSet, fthzSet, fytResultMap, fthzMap);
    }

    /**
     * @param precostId 前置费用id
     * @param costIds   费用对应的费用类型(如果没有具体的前置费用，则费用对应的是一级分类)
     * @param orgId     纳税组织id
     * @param startDate 统计开始日期
     * @param endDate   统计截止日期
     * @param typeCode  化类型
     * @param sbxmId    申报项目id
     * @param source    数据表
     */
    private static BigDecimal queryAmount(final Long precostId,
                                          final List<Long> costIds,
                                          final Long orgId,
                                          final Date startDate,
                                          final Date endDate,
                                          final String typeCode,
                                          final Long sbxmId,
                                          final String source,
                                          final Set<String> yftSet,
                                          final Set<String> fthzSet,
                                          final Map<String, BigDecimal> fytResultMap,
                                          final Map<String, BigDecimal> fthzMap) {
        BigDecimal amount = BigDecimal.ZERO;
        // Two additive parts. The first, from the source table, counts only when the key is in
        // yftSet. The second, from rdesd_fzz_fthz_tp, counts only when the key is in fthzSet. For
        // example, 300 from the first and 50 from the second give 350.
        String key = sbxmId + "#" + typeCode;
        if (yftSet.contains(key)) {
            // Without a precost id, the source table is summed directly over the given cost ids.
            // With an empty list the amount stays zero. With a precost id, the prebuilt map is
            // used, and a missing key means zero.
            if (precostId == null || precostId == 0L) {
                // 没有前置费用处理费用类型下面的
                if (!CollectionUtils.isEmpty(costIds)) {
                    QFilter qFilter = new QFilter("taxorg", "=", orgId)
                            .and(new QFilter("paytype", "=", typeCode))
                            .and(new QFilter("skssqq", "=", startDate))
                            .and(new QFilter("skssqz", "=", endDate))
                            .and(new QFilter("sbxm", "=", sbxmId));
                    qFilter.and(new QFilter("cost", "in", costIds));
                    amount = callOrmAggreGate(source, new QFilter[]{qFilter});
                }
            } else {
                String resultKey = sbxmId + "#" + typeCode + "#" + precostId;
                amount = fytResultMap.get(resultKey) == null ? BigDecimal.ZERO : fytResultMap.get(resultKey);
            }
        }

        if (fthzSet.contains(key)) {
            if (precostId == null || precostId == 0L) {
                if (!CollectionUtils.isEmpty(costIds)) {
                    QFilter hzFilter = new QFilter("taxorg", "=", orgId)
                            .and(new QFilter("paytype", "=", typeCode))
                            .and(new QFilter("skssqq", "=", startDate))
                            .and(new QFilter("skssqz", "=", endDate))
                            .and(new QFilter("sbxm", "=", sbxmId));
                    hzFilter.and(new QFilter("cost", "in", costIds));
                    // The same fallback for the fthz part, done as a single sum query over the
                    // listed cost ids.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("rdesd_fzz_fthz_tp", "sum(ftamount) as  totalamount  ", hzFilter.toArray());
                    if (dynamicObject != null) {
                        amount = amount.add(dynamicObject.getBigDecimal("totalamount"));
                    }
                }
            } else {
                String resultKey = sbxmId + "#" + typeCode + "#" + precostId;
                amount = amount.add(fthzMap.get(resultKey) == null ? BigDecimal.ZERO : fthzMap.get(resultKey));
            }
        }
        return amount;
    }

    private static BigDecimal callOrmAggreGate(String entityName, QFilter[] qFilters) {
        BigDecimal amount = BigDecimal.ZERO;
        ORM orm = ORM.create();
        // Returns the sum of balancelocalcurrency. An empty result or a null sum gives zero.
        Object[] sumObject = orm.aggregate("callOrmAggreGate" + System.currentTimeMillis(), entityName, new String[]{"sum(balancelocalcurrency)"}, qFilters);
        if (!ObjectUtils.isEmpty(sumObject) && !ObjectUtils.isEmpty(sumObject[0])) {
            amount = (BigDecimal) sumObject[0];
        }
        return amount;
    }

    /**
     * 给费用明细设置状态
     *
     * @param fzzMxList
     * @return void
     */
    public static void setWftStatus(List<DynamicObject> fzzMxList,
                                    HashMap<Long, List<Long>> duplicateGatherIdsMap,
                                    HashMap<Long, List<Long>> duplicateFtIdsMap) {
        if (CollectionUtils.isEmpty(fzzMxList)) {
            return;
        }
        // Rows are grouped by their table value, and each group is checked against that table's
        // duplicate id lists. A missing list counts as no duplicates.
        Map<Long, List<DynamicObject>> fzzMxGroupByTable = fzzMxList.stream().collect(Collectors.groupingBy(m -> m.getLong("table")));
        for (Map.Entry<Long, List<DynamicObject>> entry : fzzMxGroupByTable.entrySet()) {
            Long tableId = entry.getKey();
            Set<Long> duplicateGatherIds = duplicateGatherIdsMap.get(tableId) == null ?
                    new HashSet<>() : new HashSet<>(duplicateGatherIdsMap.get(tableId));
            Set<Long> duplicateFtGatherIds = duplicateFtIdsMap.get(tableId) == null ?
                    new HashSet<>() : new HashSet<>(duplicateFtIdsMap.get(tableId));
            List<DynamicObject> fzzList = entry.getValue();
            for (DynamicObject fzzMx : fzzList) {
                Long sourceid = fzzMx.getLong("sourceid");
                // The codes depend on where sourceid appears. In neither list: repeatstatus 0 and
                // gjrepeatstatus 0. Only in the gather list: 1 and 1. Only in the ft list: 2 and
                // 0. In both: 3 and 1.
                if (!duplicateGatherIds.contains(sourceid) && !duplicateFtGatherIds.contains(sourceid)) {
                    fzzMx.set("repeatstatus", "0");
                    fzzMx.set("gjrepeatstatus", "0");
                } else if (duplicateGatherIds.contains(sourceid) && !duplicateFtGatherIds.contains(sourceid)) {
                    fzzMx.set("repeatstatus", "1");
                    fzzMx.set("gjrepeatstatus", "1");
                } else if (!duplicateGatherIds.contains(sourceid) && duplicateFtGatherIds.contains(sourceid)) {
                    fzzMx.set("repeatstatus", "2");
                    fzzMx.set("gjrepeatstatus", "0");
                } else {
                    fzzMx.set("repeatstatus", "3");
                    fzzMx.set("gjrepeatstatus", "1");
                }
                // 是否关联关系/是否分摊，优先判断是否关联关系
                String allocateStatus = getAllocateStatus(fzzMx.getString("withinallocate"), fzzMx.get("baseproject"), fzzMx.getBoolean("bkjjkc"));
                fzzMx.set("allocatestatus", allocateStatus);
            }
        }
    }


    public static String getAllocateStatus(String withinAllocate, Object baseProject, boolean bkjjkcResult) {
        // Checked in order: bkjjkc true gives "0", then a non-null baseProject gives "0".
        // Otherwise withinAllocate "0" gives "2", and any other value, null included, gives "1".
        if (bkjjkcResult) {
            return BigInteger.ZERO.toString();
        }
        if (baseProject != null) {
            return BigInteger.ZERO.toString();
        }

        if (StringUtils.equals(BigInteger.ZERO.toString(), withinAllocate)) {
            return "2";
        } else {
            return BigInteger.ONE.toString();
        }
    }


    public static DynamicObject queryYfxmByBaseProjectId(String orgId, String skssqq, String skssqz, Long baseProjectId) {
        // Uses the same overlap, enable and status rules as queryValidYfmxList, without the
        // purpose or sfkjjkc checks, and narrows to one base project.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId)).
                and(new QFilter("start", "<=", DateUtils.stringToDate2(skssqz))).and(new QFilter("end", "is null", null).
                        or("end", ">=", DateUtils.stringToDate2(skssqq))).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("baseproject.id", "=", baseProjectId));
        DynamicObject[] yfxmList = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,baseproject,sbxmxx,sbxmxxs,paytype", new QFilter[]{filter});
        // Only a single match is returned. No match, or several, gives null.
        if (yfxmList.length == 1) {
            return yfxmList[0];
        }
        return null;
    }

    public static void buildLeftTree(String treeEntityName, boolean hasTreeNode, IPageCache pageCache, TreeView treeView) {

        List<TreeNode> nodeList = new ArrayList<>(8);
        // With hasTreeNode, each node keeps its parent's id, and nodes without a parent hang under
        // the synthetic root "0". Without it, every node sits directly under "0".
        if (hasTreeNode) {
            QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
            DynamicObject[] nodes = BusinessDataServiceHelper.load(treeEntityName, "id,name,isleaf,parent", new QFilter[]{filter});
            for (DynamicObject obj : nodes) {
                TreeNode leftRoot = new TreeNode();
                String id = obj.getString("id");
                String name = obj.getLocaleString("name").getLocaleValue();
                String parentid = obj.getDynamicObject("parent") == null ? "0" : obj.getDynamicObject("parent").getString("id");
                leftRoot.setParentid(parentid);
                leftRoot.setId(id);
                leftRoot.setText(name);
                Map<String, String> data = new HashMap<>(8);
                data.put("number", obj.getString("number"));
                data.put("id", obj.getString("id"));
                leftRoot.setData(data);
                nodeList.add(leftRoot);
            }
            TreeNode rootNode = new TreeNode();
            rootNode.setId("0");
            rootNode.setIsOpened(true);
            rootNode.setText(ResManager.loadKDString("费用汇总", "FzzEditUtils_11", "taxc-rdesd"));
            rootNode.setLeaf(false);
            nodeList.add(rootNode);
            TreeUtils.build(treeView, nodeList, pageCache, false);
            TreeUtils.expandChild(treeView, rootNode, 1);

        } else {
            QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
            DynamicObject[] nodes = BusinessDataServiceHelper.load(treeEntityName, "id,name", new QFilter[]{filter});
            for (DynamicObject obj : nodes) {
                TreeNode leftRoot = new TreeNode();
                String id = obj.getString("id");
                String name = obj.getLocaleString("name").getLocaleValue();
                leftRoot.setParentid("0");
                leftRoot.setId(id);
                leftRoot.setText(name);
                Map<String, String> data = new HashMap<>(8);
                data.put("number", obj.getString("number"));
                data.put("id", obj.getString("id"));
                leftRoot.setData(data);
                nodeList.add(leftRoot);
            }
        }

        // The synthetic root uses id "0", the parent id given to top-level nodes, so the built
        // tree hangs from it. The tree is expanded one level below it.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setIsOpened(true);
        rootNode.setText(ResManager.loadKDString("费用汇总", "FzzEditUtils_11", "taxc-rdesd"));
        rootNode.setLeaf(false);
        nodeList.add(rootNode);
        TreeUtils.build(treeView, nodeList, pageCache, false);
        TreeUtils.expandChild(treeView, rootNode, 1);

    }

    public static void getRdesdcostTypeChildId(Long id, List<Long> childIds) {
        // 根据id查询费用类型
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject taxRateEntryTree = QueryServiceHelper.queryOne("rdesd_cost_type", "id,number,name,isleaf", new QFilter[]{idFilter});
        // An unknown id adds nothing, and a leaf id adds itself. For a non-leaf, its direct leaf
        // children are added, then each non-leaf child is searched the same way. The parent links
        // must form a tree, or the recursion would not end.
        if (taxRateEntryTree == null) {
            return;
        } else {
            if (taxRateEntryTree.getBoolean(IS_LEAF)) {
                childIds.add(id);
                return;
            } else {
                QFilter parentFilter = new QFilter("parent", "=", id);
                DynamicObjectCollection taxrateentryTreeList = QueryServiceHelper.query("rdesd_cost_type", "id,number,name,isleaf",
                        new QFilter[]{parentFilter}, "longnumber asc");
                if (taxrateentryTreeList.isEmpty()) {
                    return;
                } else {
                    // Leaf and non-leaf children are split into two sets. Leaves are added
                    // straight away, and only non-leaves are searched further.
                    Set<Long> childs = taxrateentryTreeList.stream().filter(m -> m.getBoolean(IS_LEAF)).map(m -> m.getLong("id")).collect(Collectors.toSet());
                    childIds.addAll(childs);
                    Set<Long> notChilds = taxrateentryTreeList.stream().filter(m -> !m.getBoolean(IS_LEAF)).map(m -> m.getLong("id")).collect(Collectors.toSet());
                    if (!notChilds.isEmpty()) {
                        for (Long notChild : notChilds) {
                            getRdesdcostTypeChildId(notChild, childIds);
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取历史发生额
     *
     * @param startDate
     * @param orgId
     * @param sbxmId
     * @return
     */
    public static List<DynamicObject> getHistoryZcDyos(Date startDate, Long orgId, Long sbxmId) {
        // Single-project form of the list version below.
        return getHistoryZcDyos(startDate, orgId, Collections.singletonList(sbxmId));
    }

    public static List<DynamicObject> getHistoryZcDyos(Date startDate, Long orgId, List<Long> sbxmIds) {
        // 结果列表
        List<DynamicObject> filterZcDyos = new ArrayList<>(8);
        //　汇算清缴的汇总单
        QFilter qFilter = new QFilter("taxorg", "=", orgId).and("billstatus", "=", "C").
                and("enddate", "<", startDate).and("version", "=", "hsqj");
        DynamicObjectCollection draftMainList = QueryServiceHelper.query("rdesd_draft_main",
                "id,billno,startdate,enddate,version,billstatus,taxorg", new QFilter[]{qFilter});

        // 历史资产情况
        QFilter zcFilter = new QFilter("org", "=", orgId).and("skssqq", "<", startDate)
                .and("sbxm", "in", sbxmIds)
                .and("wcqk", "=", ResManager.loadKDString("未完成", "FzzEditUtils_10", "taxc-rdesd"))
                .and("zclx", "=", ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd"));
        DynamicObjectCollection zcDyoList = QueryServiceHelper.query("rdesd_fzz_zc", "skssqq,skssqz,sbxm", zcFilter.toArray(), "skssqq desc");
        for (DynamicObject zcDyo : zcDyoList) {
            Date skssqqFromZc = zcDyo.getDate("skssqq");
            Date skssqzFromZc = zcDyo.getDate("skssqz");
            if (!DateUtils.format(skssqzFromZc, "yyyy-MM-dd").endsWith("12-31")) {
                continue;
            }
            List<DynamicObject> result = draftMainList.stream()
                    .filter(m -> m.getDate("startdate").compareTo(skssqqFromZc) == 0 && m.getDate("enddate").compareTo(skssqzFromZc) == 0)
                    .collect(Collectors.toList());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(result)) {
                filterZcDyos.add(zcDyo);
            }
        }
        return filterZcDyos;
    }


    /**
     * 历史资产情况
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param costIds
     * @param groupName
     * @return
     */
    public static Map<Long, String> getNotFinishCapitalHistroyMap(Long orgId, Date startDate, Date endDate,
                                                                  List<Long> costIds, String groupName) {
        Map<Long, String> businessMap = new HashMap<>(12);
        // groupName must be "sbxm" or "cost", since it is both the grouping field and the result
        // key. Any other value gives an empty map.
        if (!"sbxm".equals(groupName) && !"cost".equals(groupName)) {
            return businessMap;
        }
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and("skssqq", "=", startDate).and("skssqz", "=", endDate);
        DynamicObjectCollection hzEntityList = QueryServiceHelper.query("rdesd_fzz_hz_entity", "org,sbxm,wcqk,zclx", qFilter.toArray());
        // 获取所有已完成和资本化的项目id
        List<Long> finishCapitalSbxmIds = hzEntityList.stream().filter(m -> ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd").equalsIgnoreCase(m.getString("zclx")) &&
                        ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equalsIgnoreCase(m.getString("wcqk")))
                .map(m -> m.getLong("sbxm")).distinct().collect(Collectors.toList());

        List<DynamicObject> historyZcDyos = getHistoryZcDyos(startDate, orgId, finishCapitalSbxmIds);
        // 拿到历史资产对应的资产起始时间
        Map<String, String> collect = historyZcDyos.stream().collect(Collectors.toMap(k ->
                        DateUtils.format(k.getDate("skssqq"), "yyyy-MM-dd"),
                v -> DateUtils.format(v.getDate("skssqz"), "yyyy-MM-dd"), (k1, k2) -> k1));
        for (Map.Entry<String, String> entry : collect.entrySet()) {
            Date startDateOfEntry = DateUtils.stringToDate2(entry.getKey(), "yyyy-MM-dd");
            List<Long> sbxms = historyZcDyos.stream().filter(m -> m.getDate("skssqq").compareTo(startDateOfEntry) == 0)
                    .map(m -> m.getLong("sbxm"))
                    .distinct().collect(Collectors.toList());
            if (CollectionUtils.isEmpty(sbxms)) {
                continue;
            }
            // 查寻研发费用
            QFilter orgQfilter = new QFilter("taxorg", "=", orgId).and("cost", "in", costIds)
                    .and("paytype", "=", "capital")
                    .and("skssqq", "=", DateUtils.stringToDate2(entry.getKey(), "yyyy-MM-dd"))
                    .and("skssqz", "=", DateUtils.stringToDate2(entry.getValue(), "yyyy-MM-dd"))
                    .and("sbxm", "in", sbxms);
// 已分摊研究费用
            DataSet dataSet = QueryServiceHelper.queryDataSet("discountsInfo-fthz" + System.currentTimeMillis(), "rdesd_fzz_fthz",
                    "cost,sbxm,ftamount", orgQfilter.toArray(), null);
            DataSet fzzs = dataSet.groupBy(new String[]{groupName}).sum("ftamount").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                Long key = row.getLong(groupName);
                // Values are kept as strings and added up across both tables and across periods.
                // For example, ftamount 100 plus balancelocalcurrency 50 for the same key gives
                // "150".
                if (businessMap.containsKey(key)) {
                    // 累加得到需要扣减的
                    BigDecimal newValue = new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("ftamount"));
                    businessMap.put(key, newValue.toString());
                    continue;
                }
                businessMap.put(key, row.getString("ftamount"));
            }
            dataSet.close();
// 关联研究费用
            DataSet yftDaset = QueryServiceHelper.queryDataSet("discountsInfo-yft" + System.currentTimeMillis(), "rdesd_fzzmx_yft",
                    "cost,sbxm,balancelocalcurrency", orgQfilter.toArray(), null);
            DataSet yftfzzs = yftDaset.groupBy(new String[]{groupName}).sum("balancelocalcurrency").finish();
            while (yftfzzs.hasNext()) {
                Row row = yftfzzs.next();
                Long key = row.getLong(groupName);
                if (businessMap.containsKey(key)) {
                    BigDecimal newValue = new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("balancelocalcurrency"));
                    businessMap.put(key, newValue.toString());
                    continue;
                }
                businessMap.put(key, row.getString("balancelocalcurrency"));
            }
            yftDaset.close();
        }
        return businessMap;
    }

    public static BigDecimal compareBigValue(BigDecimal insertValue) {
        // 超过 9999999999999.99 的按上限取值
        if (insertValue.compareTo(new BigDecimal("9999999999999.99")) > 0) {
            return new BigDecimal("9999999999999.99");
        }
        return insertValue;
    }
}
