// Stand-in for the host platform's remote service dispatcher: answers the tax-base org service from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("OrgService".equals(serviceName)) {
            if ("getOrgNameById".equals(methodName)) {
                DynamicObject org = Store.find("bos_org", Long.valueOf(String.valueOf(params[0])));
                return org == null ? null : org.getString("name");
            }
            if ("getAllPermNodes".equals(methodName)) {
                List<Long> perm = new HasPermOrgResult().getHasPermOrgs();
                List<Map<String, Object>> nodes = new ArrayList<>();
                for (DynamicObject org : Store.all("bos_org")) {
                    if (!perm.contains(Long.valueOf(String.valueOf(org.getPkValue())))) {
                        continue;
                    }
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put("id", String.valueOf(org.getPkValue()));
                    Object parent = org.containsProperty("parent") ? org.get("parent") : null;
                    node.put("parentid", parent instanceof DynamicObject ? String.valueOf(((DynamicObject) parent).getPkValue())
                            : parent == null ? "0" : String.valueOf(parent));
                    node.put("text", org.getString("name"));
                    nodes.add(node);
                }
                return JSON.toJSONString(nodes);
            }
            if ("queryEnableOrgs".equals(methodName)) {
                String[] fields = String.valueOf(params[0]).split(",");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject org : Store.all("bos_org")) {
                    if (org.containsProperty("enable") && "0".equals(org.getString("enable"))) {
                        continue;
                    }
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String f : fields) {
                        String name = f.trim();
                        row.put(name, "id".equalsIgnoreCase(name) ? (Object) org.getLong("id") : org.get(name));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
        throw new UnsupportedOperationException("No stand-in for service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
