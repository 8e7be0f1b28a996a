/*
 * Holds the entity names of the two document-management forms and two of their field keys as
 * string constants.
 */
package kd.taxc.rdesd.common.constant;

/**
 * 单据常量类
 */
public class DocConstant {

    /**
     *高企认定资料管理
     */
    public static final String REDESF_GXRD_DOCMANAGE = "rdesd_gxrd_docmanage";

    /**研发加计资料管理*/
    public static final String YFJJ_DOC_MANAGE = "rdesd_yfjj_docmanage";

    public static final String DOCNAME = "docname";

    public static final String DOCMENTTAG = "documenttag";
}
