// Small working replacement for the tax-base module's rule-row helpers: pickers, advanced-setting defaults and dialog.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.RuleConfigEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;

public class RuleTemplateService {
    public static final String ADVANCED_CONF_FORM = "bdtaxr_advancedconf";
    private static final String ENTRY = "entryentity";

    // The amount-field picker lists only the amount fields of the row's data source; without a data source it does not open.
    public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel model, IFormView view) {
        if (!"amountfield".equals(evt.getProperty().getName())) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(ENTRY);
        DynamicObject table = (DynamicObject) model.getValue("table", row);
        if (table == null) {
            view.showTipNotification("请先选择数据源。");
            evt.setCancel(true);
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tableid", "=", table.getLong("id")).and(new QFilter("isamount", "=", true)));
        evt.setCustomQFilters(filters);
    }

    // The row's advanced setting defaults to the first access logic of the amount field (its row in the data source).
    public static void setAdvanceConfDefaultValue(IDataModel model, int row, DynamicObject table, DynamicObject amountField,
                                                  String confField, String confJsonField) {
        String code = "";
        if (table != null && amountField != null) {
            long fieldId = amountField.getLong("id");
            String logic = amountField.containsProperty("accesslogic") ? amountField.getString("accesslogic") : null;
            for (DynamicObject f : table.getDynamicObjectCollection("entryentity")) {
                if (f.getLong("id") == fieldId && f.getString("accesslogic") != null) {
                    logic = f.getString("accesslogic");
                }
            }
            if (logic != null) {
                for (String s : logic.split(",")) {
                    if (!s.trim().isEmpty()) {
                        code = s.trim();
                        break;
                    }
                }
            }
        }
        model.setValue(confJsonField, code, row);
        model.setValue(confField, code.isEmpty() ? "" : RuleConfigEnum.getRuleConfigName(code), row);
    }

    // Opens the advanced-setting dialog for the row; it returns vatrate, advancedconf and advancedconfjson to
    // the plug-in's closedCallBack under "setadvancedconf".
    public static void operationConfigClick(AdvanceConfDto dto, BeforeDoOperationEventArgs args, Control entryGrid,
                                            DynamicObject amountField, long tableId, IFormView view, int row,
                                            String entryKey, IFormPlugin plugin) {
        if (amountField == null) {
            view.showTipNotification("请先选择金额字段。");
            args.setCancel(true);
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(ADVANCED_CONF_FORM);
        p.setCustomParam("advancedconfjson", dto.getAdvancedConfJson());
        p.setCustomParam("datatype", dto.getDataType());
        p.setCustomParam("vatrate", dto.getVatRate());
        p.setCustomParam("maxvatrate", dto.getMaxVatRate());
        p.setCustomParam("minvatrate", dto.getMinVatRate());
        p.setCustomParam("tableid", tableId);
        p.setCustomParam("amountfield", amountField.getLong("id"));
        p.setCustomParam("row", row);
        p.setCustomParam("entrykey", entryKey);
        p.setCloseCallBack(new CloseCallBack(plugin, "setadvancedconf"));
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }
}
