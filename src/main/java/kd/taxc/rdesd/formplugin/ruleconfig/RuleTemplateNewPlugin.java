/*
 * Drives a rule template form whose entry rows each pick a data source table and an amount field.
 * initialize hooks up the pickers and adds a grid listener that shows the advanced-settings column
 * item only for two source entities. The "setting" and "setadvancedconf" operations open modal
 * child forms for the focused row. closedCallBack writes their returned values back into the
 * entry's current row. propertyChanged resets dependent fields when the table changes, marks
 * balance columns as absolute, and zeroes vatrate for most data types.
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDefaultDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class RuleTemplateNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    private static final String KEY_CONDITIONJSON = "conditionjson";

    @Override
    public void initialize() {
        // Both pickers send their F7 events to beforeF7Select in this class.
        BasedataEdit amountfield = getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = getControl("table");
        tablefield.addBeforeF7SelectListener(this);
        Map<String, Object> map = new HashMap<>(8);
        // Setting heightLimit to false lifts the grid's height limit, so all rows are laid out.
        map.put("heightLimit", false);
        this.getView().updateControlMetadata("entryentity", map);
        // 【高级设置】操作列项
        setConfigVisible();
    }

    private void setConfigVisible() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // 【高级设置】操作列项仅对折旧纳税调整和凭证数据可见
        entryGrid.addPackageDataListener(pkEvent -> {
            // The source table is read per row while the grid packs its data, so each row's column
            // item is decided on its own.
            Object table = pkEvent.getRowData().get("table");
            if(pkEvent.getSource() instanceof OperationColumn) {
                // Only the "setadvancedconf" operation column is changed; other operation columns
                // render unchanged.
                if("setadvancedconf".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = (List)pkEvent.getFormatValue();
                    operationColItems.forEach(operationColItem -> {
                        // A row with no table gets the item both hidden and locked.
                        if(table == null){
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }else {
                            String entityname = ((DynamicObject)table).getString("entityname");
                            // Only the two entity names checked here leave the item visible; any
                            // other entity hides and locks it.
                            if (!"tccit_tax_acce_diff".equalsIgnoreCase(entityname) && !"tdm_recording_voucher_new".equalsIgnoreCase(entityname)) {
                                // 不可见
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // An orgid param is optional; when it is empty the org field keeps its default.
        Object orgid = customParams.get("orgid");
        if (!ObjectUtils.isEmpty(orgid)) {
            this.getModel().setValue("org", orgid);
        }
        Object ruletype = customParams.get("ruletype");
        // If no ruletype param is given, the rule type defaults to "private".
        if(null == ruletype ){
            this.getModel().setValue("ruletype", "private");
        }else {
            this.getModel().setValue("ruletype", ruletype);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(args.getSource() instanceof Donothing){
            String key = ((Donothing)args.getSource()).getOperateKey();
            // Other Donothing operations are left to run without interference.
            if(!"setting".equals(key) && !"setadvancedconf".equals(key)){
                return;
            }
            EntryGrid entryentity = this.getControl("entryentity");
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", focusRow);
            // Without a data source both child pages would lack an entity, so the operation is
            // cancelled with a tip.
            if(tabletype == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。",
                        "RuleTemplateNewPlugin_1", "taxc-rdesd", new Object[0]));
                args.setCancel(true);
                return;
            }
            if("setting".equals(key)){
                String ischild = tabletype.getString("ischild");
                String entityNumber = tabletype.getString("name");
                // When ischild is "false" and subname is not blank, the filter page opens on the
                // subname entity instead of name.
                if("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))){
                    entityNumber = tabletype.getString("subname");
                }
                openSettingPage(focusRow, tabletype.getLong("id"), entityNumber);
            }else {
                DynamicObject selectedRow = getModel().getEntryRowEntity("entryentity", focusRow);
                FormShowParameter formshowParameter = new FormShowParameter();
                formshowParameter.setFormId("rdesd_rule_advancedconf");
                // The operation key "setadvancedconf" becomes the action id that closedCallBack
                // matches.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                formshowParameter.setCloseCallBack(closeCallBack);
                boolean baseondepr = selectedRow.getBoolean("baseondepr");
                formshowParameter.getCustomParams().put("baseondepr", baseondepr);
                formshowParameter.getCustomParams().put("jsbl", selectedRow.getString("jsbl"));
                // 区分折旧纳税调整和凭证数据
                formshowParameter.getCustomParams().put("entityNumber", tabletype.getString("name"));
                formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formshowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("setting".equals(evt.getActionId())) {
            // Return data is null when the child closed without returning, and then the row is
            // left as it was.
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                // The values are written to the entry's current row index.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue(KEY_FILTERCONDITION, filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue(KEY_CONDITIONJSON, filterData.get("filtervalue"), currentRowIndex);
            }
        }else if("setadvancedconf".equals(evt.getActionId())){
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                // These keys match what RuleAdvanceConfPlugin returns.
                this.getModel().setValue("baseondepr", filterData.get("baseondepr"), currentRowIndex);
                this.getModel().setValue("jsbl", filterData.get("jsbl"), currentRowIndex);
            }
        }
    }
    
    /**
     * Opens the filter-condition page seeded with the row's current conditionjson and description,
     * so the user edits the existing filter instead of starting empty.
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber) {
        DynamicObject selectedRow = getModel().getEntryRowEntity("entryentity", rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tctb_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, "setting");
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get("conditionjson"));
        formshowParameter.setCustomParam("description", selectedRow.get("filtercondition"));

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // ruletype comes from this form's own show params, not from the model.
        Object ruleType = getView().getFormShowParameter().getCustomParams().get("ruletype");
        if(null != ruleType){
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if(org != null){
            // The org id is passed as a string, and only when an org has been chosen.
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Contract numbers are filtered by the chosen org, so org must be filled in; getLong on a
        // null org would throw.
        if("leasecontractno".equals(key)){
            DynamicObject org =(DynamicObject) getModel().getValue("org");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            List<QFilter> filterList=new ArrayList<>();
            filterList.add(qFilter);
            evt.setCustomQFilters(filterList);
            return;
        }
        // All other fields, including table and amountfield, get their filters from the shared
        // rule service.
        RuleTemplateService.setRuleConfig(evt,this.getModel(),this.getView());
    }

    /**
     * 切换表单时，清空金额和过滤条件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Changing the source table clears the row's amount, filter, absolute flag and, on most
        // forms, the advanced settings.
        if ("table".equals(e.getProperty().getName())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // beginInit and endInit wrap the setValue calls so they do not fire propertyChanged
            // again. updateView then pushes the values to the grid.
            this.getModel().beginInit();
            getModel().setValue("amountfield", null, rowIndex);
            getModel().setValue("filtercondition", null, rowIndex);
            getModel().setValue("conditionjson", null, rowIndex);
            // 是否绝对值
            getModel().setValue("absolute", Boolean.FALSE, rowIndex);
            // 折旧纳税调整-默认： 否，100%
            String xBillEntity = this.getModel().getDataEntityType().getName();
            // The "rdesd_rule_fyftgz" form keeps its advanced values. Every other form resets them
            // to false and a jsbl of 1.
            if (!org.apache.commons.lang3.StringUtils.equals(xBillEntity, "rdesd_rule_fyftgz")) {
                getModel().setValue("baseondepr", Boolean.FALSE, rowIndex);
                getModel().setValue("jsbl", new BigDecimal("1"), rowIndex);
            }
            getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
            // 【高级设置】操作列项
            setConfigVisible();
        }else if("amountfield".equals(eventName)){
            // Clearing the amount field gives a null new value, and nothing is recalculated.
            DynamicObject changeAmount = ((DynamicObject)e.getChangeSet()[0].getNewValue());
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            if(changeAmount == null){
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            // fieldsubname holds the table name that the predicates check.
            String table = changeAmount.getString("fieldsubname");
            // Example: table "tdm_balance_new" with "closinglocalcurrency", or "gl_balance" with
            // "endlocal", sets absolute to true. Any other pair sets it to false.
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new",
                    Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
            BiPredicate<String, String> glBalance = predicate("gl_balance",
                    Lists.newArrayList("beginlocal", "endlocal"));
            getModel().beginInit();
            if (tdmBalance.test(table, amountValue) ||
                    glBalance.test(table, amountValue)) {
                getModel().setValue("absolute", Boolean.TRUE, rowIndex);
            } else {
                getModel().setValue("absolute", Boolean.FALSE, rowIndex);
            }
            // Table and amount field are read back after the absolute update and passed to the
            // default-value service.
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", rowIndex);
            getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);

            AdvanceConfDefaultDto advanceConfDefaultDto = new AdvanceConfDefaultDto(this.getModel(), rowIndex,
                    tabletype, amountfield, "advancedconf", "advancedconfjson");

            // The row's advanced-configuration defaults are filled into the advancedconf and
            // advancedconfjson fields from the chosen table and amount field.
            RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(), rowIndex, tabletype, amountfield, "advancedconf", "advancedconfjson");
        }else if("datatype".equals(eventName)){
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            BigDecimal vatrate = BigDecimal.ZERO;
            String datatype = (String)e.getChangeSet()[0].getNewValue();
            // Only "jsflqs" and "cysldsqs" keep their vatrate; every other data type resets it to
            // zero without firing change events.
            if(!"jsflqs".equals(datatype) && !"cysldsqs".equals(datatype)){
                this.getModel().beginInit();
                getModel().setValue("vatrate", vatrate, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }





    }
    // 谓词函数简化后续使用的复杂性
    public static BiPredicate<String, String> predicate(String table , List<String> columns) {
        // The returned predicate captures table and columns, and is true only when both the table
        // name and the column match.
        return (tableName, columnName) -> table.equals(tableName) && columns.contains(columnName);
    }



}
