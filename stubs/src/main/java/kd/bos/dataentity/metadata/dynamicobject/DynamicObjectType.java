// Stand-in for the host platform's type of a property bag.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public DataEntityPropertyCollection getProperties() { return properties; }

    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public IDataEntityProperty getProperty(String name) { return properties.get(name); }
    public IDataEntityProperty findProperty(String name) { return properties.get(name); }

    public DynamicProperty addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
        return p;
    }
}
