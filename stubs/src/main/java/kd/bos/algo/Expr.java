// Small expression reader for the stand-in row set: filters, computed fields and value conversions.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.Values;

final class Expr {
    interface Node { Object eval(Row r); }

    private static final List<String> CMP = Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=");
    private final String text;
    private final List<String> toks = new ArrayList<>();
    private int p;

    private Expr(String text) {
        this.text = text;
        tokenize(text);
    }

    /** Reads an expression; strings are kept as tokens starting with ' and numbers with #. */
    static Node parse(String text) {
        Expr e = new Expr(text);
        Node n = e.or();
        if (e.p < e.toks.size()) { throw e.error("unexpected '" + e.toks.get(e.p) + "'"); }
        return n;
    }

    private void tokenize(String s) {
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder("'");
                i++;
                while (i < n) {
                    char d = s.charAt(i++);
                    if (d == c) {
                        if (i < n && s.charAt(i) == c) { b.append(c); i++; } else { break; }
                    } else { b.append(d); }
                }
                toks.add(b.toString());
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) { j++; }
                toks.add("#" + s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) { j++; }
                toks.add(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (CMP.contains(two)) { toks.add(two); i += 2; } else { toks.add(String.valueOf(c)); i++; }
            }
        }
    }

    private RuntimeException error(String msg) {
        return new IllegalArgumentException("Cannot read expression [" + text + "]: " + msg);
    }

    private String peek() { return p < toks.size() ? toks.get(p) : ""; }

    private boolean eat(String t) {
        if (peek().equals(t)) { p++; return true; }
        return false;
    }

    private boolean kw(String k) {
        if (peek().equalsIgnoreCase(k)) { p++; return true; }
        return false;
    }

    private void expect(String t) {
        if (!eat(t) && !kw(t)) { throw error("expected '" + t + "' at '" + peek() + "'"); }
    }

    private Node or() {
        Node l = and();
        while (kw("or")) {
            Node a = l, b = and();
            l = r -> truth(a.eval(r)) || truth(b.eval(r));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (kw("and")) {
            Node a = l, b = not();
            l = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return l;
    }

    private Node not() {
        if (kw("not")) {
            Node a = not();
            return r -> !truth(a.eval(r));
        }
        return cmp();
    }

    private Node cmp() {
        Node a = add();
        if (kw("is")) {
            boolean neg = kw("not");
            expect("null");
            return r -> (a.eval(r) == null) != neg;
        }
        boolean neg = kw("not");
        if (kw("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            if (!peek().equals(")")) {
                do { items.add(add()); } while (eat(","));
            }
            expect(")");
            return r -> {
                Object v = a.eval(r);
                if (v == null) { return false; }
                for (Node it : items) {
                    Object w = it.eval(r);
                    if (w != null && compare(v, w) == 0) { return !neg; }
                }
                return neg;
            };
        }
        if (kw("like")) {
            Node b = add();
            return r -> {
                Object v = a.eval(r), pt = b.eval(r);
                return v != null && pt != null && Values.like(str(v), str(pt)) != neg;
            };
        }
        if (neg) { throw error("expected in or like after not"); }
        String op = peek();
        if (!CMP.contains(op)) { return a; }
        p++;
        Node b = add();
        return r -> {
            Object x = a.eval(r), y = b.eval(r);
            if (x == null || y == null) { return false; }
            int c = compare(x, y);
            switch (op) {
                case "=": case "==": return c == 0;
                case "!=": case "<>": return c != 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                default: return c <= 0;
            }
        };
    }

    private Node add() {
        Node l = mul();
        while (peek().equals("+") || peek().equals("-")) {
            boolean plus = toks.get(p++).equals("+");
            Node a = l, b = mul();
            l = r -> {
                Object x = a.eval(r), y = b.eval(r);
                if (x == null || y == null) { return null; }
                BigDecimal m = num(x, false), n = num(y, false);
                if (plus && (m == null || n == null)) { return str(x) + str(y); }
                if (m == null || n == null) { throw new IllegalArgumentException("Not numbers: " + x + ", " + y); }
                return plus ? m.add(n) : m.subtract(n);
            };
        }
        return l;
    }

    private Node mul() {
        Node l = unary();
        while (peek().equals("*") || peek().equals("/")) {
            boolean times = toks.get(p++).equals("*");
            Node a = l, b = unary();
            l = r -> {
                BigDecimal m = num(a.eval(r), true), n = num(b.eval(r), true);
                if (m == null || n == null) { return null; }
                return times ? m.multiply(n) : m.divide(n, 10, RoundingMode.HALF_UP);
            };
        }
        return l;
    }

    private Node unary() {
        if (eat("-")) {
            Node a = unary();
            return r -> {
                BigDecimal m = num(a.eval(r), true);
                return m == null ? null : m.negate();
            };
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t.isEmpty()) { throw error("unexpected end"); }
        p++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1);
            return r -> s;
        }
        if (t.startsWith("#")) {
            String s = t.substring(1);
            Object v = s.contains(".") || s.length() > 18 ? new BigDecimal(s) : (Object) Long.valueOf(s);
            return r -> v;
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') { throw error("unexpected '" + t + "'"); }
        if (t.equalsIgnoreCase("null")) { return r -> null; }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return r -> b;
        }
        if (eat("(")) {
            List<Node> args = new ArrayList<>();
            if (!peek().equals(")")) {
                do { args.add(or()); } while (eat(","));
            }
            expect(")");
            return function(t.toLowerCase(), args);
        }
        return r -> r.get(t);
    }

    private Node function(String name, List<Node> args) {
        switch (name) {
            case "concat":
                return r -> {
                    StringBuilder b = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(r);
                        if (v != null) { b.append(str(v)); }
                    }
                    return b.toString();
                };
            case "year": case "month": case "day":
                if (args.size() != 1) { throw error(name + " takes one argument"); }
                int f = name.equals("year") ? Calendar.YEAR : name.equals("month") ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
                return r -> {
                    Date d = date(args.get(0).eval(r));
                    if (d == null) { return null; }
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    return f == Calendar.MONTH ? c.get(f) + 1 : c.get(f);
                };
            default:
                throw error("unknown function " + name);
        }
    }

    // ---- value conversions shared with Row ----

    static boolean truth(Object v) {
        Boolean b = bool(v);
        return b != null && b;
    }

    /** Orders two non-null values: as dates, booleans or numbers when either side is one, else as text. */
    static int compare(Object x, Object y) {
        if (x instanceof Date || y instanceof Date) {
            Date a = date(x), b = date(y);
            if (a != null && b != null) { return Long.compare(a.getTime(), b.getTime()); }
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            Boolean a = bool(x), b = bool(y);
            if (a != null && b != null) { return Boolean.compare(a, b); }
        }
        if (x instanceof Number || y instanceof Number) {
            BigDecimal a = num(x, false), b = num(y, false);
            if (a != null && b != null) { return a.compareTo(b); }
        }
        return str(x).compareTo(str(y));
    }

    static String str(Object v) {
        if (v instanceof BigDecimal) { return ((BigDecimal) v).toPlainString(); }
        if (v instanceof Date) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v); }
        return String.valueOf(v);
    }

    /** A number as BigDecimal; null for null or blank; bad text throws when strict, else gives null. */
    static BigDecimal num(Object v, boolean strict) {
        if (v == null) { return null; }
        if (v instanceof BigDecimal) { return (BigDecimal) v; }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) { return new BigDecimal(v.toString()); }
        if (v instanceof Boolean) { return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO; }
        String s = v.toString().trim();
        if (s.isEmpty()) { return null; }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            if (strict) { throw new IllegalArgumentException("Not a number: " + v); }
            return null;
        }
    }

    static Date date(Object v) {
        if (v == null || v instanceof Date) { return (Date) v; }
        if (v instanceof Number) { return new Date(((Number) v).longValue()); }
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean) { return (Boolean) v; }
        if (v instanceof Number) { return num(v, false).signum() != 0; }
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) { return true; }
        if (s.equalsIgnoreCase("false") || s.equals("0")) { return false; }
        return null;
    }
}
