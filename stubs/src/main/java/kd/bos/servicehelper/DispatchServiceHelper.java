// Stand-in for the host platform's remote service dispatcher: answers the tax-base org service from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Values;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("OrgService".equals(serviceName)) {
            if ("getOrgNameById".equals(methodName)) {
                DynamicObject org = Store.find("bos_org", Values.toLong(params[0]));
                return org == null ? null : org.getString("name");
            }
            if ("getAllPermNodes".equals(methodName)) {
                List<Map<String, Object>> nodes = new ArrayList<>();
                for (DynamicObject org : Store.all("bos_org")) {
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put("id", String.valueOf(org.getPkValue()));
                    node.put("parentid", String.valueOf(org.getLong("parent")));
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
        // Only three OrgService methods are answered here, from stored orgs, and any other call
        // throws, whereas the platform dispatcher invokes any named service method of the given
        // cloud and app.
        throw new UnsupportedOperationException("No stand-in for service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }
}
