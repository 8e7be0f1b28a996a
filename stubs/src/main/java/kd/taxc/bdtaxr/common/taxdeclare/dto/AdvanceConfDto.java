// Small working replacement for the tax-base module's advanced-setting input of an access-rule row.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.math.BigDecimal;

public class AdvanceConfDto {
    private String advancedConfJson;
    private String dataType;
    private BigDecimal vatRate;
    private BigDecimal maxVatRate;
    private BigDecimal minVatRate;

    public AdvanceConfDto(String advancedConfJson, String dataType, BigDecimal vatRate, BigDecimal maxVatRate, BigDecimal minVatRate) {
        this.advancedConfJson = advancedConfJson;
        this.dataType = dataType;
        this.vatRate = vatRate;
        this.maxVatRate = maxVatRate;
        this.minVatRate = minVatRate;
    }

    public String getAdvancedConfJson() { return advancedConfJson; }
    public String getDataType() { return dataType; }
    public BigDecimal getVatRate() { return vatRate; }
    public BigDecimal getMaxVatRate() { return maxVatRate; }
    public BigDecimal getMinVatRate() { return minVatRate; }
}
