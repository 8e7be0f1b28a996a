// Small working replacement for the tax-base module's id generator.
package kd.taxc.bdtaxr.common.util.db;

import standin.Store;

public class DBUtils {
    public static long getLongId(String entityName) {
        return Store.nextId();
    }

    public static long[] getLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
