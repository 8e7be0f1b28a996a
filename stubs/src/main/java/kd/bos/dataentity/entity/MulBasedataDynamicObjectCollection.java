// Stand-in for the host platform's multi-select basedata value (rows holding "fbasedataid").
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }

    @Override
    protected DynamicObjectType newRowType() {
        DynamicObjectType t = new DynamicObjectType("mulbasedata");
        t.addProperty(new DynamicProperty("id", "long", null));
        t.addProperty(new DynamicProperty("fbasedataid", "basedata", null));
        return t;
    }
}
