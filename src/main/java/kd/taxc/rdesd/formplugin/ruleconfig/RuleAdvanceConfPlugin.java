/*
 * Runs a modal dialog that edits two advanced settings of a rule row, baseondepr and jsbl. Both
 * values come from the parent's custom params, and the dialog hides whichever one does not apply
 * to the entityNumber it receives. Cancel closes the dialog without returning anything. A
 * successful "donothing" operation sends both values back to the parent and closes, and
 * RuleTemplateNewPlugin writes them into its current entry row under the action id
 * "setadvancedconf".
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RuleAdvanceConfPlugin extends AbstractFormPlugin {
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    public static final String JSBL = "jsbl";
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_BTNCANCEL, KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("baseondepr", customParams.get("baseondepr"));
        this.getModel().setValue(JSBL, customParams.get(JSBL));
        // The parent must pass entityNumber; if it is missing, toString throws.
        String entityNumber = customParams.get("entityNumber").toString();
        // The comparison ignores case, and the two entity numbers each hide a different field.
        if("tccit_tax_acce_diff".equalsIgnoreCase(entityNumber)){
            // 折旧纳税调整表只有-基于当期折旧额(%)
            this.getView().setVisible(false, JSBL);
        }
        if("tdm_recording_voucher_new".equalsIgnoreCase(entityNumber)){
            // 凭证数据只有计税比例
            this.getView().setVisible(false, "baseondepr");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 取消
        if(KEY_BTNCANCEL.equalsIgnoreCase(key)){
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 将高级设置返回给父页面
        if(args.getOperationResult() != null && args.getOperationResult().isSuccess() && "donothing".equals(args.getOperateKey())){
            Map<String, Object> data = new HashMap<>();
            // These keys match the ones RuleTemplateNewPlugin reads in closedCallBack.
            data.put("baseondepr", this.getModel().getDataEntity().getBoolean("baseondepr"));
            data.put(JSBL, this.getModel().getDataEntity().getBigDecimal("jsbl"));
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }




}
