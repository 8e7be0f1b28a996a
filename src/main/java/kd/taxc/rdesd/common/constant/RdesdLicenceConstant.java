package kd.taxc.rdesd.common.constant;

/**
 * 研发 license 管控相关
 */
public class RdesdLicenceConstant {

    /**
     * 	license 是否打开检查 true 打开检查
     */
    public static final boolean RDESD_LICENSE = true;

    /**
     * true 代表打开检查
     */
    public static final Boolean IS_OPEN_PARTICULARITY_LICENSE_CHECK = false;
}
