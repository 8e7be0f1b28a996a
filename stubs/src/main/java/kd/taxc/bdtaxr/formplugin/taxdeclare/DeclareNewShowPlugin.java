// Small working replacement for the tax-base module's embedded declaration sheet (form bdtaxr_declare_new): fills the cells of the request it is given.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;

public class DeclareNewShowPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Object json = getView().getFormShowParameter().getCustomParams().get("declareRequestData");
        if (json == null) {
            return;
        }
        DeclareRequestModel request = JSON.parseObject(json.toString(), DeclareRequestModel.class);
        MultiDeclareReportDataServiceHelper.handOnExtendParams(request);
        Map<String, String> data = MultiDeclareReportDataServiceHelper.compute(request);
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        getPageCache().put("declareRequestData", JSON.toJSONString(request));
        getPageCache().put("showData", JSON.toJSONString(data));
        getPageCache().put("declareData", JSON.toJSONString(response));
    }
}
