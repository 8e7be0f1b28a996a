// Stand-in for the host platform's list of entry rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType rowType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (rowType == null) {
            rowType = newRowType();
        }
        return rowType;
    }

    protected DynamicObjectType newRowType() {
        return new DynamicObjectType("entryentity");
    }

    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        row.setParent(parent);
        add(row);
        row.set("seq", size());
        return row;
    }
}
