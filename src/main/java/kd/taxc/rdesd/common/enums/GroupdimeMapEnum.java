/*
 * Maps a grouping-dimension code to the field on an apportioned data row that holds that
 * dimension's value, for example "staffnumber" to "personno". The lookup ignores case and gives
 * null for an unknown or null code.
 */
package kd.taxc.rdesd.common.enums;

/**
 * 口径维度与分摊数据行上承载该维度取值的字段的对应关系
 */
public enum GroupdimeMapEnum {
    STAFFNUMBER("staffnumber", "personno"),
    TAXORG("taxorg", "taxorg"),
    COSTCENTER("costcenter", "costcenter");

    private final String groupDime;
    private final String field;

    GroupdimeMapEnum(String groupDime, String field) {
        this.groupDime = groupDime;
        this.field = field;
    }

    public String getGroupDime() {
        return groupDime;
    }

    /**
     * 根据口径维度编码取行上的分组字段，未知编码返回null
     */
    public static String getEnumByGroupDime(String code) {
        for (GroupdimeMapEnum item : values()) {
            if (item.groupDime.equalsIgnoreCase(code)) {
                return item.field;
            }
        }
        return null;
    }
}
