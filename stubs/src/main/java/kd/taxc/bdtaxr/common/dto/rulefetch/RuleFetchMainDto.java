// Small working replacement for the tax-base module's rule-fetch result of one engine run.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RuleFetchMainDto {
    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto(Long orgId, Date skssqq, Date skssqz, Long templateId) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
    }

    public Long getOrgId() { return orgId; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public Long getTemplateId() { return templateId; }
    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() { return ruleFetchCellSummaryList; }
}
