/*
 * Holds the entity identifiers for the rule, data-source preview, access-configuration and
 * sharing-scheme forms, so code refers to them through constants instead of repeated string
 * literals.
 */
package kd.taxc.rdesd.common.constant;

public class RdesdEntityConstant {

    /**
     * 费用分摊规则
     */
    public static final String RDESD_RULE_FYFTGZ = "rdesd_rule_fyftgz";

    /**
     * 数据源预览规则
     */
    public static final String TCTB_DATASOURCE_PEEK_RULE = "tctb_datasource_peek_rule";


    /**
     * 分摊规则
     */
    public static final String RDESD_RULE_SHARING = "rdesd_rule_sharing";

    /**
     * 接入配置
     * */
    public static final String RDESD_ACCESS_CONFIG = "rdesd_accessconfig";
    /**
     * 高企分摊方案
     */
    public static final String RDESD_SHARING_SCHEME = "rdesd_gq_sharing_scheme";

}
