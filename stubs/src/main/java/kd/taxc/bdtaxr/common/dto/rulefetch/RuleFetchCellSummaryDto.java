// Small working replacement for the tax-base module's rule-fetch total of one report cell.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto {
    private String entityName;
    private String ruleId;
    private String projectId;
    private String reportItem;
    private BigDecimal amount;
    private BigDecimal originAmount;
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto(String entityName, String ruleId, String projectId, String reportItem,
                                   BigDecimal amount, BigDecimal originAmount) {
        this.entityName = entityName;
        this.ruleId = ruleId;
        this.projectId = projectId;
        this.reportItem = reportItem;
        this.amount = amount == null ? BigDecimal.ZERO : amount;
        this.originAmount = originAmount == null ? BigDecimal.ZERO : originAmount;
    }

    public String getEntityName() { return entityName; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getProjectId() { return projectId; }
    public String getReportItem() { return reportItem; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public void setOriginAmount(BigDecimal originAmount) { this.originAmount = originAmount; }
    public List<RuleFetchCardDto> getRuleFetchCardList() { return ruleFetchCardList; }
}
