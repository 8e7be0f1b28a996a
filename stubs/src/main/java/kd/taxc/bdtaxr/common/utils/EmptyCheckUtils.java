// Small working replacement for the tax-base module's empty checks (second package spelling).
package kd.taxc.bdtaxr.common.utils;

public class EmptyCheckUtils {
    public static boolean isNotEmpty(Object o) {
        return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isNotEmpty(o);
    }
}
