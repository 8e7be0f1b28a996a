// Stand-in for the host platform's user formatting settings: a bos_user record's dateformat, else the default.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class InteServiceHelper {

    public static String getDateFormat(Long userId) {
        DynamicObject user = userId == null ? null : Store.find("bos_user", userId);
        String format = user != null ? user.getString("dateformat") : null;
        return format == null || format.isEmpty() ? "yyyy-MM-dd" : format;
    }
}
