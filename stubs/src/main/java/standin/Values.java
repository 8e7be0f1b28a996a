// Stand-in helper: value conversions and comparisons shared by the property bag, filters and queries.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return toDecimal(v).longValue();
    }

    public static boolean toBool(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            if (s.length() == p.length()) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** An id in its usual form: integral numbers and digit strings as Long, other text as is. */
    public static Object normPk(Object v) {
        v = plain(v);
        if (v instanceof Number && !(v instanceof BigDecimal && ((BigDecimal) v).scale() > 0 && ((BigDecimal) v).stripTrailingZeros().scale() > 0)) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) v).trim());
        }
        return v;
    }

    public static boolean isEmptyPk(Object v) {
        Object k = normPk(v);
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k.toString().trim());
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || v instanceof Boolean
                || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Compares two values as the data layer does; null when they cannot be compared. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da == null || db == null ? null : Long.compare(da.getTime(), db.getTime());
        }
        if ((a instanceof Number || a instanceof Boolean || b instanceof Number || b instanceof Boolean)
                && isNumeric(a) && isNumeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a) == toBool(b) ? 0 : (toBool(a) ? 1 : -1);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /** A SQL-style like: % matches any text, _ any one character, all else itself. */
    public static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(value).matches();
    }
}
