// Stand-in for the host platform's logger factory: silent unless -Dstandin.log=true, then errors and warnings go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                if (Boolean.getBoolean("standin.log")) {
                    System.err.println(level + " " + name + " " + msg);
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            }

            private String fill(String msg, Object... args) {
                String s = String.valueOf(msg);
                for (Object a : args == null ? new Object[0] : args) {
                    s = s.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                return s;
            }

            // The info calls print nothing in this stub, even with standin.log set, whereas the
            // platform logger records info messages.
            public void info(String msg) { }
            public void info(String msg, Object... args) { }
            public void info(String msg, Throwable t) { }
            public void error(String msg) { out("ERROR", msg, null); }
            public void error(String msg, Object... args) { out("ERROR", fill(msg, args), null); }
            public void error(String msg, Throwable t) { out("ERROR", msg, t); }
            public void error(Throwable t) { out("ERROR", String.valueOf(t), t); }
        };
    }
}
