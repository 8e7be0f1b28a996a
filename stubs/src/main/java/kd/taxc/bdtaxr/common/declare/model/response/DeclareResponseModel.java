// Small working replacement for the tax-base module's declaration response (cell id to value).
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeclareResponseModel {
    private Map<String, String> data = new LinkedHashMap<>();

    public Map<String, String> getData() { return data; }

    public void setData(Map<String, String> data) { this.data = data; }
}
