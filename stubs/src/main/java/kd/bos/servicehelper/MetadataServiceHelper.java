// Stand-in for the host platform's metadata service (types built from metadata/<id>.json).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.mainType(entityName);
    }
}
