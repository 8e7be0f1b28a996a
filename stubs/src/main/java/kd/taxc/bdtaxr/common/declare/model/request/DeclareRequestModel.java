// Small working replacement for the tax-base module's declaration request (a JSON bean).
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel {
    private Long id;
    private String billNo;
    private Long modelId;
    private Long orgId;
    private String templateType;
    private Long templateId;
    private String skssqq;
    private String skssqz;
    private String operation;
    private boolean refresh;
    private String sheetName;
    private String uniKey;
    private Long taxationsys;
    private String customEvent;
    private Map<String, Object> extendParams;
    private Map<String, String> businessMap = new HashMap<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getTemplateType() { return templateType; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getSkssqq() { return skssqq; }
    public void setSkssqq(String skssqq) { this.skssqq = skssqq; }
    public String getSkssqz() { return skssqz; }
    public void setSkssqz(String skssqz) { this.skssqz = skssqz; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public boolean getRefresh() { return refresh; }
    public void setRefresh(boolean refresh) { this.refresh = refresh; }
    public String getSheetName() { return sheetName; }
    public void setSheetName(String sheetName) { this.sheetName = sheetName; }
    public String getUniKey() { return uniKey; }
    public void setUniKey(String uniKey) { this.uniKey = uniKey; }
    public Long getTaxationsys() { return taxationsys; }
    public void setTaxationsys(Long taxationsys) { this.taxationsys = taxationsys; }
    public String getCustomEvent() { return customEvent; }
    public void setCustomEvent(String customEvent) { this.customEvent = customEvent; }
    public Map<String, Object> getExtendParams() { return extendParams; }
    public void setExtendParams(Map<String, Object> extendParams) { this.extendParams = extendParams; }
    public Map<String, String> getBusinessMap() { return businessMap; }
    public void setBusinessMap(Map<String, String> businessMap) { this.businessMap = businessMap; }
}
