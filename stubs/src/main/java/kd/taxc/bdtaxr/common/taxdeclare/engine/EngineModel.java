// Small working replacement for the tax-base module's engine parameters (org, period as yyyy-MM-dd, declare type).
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.Map;

public class EngineModel {
    private String orgId;
    private String startDate;
    private String endDate;
    private String declareType;
    private Map<String, Object> extendParams;

    public EngineModel(String orgId, String startDate, String endDate, String declareType, Map<String, Object> extendParams) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.declareType = declareType;
        this.extendParams = extendParams;
    }

    public String getOrgId() { return orgId; }
    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public String getDeclareType() { return declareType; }
    public Map<String, Object> getExtendParams() { return extendParams; }
}
