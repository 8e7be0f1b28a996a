// Small working replacement for the tax-base module's permission helpers; the stand-in user may act in every org of the store.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionUtils {
    // Temporary download url -> {appId, entity, permission item}.
    private static final Map<String, String[]> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return new HasPermOrgResult(true, new ArrayList<>()); // the list is read only without the all-orgs flag
    }

    // The current org of the context, or else the first org of the store.
    public static long getDefaultOrgId() {
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0L) {
            return orgId;
        }
        List<Long> ids = allOrgIds();
        return ids.isEmpty() ? 0L : ids.get(0);
    }

    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return true;
    }

    public static void putTempFilePermissionCache(String url, String appId, String entityNum, String permItem) {
        if (url != null) {
            TEMP_FILE_PERMISSIONS.put(url, new String[]{appId, entityNum, permItem});
        }
    }

    // Ids of bos_org records and of tax orgs (a tax org's id is its org's id).
    static List<Long> allOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (String entity : new String[]{"bos_org", "bastax_taxorg"}) {
            for (DynamicObject o : Store.all(entity)) {
                long id = o.getLong("id");
                if (id != 0L && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
