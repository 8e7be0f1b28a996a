// Small working replacement for the tax-base module's form opener.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public class PageShowCommon {
    public static void showForm(ShowType showType, String formId, IFormView parent, Map<String, Object> customParams, IFormPlugin callbackPlugin) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        if (callbackPlugin != null) {
            param.setCloseCallBack(new CloseCallBack(callbackPlugin, formId));
        }
        parent.showForm(param);
    }
}
