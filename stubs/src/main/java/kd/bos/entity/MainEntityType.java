// Stand-in for the host platform's entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A field of the header, or else of an entry. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = super.findProperty(name);
        for (int i = 0; p == null && i < getProperties().size(); i++) {
            DynamicProperty e = (DynamicProperty) getProperties().get(i);
            p = "entry".equals(e.getKind()) && e.getItemType() != null ? e.getItemType().findProperty(name) : null;
        }
        return p;
    }
}
