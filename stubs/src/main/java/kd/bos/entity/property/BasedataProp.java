// Stand-in for the host platform's basedata (reference) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata", baseEntityId);
    }
}
