/*
 * Builds one row per draft R&D project of the high-tech enterprise auxiliary table for an
 * organisation and period. Each row maps cell ids to stored expense amounts and to derived
 * deductible amounts. Before the rows are built, getRate sums every project's expenses for the
 * same period. From those totals it derives two caps as ratios of actual spending, one for other
 * related expenses and one for foreign-commissioned expenses. query then applies the same two
 * ratios to each project. As a result, the per-project deductible amounts add up, within rounding,
 * to the capped totals.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit.fetchdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * @description <h3>高新企业研发费用辅助账-动态行</h3>
 */
public class GxDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {



    /**
     * Returns an empty list when the start date, end date or organisation is missing. Otherwise it
     * returns one map per project row, ordered by project number.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> result=new ArrayList<>(12);
        if (bussinessParamsVo.getStartDate()==null||bussinessParamsVo.getEndDate()==null||bussinessParamsVo.getOrgId()==null){
            return result;
        }
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        QFilter filter = new QFilter("taxorg", "=", orgId).and("skssqq", "=", startDate).and("skssqz", "=", endDate);
        // 查询高企草稿态申报项目信息
        DynamicObjectCollection dyoList = QueryServiceHelper.query("rdesd_fzz_gx_zc_tp", "id,sbxm,sbxm.name,sbxm.number,wcqk,ryrgfy,zjtrfy,zjfyycqdtfy,wxzctxfy,sjfy,zbtsfyysyfy,qtfy,wtjnwbyjkffy,wtjwwbyjkffy", new QFilter[]{filter}, "sbxm.number asc");

        // The rates come from totals over all projects. They must be computed before the loop, so
        // that every row uses the same proportion.
        ImmutablePair<BigDecimal, BigDecimal> pair = getRate(orgId,startDate,endDate);
        // 其他相关费用中允许加计扣除的比率
        BigDecimal qtrate =  pair.left;
        // 可计入研发费用的委托境外研发费用中，境外的加计抵扣比例
        BigDecimal wtjwwbyjkffyrate =  pair.right;
        for (DynamicObject dyo : dyoList) {
            HashMap<String, Object> map = new HashMap<>();
            Long sbxmId = dyo.getLong("sbxm");
            // Both the project-number cell and the project-name cell hold the sbxm id.
            // showDetailDialog later reads the project-number cell back as that id.
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_xmbh", sbxmId);
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_xmmc", sbxmId);
            String wcqk = dyo.getString("wcqk");
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_wcqk", wcqk);
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_ryrgfy",dyo.get("ryrgfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_zjtrfy",dyo.get("zjtrfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_zjfyycqdtfy",dyo.get("zjfyycqdtfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_wxzctxfy",dyo.get("wxzctxfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_sjfy",dyo.get("sjfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_zbtsfyysyfy",dyo.get("zbtsfyysyfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_qtfy",dyo.get("qtfy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_wtjnwbyjkffy",dyo.get("wtjnwbyjkffy"));
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_wtjwwbyjkffy",dyo.get("wtjwwbyjkffy"));

            // 科技部门提出的委托境内的研发费用，按发生额的80%计算
            BigDecimal kjrdwtjnwbyjkffy = dyo.get("wtjnwbyjkffy") == null ? BigDecimal.ZERO : dyo.getBigDecimal("wtjnwbyjkffy").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP);
            // A missing domestic commissioned amount is treated as zero. For example, 250 becomes
            // 200.00.
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_kjrdwtjnwbyjkffy",kjrdwtjnwbyjkffy );

            // 其他相关费用可加计扣除金额 = 其他相关费用发生额 * 允许加计扣除的比率
            BigDecimal jxetzhdqtfy = qtrate.multiply(dyo.getBigDecimal("qtfy")).setScale(2, RoundingMode.HALF_UP);

            // For example, with a rate of 0.6666666667 and a project qtfy of 150, the amount is
            // 100.000000005, rounded to 100.00.
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_jxetzhdqtfy",jxetzhdqtfy );

            // 可计入研发费用的委托境外研发费用 = 委托境外研发费用 * 境外的加计抵扣比例
             BigDecimal kjrdwtjwwbyjkffy = wtjwwbyjkffyrate.multiply(dyo.getBigDecimal("wtjwwbyjkffy")).setScale(2, RoundingMode.HALF_UP);

            // For example, with a rate of 0.64 and a project foreign commissioned amount of 500,
            // the amount is 320.00.
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_kjrdwtjwwbyjkffy",kjrdwtjwwbyjkffy );

            // 科技部门提出的委托境外以及境内的研发费用可加计扣除的金额 取值逻辑： kjrdwtjnwbyjkffy+kjrdwtjwwbyjkffy
            BigDecimal kjrdwbyjkffy = kjrdwtjnwbyjkffy.add(kjrdwtjwwbyjkffy);
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_kjrdwbyjkffy",kjrdwbyjkffy );
            // (罗列型)研发人员人工费用,直接投入费用,折旧费用,无形资产摊销费用,设计费用,装备调试费用与试验费用等合计之和，加上其他相关费用可加计扣除金额
            BigDecimal kjrdnbyjkffy = dyo.getBigDecimal("ryrgfy").add(dyo.getBigDecimal("zjtrfy")).add(dyo.getBigDecimal("zjfyycqdtfy"))
                    .add(dyo.getBigDecimal("wxzctxfy"))
                    .add(dyo.getBigDecimal("sjfy"))
                    .add(dyo.getBigDecimal("zbtsfyysyfy"))
                    .add(jxetzhdqtfy);
            // The six listed expenses are taken at full value. The only capped amount added is the
            // other-expense amount, not raw qtfy.
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_kjrdnbyjkffy",kjrdnbyjkffy );
            // 研发费用可加计扣除参与计算的研发投入合计
            BigDecimal yfkffynwbxj = kjrdnbyjkffy.add(kjrdwbyjkffy);
            // The row total is the internal deductible amount plus the combined commissioned
            // deductible amount.
            map.put("gxqyfzzhzb_item#gxqyfzzhzb_yfkffynwbxj",yfkffynwbxj );
            result.add(map);
        }
        return result;
    }



    /**
     * Returns the pair (other-expense rate, foreign-commission rate), each at 10 decimal places.
     * Both are zero when the aggregate query returns no row.
     */
    public ImmutablePair<BigDecimal, BigDecimal> getRate(Long orgId, Date startDate, Date endDate){
        QFilter filter = new QFilter("taxorg", "=", orgId).and("skssqq", "=", startDate).and("skssqz", "=", endDate);
        // The query uses sums with no grouping, so it yields at most one row of totals across all
        // projects in the period.
        DynamicObjectCollection query = QueryServiceHelper.query("rdesd_fzz_gx_zc_tp", "sum(ryrgfy) as ryrgfy, sum(zjtrfy) as zjtrfy , sum(zjfyycqdtfy) as zjfyycqdtfy, sum(wxzctxfy) as wxzctxfy  " +
                ",sum(sjfy) as sjfy  , sum(zbtsfyysyfy) as zbtsfyysyfy " +
                ",sum(qtfy) as qtfy  ,sum(wtjnwbyjkffy) as wtjnwbyjkffy  ,sum(wtjwwbyjkffy) as wtjwwbyjkffy  ",
                new QFilter[]{filter});
        if (CollectionUtils.isEmpty(query)){
            return ImmutablePair.of(BigDecimal.ZERO, BigDecimal.ZERO);
        }

        DynamicObject sumDyo = query.get(0);

        // This is the sum of the six listed expense types. Both caps below are built on it.
        BigDecimal qlxResult = sumDyo.getBigDecimal("ryrgfy").add(sumDyo.getBigDecimal("zjtrfy")).add(sumDyo.getBigDecimal("zjfyycqdtfy")).add(sumDyo.getBigDecimal("wxzctxfy"))
                .add(sumDyo.getBigDecimal("sjfy")).add(sumDyo.getBigDecimal("zbtsfyysyfy"));
        // 其他相关费用可加计扣除的金额=
        // （(罗列型)研发人员人工费用,直接投入费用,折旧费用,无形资产摊销费用,设计费用,装备调试费用与试验费用等合计之和*2/8）和其他相关费用的实际金额的孰小值
        BigDecimal bigDecimal = qlxResult.multiply(new BigDecimal("2")).divide(new BigDecimal("8"), 10, RoundingMode.HALF_UP);
        // For example, listed totals of 800 give a cap of 800*2/8 = 200. With actual qtfy at 300,
        // the allowed amount is min(200, 300) = 200.
        BigDecimal jxetzhdqtfy = BigDecimalUtil.min(bigDecimal, sumDyo.getBigDecimal("qtfy"));
        // The rate is the allowed amount divided by the actual amount: 200/300 = 0.6666666667. It
        // is zero when either value is zero, which also avoids dividing by zero.
        BigDecimal qtrate = sumDyo.getBigDecimal("qtfy").compareTo(BigDecimal.ZERO)!=0 && jxetzhdqtfy.compareTo(BigDecimal.ZERO) !=0 ? jxetzhdqtfy.divide(sumDyo.getBigDecimal("qtfy"), 10, RoundingMode.HALF_UP) : BigDecimal.ZERO;

        // 可计入研发费用的委托境外研发费用中的加计扣除金额=
        // ((罗列型)研发人员人工费用,直接投入费用,折旧费用,无形资产摊销费用,设计费用,装备调试费用与试验费用等合计之和 + 其他相关费用发生额 + 科技部门提出的委托境内研发费用)*4/6*0.8，和委托境外研发费用*0.8的孰小值
        BigDecimal qbxResult = qlxResult.add(sumDyo.getBigDecimal("qtfy")).add(sumDyo.getBigDecimal("wtjnwbyjkffy"));
        // This cap uses the raw domestic commissioned amount, not its 80% value. For example, 800
        // + 300 + 100 = 1200, and 1200*4/6*0.8 = 640.00.
        BigDecimal bigDecimal1 = qbxResult.multiply(new BigDecimal("4")).divide(new BigDecimal("6"), 10, RoundingMode.HALF_UP).multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal kjrdwtjwwbyjkffy = BigDecimalUtil.min(bigDecimal1, sumDyo.getBigDecimal("wtjwwbyjkffy").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        // Continuing the example, a foreign total of 1000 gives 800.00 at 80%. Then min(640.00,
        // 800.00)/1000 = 0.64. If the foreign total is zero, the rate is zero.
        BigDecimal wtjwwbyjkffyrate = sumDyo.getBigDecimal("wtjwwbyjkffy").compareTo(BigDecimal.ZERO)!=0 && kjrdwtjwwbyjkffy.compareTo(BigDecimal.ZERO) !=0 ? kjrdwtjwwbyjkffy.divide(sumDyo.getBigDecimal("wtjwwbyjkffy"), 10, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        return ImmutablePair.of(qtrate,wtjwwbyjkffyrate);
    }


}
