// Stand-in for the host platform's multi-select basedata field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }
}
