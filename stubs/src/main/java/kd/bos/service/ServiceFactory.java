// Stand-in for the host platform's service locator.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new ICodeRuleService() {
                public String readNumber(String entityKey, DynamicObject dataObject, String orgId) {
                    return CodeRuleServiceHelper.readNumber(entityKey, dataObject, orgId);
                }

                public String getNumber(String entityKey, DynamicObject dataObject, String orgId) {
                    return CodeRuleServiceHelper.getNumber(entityKey, dataObject, orgId);
                }
            };
        }
        // Only ICodeRuleService is served in this stub, and any other type throws, whereas the
        // platform locator returns other registered services.
        throw new UnsupportedOperationException("No stand-in service for " + type.getName());
    }
}
