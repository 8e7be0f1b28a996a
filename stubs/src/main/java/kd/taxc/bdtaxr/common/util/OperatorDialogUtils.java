// Small working replacement for the tax-base module's operation log (entries kept in the store).
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public class OperatorDialogUtils {
    public static final String LOG_ENTITY = "bdtaxr_operation_log";

    public static void operateDialog(String templateType, String entity, String opName, String description) {
        log("templatetype", templateType, entity, opName, description);
    }

    public static void operateDialogByAppid(String appId, String entity, String opName, String description) {
        log("appid", appId, entity, opName, description);
    }

    private static void log(String keyField, String key, String entity, String opName, String description) {
        DynamicObject log = Meta.newObject(LOG_ENTITY);
        log.set(keyField, key);
        log.set("bizobj", entity);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        Store.save(log);
    }
}
