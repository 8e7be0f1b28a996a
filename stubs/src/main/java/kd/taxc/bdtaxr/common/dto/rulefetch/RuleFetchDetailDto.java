// Small working replacement for the tax-base module's rule-fetch detail (one rule row's fetch).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

public class RuleFetchDetailDto {
    private Date skssqq;
    private Date skssqz;
    private String bizName;
    private String dataSource;
    private String amountField;
    private String fetchType;
    private String fetchDirection;
    private BigDecimal fetchAmount;
    private BigDecimal originAmount;
    private Boolean absolute;
    private String filterCondition;
    private String conditionJson;

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, String dataSource, String amountField,
                              String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount,
                              Boolean absolute, String filterCondition) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
    }

    public Date getSkssqq() { return skssqq; }
    public void setSkssqq(Date skssqq) { this.skssqq = skssqq; }
    public Date getSkssqz() { return skssqz; }
    public String getBizName() { return bizName; }
    public String getDataSource() { return dataSource; }
    public String getAmountField() { return amountField; }
    public String getFetchType() { return fetchType; }
    public String getFetchDirection() { return fetchDirection; }
    public BigDecimal getFetchAmount() { return fetchAmount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public Boolean getAbsolute() { return absolute; }
    public String getFilterCondition() { return filterCondition; }
    public String getConditionJson() { return conditionJson; }
    public void setConditionJson(String conditionJson) { this.conditionJson = conditionJson; }
}
