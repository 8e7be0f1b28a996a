/*
 * Edits the sharing-rule bill of a tax organization. Each bill holds plans in a card entry, and
 * each plan has two sub-entries: shared organizations and rule references, where each rule
 * reference is a type plus a rule id. Selecting a plan card copies its name into the header field
 * planname and refreshes the rule list of the current tab, filtered to that plan's rule ids of
 * that tab's type. The organization picker and the rule picker both return through closedCallBack
 * and replace the selected plan's sub-entry rows. Changing the header organization reopens the
 * bill for that organization. A page-cache flag set by the Refresh operation stops planname
 * changes from being written back into a plan row while the refresh rebinds data.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description: 共享规则详情界面
 */
public class SharingEditPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {
    /**
     * Key of the tab control that holds the three rule lists; its current tab picks which list is
     * refreshed.
     */
    private static final String TABAP = "tabap";
    private static final String CURRENT_TAB = "current_tab";
    private static final String ORG = "org";
    private static final String ORGID = "orgid";
    private static final String PLANENTITY = "planentity";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String PLANNAME = "planname";
    private static final String ENABLE = "enable";
    /**
     * Used both as the page-cache key for the refresh flag and as the operation key checked in
     * afterDoOperation.
     */
    private static final String REFRESH = "refresh";
    private static final String SELECTORG = "selectorg";
    private static final String ORGENTITY = "orgentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String FLEXNODATA = "flexnodata";
    private static final String FLEXDATA = "flexdata";
    private static final String PLANFLEX = "planflex";
    private static final String FYGJLXLIST = "fygjlxlist";
    private static final String RULEID = "ruleid";
    private static final String FYGJLXTAB = "fygjlxtab";
    private static final String EDITRULE = "editrule";
    /**
     * String values stored under REFRESH in the page cache, since the cache holds strings.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String DELETEORG = "deleteorg";
    private static final String DELETEPLAN = "deleteplan";
    private static final String RDESD_RULE_SHARING = "rdesd_rule_sharing";
    private static final String RDESD_SELECT_RULE = "rdesd_select_rule";

    /**
     * Registers this plugin as the plan card entry's row-selection listener and as the tab
     * listener, so selectRowsChange and tabSelected are called.
     */
    @Override
    public void initialize() {
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
        Tab tab = (Tab) getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // The four add-organization widgets all open the organization picker in click; labelcreate
        // forwards to the add-plan button.
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate");
        this.addItemClickListeners("advcontoolbarap1");
    }

    /**
     * Without an orgid parameter, picks a default organization and, if a sharing bill already
     * exists for it, closes this new-bill view and opens that bill instead.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object orgId = getView().getFormShowParameter().getCustomParams().get(ORGID);
        if (orgId == null) {
            String appId = getView().getFormShowParameter().getAppId();
            List<TreeNode> nodeList = OrgUtils.getAllPermNodes(appId, this.getView().getEntityId(), "rdesd");
            // Starts from the request's organization; the parent view's org field overrides it
            // when it can be read, and any exception there leaves the request organization in
            // place.
            String currOrgId = String.valueOf(RequestContext.get().getOrgId());
            DynamicObject org = null;
            try {
                org = (DynamicObject) getView().getParentView().getModel().getValue(ORG);
                currOrgId = org.getString(ID);
            } catch (Exception ex) {

            }
            TreeNode defaultOrg = null;
            // 优先取操作组织
            for (TreeNode node : nodeList) {
                if (currOrgId.equals(node.getId())) {
                    defaultOrg = node;
                    break;
                }
            }
            // The org field is set only when the user has permitted nodes; if none matches the
            // preferred id, the first root of the permitted tree is used, else "0".
            if (!nodeList.isEmpty()) {
                if (defaultOrg == null) {
                    List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                    defaultOrg = CollectionUtils.isEmpty(roots) ? null : roots.get(0);
                }
                this.getModel().setValue(ORG, defaultOrg != null ? defaultOrg.getId() : "0");
            }
            Map<String, Object> custom = new HashMap<>();
            if (defaultOrg != null) {
                String orgid = defaultOrg.getId();
                custom.put(ORGID, orgid);
                // queryOne returns a single bill whose org equals the default organization; the
                // custom map passes orgid so the reopened view takes the else branch below.
                QFilter filter = new QFilter(ORG, "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne(RDESD_RULE_SHARING, ID, new QFilter[]{filter});
                if (plan != null) {
                    this.getView().close();
                    this.showBill(plan.getLong(ID), custom);
                }
            }
        } else {
            // Reached when showBill reopens the form with orgid, so no second lookup or reopen
            // happens.
            this.getModel().setValue(ORG, orgId);
        }
    }

    /**
     * 校正“添加被共享组织”控件的名称，方案中目前没有被共享组织，则为“添加被共享组织”，有，则为“设置被共享组织”
     */
    private void updateAddLableName() {
        // Switches between the "add" and "more" organization labels depending on whether the
        // sub-entry read here has rows.
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);
        if (null != orgEntity && !orgEntity.isEmpty()) {
            getView().setVisible(Boolean.TRUE, new String[]{"label_moreorg"});
            getView().setVisible(Boolean.FALSE, new String[]{"label_addorg"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"label_moreorg"});
            getView().setVisible(Boolean.TRUE, new String[]{"label_addorg"});
        }
    }

    /**
     * 数据绑定前触发，设置共享规则名称
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Shows the first plan's name in planname; the list filters are set here without
        // refreshing, because refreshing happens on tab or row selection.
        resetPlanName(0);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        //设置规则表单，单据列表过滤条件
        setFilter(entity, "fygjlx");
        setFilter(entity, "gxgjlx");
        setFilter(entity, "fyftgz");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selecting card 0 does not fire the listener by itself, so selectRowsChanged is called to
        // run selectRowsChange and load the current tab's list.
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        updateAddLableName();
        setVisible();
    }

    /**
     * Shows the plan panels when at least one plan row exists, otherwise the empty-state panels.
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            getView().setVisible(Boolean.FALSE, new String[]{FLEXNODATA, PLANFLEX});
            getView().setVisible(Boolean.TRUE, new String[]{FLEXDATA, PLANENTITY});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{FLEXNODATA, PLANFLEX});
            getView().setVisible(Boolean.FALSE, new String[]{FLEXDATA, PLANENTITY});
        }
    }

    /**
     * 关闭前执行
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check, so closing never asks to save.
        e.setCheckDataChange(Boolean.FALSE);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The data-changed flag is cleared before the view closes; the bill of the new
        // organization opens in edit mode if found, else as a new bill, and this view closes.
        if (ORG.equals(e.getProperty().getName())) {
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString(ID);
                custom.put(ORGID, orgid);
                QFilter filter = new QFilter(ORG, "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne(RDESD_RULE_SHARING, ID, new QFilter[]{filter});
                if (plan != null) {
                    this.showBill(plan.getLong(ID), custom);
                } else {
                    this.showBill(null, custom);
                }
                getView().close();
            }
        } else if (PLANNAME.equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            // During a Refresh, resetPlanName rewrites planname while binding; the cache flag
            // stops that value being copied into the selected plan's name column.
            if (!TRUE.equals((String) getPageCache().get(REFRESH)) && null != selectRows && selectRows.length > 0) {
                this.getModel().setValue(NAME, e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }
            updateAddLableName();
        } else if (ORGID.equals(e.getProperty().getName())) {
            updateAddLableName();
        }
    }

    /**
     * 打开单据
     */
    private void showBill(Object pkId, Map<String, Object> customparams) {
        // A null pkId opens a new bill (ADDNEW); otherwise the given bill opens in EDIT status in
        // a new main tab.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customparams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId(RDESD_RULE_SHARING);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 刷新费用共享关系页签中的列表
     */
    private void refreshRuleList(String type) {
        // The list control key is the type plus "list", e.g. "fygjlx" gives "fygjlxlist"; only
        // rule rows whose type matches contribute ids.
        BillList list = this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        if (null != entity) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong(RULEID));
                }
            }
        }
        // With no matching rows the "in" filter gets an empty list; enabled rules only, then the
        // list reloads at once.
        QFilter idsFilter = new QFilter(ID, "in", ids);
        QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        filterParameter.setFilter(idsFilter.and(enableFilter));
        list.setFilterParameter(filterParameter);
        list.refreshData();
    }

    /**
     * Same id filter as refreshRuleList but without the enable condition and without reloading,
     * used before data is bound.
     */
    private void setFilter(DynamicObjectCollection entity, String type) {
        BillList list = this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        if (null != entity) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong(RULEID));
                }
            }
        }
        QFilter idsFilter = new QFilter(ID, "in", ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);
    }


    @Override
    public void click(EventObject evt) {
        // Any of the four add-organization controls opens the picker, provided a plan is selected.
        Object source = evt.getSource();
        if (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey())
                || source instanceof Label && "label_addorg".equals(((Label) source).getKey())
                || source instanceof Label && "label_moreorg".equals(((Label) source).getKey())
                || source instanceof Container && "flex_addorg".equals(((Container) source).getKey())) {
            if (checkPlanNotSelected()) {
                return;
            }
            this.showOrgSelect();
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            // The create label has no action of its own; it clicks the add-plan button to reuse
            // its operation.
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    /**
     * 校验方案是否选中，若未选中则报错
     * @return 未选中方案时返回 true
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (null == selectedRows || 0 == selectedRows.length) {
            getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。",
                    "SharingEditPlugin_11", "taxc-rdesd", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 弹层选择组织
     */
    private void showOrgSelect() {
        // Opens a list of bos_org records to pick the organizations shared with the selected plan.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织",
                "SharingEditPlugin_12", "taxc-rdesd", new Object[0]));
        // 带出当前方案已选择的组织
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter(s -> isCurrentSelect(s.getInt("seq") - 1)).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);
            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject(ORGID);
                row.setName(org.getString(NAME));
                row.setNumber(org.getString(NUMBER));
                row.setPrimaryKeyValue(org.get(ID));
                listSelectedRowCollection.add(row);
            }
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Without a header organization no candidate list can be built, so the picker is not
        // shown.
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。",
                    "SharingEditPlugin_13", "taxc-rdesd", new Object[0]));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        List<Long> orgList = new ArrayList<Long>();
        orgList.add(org.getLong(ID));
        // Candidates are the current organization's subordinate orgs, passed through
        // OrgUtils.mergeOrgIds, and limited to enabled records.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        subOrgIds = OrgUtils.mergeOrgIds(subOrgIds, "3");
        filters.add(new QFilter(ENABLE, "=", "1"));
        filters.add(new QFilter(ID, "in", subOrgIds.toArray()));
        // The SELECTORG action id routes the picker's result to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, SELECTORG));
        this.getView().showForm(parameter);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Only the first newly selected row is used; reselecting the current tab fires tabSelected
        // so its list reloads for the new plan's rules.
        List<Integer> newRows = evt.getNewRows();
        if (null != newRows && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            this.resetPlanName(startRowIndex);
            Tab tab = (Tab) this.getControl(TABAP);
            tab.selectTab(tab.getCurrentTab());
        }
        updateAddLableName();
    }

    private void resetPlanName(Integer startRowIndex) {
        // A value of -1 comes from afterDeleteRow when row 0 is deleted and is mapped back to row
        // 0.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        // Reads the single row [start, start + 1); if it is beyond the last row the header name is
        // cleared.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (null != planentities && planentities.length > 0) {
            this.getModel().setValue(PLANNAME, planentities[0].getString(NAME));
        } else {
            this.getModel().setValue(PLANNAME, "");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A newly added plan card becomes selected, and the selection event is raised by hand so
        // the header name and tab list follow it.
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // Shows the row above the first deleted one, e.g. deleting row 2 shows row 1, then
            // reloads all three lists and the label.
            resetPlanName(e.getRowIndexs()[0] - 1);
            //刷新费用共享关系页签中的列表
            refreshRuleList("fygjlx");
            refreshRuleList("fyftgz");
            refreshRuleList("gxgjlx");
            this.updateAddLableName();
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Without a selected plan there are no rules to show, so tab changes do nothing.
        String tabKey = evt.getTabKey();
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        if (null == rows || 0 == rows.length) {
            return;
        }

        if (tabKey.equals(FYGJLXTAB)) {
            //刷新费用共享关系页签中的列表
            refreshRuleList("fygjlx");
        } else if (tabKey.equals("fyftgztab")) {
            refreshRuleList("fyftgz");
        } else if (tabKey.equals("gxgjlxtab")) {
            refreshRuleList("gxgjlx");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The picker returns the full wanted set, so the selected plan's existing organization
        // rows are replaced, not merged.
        if (SELECTORG.equals(evt.getActionId())) {
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();
            if (CollectionUtils.isNotEmpty(orgs)) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                int planIndex = selectRows[0];
                // 定位到被选中的方案
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
                // 清除原有被共享组织
                this.getModel().deleteEntryData(ORGENTITY);
                // 用选中的组织创建共享组织分录
                int[] rows = this.getModel().batchCreateNewEntryRow(ORGENTITY, orgs.size());
                for (int row = 0; row < rows.length; row++) {
                    ListSelectedRow selectedRow = orgs.get(row);
                    // New row i takes the i-th picked organization, with planIndex as the parent
                    // plan row.
                    this.getModel().setValue(ORGID, selectedRow.getPrimaryKeyValue(), row, planIndex);
                }
            }
        } else if (RDESD_SELECT_RULE.equals(evt.getActionId())) {
            // The rule picker returns a map from rule type to the chosen rule ids.
            Map<String, Object[]> idmap = (Map<String, Object[]>) evt.getReturnData();
            if (idmap != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] rows = planentity.getSelectRows();
                if (rows != null && rows.length > 0) {
                    // 选中方案所在行
                    int planindex = rows[0];
                    // 清空选中行所有规则信息
                    this.getModel().deleteEntryData(RULEENTITY);
                    // Total row count across types, e.g. {fygjlx: [a, b], fyftgz: [c]} gives 3
                    // rows.
                    int count = 0;
                    for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                        Object[] objects = entry.getValue();
                        count = count + objects.length;
                    }
                    // 创建规则信息行
                    this.getModel().batchCreateNewEntryRow(RULEENTITY, count);
                    // index runs across all types in the map's iteration order, so in the example
                    // rows 0 and 1 get fygjlx and row 2 gets fyftgz.
                    int index = 0;
                    for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                        String type = entry.getKey();
                        Object[] value = entry.getValue();
                        if (value.length > 0) {
                            for (int i = 0; i < value.length; i++) {
                                this.getModel().setValue("type", type, index, planindex);
                                this.getModel().setValue(RULEID, value[i], index, planindex);
                                index++;
                            }
                        }
                    }
                    //规则ID都选择共享规则之后，重现查询规则单据，绑定表单插件过滤条件
                    refreshRuleList("fygjlx");
                    refreshRuleList("fyftgz");
                    refreshRuleList("gxgjlx");
                }

            }
        }
    }

    /**
     * 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Saving is cancelled on the first failure, checked per plan in order: duplicate name, no
        // shared organizations, no rules.
        if (args.getSource() instanceof Save) {
            // 校验方案名称是否重复，被共享组织及共享规则是否为空
            int planCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                getView().showErrorNotification(ResManager.loadKDString("当前数据为空。",
                        "SharingEditPlugin_14", "taxc-rdesd", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            Set<String> planMap = new HashSet<>(planentity.size());
            for (int row = 0; row < planentity.size(); row++) {
                // Setting the current plan row makes the organization and rule sub-entry reads
                // below refer to that plan.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                String planName = planentity.get(row).getString(NAME);
                // Names are compared exactly through the set; two plans with null names also count
                // as duplicates.
                if (planMap.contains(planName)) {
                    String errMsg =
                            String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。",
                                    "SharingEditPlugin_15", "taxc-rdesd", new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planMap.add(planName);
                if (orgCount == 0) {
                    String errMsg =
                            String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。",
                                    "SharingEditPlugin_16", "taxc-rdesd", new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.size() == 0) {
                    String errMsg =
                            String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。",
                                    "SharingEditPlugin_17", "taxc-rdesd", new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
        } else if (args.getSource() instanceof Refresh) {
            // Raises the refresh flag that propertyChanged checks; afterDoOperation clears it
            // after the refresh.
            this.getPageCache().put(REFRESH, TRUE);
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) (args.getSource());
            // Deleting an organization row is cancelled here and replaced by a confirmation; the
            // rows are removed only in confirmCallBack on Yes.
            if (DELETEORG.equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = this.getControl(ORGENTITY);
                entrye.getSelectRows();
                // Reads the name of the organization in the first selected row for the
                // confirmation message.
                String orgName = this.getModel().getEntryRowEntity(ORGENTITY, entrye.getSelectRows()[0]).getString(ORGID + "." + NAME);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                // 定义弹窗按钮 key 的map
                HashMap<Integer, String> btnNameMaps = new HashMap<>();
                // Maps message-box results to button captions for the confirmation.
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                        "SharingEditPlugin_18", "taxc-rdesd", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定",
                        "SharingEditPlugin_19", "taxc-rdesd", new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？",
                        "SharingEditPlugin_20", "taxc-rdesd", new Object[0]), orgName, getModel().getValue(PLANNAME));

                // The callback id orgDeleteConform matches the check in confirmCallBack.
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

            }
        }
    }

    /**
     * True when every selected card row equals the given row; showOrgSelect calls it only after
     * checkPlanNotSelected has required a selection.
     */
    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s -> s == row);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // editrule needs a header organization and a selected plan; it passes the org, the current
        // rule rows and the current tab to the modal picker.
        if (args.getOperateKey().equals(EDITRULE)) {
            if (this.getView().getModel().getValue(ORG) == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。",
                        "SharingEditPlugin_13", "taxc-rdesd", new Object[0]));
                return;
            }
            if (checkPlanNotSelected()) {
                return;
            }
            //打开选择共享规则弹窗
            Map<String, Object> custom = new HashMap<>();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));
            Tab tabap = (Tab) this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            // The picker's result is handled in closedCallBack under the action id
            // RDESD_SELECT_RULE.
            PageShowCommon.showForm(ShowType.Modal, RDESD_SELECT_RULE, this.getView(), custom, this);
        } else if (args.getOperateKey().equals(REFRESH)) {
            // Clears the flag raised in beforeDoOperation so that later planname edits are copied
            // into the plan again.
            if (TRUE.equals((String) this.getPageCache().get(REFRESH))) {
                this.getPageCache().put(REFRESH, FALSE);
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) (args.getSource());
            // After a plan row is deleted, the whole bill is saved at once through
            // SaveServiceHelper.
            if (DELETEPLAN.equals(deleteEntry.getOperateKey())) {
                DynamicObject dynamicObject = getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
        // Runs after every operation so that adding or deleting the last plan switches between the
        // plan and empty-state panels.
        setVisible();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes the selected organization rows are deleted and the add/more label is updated;
        // Cancel leaves the rows unchanged.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            // 是
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(ORGENTITY);
                this.getModel().deleteEntryRows(ORGENTITY, entrye.getSelectRows());
                updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // 取消按钮
                return;
            }

        }
    }
}
