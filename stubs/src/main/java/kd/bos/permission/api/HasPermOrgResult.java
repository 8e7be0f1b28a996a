// Stand-in for the host platform's "orgs the user may act in" answer.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult() {
        this.allOrgPerm = false;
        this.hasPermOrgs = new ArrayList<>();
        for (DynamicObject org : Store.all("bos_org")) {
            hasPermOrgs.add(org.getLong("id"));
        }
    }

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() { return allOrgPerm; }
    public List<Long> getHasPermOrgs() { return hasPermOrgs; }
}
