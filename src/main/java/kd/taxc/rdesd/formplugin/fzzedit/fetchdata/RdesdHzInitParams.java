/*
 * Builds the string parameter map that fills a declaration template for one organization and tax
 * period. It stores the org id and the period bounds under two key names each, then writes one
 * subtotal from the summary head record for every type and field pair. Next it overlays the
 * request's business map. In edit mode it replaces the fyh subtotals with fyh minus qtsx and
 * applies the permitted cells from a serialized update map. Period, taxpayer id and name are
 * written last, so they override earlier values.
 */
package kd.taxc.rdesd.formplugin.fzzedit.fetchdata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class RdesdHzInitParams implements InitParams {

    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    /**
     * These amount columns are combined with TYPES as type+field+xj to form subtotal keys, e.g.
     * zbh with ryrg gives zbhryrgxj.
     */
    public static final List<String> FILEDS = Arrays.asList("jjkc", "ryrg", "zjtr", "zjfy",
            "wxzctx", "xcpsjf", "qwxxj", "qt", "xeqt", "jnjg", "jwjg", "wtjwjg", "xehjw");
    public static final List<String> TYPES = Arrays.asList("zbh", "fyh", "qtsx", "jehj");

    /**
     * In edit mode, only these qtsx subtotal keys can be overwritten from the QTSX update map.
     */
    public static final List<String> EDIT_CELLS = Arrays.asList("qtsxryrgxj",
            "qtsxzjtrxj",
            "qtsxzjfyxj",
            "qtsxwxzctxxj",
            "qtsxxcpsjfxj",
            "qtsxqtxj",
            "qtsxjnjgxj",
            "qtsxwtjwjgxj");


    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(8);
        param.put("orgId", requestModel.getOrgId().toString());
        param.put("orgid", requestModel.getOrgId().toString());
        param.put("startDate", requestModel.getSkssqq());
        param.put("endDate", requestModel.getSkssqz());
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());


        // The last argument is true only when the operation equals EDIT, ignoring case.
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz(),
                OperationStatus.EDIT.name().equalsIgnoreCase(requestModel.getOperation()));
        //仅查询汇总主表信息
        DynamicObject tpHzInfo = hzTable.left;
        if (tpHzInfo != null) {
            //期间
            param.put("period", requestModel.getSkssqq() + "--" + requestModel.getSkssqz());
            //纳税人识别号
            param.put("nsrsbh", tpHzInfo.getString("nsrsbh"));
            //纳税人名称
            param.put("nsrmc", tpHzInfo.getString("nsrmc"));
            // Thirteen fields times four types gives 52 keys, each copied as a string from the
            // head-record field of the same name.
            for (String filed : FILEDS) {
                for (String type : TYPES) {
                    String infoFiled = type + filed + "xj";
                    String key = type + filed + "xj";
                    param.put(key, tpHzInfo.getString(infoFiled));
                }
            }
        }
        // Business map entries overwrite any subtotal, period or taxpayer value above that has the
        // same key.
        param.putAll(requestModel.getBusinessMap());
        if (OperationStatus.EDIT.name().equalsIgnoreCase(requestModel.getOperation())) {
            DynamicObject hzInfo = hzTable.left;
            if (hzInfo != null) {
                for (String filed : FILEDS) {
                    String key = "fyh" + filed + "xj";
                    // The expense subtotal is shown net of other items, e.g. fyhryrgxj 100 and
                    // qtsxryrgxj 30 give 70.
                    BigDecimal subtract = hzInfo.getBigDecimal("fyh" + filed + "xj").subtract(hzInfo.getBigDecimal("qtsx" + filed + "xj"));
                    param.put(key, subtract.toString());
                }
            }
            if (requestModel.getBusinessMap().containsKey("QTSX_DeclareUpdateMap")) {
                String declareUpdateMapStr = (String) requestModel.getBusinessMap().get("QTSX_DeclareUpdateMap");
                Map<String, String> declareUpdateMap = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) :
                        (Map<String, String>) SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
                for (Map.Entry<String, String> entry : declareUpdateMap.entrySet()) {
                    // The third #-separated part is the cell name, e.g. entity#row#qtsxryrgxj
                    // gives qtsxryrgxj; a key with fewer than three parts throws.
                    String key = entry.getKey().split("#")[2];
                    if (EDIT_CELLS.contains(key)) {
                        param.put(key, entry.getValue());
                    }
                }
            }
        }
        //期间
        param.put("period", requestModel.getSkssqq() + "--" + requestModel.getSkssqz());
        //查询组织税号 重新查一下 防止为空
        DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.valueOf(requestModel.getOrgId().toString())).getData();
        if (taxorg != null) {
            param.put("nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxorg));
            param.put("nsrmc", TaxOrgUtil.getTaxpayer(taxorg));
        }
        return param;
    }
}
