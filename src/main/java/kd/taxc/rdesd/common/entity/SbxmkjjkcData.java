/*
 * Carries one row of the declaration-item accounting deduction page: the main record's id, the
 * cumulative adjustment for the period, intangible assets already realised and those of this
 * period, a selection flag for unsaved rows, and the period start and end dates.
 */
package kd.taxc.rdesd.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 申报项目 会计加扣除项目页面
 **/
public class SbxmkjjkcData {

    /**
     * 主表 id
     */
    private Long sbxmnumber;
    /**
     * 本期累计调增（调减）额
     */
    private BigDecimal kjjkcamount;
    /**
     * 以前已实现无形资产
     */
    private BigDecimal alreadyintangible;
    /**
     * 本期无形资产
     */
    private BigDecimal thisintangibleassets;

    /**
     * 未保存数据是否勾选
     */
    private int isSelect;

    /**
     * 所属期起
     */
    private Date skssqq;

    /**
     * 所属期止
     */
    private Date skssqz;

    /**
     * The period dates are not constructor arguments, so skssqq and skssqz stay null until their
     * setters run; the BigDecimal amounts are stored as given and may be null, while isSelect, an
     * int, cannot be.
     */
    public SbxmkjjkcData(Long sbxmnumber, BigDecimal kjjkcamount, BigDecimal alreadyintangible, BigDecimal thisintangibleassets, int isSelect) {
        this.sbxmnumber = sbxmnumber;
        this.kjjkcamount = kjjkcamount;
        this.alreadyintangible = alreadyintangible;
        this.thisintangibleassets = thisintangibleassets;
        this.isSelect = isSelect;
    }

    public Long getSbxmnumber() {
        return sbxmnumber;
    }

    public void setSbxmnumber(Long sbxmnumber) {
        this.sbxmnumber = sbxmnumber;
    }

    public BigDecimal getKjjkcamount() {
        return kjjkcamount;
    }

    public void setKjjkcamount(BigDecimal kjjkcamount) {
        this.kjjkcamount = kjjkcamount;
    }

    public BigDecimal getAlreadyintangible() {
        return alreadyintangible;
    }

    public void setAlreadyintangible(BigDecimal alreadyintangible) {
        this.alreadyintangible = alreadyintangible;
    }

    public BigDecimal getThisintangibleassets() {
        return thisintangibleassets;
    }

    public void setThisintangibleassets(BigDecimal thisintangibleassets) {
        this.thisintangibleassets = thisintangibleassets;
    }

    public int getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * Returns null for any object whose start date was never set through setSkssqq.
     */
    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }
}
