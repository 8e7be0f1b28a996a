// Stand-in for the host platform's coding rule service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String readNumber(String entityKey, DynamicObject dataObject, String orgId);
    String getNumber(String entityKey, DynamicObject dataObject, String orgId);
}
