/*
 * Collects the keys, entity names, button lists and field-code lists used by the R&D expense
 * auxiliary-ledger pages, along with a few lookup maps. Two static initializer blocks fill the
 * mutable collections: infoTypes, the pair of ID/code maps, and TAB_SOURCE_MAP. Static
 * initializers run in source order, so each collection a block reads or fills must be declared
 * above that block. The maps and infoTypes are public static state shared by every caller, so a
 * change made through one caller is seen by all.
 */
package kd.taxc.rdesd.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  研发费用辅助账常量
 */
public final class FzzConst {

    public final static String STATUS_1 = "status1";

    public final static String STATUS_2 = "status2";

    public final static String STATUS_3 = "status3";

    public final static String STATUS_4 = "status4";

    public final static String STATUS_5 = "status5";

    public final static String STATUS = "status";

    public final static String VERSION = "version";

    public final static String ORG = "org";

    /**
     * 所属组织
     **/
    public final static String TAX_ORG = "taxorg";

    public final static String SBBID = "sbbid";

    public final static String ORGID = "orgid";


    public final static String SKSSQQ = "skssqq";

    public final static String SKSSQZ = "skssqz";

    public final static String ENTRYENTITY = "entryentity";

    public final static String CURRENT_TAB = "CURRENT_TAB";

    public static final String project = "project";

    public static final String WFT_GJYSLX = "gjyslx";

    public static final String YSXMDX = "ysxmdx";

    /**
     * 国家预算字段
     */
    public static final String WFT_GJYSZ = "gjysz";

    public static final String YSXMZ = "ysxmz";

    /**
     * Month-day date pattern. For example, March 5 formats as "03-05", with no year.
     */
    public static final String MM_DD = "MM-dd";

    public static final String DRAFT_NUMBER = "draftnumber";

    public static final String OPERATIONSTATUS = "OperationStatus";

    /**
     * （费用项目表）当前顶部导航是管理费用项目表时updateMap缓存值
     */
    @Deprecated
    public static final String UPDATEMAP_STEP2 = "updateMapCacheKey";

    /**
     * 缓存updateMap value值
     */
    public static final String UPDATEMAP_STEP1_CHANGE = "updatemap_step1_change";
    /**
     * The change keys follow the form updatemap_stepN_change for steps 1 to 4. Step 2 also has the
     * _yfxm_trmp variant below.
     */
    public static final String UPDATEMAP_STEP2_CHANGE = "updatemap_step2_change";
    public static final String UPDATEMAP_STEP3_CHANGE = "updatemap_step3_change";
    public static final String UPDATEMAP_STEP4_CHANGE = "updatemap_step4_change";

    public static final String UPDATEMAP_STEP2_CHANGE_YFXM_TRMP = "updatemap_step2_change_yfxm_trmp";

    /**
     * （费用项目表）当前顶部导航是管理费用项目表时isUpdateStep2缓存值
     */
    @Deprecated
    public static final String IS_UPDATE_STEP2 = "is_update_step2";
    /**
     * 是否允许编辑研发费用项目表在cache中存储的标记名称
     */
    public static final String EDIT_FYXM = "edit_fyxm";

    /**
     * 研发费用项目表缓存key
     */
    public static final String YFXMXX = "yfxmxx";

    /**
     * （费用项目表）当前顶部导航是管理费用项目表时是否被过更新了的缓存值
     */
    @Deprecated
    public static final String INIT_MAP_STEP2 = "initMapCacheKey";
    /**
     * 是否生成TP
     */
    public static final String IS_GEN_TP = "is_gen_tp";
    /**
     * updatemap key
     */
    public static final String QTSX_STEP5 = "QTSX_DeclareUpdateMap";
    /**
     * 更新数据cacheKey
     */
    public static final String CACHE_UPDATA_CELLID = "updata_cellid";

    /**
     * 更新保存数据cacheKey
     */
    public static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";

    public static final String costcenter = "costcenter";

    /**
     * Public and mutable, and filled by the first static block below. It maps six cost-item IDs to
     * field codes and is the exact inverse of filedIDMap, so any entry added here needs its mirror
     * there, or lookups in the two directions will disagree.
     */
    public static Map<Long, String> idFiledMap = new HashMap<>();

    /**
     * Reverse direction of idFiledMap: field code to cost-item ID.
     */
    public static Map<String, Long> filedIDMap = new HashMap<>();

    /**
     * 焦点页面
     */
    public static final String FOCUS_PAGE = "focuspage";

    /**
     * 全部需要控制权限的工具栏按钮
     */
    public static final List<String> ALL_TOP_BAR_BTNS = Arrays.asList(
            "save",
            "edit",
            "recalc",
            "cancel_edit",
            "close",
            "bkjjkc", "bkjjkc_yes", "bkjjkc_no",
            "fzzmxbdc",
            "edit_fyxm"
    );

    /**
     * 需控制权限的底部导航按钮
     */
    public static final List<String> ALL_BOTTOM_BAR_BTNS = Arrays.asList(
            "forward", "next"
    );

    /**
     * 底稿主表
     */
    public static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";

    /**
     * 辅助账明细表（wft）
     */
    public static final String RDESD_FZZMX_WFT = "rdesd_fzzmx_wft";

    /**
     * 辅助账明细表（wft）TP
     */
    public static final String RDESD_FZZMX_WFT_TP = "rdesd_fzzmx_wft_tp";

    /**
     * 辅助账 汇总信息表
     */
    public static final String RDESD_FZZ_HZ_INFO = "rdesd_fzz_hz_info";

    /**
     * 辅助账 汇总信息表 TP
     */
    public static final String RDESD_FZZ_HZ_INFO_TP = "rdesd_fzz_hz_info_tp";

    /**
     * 辅助账 汇总信息表子表
     */
    public static final String RDESD_FZZ_HZ_ENTITY = "rdesd_fzz_hz_entity";

    /**
     * 辅助账 汇总信息表子表TP
     */
    public static final String RDESD_FZZ_HZ_ENTITY_TP = "rdesd_fzz_hz_entity_tp";

    /**
     * 辅助账 分摊比例表
     */
    public static final String RDESD_FZZ_FTBL = "rdesd_fzz_ftbl";

    /**
     * 辅助账 分摊比例表 TP
     */
    public static final String RDESD_FZZ_FTBL_TP = "rdesd_fzz_ftbl_tp";

    /**
     * 辅助账 分摊比例表 LEFTTREE
     */
    public static final String RDESD_FZZ_FTBL_LEFTTREE = "rdesd_fzz_ftbl_lefttree";

    /**
     * 重新计算
     */
    public static final String RECALC = "recalc";

    /**
     * 关闭
     */
    public static final String CLOSE = "close";

    /**
     * 保存
     */
    public static final String SAVE = "save";

    /**
     * "edit" is also listed in ALL_TOP_BAR_BTNS, so permission control on that button uses this
     * same value.
     */
    public static final String EDIT = "edit";

    /**
     * 其他事项
     */
    public static final List<String> QTSX_FILEDS = Arrays.asList(
            "jjkc", "ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qwxxj", "qt", "xeqt", "jnjg", "jwjg", "wtjwjg", "xehjw"
    );

    /**
     * 撤销编辑
     */
    public static final String CANCEL_EDIT = "cancel_edit";

    /**
     * 辅助账项目表
     */
    public static final String RDESD_FZZ_XM = "rdesd_fzz_xm";

    /**
     * 辅助账 研发费用台账
     */
    public static final String RDESD_FZZMX_YFT = "rdesd_fzzmx_yft";

    /**
     * 辅助账 研发费用台账 TP
     */
    public static final String RDESD_FZZMX_YFT_TP = "rdesd_fzzmx_yft_tp";

    /**
     * 辅助账 资产折旧（明细账 -资产折旧）TP
     */
    public static final String RDESD_FZZ_ZC_TP = "rdesd_fzz_zc_tp";

    /**
     * 辅助账 资产折旧（明细账 -资产折旧）
     */
    public static final String RDESD_FZZ_ZC = "rdesd_fzz_zc";

    /**
     * 用途
     */
    public static final String PURPOSE = "purpose";

    /**
     * 加计扣除
     */
    public static final String JJKC = "jjkc";

    /**
     * 高企认定
     */
    public static final String GQRD = "gqrd";

    /**
     * 全部费用字段
     */
    public static final List<String> ALL_ENTITY_FILEDS = Arrays.asList(
            "jjkc", "ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qwxxj", "qt", "xeqt", "jnjg", "jwjg", "wtjwjg", "xehjw"
    );

    /**
     * Each entry is a cost code from ALL_ENTITY_FILEDS with "xj" appended. jjkc, xeqt and xehjw
     * are not included here; the static block adds their "xj" forms to infoTypes instead.
     */
    public static final List<String> fileds = Arrays.asList(
            "ryrgxj", "zjtrxj", "zjfyxj", "wxzctxxj", "xcpsjfxj", "qwxxjxj", "qtxj", "jnjgxj", "jwjgxj", "wtjwjgxj"
    );

    /**
     * Four type codes: zbh, fyh, jehj and qtsx.
     */
    public static final List<String> types = Arrays.asList(
            "zbh", "fyh", "jehj", "qtsx"
    );
    /**
     * Declared empty, filled once in the static block below, and still modifiable afterwards
     * because it is a plain ArrayList.
     */
    public static final List<String> infoTypes = new ArrayList<>();

    /**
     * 税务组织
     */
    public static final String TAXORG = "taxorg";
    @Deprecated
    public static final String RDESD_FZZ_FTJG = "rdesd_fzz_ftjg";
    @Deprecated
    public static final String RDESD_FZZ_FTJG_TP = "rdesd_fzz_ftjg_tp";

    static {
        // After these four lines infoTypes holds 13 codes, one "xj" form for each of the 13 cost
        // codes. The ten from fileds come first, followed by jjkcxj, xeqtxj and xehjwxj.
        infoTypes.addAll(fileds);
        infoTypes.add("jjkcxj");
        infoTypes.add("xeqtxj");
        infoTypes.add("xehjwxj");

        // Only six cost codes get an ID. Lookups for other codes, such as "jnjg" or "jjkc", return
        // null from filedIDMap.
        idFiledMap.put(1479576621030630400L,"ryrg");
        idFiledMap.put(1479577217041228800L,"zjtr");
        idFiledMap.put(1479578003984888832L,"zjfy");
        idFiledMap.put(1479578219806995456L,"wxzctx");
        idFiledMap.put(1479578467816236032L,"xcpsjf");
        idFiledMap.put(1479586677168071680L,"qt");

        // Mirrors the entries above. For example, filedIDMap.get("qt") returns the same ID that
        // idFiledMap maps to "qt".
        filedIDMap.put("ryrg",1479576621030630400L);
        filedIDMap.put("zjtr",1479577217041228800L);
        filedIDMap.put("zjfy",1479578003984888832L);
        filedIDMap.put("wxzctx",1479578219806995456L);
        filedIDMap.put("xcpsjf",1479578467816236032L);
        filedIDMap.put("qt",1479586677168071680L);
    }

    public static final String RDESD_FZZ_FTHZ_TP = "rdesd_fzz_fthz_tp";

    public static final String RDESD_FZZ_FTHZ = "rdesd_fzz_fthz";

    /**高新分摊汇总表*/
    public static final String RDESD_FZZ_GX_FTHZ = "rdesd_fzz_gx_fthz";

    public static final String RDESD_FZZ_GX_FTHZ_TP = "rdesd_fzz_gx_fthz_tp";

    /**
     * FZZMXBDC and FZZ_MXB_DC both hold "fzzmxbdc", the export button listed in ALL_TOP_BAR_BTNS,
     * so either constant matches that button.
     */
    public static final String FZZMXBDC = "fzzmxbdc";


    /**
     * 高新 辅助账明细表（wft）TP
     */
    public static final String RDESD_FZZMX_GX_WFT_TP = "rdesd_fzzmx_gx_wft_tp";

    /**
     * 高新 辅助账明细表（wft）
     */
    public static final String RDESD_FZZMX_GX_WFT = "rdesd_fzzmx_gx_wft";

    /**
     * 高新 分摊比例表
     */
    public static final String RDESD_FZZ_GX_FTBL = "rdesd_fzz_gx_ftbl";

    /**
     * 高新 分摊比例表 TP
     */
    public static final String RDESD_FZZ_GX_FTBL_TP = "rdesd_fzz_gx_ftbl_tp";

    /**
     * 高新 资产折旧（明细账 -资产折旧）TP
     */
    public static final String RDESD_FZZ_GX_ZC_TP = "rdesd_fzz_gx_zc_tp";

    /**
     * 高新 资产折旧（明细账 -资产折旧）
     */
    public static final String RDESD_FZZ_GX_ZC = "rdesd_fzz_gx_zc";

    /**
     * 高新 研发费用台账
     */
    public static final String RDESD_FZZMX_GX_YFT = "rdesd_fzzmx_gx_yft";

    /**
     * 高新 研发费用台账 TP
     */
    public static final String RDESD_FZZMX_GX_YFT_TP = "rdesd_fzzmx_gx_yft_tp";

    public static final String RDESD_FZZ_GX_FTBLTREE = "rdesd_fzz_gx_ftbltree";

    public static final String RDESD_FZZ_GX_XM = "rdesd_fzz_gx_xm";

    /**
     * 公式参数
     */
    public static final String BASE_ON_DEPR = "baseondepr";

    /**
     * sbxmId 申报项目ID
     */
    public static final String SBXM_ID = "sbxmId";
    /**
     * yfxmId 研发项目ID
     */
    public static final String YFXM_ID = "yfxmId";

    /**
     * 费用Id
     */
    public static final String COST_ID = "costId";

    /**
     * 传值参数-资产类型
     */
    public static final String ZCLX = "zclx";

    /**
     * 传值参数-是否需要wxft
     */
    public static final String NEED_WX_FT = "needWxft";

    /**
     * 前置费用ID
     */
    public static final String PRE_COST_ID = "preCostId";

    public static final String CHILD_COST_IDS = "child_cost_ids";

    /**
     * 明细表 展示树节点默认选中传参
     */
    public static final String MXB_SELECTED = "mxb_selected";

    /**
     * 辅助账明细表导出
     */
    public static final String FZZ_MXB_DC = "fzzmxbdc";

    /**
     * 一个sheet页最大行数
     */
    public static final Integer EXCEL_MAX_ROW_NUM = 1048576;

    /**
     * 手工录入的数据来源
    */
    public static final String NONE = "none";


    /**
     * 页签与数据来源实体映射
     */
    public static final Map<String, String> TAB_SOURCE_MAP = new HashMap<>(8);

    static {
        // Maps each tab key to the entity its rows are drawn from. Tabs not listed here give null
        // from get.
        TAB_SOURCE_MAP.put("pz_tab", "tdm_recording_voucher_new");
        TAB_SOURCE_MAP.put("fthxz_tab", "tdm_rd_apportion_pay");
        TAB_SOURCE_MAP.put("zjtx_tab", "tccit_tax_acce_diff");
    }

}
