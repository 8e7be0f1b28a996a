// Small working replacement for the tax-base module's advanced-setting default input of a rule row.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class AdvanceConfDefaultDto {
    private IDataModel model;
    private int row;
    private DynamicObject table;
    private DynamicObject amountField;
    private String confField;
    private String confJsonField;

    public AdvanceConfDefaultDto(IDataModel model, int row, DynamicObject table, DynamicObject amountField,
                                 String confField, String confJsonField) {
        this.model = model;
        this.row = row;
        this.table = table;
        this.amountField = amountField;
        this.confField = confField;
        this.confJsonField = confJsonField;
    }

    public IDataModel getModel() { return model; }
    public int getRow() { return row; }
    public DynamicObject getTable() { return table; }
    public DynamicObject getAmountField() { return amountField; }
    public String getConfField() { return confField; }
    public String getConfJsonField() { return confJsonField; }
}
