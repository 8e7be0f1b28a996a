/*
 * Shows the collected source development expenses for one declaration period. It has a left
 * cost-type tree, tabs per data source, and bill lists that come in temp and instance pairs. On
 * new data, in edit mode with a step-one change flag, it runs a background collection job. When
 * the job's close callback reports success, it rebuilds the tree and list; otherwise it shows the
 * list straight away. Tree clicks, tab switches and list filter events all build the same filter
 * from org, period, selected cost node and the current tab's source entity. localNode and
 * CURRENT_TAB in the page cache are the state they share. Subclasses supply entity names, the
 * purpose, and whether cost types form a hierarchy.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 原开发费用创建
 */
public abstract class StepTwoPlugin extends AbstractBillPlugIn implements TabSelectListener, TreeNodeClickListener, SetFilterListener {
    public static final String BASE_PROJECT = "baseproject";
    public static final String EDIT = "EDIT";
    /**
     * Page cache key for the selected tree node id; "0" means the whole tree, with no cost filter.
     */
    public static final String LOCAL_NODE = "localNode";
    /**
     * The three tabs each have a temp (_tp) and an instance list. All six are hidden at start and
     * all get the filter listener.
     */
    private static final List<String> LIST_NAMES = Arrays.asList("pz_billlistap_tp", "pz_billlistap",
            "fthxz_billlistap_tp", "fthxz_billlistap", "zjtx_billlistap_tp", "zjtx_billlistap");

    /**
     * 申报项目用途
     *
     * @return
     */
    public abstract String getSbXmPurpose();

    /**
     * 右表-暂存
     *
     * @return
     */
    public abstract String getTpRightTableEntityName();

    /**
     * 右表-实例
     *
     * @return
     */
    public abstract String getRightTableEntityName();

    /**
     * 左树
     *
     * @return
     */
    public abstract String getLeftTreeEntityName();

    /**
     * 是否有树结构
     *
     * @return
     */
    public abstract boolean hasTreeNode();

    /**
     * @description 注册相关监听
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
        // Every list re-applies the org, period, node and tab filter through setFilter whenever it
        // builds its query, not only when showRightTable refreshes it.
        for (String listName : LIST_NAMES) {
            BillList list = this.getControl(listName);
            list.addSetFilterListener(this);
        }
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgid)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        String localNode = this.getPageCache().get(LOCAL_NODE);
        List<Long> nodeIds = new ArrayList<>();
        // Without a hierarchy the node id itself is the filter. With one, FzzEditUtils fills
        // nodeIds from the selected node; the id must parse as a Long either way.
        if (StringUtils.isNotEmpty(localNode)) {
            if (!this.hasTreeNode()) {
                nodeIds.add(Long.parseLong(localNode));
            } else {
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(localNode), nodeIds);
            }
        }
        // The root id "0" is parsed first and then cleared, so the list shows all cost types.
        if ("0".equalsIgnoreCase(localNode)) {
            nodeIds.clear();
        }
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", "in", nodeIds));
        }
        // With no tab cached, pz_tab is used. The tab key is mapped through
        // FzzConst.TAB_SOURCE_MAP to the source entity name that table.entityname must equal.
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB"))?"pz_tab":this.getPageCache().get("CURRENT_TAB");
        expenseFilter.and("table.entityname", "=", FzzConst.TAB_SOURCE_MAP.get(tabName));
        e.addCustomQFilter(expenseFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //缓存pageId
        IPageCache rootPageCache = this.getView().getParentView().getPageCache();
        String pageId = this.getView().getPageId();
        // Records this page's id under step2_pageId in the parent cache shared by the step pages.
        rootPageCache.put("step2_pageId", pageId);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");

        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        // Selection and tab are reset to "0" and pz_tab so that setFilter and showRightTable start
        // from the whole tree on the first tab.
        this.buildLeftTree();
        this.getPageCache().put(LOCAL_NODE, "0");
        this.getPageCache().put("CURRENT_TAB", "pz_tab");
        //先隐藏所有Tab页单据列表
        this.getView().setVisible(false, LIST_NAMES.toArray(new String[]{}));
        this.getView().setVisible(false, new String[]{"fthxz_tab", "zjtx_tab"});

        // The step-one flag is removed once used, and step2 change is set, which later triggers
        // ratio regeneration on step three. In this branch the lists stay hidden until the job
        // callback reloads them.
        if ("Y".equalsIgnoreCase(rootPageCache.get("updatemap_step1_change")) && isTp) {
            this.dispatch(Long.parseLong(orgId), startDate, endDate, this.getSbXmPurpose());
            rootPageCache.remove("updatemap_step1_change");
            rootPageCache.put("updatemap_step2_change", "Y");

            rootPageCache.saveChanges();
        } else {
            //显示右侧列表
            this.showRightTable(orgId, skssqq, skssqz, null, isTp);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The tab key is cached before showRightTable reads it to pick the source entity. nodeIds
        // is null here, so showRightTable's own filter has no cost restriction.
        this.getPageCache().put("CURRENT_TAB", tabKey);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        this.showRightTable(orgid, skssqq, skssqz, null, isTp);
    }

    /**
     * 根据tab名称获取单据列表状态是否显示
     * @param tabName
     * @return
     */
    private Boolean queryExists(String tabName) {
        // Tabs missing from TAB_SOURCE_MAP are never shown. Otherwise it checks whether any record
        // in the mode's right-table entity matches this org, period and source.
        if(!FzzConst.TAB_SOURCE_MAP.containsKey(tabName)){
            return false;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgId)).and("skssqq", "=", startDate)
                .and("skssqz", "=", endDate).and("table.entityname", "=", FzzConst.TAB_SOURCE_MAP.get(tabName));
        return QueryServiceHelper.exists(isTp ? this.getTpRightTableEntityName() : this.getRightTableEntityName(), expenseFilter.toArray());
    }
    private void dispatch(Long org, Date skssqq, Date skssqz, String sbXmPurpose) {
        // Builds a realtime job in app rdesd with a fresh UUID per run. The job passes taxorg as a
        // Long, both dates as yyyy-MM-dd strings, and the purpose to GjBackendTask.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("rdesd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("执行归集", "StepTwoPlugin_1", "taxc-rdesd", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.rdesd.formplugin.datasource.GjBackendTask");
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("taxorg",org);
        params.put("skssqq",DateUtils.format(skssqq, "yyyy-MM-dd"));
        params.put("skssqz",DateUtils.format(skssqz, "yyyy-MM-dd"));
        params.put("sbXmPurpose",sbXmPurpose);
        jobInfo.setParams(params);
        // The progress form may be sent to the background. Closing it calls closedCallBack with
        // action id taskcloseback.
        CloseCallBack closeCallBack=new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo=new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("费用归集进度", "StepTwoPlugin_2", "taxc-rdesd", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        JobForm.dispatch(jobFormInfo,this.getView());
    }

    private String getClickClassName() {
        return CalcTaskClick.class.getName();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Other action ids, null or non-map return data, and a missing or blank taskinfo are all
        // ignored without any message.
        if (StringUtils.equals(closedCallBackEvent.getActionId(),"taskcloseback")){
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null){
                return;
            }
            if (!(returnData instanceof Map)){
                return;
            }
            Map<String, Object> result = (Map)returnData;
            if (MapUtils.isEmpty(result)||!result.containsKey("taskinfo")){
                return;
            }
            String taskInfoStr = (String)result.get("taskinfo");
            if (!StringUtils.isNotBlank(taskInfoStr)){
                return;
            }
            // The task's data is itself JSON. An errorMsg key is shown as an error notification,
            // and any other result counts as success.
            TaskInfo taskInfo=SerializationUtils.fromJsonString(taskInfoStr,TaskInfo.class);
            String data = taskInfo.getData();
            Map map = SerializationUtils.fromJsonString(data,Map.class);
            if (map.containsKey(("errorMsg"))){
                this.getView().showErrorNotification(String.valueOf(map.get("errorMsg")));
            }else{
                //刷新树形结构
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String orgId = (String) customParams.get("orgid");
                String skssqq = (String) customParams.get("skssqq");
                String skssqz = (String) customParams.get("skssqz");
                String operationStatus = (String) customParams.get("OperationStatus");
                boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
                // On success the tree is rebuilt and the selection reset to "0", as on first load,
                // before the list is shown again.
                this.buildLeftTree();
                this.getPageCache().put(LOCAL_NODE, "0");
                //显示右侧列表
                this.showRightTable(orgId, skssqq, skssqz, null, isTp);
            }
        }
    }
    /**
     * 左树表生成方法
     */
    public void buildLeftTree() {
        String treeEntityName = this.getLeftTreeEntityName();
        boolean hasTreeNode = this.hasTreeNode();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getView().getControl("expensetree");
        // Tree building is delegated to FzzEditUtils together with the entity name, the hierarchy
        // flag and this page's cache.
        FzzEditUtils.buildLeftTree(treeEntityName, hasTreeNode, pageCache, treeView);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        String orgId = (String) customParams.get("orgid");
        String localNode = this.getPageCache().get(LOCAL_NODE);
        // The case-insensitive compare skips reloads for the node already selected. New ids are
        // cached before the list reads them in setFilter.
        if (!nodeId.equalsIgnoreCase(localNode)) {
            this.getPageCache().put(LOCAL_NODE, nodeId);
            List<Long> nodeIds = new ArrayList<>();
            if (!this.hasTreeNode()) {
                nodeIds.add(Long.parseLong(nodeId));
            } else {
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(nodeId), nodeIds);
            }
            if ("0".equalsIgnoreCase(nodeId)) {
                nodeIds.clear();
            }
            this.showRightTable(orgId, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), nodeIds, isTp);
        }
    }

    public void showRightTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        // getBillliStap picks the list for the current mode, and its result for the opposite mode
        // is hidden, so only one of the pair is visible.
        this.getView().setVisible(true, new String[]{FzzEditUtils.getBillliStap(isTp, this.getPageCache())});
        this.getView().setVisible(false, new String[]{FzzEditUtils.getBillliStap(!isTp, this.getPageCache())});
        //对应来源有数据时才显示Tab
        for (String tabName:Arrays.asList("fthxz_tab","zjtx_tab")) {
            // fthxz_tab and zjtx_tab are shown only when queryExists finds source records for
            // them, and this runs a query per tab on every refresh.
            this.getView().setVisible(this.queryExists(tabName), new String[]{tabName});
        }
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // The same org and period filter as in setFilter, narrowed by cost ids only when the
        // caller passes some.
        QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgId)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", "in", nodeIds));
        }
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB"))?"pz_tab":this.getPageCache().get("CURRENT_TAB");
        expenseFilter.and("table.entityname", "=", FzzConst.TAB_SOURCE_MAP.get(tabName));
        String billName = FzzEditUtils.getBillliStap(isTp, this.getPageCache());
        BillList billlist = this.getControl(billName);
        // The filter is set on the visible list and refreshed right away; its setFilter listener
        // then adds the node and tab conditions.
        billlist.setFilter(expenseFilter);
        billlist.refresh();
    }
}
