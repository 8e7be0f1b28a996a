// Small working replacement for the tax-base module's template parameter hook.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface InitParams {
    default Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(8);
        String orgId = requestModel.getOrgId() == null ? null : String.valueOf(requestModel.getOrgId());
        param.put("orgId", orgId);
        param.put("orgid", orgId);
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templateType", requestModel.getTemplateType());
        return param;
    }
}
