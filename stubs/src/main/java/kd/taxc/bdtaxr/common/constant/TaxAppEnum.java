// Small working replacement for the tax-base module's app list: app id to tax category.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    RDESD("rdesd", "qysds");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equalsIgnoreCase(appId)) {
                return e;
            }
        }
        return null;
    }
}
