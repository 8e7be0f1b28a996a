/*
 * Drives the access-configuration rule list (rdesd_accessconfig). It sets a default org in the
 * filter, checks toolbar clicks before they run, and passes the filtered org and chosen rule type
 * to the bill form it opens. The sharing flow runs in three steps: beforeItemClick checks the
 * selected rules, afterDoOperation opens the sharing-scheme list when the operation succeeds, and
 * closedCallBack appends the rules to the chosen schemes and saves them. The rule type is shared
 * through the page cache, and getSelectRowDetail reloads the selected rows in full so the checks
 * can read their fields.
 */
package kd.taxc.rdesd.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 取数配置 list
 *
 */
public class AccessConfigList extends AbstractListPlugin {

    /**
     * Toolbar key of the button that creates a private ("private") rule.
     */
    private static final String SELF_ITEM_KEY = "tblpriuse";

    /**
     * Toolbar key of the button that creates a shareable ("public") rule.
     */
    private static final String SHARE_ITEM_KEY = "tblshare";

    /**
     * Used as the toolbar item key, the operation key and the close-callback action id, which
     * links the three sharing steps.
     */
    private static final String SPECIFIED_SHARING = "specified_sharing";

    private static final String  ENABLE_ITEM_KEY = "tblenable";

    /**
     * Resource system type passed to every ResManager lookup here.
     */
    private static final String SYSTEM_TYPE = "taxc-rdesd";

    /**
     * Field name of the common filter column that receives the default org.
     */
    private static final String ORG_FILTER = "org.name";

    /**
     * Joins several validation messages into one operation-result message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // Only the first org.name column gets a default; if there is none, nothing changes.
        filterColumns.stream().filter(column -> ORG_FILTER.equals(column.getFieldName())).findFirst().ifPresent(column -> {
            long curUserOrgId = RequestContext.get().getOrgId();
            // 默认值：当前组织与有权限的组织中，优先显示与当前组织相同的组织；其次显示组织列表最上第一个的组织
            TaxResult<List<Long>> orgIds = TaxcCombineDataServiceHelper.queryTaxcOrgIdsByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
            // If the permitted-org query returns nothing, no default is set.
            if(orgIds != null && !ObjectUtils.isEmpty(orgIds.getData())){
                Long defaultOrgId = curUserOrgId;
                // Example: the current org is 100 and the permitted orgs are [200, 300], so the
                // default becomes 200. If 100 were permitted, it would stay 100.
                if(!orgIds.getData().contains(curUserOrgId)){
                    defaultOrgId = orgIds.getData().get(0);
                }
                column.setDefaultValue(defaultOrgId.toString());
            }
        });
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if (StringUtil.equalsIgnoreCase(itemKey, SELF_ITEM_KEY) ||
                StringUtil.equalsIgnoreCase(itemKey, SHARE_ITEM_KEY)) {
            // 缓存新建单据的规则类型
            final String ruleType = StringUtil.equalsIgnoreCase(itemKey, SELF_ITEM_KEY) ? "private" : "public";
            // beforeShowBill reads this value later and passes it to the new bill, so it must be
            // cached before the bill form opens.
            this.getPageCache().put("ruleType", ruleType);
        } else if (StringUtil.equalsIgnoreCase(itemKey, SPECIFIED_SHARING)){
            DynamicObject[] selectedRows = getSelectRowDetail();

            // Groups the selected rules by access-project id and name. For example, two rules on
            // the same project fall in one group of size 2, which counts as a duplicate.
            final Map<String, List<DynamicObject>> accessProjectAccessConfigMap = Arrays.stream(selectedRows)
                    .collect(Collectors.groupingBy(k -> k.getString("accessproject.id") + '_' + k.getString("accessproject.name")));
            StringBuilder message = new StringBuilder();
            accessProjectAccessConfigMap.keySet().stream().forEach(accessProject -> {
                if (accessProjectAccessConfigMap.get(accessProject).size() > 1){
                    message.append(ResManager.loadKDString("同一共享方案中取数项目不能重复，存在取数项目重复的取数规则：","AccessConfigList_7",
                            SYSTEM_TYPE, new Object[0]));
                    for (DynamicObject accessConfig : accessProjectAccessConfigMap.get(accessProject)){
                        // The project name is taken back from the group key after the underscore.
                        message.append(String.format("%s %s ", accessConfig.getString("number"), accessProject.split("_")[1]));
                    }
                    message.append("\r\n");
                }
            });
            // A duplicate cancels the click before the enable and rule-type checks run.
            if (message.length() > 0){
                getView().showTipNotification(message.toString());
                evt.setCancel(true);
                return;
            }

            // Each row can add up to two messages, one for being disabled and one for not being
            // "public".
            List<String> errorMsgList = new ArrayList<>(3);
            for (DynamicObject row:selectedRows){
                // An enable value of "0" marks the rule as disabled.
                if (StringUtil.equalsIgnoreCase("0", row.getString("enable"))){
                    String errorMsg = String.format(ResManager.loadKDString("%1$s:只有可用的数据才能指定共享方案，请重新选择。","AccessConfigList_8",
                            SYSTEM_TYPE, new Object[0]), row.getString("number"));
                    errorMsgList.add(errorMsg);
                }
                if (!StringUtil.equalsIgnoreCase("public", row.getString("ruletype"))){
                    String errorMsg = String.format(ResManager.loadKDString("%1$s:只有可分配规则才能指定共享方案，请重新选择。","AccessConfigList_9",
                            SYSTEM_TYPE, new Object[0]), row.getString("number"));
                    errorMsgList.add(errorMsg);
                }
            }
            if (!errorMsgList.isEmpty()) {
                // One error is shown as a notification. Several errors are joined by line
                // separators and shown as a failed operation result in modal style.
                if (errorMsgList.size() == 1) {
                    this.getView().showErrorNotification(errorMsgList.get(0));
                } else {
                    String joinErrorMsg = String.join(SEPARATOR, errorMsgList);

                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(Boolean.FALSE);
                    operationResult.setMessage(joinErrorMsg);
                    this.getView().showOperationResult(operationResult);
                }
                evt.setCancel(true);
            }
        } else if (StringUtil.equalsIgnoreCase(itemKey, ENABLE_ITEM_KEY)){
            DynamicObject[] rows = getSelectRowDetail();
            // Only private rules are grouped, using the key "orgId_accessProjectId".
            Map<String, List<DynamicObject>> orgAccessProjectMap = Arrays.stream(rows)
                    .filter(row -> "private".equals(row.getString("ruletype")))
                    .collect(Collectors.groupingBy(row -> row.getString("org.id") + '_' + row.getString("accessproject.id")));
            // 创建组织和取数项目相同，自用规则不允许同时启用多条
            if (orgAccessProjectMap.values().stream().anyMatch(p -> p.size() > 1)) {
                getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessConfigList_10", SYSTEM_TYPE, new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 创建组织和取数项目相同，自用规则不允许同时启用多条
            List<Long> ids = Arrays.stream(rows).map(p -> p.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "not in", ids);
            QFilter ruleFilter = new QFilter("ruletype", "=", "private");
            QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
            // Builds the pairs into one OR of (org AND accessproject) conditions. It stays null
            // when no private rule is selected.
            QFilter conditionFilter = null;
            for (final String p : orgAccessProjectMap.keySet()) {
                String[] orgAccessProject = p.split("_");
                long orgId = Long.parseLong(orgAccessProject[0]);
                long accessProjectId = Long.parseLong(orgAccessProject[1]);
                QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accessproject", "=", accessProjectId));
                if (conditionFilter == null) {
                    conditionFilter = filter;
                } else {
                    conditionFilter = conditionFilter.or(filter);
                }
            }
            // The existence query runs only when at least one pair was built.
            if (conditionFilter != null && QueryServiceHelper.exists("rdesd_accessconfig", new QFilter[]{idFilter, ruleFilter, statusFilter, conditionFilter})) {
                getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessConfigList_10", SYSTEM_TYPE, new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Handles the return from the sharing-scheme list. Other action ids and return data that is
     * not a row collection are ignored.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (StringUtil.equalsIgnoreCase(closedCallBackEvent.getActionId(), SPECIFIED_SHARING)){
            Object returnData = closedCallBackEvent.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)){
                return;
            }

            ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
            List<Object> selectedSchemeIds = returnDataRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
            // Loads the full sharing schemes that were picked in the list.
            DynamicObject[] schemes = BusinessDataServiceHelper.load(selectedSchemeIds.toArray(), EntityMetadataCache.getDataEntityType("rdesd_gq_sharing_scheme"));

            StringBuilder tipMessage = new StringBuilder();

            // The rules are read again from the current list selection, which is expected to be
            // the one that was validated and submitted.
            DynamicObject[] selectedRules = getSelectRowDetail();
            for (final DynamicObject scheme : schemes) {
                DynamicObjectCollection ruleCollection = scheme.getDynamicObjectCollection("ruleentity");

                Arrays.stream(selectedRules).forEach(selectedRule -> {
                    // A scheme that already has a rule with the same access-project id skips that
                    // rule and records a tip. Otherwise a new entry row is added that refers to
                    // the rule id.
                    boolean accessProjectExist = ruleCollection.stream().anyMatch(rule -> rule.getLong("rule.accessproject.id") == selectedRule.getLong("accessproject.id"));
                    if (accessProjectExist) {
                        tipMessage.append(String.format(ResManager.loadKDString("共享方案:%1$s 存在相同的取数项目:%2$s %3$s 。","AccessConfigList_11",
                                AccessConfigList.SYSTEM_TYPE, new Object[0]), scheme.getString("name"), scheme.getString("number"), selectedRule.getString("accessproject.name")));
                    } else {
                        DynamicObject dynamicObject = ruleCollection.addNew();
                        dynamicObject.set("rule", selectedRule.getLong("id"));
                    }
                });
            }

            // All picked schemes are saved, including those that skipped some rules.
            SaveServiceHelper.save(schemes);
            // If any rule was skipped, the tip is shown instead of the success message.
            if (StringUtil.isNotBlank(tipMessage)){
                getView().showTipNotification(tipMessage.toString());
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。","AccessConfigList_13",
                        SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    /**
     * Loads the full rdesd_accessconfig objects for the selected primary keys, so callers can read
     * enable, ruletype, org and accessproject.
     */
    private DynamicObject[] getSelectRowDetail() {
        List<ListSelectedRow> selectedRows = this.getSelectedRows();
        List<Object> ids = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rdesd_accessconfig"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // The scheme list opens only after the sharing operation succeeds, which means
        // beforeItemClick's checks have passed.
        if ("specified_sharing".equalsIgnoreCase(evt.getOperateKey())) {
            if (evt.getOperationResult().isSuccess()) {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("rdesd_gq_sharing_scheme", true);
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                List<Object> id = accessConfigRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());

                // The action id sends the list's return to closedCallBack.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, SPECIFIED_SHARING));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The value 0 is passed when no org.id filter value is present.
        Long filterOrgId = 0L;
        IListView listView = (IListView) this.getView();
        if (listView != null && listView.getControlFilters() != null) {
            Map<String, ControlFilter> filterMap = listView.getControlFilters().getFilters();
            for (Map.Entry<String, ControlFilter> filterEntry : filterMap.entrySet()) {
                // Takes the first value of a non-empty org.id control filter as the org for the
                // new bill.
                if (StringUtil.equalsIgnoreCase(filterEntry.getKey(), "org.id")
                        && !checkFilterValueIsEmpty(filterEntry.getValue()))
                    filterOrgId = Long.valueOf(filterEntry.getValue().getValue().get(0).toString());
            }
        }
        e.getParameter().setCustomParam("filterOrgId", filterOrgId);
        // Passes the rule type cached by the last private/share button click.
        e.getParameter().setCustomParam("ruletype", this.getPageCache().get("ruleType"));
    }

    /**
     * Treats a filter as empty when its value list is empty or holds a single blank entry, such as
     * [""].
     */
    private boolean checkFilterValueIsEmpty(final ControlFilter filter) {
        if (ObjectUtils.isEmpty(filter.getValue())) {
            return true;
        }
        if (filter.getValue().size() == 1 && StringUtil.isEmpty(filter.getValue().get(0).toString())) {
            return true;
        }
        return false;
    }
}
