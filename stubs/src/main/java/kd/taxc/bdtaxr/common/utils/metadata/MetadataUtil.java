// Small working replacement for the tax-base module's metadata helper (second package spelling).
package kd.taxc.bdtaxr.common.utils.metadata;

public class MetadataUtil {
    public static String getAllFieldString(String entity) {
        return kd.taxc.bdtaxr.common.util.metadata.MetadataUtil.getAllFieldString(entity);
    }

    public static String getAllSubFieldString(String entity) {
        return kd.taxc.bdtaxr.common.util.metadata.MetadataUtil.getAllSubFieldString(entity);
    }
}
