/*
 * Builds the extra business parameters for the preferential-detail declaration form on top of the
 * InitParams defaults. When the request's business map has an accountsettype, buildBizParam stores
 * it as version. It then adds the id of an existing prepayment declaration, which getSbbId looks
 * up only for hsqj. It also adds a calculation ratio derived from the organisation's registration
 * date, read through getOrgInfoById. Without that entry only the inherited parameters are
 * returned.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 优惠明细表初始化基础信息(初始化版本类型、预缴申报表ID、计算比例)
 **/
public class YhmxbInitParams implements InitParams {
    private static Log logger = LogFactory.getLog(YhmxbInitParams.class);
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {

        Map<String, String> param = InitParams.super.buildBizParam(requestModel);
        logger.info("start build YhmxbInitParams");
        String yjSbbId;
        if (!ObjectUtils.isEmpty(requestModel.getBusinessMap()) && !ObjectUtils.isEmpty(requestModel.getBusinessMap().get("accountsettype"))) {
            String version = (String) requestModel.getBusinessMap().get("accountsettype");
            logger.info("version  " + version);
            param.put("version", version);
            // Used for every version except hsqj, and equal to the value getSbbId returns when no
            // declaration is found.
            yjSbbId = "0";
            if("hsqj".equals(version)){
                Date skssqq = DateUtils.stringToDate2(requestModel.getSkssqq());
                // The end date is derived from skssqq through addMonth(8), getLastDateOfMonth and
                // getDayFirst. getSbbId matches skssqz exactly, so a declaration is found only
                // when its stored value equals this result.
                Date skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqq, 8)));
                //预缴
                yjSbbId = getSbbId(requestModel.getOrgId(), requestModel.getTemplateId(), "dsyj", skssqq, skssqz);
            }
            //计算比例
            String calculationRatio = getCalculationRatioByBusinessRegiTime(
                    requestModel.getOrgId(),DateUtils.stringToDate2(requestModel.getSkssqq()),DateUtils.stringToDate2(requestModel.getSkssqz()));
            // Stored as a double's text, e.g. "0.3333333333" or "1.0", and "0.0" when no ratio
            // could be derived.
            param.put("calculationRatio", calculationRatio);
            param.put("yjsbbId", yjSbbId);
            logger.info("yjsbbId  " + yjSbbId);
            logger.info("calculationRatio  " + calculationRatio);
            logger.info("finished build YhmxbInitParams");
        }
        return param;
    }

    /**
     * 获取已生成的预缴表ID
     * @return 未找到时返回"0"
     */
    private String getSbbId(Long orgId,Long templateId,String version,Date startDate,Date endDate){
        // All five fields must match exactly, so a declaration for another period, template or
        // account-set type is not picked up.
        QFilter declareMainFilter = new QFilter("org", QCP.equals, orgId)
                .and(new QFilter("templateid", QCP.equals, templateId))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate))
                .and(new QFilter("accountsettype", QCP.equals, version));
        // Only the id column is read; a null result is turned into "0" on the next line.
        DynamicObject preMain = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(),"id", declareMainFilter.toArray());
        return preMain == null ? "0" : preMain.getString("id");
    }



    /**
     * 根据企业基础资料上的登记时间获取计算比例
     * @param skssqq 开始时间
     * @param skssqz 结束时间
     * @return 计算比例：从起算月份到年末的月数m大于3时为3/m，否则为1；无登记时间或不在期间内时为0
     */
    private String getCalculationRatioByBusinessRegiTime(Long orgId, Date skssqq, Date skssqz) {
        // Stays zero, giving "0.0", when the organisation, its registration time or a usable start
        // date is missing.
        BigDecimal result = BigDecimal.ZERO;
        DynamicObject orgInfo = getOrgInfoById(orgId);
        if(orgInfo != null){
            //登记时间
            Date registertime = orgInfo.getDate("registertime");
            if(ObjectUtils.isEmpty(registertime)){
                return String.valueOf(result.doubleValue());
            }
            BigDecimal b = new BigDecimal(0);
            //返回skssqq或登记时间更靠后的date
            Date datestart = null;
            // A registration date after skssqz matches neither branch, so datestart
            // stays null and the ratio is "0.0".
            if(!registertime.after(skssqq)){
                datestart = skssqq;
            }
            // A registration within (skssqq, skssqz] moves the start to the registration date; a
            // registration on or before skssqq keeps the period start.
            if(registertime.after(skssqq) && !registertime.after(skssqz)){
                datestart = registertime;
            }
            if(!ObjectUtils.isEmpty(datestart)) {
                //预缴月份
                int monthly = DateUtils.getMonthOfDate(DateUtils.getLastDateOfYear(skssqq)) - DateUtils.getMonthOfDate(datestart) + 1;
                if (monthly > 3) {
                    // Scale 10 with rounding mode 4 (ROUND_HALF_UP): 9 months give 3/9 =
                    // 0.3333333333, while 3 or fewer, e.g. an October start, give 1.
                    result = BigDecimal.valueOf(3).divide(BigDecimal.valueOf(monthly), 10, 4);
                }else{
                    result = BigDecimal.ONE;
                }
            }

        }
        return String.valueOf(result.doubleValue());
    }

    private DynamicObject getOrgInfoById(Long orgId) {
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayer(Collections.singletonList(orgId));
        // Only the first record is used; a failed or empty result returns null, which leaves the
        // ratio at "0.0".
        if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            return listTaxResult.getData().get(0);
        }
        return null;
    }


}
