// Stand-in for the host platform's base data reference check: scans stored records of entities with a basedata field of that entity.
package kd.bos.servicehelper.basedata;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Meta;
import standin.Store;
import standin.Values;

public class BaseDataRefrenceHelper {

    /** The ids of the metadata on the classpath, listed once. */
    private static final class MetadataIds {
        static final Set<String> ALL = Collections.unmodifiableSet(metadataIds());
    }

    public static boolean isRefrenced(String entity, Object pk) {
        if (pk == null) {
            return false;
        }
        for (String id : MetadataIds.ALL) {
            MainEntityType type = Meta.mainType(id);
            for (DynamicObject o : Store.all(id)) {
                if (refers(o, type, entity, pk)) {
                    return true;
                }
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        continue;
                    }
                    for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                        if (refers(row, ((EntryProp) p).getItemType(), entity, pk)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Whether a basedata or mulbasedata field of this type on the record holds pk of the entity. */
    private static boolean refers(DynamicObject o, DynamicObjectType type, String entity, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            String ref = p instanceof BasedataProp || p instanceof MulBasedataProp ? ((DynamicProperty) p).getRefEntity() : null;
            if (ref == null || !ref.equalsIgnoreCase(entity)) {
                continue;
            }
            Object v = o.get(p.getName());
            if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    Object inner = row instanceof DynamicObject ? ((DynamicObject) row).get("fbasedataid") : row;
                    if (Values.eq(inner, pk)) {
                        return true;
                    }
                }
            } else if (Values.eq(v, pk)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> metadataIds() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = BaseDataRefrenceHelper.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Only metadata folders on the file system are listed; entities packed in a jar
                // are never scanned here, unlike the platform's check of all referrers.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        ids.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        return ids;
    }
}
