// Small working replacement for the tax-base module's org widening for data-source queries.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EngineCalcFilterService {
    // The given orgs (a tax org is also an accounting org) plus every accounting org the relation map gives them.
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> orgList,
                                                  String entryName, String entityKey, String orgFieldName) {
        List<Long> result = new ArrayList<>();
        if (orgList == null) {
            return result;
        }
        for (Long org : orgList) {
            if (org != null && !result.contains(org)) {
                result.add(org);
            }
            if (orgRelationMap == null || org == null) {
                continue;
            }
            for (Map.Entry<String, List<Long>> e : orgRelationMap.entrySet()) {
                if (e.getKey().startsWith(org + "_") && e.getValue() != null) {
                    for (Long id : e.getValue()) {
                        if (id != null && !result.contains(id)) {
                            result.add(id);
                        }
                    }
                }
            }
        }
        return result;
    }
}
