/*
 * Edits an access configuration bill: a header with creating organisation, report type, rule type,
 * access project and applicable rule, plus an entry grid of data-source rows with amount field,
 * filter condition and advanced settings. F7 pickers for the organisation, access project, data
 * source and amount field get filters built from header and current-row values. A report type
 * change can clear the grid after a confirm dialog, using page-cache keys shared between
 * propertyChanged and confirmCallBack. Filter and advanced settings are edited in modal forms
 * whose results come back through closedCallBack into the current entry row.
 */
package kd.taxc.rdesd.formplugin.accessconfig;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.RuleConfigEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class AccessConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String ORG = "org";
    private static final String REPORT_TYPE = "reporttype";
    private static final String ACCESS_PROJECT = "accessproject";
    private static final String RULE_TYPE = "ruletype";
    private static final String APPLICABLE_RULE = "applicablerule";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TABLE = "table";
    private static final String AMOUNT_FIELD = "amountfield";
    private static final String SETTING_OPERATE_KEY = "setting";
    private static final String ADVANCE_SETTING_OPERATE_KEY = "setadvancedconf";
    private static final String SETTING_FORM_ID = "bdtaxr_filtercondition";
    private static final String SAVE_ITEM_KEY = "bar_save";

    private static final String KEY_FILTER_CONDITION = "filtercondition";
    private static final String KEY_CONDITION_JSON = "conditionjson";
    private static final String KEY_FILTER_DESCRIPTION = "filterdescription";
    private static final String KEY_FILTER_VALUE = "filtervalue";
    private static final String KEY_ABSOLUTE = "absolute";
    private static final String KEY_VAT_RATE = "vatrate";
    private static final String ADVANCE_CONF_JSON = "advancedconfjson";
    private static final String ADVANCE_CONF = "advancedconf";
    private static final String DATA_TYPE = "datatype";

    private static final String SYSTEM_TYPE = "taxc-rdesd";
    private static final String CHANGE_REPORT_TYPE_CALL_BACK_ID = "changeReportType";
    private static final String CACHE_REPORT_TYPE_CHANGED_OLD_VALUE = "oldValue";
    private static final String CACHE_REPORT_TYPE_CHANGED_NEW_VALUE = "newValue";
    private static final String CACHE_REPORT_TYPE_CHANGED = "cancelcache";
    private static final String CACHE_REPORT_TYPE_CHANGED_VALUE = "cancel";

    /**
     * Maps a report type value to the bill number of its applicable peek rule;
     * autoSetApplicableRules looks this up, and a report type not in the map gives a null bill
     * number for the query filter.
     */
    private static Map<String, String> reportTypeApplicableRuleMap = new HashMap<>(8);
    static {
        reportTypeApplicableRuleMap.put("gxyhmxb", "RULE-HNTE-PT");
        reportTypeApplicableRuleMap.put("yfjjyhmxb", "RULE-RND-PT");
    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin is its own F7 listener for all four pickers, so beforeF7Select must tell them
        // apart by property name.
        super.registerListener(e);

        BasedataEdit accessProject = this.getControl(ACCESS_PROJECT);
        accessProject.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);

        BasedataEdit table = this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);

        BasedataEdit amount = this.getControl(AMOUNT_FIELD);
        amount.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // The custom parameter filterOrgId must be present with numeric text, because
        // setDefaultOrg parses it with Long.parseLong.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("filterOrgId");
        // 创建组织
        setDefaultOrg(orgid);

        // 规则类型
        setDefaultRuleType();

        // 自动关联适用规则
        if (this.getModel().getValue(REPORT_TYPE) != null) {
            // A report type already set on the new bill gets its applicable rule here, because no
            // property change fires for a preset value.
            autoSetApplicableRules(this.getModel().getValue(REPORT_TYPE).toString());
        }
    }

    private void setDefaultOrg(Object orgid) {
        // 选中的组织
        Long filterOrgId = Long.parseLong(orgid.toString());
        // 当前用户所在组织
        long curUserOrgId = RequestContext.get().getOrgId();
        // 创建组织
        TaxResult<List<Long>> orgIds =
                TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        // With no permitted taxpayer organisations the org field is left unset.
        if (orgIds == null || ObjectUtils.isEmpty(orgIds.getData())) {
            return;
        }
        Long defaultOrgId = filterOrgId;
        // Fallback order is the passed organisation, then the user's current one, then the first
        // permitted one; with permitted [10, 20], a passed id of 30 and a user org of 20 the
        // result is 20, while with user org 5 it is 10. A passed id of 0 always skips the first
        // choice.
        if (defaultOrgId == 0 || !orgIds.getData().contains(defaultOrgId)) {
            defaultOrgId = curUserOrgId;
            if (!orgIds.getData().contains(curUserOrgId)) {
                defaultOrgId = orgIds.getData().get(0);
            }
        }
        this.getModel().setValue(ORG, defaultOrgId);
    }

    private void setDefaultRuleType() {
        // The rule type is handed over through the parent view's page cache and removed after use,
        // so only the first new bill opened from that parent receives it.
        String ruleType = this.getView().getParentView().getPageCache().get("ruleType");
        if (StringUtil.isNotEmpty(ruleType)) {
            this.getModel().setValue(RULE_TYPE, ruleType);
            // 用完后删除
            this.getView().getParentView().getPageCache().remove("ruleType");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, ORG)) { // 创建限制组织
            // 当前用户所在组织
            TaxResult<List<Long>> curUserOrgIds =
                    TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
            QFilter qFilter;
            // With no permitted organisations the filter becomes id = -1 instead of an empty
            // in-list.
            if (ObjectUtils.isEmpty(curUserOrgIds) || curUserOrgIds.getData().isEmpty()) {
                qFilter = new QFilter("id", "=", -1L);
            } else {
                qFilter = new QFilter("id", "in", curUserOrgIds.getData());
            }

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The same filter goes on both the tree and the list of the picker, so neither shows
            // organisations outside the permitted set.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        } else if (StringUtil.equalsIgnoreCase(name, ACCESS_PROJECT)) { // 取数项目限制报表类型
            Object reportType = this.getModel().getValue(REPORT_TYPE);
            if (ObjectUtils.isEmpty(reportType)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择报表类型。", "AccessConfigEdit_8", SYSTEM_TYPE));
                evt.setCancel(true);
                return;
            }

            // An access project is offered only if it is enabled, started on or before the date
            // from DateUtils.getDayFirst(new Date()), not yet ended by that date or with no end
            // date, and of the header's report type.
            Date date = DateUtils.getDayFirst(new Date());
            QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("startdate", "<=", date))
                .and(new QFilter("enddate", ">=", date).or(new QFilter("enddate", "is null", null)))
                .and(new QFilter("reporttype", "=", reportType));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Existing list filters are cleared first, so only this filter restricts the access
            // project list.
            formShowParameter.getListFilterParameter().getQFilters().clear();
            // 只能选择启用取数项目
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if (StringUtil.equals(name, TABLE)) { // 数据源不允许放开，限制规则模版中配置的节点
            DynamicObject applicableRule = (DynamicObject) this.getModel().getValue(APPLICABLE_RULE);
            // Without an applicable rule the data-source picker is cancelled with no message.
            if (ObjectUtils.isEmpty(applicableRule)) {
                evt.setCancel(true);
                return;
            }

            // Data sources are limited to those linked to the applicable rule through the
            // multi-value field peekrule.
            QFilter filter = new QFilter("peekrule.fbasedataid", "=", applicableRule.getLong("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (StringUtil.equals(name, AMOUNT_FIELD)) {
            // The amount field belongs to the current entry row, so the data source is read from
            // that same row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            DynamicObject table = (DynamicObject) this.getModel().getValue(TABLE, rowIndex);
            if (table == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择数据源。", "AccessConfigEdit_9", SYSTEM_TYPE));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("tableid", "=", table.get("id"))
                .and(new QFilter("isamount", "=", true));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();

            // setFilter replaces the list filter, so only amount fields of the chosen data source
            // are shown.
            formShowParameter.getListFilterParameter().setFilter(qFilter);

        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, REPORT_TYPE)) {
            // A cancel flag in the page cache marks a change that confirmCallBack made itself
            // while restoring the old report type.
            String canclecache = getPageCache().get(CACHE_REPORT_TYPE_CHANGED);
            // A confirm dialog is needed only when the grid holds entered data and the change was
            // made by the user rather than by the restore.
            if ((hasEntryRow() && !StringUtils.equalsIgnoreCase(canclecache, CACHE_REPORT_TYPE_CHANGED))) {
                // Old and new values are cached as text so confirmCallBack can apply or roll back
                // the change after the dialog closes.
                if (e.getChangeSet()[0].getNewValue() != null)
                    getPageCache().put(CACHE_REPORT_TYPE_CHANGED_NEW_VALUE, e.getChangeSet()[0].getNewValue().toString());
                if (e.getChangeSet()[0].getOldValue() != null)
                    getPageCache().put(CACHE_REPORT_TYPE_CHANGED_OLD_VALUE, e.getChangeSet()[0].getOldValue().toString());
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CHANGE_REPORT_TYPE_CALL_BACK_ID, this);
                Map<Integer, String> btnNameMap = new HashMap<>(2);
                btnNameMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AccessConfigEdit_10", SYSTEM_TYPE));
                btnNameMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AccessConfigEdit_11", SYSTEM_TYPE));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String tipMsg = ResManager.loadKDString("修改报表类型，将会清空【取数明细】，确认修改吗？", "AccessConfigEdit_12", SYSTEM_TYPE);
                this.getView().showConfirm(tipMsg, "", options, ConfirmTypes.Save, confirmCallBackListener, btnNameMap);
            } else {
                // This branch runs for an empty grid and also for the restore: after the user
                // cancels, the old value is written back, the flag is set, and the rule is set
                // again for the old value.
                if (e.getChangeSet()[0].getNewValue() != null)
                    autoSetApplicableRules(e.getChangeSet()[0].getNewValue().toString());
                // Only a user change with an empty grid clears the access project; the restore
                // keeps it because the flag is non-empty.
                if (StringUtils.isEmpty(canclecache)){
                    this.getModel().setValue(ACCESS_PROJECT,null);
                }
                // Removing the flag makes the next user change prompt again.
                getPageCache().remove(CACHE_REPORT_TYPE_CHANGED);
            }
        } else if (StringUtil.equals(name, TABLE)) {
            // 数据源变更，清空数据
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // A new data source makes the row's amount field, filter condition and advanced flag
            // invalid, so they are reset on the current row.
            this.getModel().setValue(AMOUNT_FIELD, null, rowIndex);
            this.getModel().setValue(KEY_FILTER_CONDITION, null, rowIndex);
            this.getModel().setValue(KEY_CONDITION_JSON, null, rowIndex);
            this.getModel().setValue(KEY_ABSOLUTE, Boolean.FALSE, rowIndex);
        } else if (StringUtil.equals(name, AMOUNT_FIELD)) {
            DynamicObject changeAmountField = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Clearing the amount field leaves the advanced settings unchanged.
            if (ObjectUtils.isEmpty(changeAmountField)) {
                return;
            }

            long id = changeAmountField.getLong("id");
            // The matching field definition is found in the chosen data source's own entryentity
            // collection by id.
            DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)this.getModel().getValue(TABLE)).getDynamicObjectCollection("entryentity");

            dynamicObjectCollection.stream().filter(p -> id == p.getLong("id")).findFirst().ifPresent(p -> {
                String accessLogic = p.getString("accesslogic");
                String advancedConfJson = "";
                String advancedConf = "";
                // The first non-empty comma-separated token of accesslogic becomes the advanced
                // configuration; for ",A,B" that is "A", and its display name comes from
                // RuleConfigEnum. Without a non-empty token both values are set to "".
                for (String s : accessLogic.split(",")) {
                    if(StringUtil.isEmpty(s)) {
                        continue;
                    }

                    advancedConfJson = s;
                    advancedConf = RuleConfigEnum.getRuleConfigName(s);
                    break;
                }

                this.getModel().setValue(ADVANCE_CONF_JSON, advancedConfJson);
                this.getModel().setValue(ADVANCE_CONF, advancedConf);
            });
        }
    }

    // 是否有录入的数据
    private boolean hasEntryRow() {
        // A row counts as entered when it has a non-blank business name or a data source; rows
        // with neither do not trigger the confirm dialog.
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            Object bizName = this.getModel().getValue("bizname", rowIndex);
            if (bizName != null && StringUtil.isNotEmpty(bizName.toString())) {
                return true;
            }
            if (!ObjectUtils.isEmpty(this.getModel().getValue(TABLE, rowIndex))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the peek rule whose bill number is mapped to the report type and sets it as the
     * applicable rule, or clears the rule when no such record is found.
     */
    private void autoSetApplicableRules(String reportTypeValue) {
        DynamicObject applicableRule = QueryServiceHelper.queryOne("tctb_datasource_peek_rule", "id,name",
            new QFilter[]{new QFilter("billno", "=", reportTypeApplicableRuleMap.get(reportTypeValue))});
        if (applicableRule != null) {
            this.getModel().setValue(APPLICABLE_RULE, applicableRule.getLong("id"));
        } else {
            this.getModel().setValue(APPLICABLE_RULE, null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (CHANGE_REPORT_TYPE_CALL_BACK_ID.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Confirmed: the grid is emptied and one blank row is added, then the access
                // project is cleared and the applicable rule is taken from the cached new value.
                this.getModel().deleteEntryData(ENTRY_ENTITY);
                this.getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getModel().setValue(ACCESS_PROJECT,null);
                autoSetApplicableRules(getPageCache().get(CACHE_REPORT_TYPE_CHANGED_NEW_VALUE));
            } else {
                // Cancelled: the flag is set before writing the old value back, so the resulting
                // propertyChanged call takes the non-prompting branch.
                getPageCache().put(CACHE_REPORT_TYPE_CHANGED, CACHE_REPORT_TYPE_CHANGED);
                this.getModel().setValue(REPORT_TYPE, getPageCache().get(CACHE_REPORT_TYPE_CHANGED_OLD_VALUE));
            }
            // Both cached values are removed after either answer so a later change cannot reuse
            // stale ones.
            getPageCache().remove(CACHE_REPORT_TYPE_CHANGED_NEW_VALUE);
            getPageCache().remove(CACHE_REPORT_TYPE_CHANGED_OLD_VALUE);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only saving a private rule is checked; other rule types may have several enabled
        // configurations.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), SAVE_ITEM_KEY)
            && dataEntity.getString("ruletype").equals("private")) {
            QFilter orgFilter = new QFilter("org", "=", dataEntity.get("org.id"));
            QFilter accessProjectFilter = new QFilter("accessproject", "=", dataEntity.get("accessproject.id"));
            QFilter ruleTypeFilter = new QFilter("ruletype", "=", "private");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Excluding the current id keeps a bill that is already saved from matching itself.
            QFilter idFilter = new QFilter("id", "!=", dataEntity.get("id"));
            // Saving is blocked when another enabled private configuration has the same
            // organisation and access project.
            if (QueryServiceHelper.exists("rdesd_accessconfig",
                new QFilter[]{orgFilter, accessProjectFilter, ruleTypeFilter, enableFilter, idFilter})) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请修改。","AccessConfigEdit_13",SYSTEM_TYPE));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations are routed, by operation key, to the filter-setting or
        // advanced-setting handler.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing)args.getSource()).getOperateKey();
            if (SETTING_OPERATE_KEY.equals(operateKey)) {
                beforeDoSettingOperation(args);
            } else if (ADVANCE_SETTING_OPERATE_KEY.equals(operateKey)) {
                beforeDoAdvanceSettingOperation(args);
            }
        }
    }

    private void beforeDoSettingOperation(BeforeDoOperationEventArgs args) {
        // 数据源
        int focusRowIndex = getEntryEntityFocusRowIndex();
        DynamicObject table = (DynamicObject)this.getModel().getValue(TABLE, focusRowIndex);
        if (ObjectUtils.isEmpty(table)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","AccessConfigEdit_14",SYSTEM_TYPE));
            args.setCancel(true);
            return;
        }

        long tableId = table.getLong("id");
        String isChild = table.getString("ischild");
        String entityNumber = table.getString("name");
        // The entity number is the data source's name, or its subname when ischild is the text
        // "false" and subname is non-empty.
        if (Boolean.FALSE.toString().equals(isChild) && StringUtil.isNotEmpty(table.getString("subname"))) {
            entityNumber = table.getString("subname");
        }

        // The action id SETTING_OPERATE_KEY ("setting") is the key closedCallBack matches to store
        // the returned filter.
        openSettingPage(focusRowIndex, tableId, entityNumber, ENTRY_ENTITY, KEY_CONDITION_JSON, SETTING_OPERATE_KEY);
    }

    private void beforeDoAdvanceSettingOperation(BeforeDoOperationEventArgs args) {
        int focusRowIndex = getEntryEntityFocusRowIndex();
        DynamicObject table = (DynamicObject)this.getModel().getValue(TABLE, focusRowIndex);
        if (ObjectUtils.isEmpty(table)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","AccessConfigEdit_14",SYSTEM_TYPE));
            args.setCancel(true);
            return;
        }

        String advancedConfJson = (String)this.getModel().getValue(ADVANCE_CONF_JSON, focusRowIndex);
        String datatype = (String)this.getModel().getValue(DATA_TYPE, focusRowIndex);

        Object vatrate = this.getModel().getValue(KEY_VAT_RATE, focusRowIndex);
        // An empty VAT rate is passed as zero; the DTO also receives the fixed values ONE and
        // ZERO.
        BigDecimal vatrateValue = vatrate == null ? BigDecimal.ZERO : (BigDecimal)vatrate;
        AdvanceConfDto advanceConfDto =
            new AdvanceConfDto(advancedConfJson, datatype, vatrateValue, BigDecimal.ONE, BigDecimal.ZERO);

        DynamicObject amountField = (DynamicObject)this.getModel().getValue(AMOUNT_FIELD, focusRowIndex);
        // RuleTemplateService handles the rest of the advanced-setting operation with the grid,
        // amount field, data source id and this plugin; closedCallBack handles the callback whose
        // action id is ADVANCE_SETTING_OPERATE_KEY.
        RuleTemplateService.operationConfigClick(advanceConfDto, args, this.getControl(ENTRY_ENTITY), amountField,
            table.getLong("id"), this.getView(), focusRowIndex, ENTRY_ENTITY, this);
    }

    private int getEntryEntityFocusRowIndex() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Returns the focus row from the grid's client state, which may differ from the model's
        // current entry row.
        return entryGrid.getEntryState().getFocusRow();
    }

    private void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityField,
        String conditionJson, String actionId) {
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityField, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId(SETTING_FORM_ID);
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        // The row's existing condition JSON and description are passed so the setting form opens
        // with the current filter.
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionJson));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTER_CONDITION));
        // 传递创建组织id，条件
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        // Without an organisation an error is shown and no form opens, even though the parameters
        // are already filled.
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。","AccessConfigEdit_15",SYSTEM_TYPE));
            return;
        }
        // 传递规则类型
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }

        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        // The form is modal, so its result is handled in closedCallBack under the given action id.
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("setting".equals(evt.getActionId())) {
            // Returned filterdescription goes to filtercondition and filtervalue to conditionjson;
            // a null return, such as a form closed without data, changes nothing.
            Map<String, Object> filterData = (Map)evt.getReturnData();
            if (filterData != null) {
                // Results are written to the model's current entry row, not the focus row used
                // when the form was opened.
                int curRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue(KEY_FILTER_CONDITION, filterData.get(KEY_FILTER_DESCRIPTION), curRowIndex);
                this.getModel().setValue(KEY_CONDITION_JSON, filterData.get(KEY_FILTER_VALUE), curRowIndex);
            }
        } else if (ADVANCE_SETTING_OPERATE_KEY.equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map)evt.getReturnData();
            if(filterData == null) {
                return;
            }

            int curRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // The VAT rate from the advanced form is ignored when the header-level datatype value
            // is "zjqs".
            if(!"zjqs".equals(this.getModel().getValue(DATA_TYPE))) {
                this.getModel().setValue(KEY_VAT_RATE, filterData.get(KEY_VAT_RATE), curRowIndex);
            }
            this.getModel().setValue(ADVANCE_CONF, filterData.get(ADVANCE_CONF), curRowIndex);
            this.getModel().setValue(ADVANCE_CONF_JSON, filterData.get(ADVANCE_CONF_JSON), curRowIndex);

        }
    }
}
