// Stand-in for the host platform's drop-down field property.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    public List<ValueMapItem> getComboItems() { return items; }

    /** The caption of the item with this value. */
    public String getItemByName(String value) {
        for (ValueMapItem item : items) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
