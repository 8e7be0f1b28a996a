// Stand-in for the host platform's parameter of a list to show.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public ListFilterParameter getTreeFilterParameter() { return treeFilterParameter; }
    public void setListSelectedRowCollection(ListSelectedRowCollection c) { this.listSelectedRowCollection = c; }
}
