// Stand-in for the host platform's coding rule helper: one counter per entity, kept in the store.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public class CodeRuleServiceHelper {
    private static final String SEQ_ENTITY = "bos_coderule_seq";

    public static CodeRuleInfo getCodeRule(String entityKey, DynamicObject dataObject, String orgId) {
        return new CodeRuleInfo(entityKey, orgId);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
        return codeRule == null ? null : getNumber(codeRule.getBizObjectId(), dataObject, codeRule.getOrgId());
    }

    public static synchronized String readNumber(String entityKey, DynamicObject dataObject, String orgId) {
        DynamicObject seq = seq(entityKey);
        return format(entityKey, (seq == null ? 0L : seq.getLong("current")) + 1);
    }

    /**
     * dataObject and orgId are ignored, unlike the platform's rule segments: one counter per
     * entity key, so the third number for abc_bill is ABC_BILL-00003.
     */
    public static synchronized String getNumber(String entityKey, DynamicObject dataObject, String orgId) {
        DynamicObject seq = seq(entityKey);
        if (seq == null) {
            seq = Meta.newObject(SEQ_ENTITY);
            seq.set("entitykey", entityKey);
            seq.set("current", 0L);
        }
        long next = seq.getLong("current") + 1;
        seq.set("current", next);
        Store.save(seq);
        return format(entityKey, next);
    }

    private static DynamicObject seq(String entityKey) {
        for (DynamicObject o : Store.all(SEQ_ENTITY)) {
            if (entityKey.equalsIgnoreCase(o.getString("entitykey"))) {
                return o;
            }
        }
        return null;
    }

    private static String format(String entityKey, long n) {
        return entityKey.toUpperCase() + "-" + String.format("%05d", n);
    }
}
