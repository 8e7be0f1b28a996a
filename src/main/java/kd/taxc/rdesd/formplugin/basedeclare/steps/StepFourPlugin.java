/*
 * Base plugin for a step that pairs a tree (the "expensetree" control) with filtered bill lists on
 * the right, whose node ids are matched against "cost.id". Tabs switch the list source, and a
 * result tab is drawn by subclasses. Every query uses the form's custom parameters "orgid",
 * "skssqq" and "skssqz". An "OperationStatus" of "edit" selects the TP entity and TP lists instead
 * of the plain ones. State is shared through the page cache: tab and tree events write
 * "CURRENT_TAB" and LOCAL_NODE, and showRightFtTable and setFilter read them back, so both build
 * the same conditions. When the parent cache flags a step-three change in edit mode, creation
 * starts a background job instead of loading the list, and closedCallBack reloads everything after
 * the job form closes.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 第四步 费用分摊
 */
public abstract class StepFourPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, TabSelectListener, HyperLinkClickListener, SetFilterListener {
    /**
     * Page cache key holding the id of the last clicked tree node; treeNodeClick writes it, and
     * setFilter reads it to rebuild the cost filter.
     */
    public static final String LOCAL_NODE = "localNode";
    /**
     * Tab key whose list rows are filtered by the "table.entityname" value that
     * FzzConst.TAB_SOURCE_MAP holds for it; also the default when no tab is cached.
     */
    public static final String PZ_TABPAGE = "pz_tab";
    public static final String ZJTX_TABPAGE = "zjtx_tab";
    /**
     * Tab key routed to the subclass's showRightFtjgTable instead of the bill list.
     */
    public static final String TABPAGE_RESULT = "tabpage_result";
    public static final String BASE_PROJECT = "baseproject";

    /**
     * Passed to the background job as its "sbXmPurpose" parameter.
     */
    public abstract String getSbXmPurpose();

    public abstract String getLeftTreeEntityName();

    /**
     * Decides both how the tree is built and whether a clicked node expands through
     * FzzEditUtils.getRdesdcostTypeChildId or is used as a single id.
     */
    public abstract boolean hasTreeNode();

    public abstract String getRightFtTableEntityName();

    /**
     * Entity that queryExists checks in edit mode; getRightFtTableEntityName is checked otherwise.
     */
    public abstract String getTpRightFtTableEntityName();

    /**
     * chosenCostTypes is null or empty to mean no cost-type restriction, or holds the ids gathered
     * from a clicked node.
     */
    public abstract void showRightFtjgTable(String orgid, String skssqq, String skssqz, List<Long> chosenCostTypes, boolean isTp);

    /**
     * All four lists start hidden and get this plugin as their set-filter listener; which one is
     * shown is picked by FzzEditUtils.getBillliStap.
     */
    private static final List<String> LIST_NAMES = Arrays.asList("pz_billlistap_tp", "pz_billlistap", "zjtx_billlistap_tp", "zjtx_billlistap");

    /**
     * Each key in LIST_NAMES must name a BillList control on this form, or the cast throws
     * ClassCastException.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        for (String listName : LIST_NAMES) {
            BillList list = (BillList) this.getControl(listName);
            list.addSetFilterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form must be opened with a parent view; its cache receives this page id under
        // "step4_pageId" and carries the step-change flags read below.
        IPageCache rootPageCache = this.getView().getParentView().getPageCache();
        String pageId = this.getView().getPageId();
        rootPageCache.put("step4_pageId", pageId);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);

        this.buildLeftTree();
        // Seeding "CURRENT_TAB" makes the first list load and later setFilter calls use the
        // PZ_TABPAGE source.
        this.getPageCache().put("CURRENT_TAB", PZ_TABPAGE);
        // 右侧分录信息暂时隐藏
        // 第三步有变更时，进行调用dispatch，重新再算一次
        this.getView().setVisible(Boolean.FALSE, LIST_NAMES.toArray(new String[0]));
        // Only in edit mode with the step-three flag set: the job is dispatched, the flag is
        // swapped for "updatemap_step4_change", and the parent cache is saved before returning.
        // The lists therefore stay hidden until closedCallBack handles "taskcloseback".
        if ("Y".equalsIgnoreCase(rootPageCache.get("updatemap_step3_change")) && isTp) {
            Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
            this.dispatch(Long.parseLong(orgid), startDate, endDate, getSbXmPurpose());
            rootPageCache.remove("updatemap_step3_change");
            rootPageCache.put("updatemap_step4_change", "Y");
            rootPageCache.saveChanges();
            return;
        }
        // Normal path: loads the list with no cost-type restriction.
        this.showRightFtTable(orgid, skssqq, skssqz, null, isTp);
    }

    /**
     * Shows the list for the current mode and hides the other mode's list. It then shows or hides
     * the ZJTX tab depending on whether any matching rows exist, and sets and refreshes the list
     * filter. Example: a node expanding to ids 5 and 7 adds "cost.id in (5, 7)", while a null or
     * empty list adds no cost condition.
     */
    public void showRightFtTable(String orgid, String skssqq, String skssqz, List<Long> chosenCostTypes, boolean isTp) {
        this.getView().setVisible(Boolean.TRUE, FzzEditUtils.getBillliStap(isTp, this.getPageCache()));

        this.getView().setVisible(Boolean.FALSE, FzzEditUtils.getBillliStap(!isTp, this.getPageCache()));
        this.getView().setVisible(queryExists(ZJTX_TABPAGE), ZJTX_TABPAGE);
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgid))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));
        if (CollectionUtils.isNotEmpty(chosenCostTypes)) {
            expenseFilter.and(new QFilter("cost.id", QCP.in, chosenCostTypes));
        }
        // These fixed conditions are repeated in queryExists and setFilter; all three must stay in
        // step, or the tab's visibility and the list contents will disagree.
        expenseFilter.and("withinallocate", QCP.equals, "1").and("baseproject", QCP.equals, 0L).and("bkjjkc", QCP.equals, false);
        // Falls back to PZ_TABPAGE when no tab has been cached yet.
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB")) ? PZ_TABPAGE : this.getPageCache().get("CURRENT_TAB");
        expenseFilter.and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        String billName = FzzEditUtils.getBillliStap(isTp, this.getPageCache());
        BillList billlist = this.getControl(billName);
        // The filter is applied before refresh so the reload uses the new conditions.
        billlist.setFilter(expenseFilter);
        billlist.refresh();
    }

    /**
     * Reads the custom parameters itself and applies the same base and fixed conditions, without
     * any cost-type restriction. It returns true when at least one row exists in the TP or plain
     * entity. A tab key missing from TAB_SOURCE_MAP returns false at once.
     */
    private Boolean queryExists(String tabName) {
        if (!FzzConst.TAB_SOURCE_MAP.containsKey(tabName)) {
            return false;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgid))
                .and("skssqq", QCP.equals, startDate)
                .and("skssqz", QCP.equals, endDate)
                .and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        expenseFilter.and("withinallocate", QCP.equals, "1").and("baseproject", QCP.equals, 0L).and("bkjjkc", QCP.equals, false);
        return QueryServiceHelper.exists(isTp ? this.getTpRightFtTableEntityName() : this.getRightFtTableEntityName(), expenseFilter.toArray());
    }

    /**
     * Starts a realtime job in app "rdesd" that runs the FtBackendTask class with the
     * organisation, both period bounds reformatted as "yyyy-MM-dd" text, and the purpose.
     * JobForm.dispatch shows a progress form whose closing fires closedCallBack with action id
     * "taskcloseback".
     */
    private void dispatch(Long org, Date skssqq, Date skssqz, String sbXmPurpose) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("rdesd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("执行分摊", "StepFourPlugin_0", "taxc-rdesd", new Object[0]));
        // A fresh random id per run keeps repeated dispatches from sharing a job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.rdesd.business.apportion.FtBackendTask");
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxorg", org);
        params.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        params.put("sbXmPurpose", sbXmPurpose);
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("分摊归集进度", "StepFourPlugin_1", "taxc-rdesd", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(this.getClickClassName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    private String getClickClassName() {
        return CalcTaskClick.class.getName();
    }

    /**
     * Only the "taskcloseback" action is handled. The tree is rebuilt and the list reloaded
     * without a cost filter; LOCAL_NODE is not cleared, so later setFilter events still apply the
     * last clicked node.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = (String) customParams.get("orgid");
            String skssqq = (String) customParams.get("skssqq");
            String skssqz = (String) customParams.get("skssqz");
            String operationStatus = (String) customParams.get("OperationStatus");
            boolean isTp = "edit".equalsIgnoreCase(operationStatus);

            this.buildLeftTree();

            this.showRightFtTable(orgid, skssqq, skssqz, null, isTp);
        }

    }

    /**
     * Gathers the subclass's tree entity and node mode and lets FzzEditUtils.buildLeftTree fill
     * "expensetree" using this page cache.
     */
    public void buildLeftTree() {
        String treeEntityName = this.getLeftTreeEntityName();
        boolean hasTreeNode = this.hasTreeNode();
        IPageCache pageCache = this.getPageCache();

        TreeView treeView = this.getView().getControl("expensetree");
        FzzEditUtils.buildLeftTree(treeEntityName, hasTreeNode, pageCache, treeView);
    }

    /**
     * Clicking the node already held in LOCAL_NODE does nothing. A new node is cached first, and
     * its ids are gathered and passed to the list or the result view, depending on the cached tab.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);

        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String localNode = this.getPageCache().get(LOCAL_NODE);
        if (!nodeId.equalsIgnoreCase(localNode)) {
            this.getPageCache().put(LOCAL_NODE, nodeId);
            List<Long> nodeIds = new ArrayList<>();
            // Without tree nodes, the clicked id is the only cost type; otherwise
            // getRdesdcostTypeChildId fills the list starting from that id.
            if (!this.hasTreeNode()) {
                nodeIds.add(Long.parseLong(nodeId));
            } else {
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(nodeId), nodeIds);
            }
            // Node "0" empties the list, so no "cost.id" condition is added and every cost type
            // for the organisation and period is shown.
            if ("0".equalsIgnoreCase(nodeId)) {
                nodeIds.clear();
            }

            String tabKey = this.getPageCache().get("CURRENT_TAB");
            // An empty tab key is treated like a list tab, matching the PZ_TABPAGE fallback in
            // showRightFtTable.
            if (PZ_TABPAGE.equals(tabKey) || ZJTX_TABPAGE.equals(tabKey) || StringUtils.isEmpty(tabKey)) {
                this.showRightFtTable(orgid, skssqq, skssqz, nodeIds, isTp);
            } else if (TABPAGE_RESULT.equals(tabKey)) {
                this.showRightFtjgTable(orgid, skssqq, skssqz, nodeIds, isTp);
            }
        }
    }

    /**
     * The tab key is cached before anything else so that showRightFtTable and later setFilter
     * events read the new source. Any other tab key is only cached.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put("CURRENT_TAB", tabKey);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        if (PZ_TABPAGE.equals(tabKey) || ZJTX_TABPAGE.equals(tabKey)) {// 凭证
            this.getView().setVisible(isTp, FzzEditUtils.getBillliStap(isTp, this.getPageCache()));
            this.getView().setVisible(!isTp, FzzEditUtils.getBillliStap(!isTp, this.getPageCache()));
            this.showRightFtTable(orgid, skssqq, skssqz, null, isTp);
        } else if (TABPAGE_RESULT.equals(tabKey)) {// 分摊金额
            this.showRightFtjgTable(orgid, skssqq, skssqz, null, isTp);
        }
    }

    /**
     * Runs whenever one of the four lists raises its set-filter event. It rebuilds the conditions
     * of showRightFtTable from the page cache rather than from arguments, so a reload keeps the
     * last tree selection. Example: LOCAL_NODE "0" or empty adds no cost condition.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgid))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));

        String localNode = this.getPageCache().get(LOCAL_NODE);
        List<Long> chosenCostTypes = new ArrayList<>();
        if (StringUtils.isNotEmpty(localNode)) {
            if (!this.hasTreeNode()) {
                chosenCostTypes.add(Long.parseLong(localNode));
            } else {
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(localNode), chosenCostTypes);
            }
        }

        if ("0".equalsIgnoreCase(localNode)) {
            chosenCostTypes.clear();
        }


        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(chosenCostTypes)) {
            expenseFilter.and(new QFilter("cost.id", QCP.in, chosenCostTypes));
        }
        expenseFilter.and("withinallocate", QCP.equals, "1").and("baseproject", QCP.equals, 0L).and("bkjjkc", QCP.equals, false);
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB")) ? PZ_TABPAGE : this.getPageCache().get("CURRENT_TAB");
        // Unlike showRightFtTable, the "table.entityname" condition is added only for tab keys
        // present in TAB_SOURCE_MAP.
        if (FzzConst.TAB_SOURCE_MAP.containsKey(tabName)) {
            expenseFilter.and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        }
        e.addCustomQFilter(expenseFilter);
    }
}
