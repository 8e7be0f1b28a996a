// Stand-in for the host platform's property of a dynamic type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;       // text|date|decimal|integer|long|boolean|combo|basedata|mulbasedata|entry
    private final String refEntity;  // basedata / mulbasedata entity
    private DynamicObjectType parent;
    private DynamicObjectType itemType; // rows of an entry or mulbasedata field

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind == null ? "text" : kind;
        this.refEntity = refEntity;
    }

    public String getName() { return name; }
    public String getKind() { return kind; }
    public String getRefEntity() { return refEntity; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }
    public DynamicObjectType getItemType() { return itemType; }
    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }
    public boolean isCollection() { return "entry".equals(kind) || "mulbasedata".equals(kind); }

    public Object getDefaultValue() {
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }
}
