// Small working replacement for the tax-base module's rule-fetch card (one rule of one org).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto {
    private String name;
    private String ruleId;
    private String ruleName;
    private Long orgId;
    private BigDecimal amount;
    private List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto(String name, String ruleId, String ruleName, Long orgId, BigDecimal amount) {
        this.name = name;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.orgId = orgId;
        this.amount = amount;
    }

    public String getName() { return name; }
    public String getRuleId() { return ruleId; }
    public String getRuleName() { return ruleName; }
    public Long getOrgId() { return orgId; }
    public BigDecimal getAmount() { return amount; }
    public List<RuleFetchDetailDto> getRuleFetchDetailList() { return ruleFetchDetailList; }
}
