// Small working replacement for the tax-base module's wizard step bar.
package kd.taxc.bdtaxr.common.taxdeclare;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

public class DeclareStepsUtils {
    public static void resetSteps(int totalSteps, String focusPage, String status, IFormView view) {
        JSONObject steps = new JSONObject();
        steps.put("total", totalSteps);
        steps.put("focus", focusPage);
        steps.put("status", status);
        view.getPageCache().put("declaresteps", steps.toJSONString());
    }
}
