// Small working replacement for the tax-base module's template cell formula (a bean).
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {
    private String cellType;
    private String formulaName;

    public FormulaVo() {
    }

    public String getCellType() { return cellType; }
    public void setCellType(String cellType) { this.cellType = cellType; }
    public String getFormulaName() { return formulaName; }
    public void setFormulaName(String formulaName) { this.formulaName = formulaName; }
}
