// Small working replacement for the tax-base module's rule-engine parameters.
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {
    private Long taxOrgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private QFilter accessWhereFilter;
    private QFilter sharingPlanWhereFilter;
    private Map<String, Object> extendParams;

    public RuleEngineParamDto(Long taxOrgId, Date skssqq, Date skssqz, Long templateId, QFilter accessWhereFilter,
                              QFilter sharingPlanWhereFilter, Map<String, Object> extendParams) {
        this.taxOrgId = taxOrgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.accessWhereFilter = accessWhereFilter;
        this.sharingPlanWhereFilter = sharingPlanWhereFilter;
        this.extendParams = extendParams == null ? new HashMap<>() : extendParams;
    }

    public Long getTaxOrgId() { return taxOrgId; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public Long getTemplateId() { return templateId; }
    public QFilter getAccessWhereFilter() { return accessWhereFilter; }
    public QFilter getSharingPlanWhereFilter() { return sharingPlanWhereFilter; }
    public Map<String, Object> getExtendParams() { return extendParams; }
}
