/*
 * Holds one asset's tax-adjustment figures for an accounting period and derives the research-cost
 * share of those figures. Callers fill every value through the constructor, then may call setKjjk
 * to recompute the ratio and the three kjj amounts from the cost. The plain setters only store
 * values and recompute nothing.
 */
package kd.taxc.rdesd.common.entity;

import java.math.BigDecimal;
import java.util.Date;

public class KjjkcTaxctxData {

    // 资产编号
    private String assetcode;
    // 品目名称
    private String assetname;
    // 核算组织
    private Long org;
    // 所属主体
    private Long taxcorg;
    //会计期间
    private Date accountingperiod;
    // 计税基础
    private BigDecimal calctaxbase;
    // 本期调整额
    private BigDecimal taxcurrentamount;
    // 本期调增额（调减额）
    private BigDecimal taxcurrentkjjamount;
    // 全年调增额（调减额）
    private BigDecimal taxyearamount;
    // 全年调增额（调减额）
    private BigDecimal taxyearkjjamount;
    // 累计调增额（调减额）
    private BigDecimal taxcumulativeamount;
    // 累计调增额（调减额）
    private BigDecimal taxcumulativekjjamount;
    // 研发费用基础
    private BigDecimal kjjkccost;
    // 研发费用占比
    private BigDecimal kjjkcper;
    // 数据来源
    private String datasource;

    /**
     * Parameter order differs from field order: the accounting period comes first, then asset code
     * and name, so positional calls must follow this list.
     */
    public KjjkcTaxctxData(Date accountingperiod, String assetcode, String assetname, Long org, Long taxcorg, BigDecimal calctaxbase,
                           BigDecimal taxcurrentamount, BigDecimal taxcurrentkjjamount,
                           BigDecimal taxyearamount, BigDecimal taxyearkjjamount,
                           BigDecimal taxcumulativeamount, BigDecimal taxcumulativekjjamount,
                           BigDecimal kjjkccost, BigDecimal kjjkcper, String datasource ) {
        this.accountingperiod = accountingperiod;
        this.assetcode = assetcode;
        this.assetname = assetname;
        this.org = org;
        this.taxcorg = taxcorg;
        this.calctaxbase = calctaxbase;
        this.taxcurrentamount = taxcurrentamount;
        this.taxcurrentkjjamount = taxcurrentkjjamount;
        // 全年调增额（调减额）
        this.taxyearamount = taxyearamount;
        this.taxyearkjjamount = taxyearkjjamount;
        this.taxcumulativeamount = taxcumulativeamount;
        this.taxcumulativekjjamount = taxcumulativekjjamount;
        this.kjjkccost = kjjkccost;
        this.kjjkcper = kjjkcper;
        this.datasource = datasource;
    }

    /**
     * Recomputes the ratio as cost divided by tax base and scales the current, yearly and
     * cumulative adjustments by it; calctaxbase and the three base amounts must be non-null or a
     * NullPointerException follows.
     */
    public void setKjjk(BigDecimal kjjkccost) {
        // A zero tax base leaves every field unchanged, kjjkccost included, so the previous cost
        // and ratio stay in place instead of dividing by zero.
        if(calctaxbase.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        this.kjjkccost = kjjkccost;
        // Rounds to 10 decimal places with mode 4, BigDecimal.ROUND_HALF_UP; cost 300 over base
        // 1200 gives 0.2500000000, and cost 1 over base 3 gives 0.3333333333.
        this.kjjkcper = kjjkccost.divide(calctaxbase, 10, 4);
        // Products are not rounded, so their scale is the amount's scale plus 10; a current amount
        // of 100 with ratio 0.2500000000 gives 25.0000000000.
        this.taxcurrentkjjamount = taxcurrentamount.multiply(kjjkcper);
        this.taxyearkjjamount = taxyearamount.multiply(kjjkcper);
        this.taxcumulativekjjamount = taxcumulativeamount.multiply(kjjkcper);
    }

    public String getAssetcode() {
        return assetcode;
    }

    public void setAssetcode(String assetcode) {
        this.assetcode = assetcode;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getTaxcorg() {
        return taxcorg;
    }

    public void setTaxcorg(Long taxcorg) {
        this.taxcorg = taxcorg;
    }

    public BigDecimal getTaxcurrentamount() {
        return taxcurrentamount;
    }

    public void setTaxcurrentamount(BigDecimal taxcurrentamount) {
        this.taxcurrentamount = taxcurrentamount;
    }

    public BigDecimal getTaxcurrentkjjamount() {
        return taxcurrentkjjamount;
    }

    public void setTaxcurrentkjjamount(BigDecimal taxcurrentkjjamount) {
        this.taxcurrentkjjamount = taxcurrentkjjamount;
    }

    public BigDecimal getTaxyearamount() {
        return taxyearamount;
    }

    public void setTaxyearamount(BigDecimal taxyearamount) {
        this.taxyearamount = taxyearamount;
    }

    public BigDecimal getTaxyearkjjamount() {
        return taxyearkjjamount;
    }

    public void setTaxyearkjjamount(BigDecimal taxyearkjjamount) {
        this.taxyearkjjamount = taxyearkjjamount;
    }

    public BigDecimal getTaxcumulativeamount() {
        return taxcumulativeamount;
    }

    public void setTaxcumulativeamount(BigDecimal taxcumulativeamount) {
        this.taxcumulativeamount = taxcumulativeamount;
    }

    public BigDecimal getTaxcumulativekjjamount() {
        return taxcumulativekjjamount;
    }

    public void setTaxcumulativekjjamount(BigDecimal taxcumulativekjjamount) {
        this.taxcumulativekjjamount = taxcumulativekjjamount;
    }

    public BigDecimal getKjjkcper() {
        return kjjkcper;
    }

    /**
     * Setting the ratio directly does not update the kjj amounts derived from it.
     */
    public void setKjjkcper(BigDecimal kjjkcper) {
        this.kjjkcper = kjjkcper;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getAssetname() {
        return assetname;
    }

    public void setAssetname(String assetname) {
        this.assetname = assetname;
    }

    public BigDecimal getCalctaxbase() {
        return calctaxbase;
    }

    /**
     * Changing the base here does not refresh kjjkcper or the kjj amounts; call setKjjk afterwards
     * to bring them back in line.
     */
    public void setCalctaxbase(BigDecimal calctaxbase) {
        this.calctaxbase = calctaxbase;
    }

    public BigDecimal getKjjkccost() {
        return kjjkccost;
    }

    /**
     * Stores the cost only; unlike setKjjk it leaves the ratio and derived amounts as they were.
     */
    public void setKjjkccost(BigDecimal kjjkccost) {
        this.kjjkccost = kjjkccost;
    }

    public Date getAccountingperiod() {
        return accountingperiod;
    }

    public void setAccountingperiod(Date accountingperiod) {
        this.accountingperiod = accountingperiod;
    }

}
