// Small working replacement for the tax-base module's access-rule data types.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    ZJQS("zjqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
