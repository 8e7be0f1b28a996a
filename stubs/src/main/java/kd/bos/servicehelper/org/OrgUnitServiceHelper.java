// Stand-in for the host platform's org structure helper: reads bos_org records (parent field) from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {

    /**
     * viewId is ignored: every bos_org parent link counts, where the platform walks the named
     * view.
     */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> orgs = Store.all("bos_org");
        Set<Long> result = new LinkedHashSet<>();
        List<Long> queue = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!queue.isEmpty()) {
            Long parent = queue.remove(0);
            for (DynamicObject org : orgs) {
                long id = org.getLong("id");
                if (org.get("parent") != null && parent == org.getLong("parent") && id != parent && result.add(id)) {
                    queue.add(id);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
