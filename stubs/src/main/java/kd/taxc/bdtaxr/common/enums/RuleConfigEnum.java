// Small working replacement for the tax-base module's advanced access-logic names.
package kd.taxc.bdtaxr.common.enums;

public enum RuleConfigEnum {
    BASEONDEPR("baseondepr", "按本期折旧取数"),
    JSBL("jsbl", "计税比例"),
    VATRATE("vatrate", "增值税税率");

    private final String code;
    private final String name;

    RuleConfigEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    // The display name of a code; a code not listed here is shown as it is.
    public static String getRuleConfigName(String code) {
        for (RuleConfigEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e.name;
            }
        }
        return code;
    }
}
