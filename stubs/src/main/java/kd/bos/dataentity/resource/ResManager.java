// Stand-in for the host platform's text resources: the text is the resource.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
