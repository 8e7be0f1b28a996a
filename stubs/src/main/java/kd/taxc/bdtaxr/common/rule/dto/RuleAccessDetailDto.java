// Small working replacement for the tax-base module's fetched amount of one access-rule row.
package kd.taxc.bdtaxr.common.rule.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleAccessDetailDto {
    private DynamicObject accessConfigObject;
    private Date skssqq;
    private Date skssqz;
    private String bizName;
    private String dataSource;
    private String amountField;
    private String fetchType;
    private String fetchDirection;
    private BigDecimal fetchAmount = BigDecimal.ZERO;
    private BigDecimal originAmount = BigDecimal.ZERO;
    private Boolean absolute;
    private String filterCondition;
    private String conditionJson;

    public RuleAccessDetailDto(DynamicObject accessConfigObject, Date skssqq, Date skssqz, String bizName,
                               String dataSource, String amountField, String fetchType, String fetchDirection,
                               BigDecimal fetchAmount, BigDecimal originAmount, Boolean absolute,
                               String filterCondition, String conditionJson) {
        this.accessConfigObject = accessConfigObject;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount == null ? BigDecimal.ZERO : fetchAmount;
        this.originAmount = originAmount == null ? BigDecimal.ZERO : originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
        this.conditionJson = conditionJson;
    }

    public DynamicObject getAccessConfigObject() { return accessConfigObject; }
    public Date getSkssqq() { return skssqq; }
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
}
