/*
 * Implements the "gqrd" variant of cost apportionment. It fixes the entity names, reads ratio rows
 * from the temporary gqrd ratio table, and splits each working row into an amount keyed by project
 * and cost.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Triple;

public class GxCostApportionBusiness extends AbstractCostApportionBusiness {
    @Override
    public String getFtHzEntityName() {
        return "rdesd_fzz_gx_fthz";
    }

    @Override
    public String getFtHzTpEntityName() {
        return "rdesd_fzz_gx_fthz_tp";
    }

    @Override
    public String getWftTpEntityName() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }

    /**
     * With no other ratios, the amount is shareratio × balance rounded half-up to 2 places: 0.3333
     * × 1000.00 = 333.30. With other ratios, the amount is the balance minus each other ratio's
     * rounded share, so the shares add up exactly: two others of 0.3333 take 333.30 each and leave
     * 333.40. The key "devproject#cost" is split into two longs by queryAndSaveFtHz.
     */
    @Override
    public Triple<String, BigDecimal, BigDecimal> createFtDetail(Row dftRow, Row ftblRow, Map<Long, List<BigDecimal>> otherFtblForAdjust) {
        Long id = ftblRow.getLong("id");
        List<BigDecimal> otherRatios = otherFtblForAdjust.get(id);
        BigDecimal amount;
        if (CollectionUtils.isEmpty(otherRatios)) {
            amount = ftblRow.getBigDecimal("shareratio").multiply(dftRow.getBigDecimal("balancelocalcurrency"))
                    .setScale(2, RoundingMode.HALF_UP);
        } else {
            BigDecimal otherFtSum = otherRatios.stream()
                    .map(ratio -> ratio.multiply(dftRow.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            amount  = dftRow.getBigDecimal("balancelocalcurrency").subtract(otherFtSum);
        }

        Integer monthByFtbl = ftblRow.getInteger("month");
        Integer gatherEndTime = ftblRow.getInteger("gatherendtime");
        // The current-period amount is zero when gatherendtime is non-zero and earlier than the
        // ratio month; otherwise it equals the amount.
        BigDecimal ftAmount = (gatherEndTime != 0 && gatherEndTime < monthByFtbl) ? BigDecimal.ZERO : amount;
        return Triple.of(ftblRow.get("devproject") + "#" + dftRow.get("cost"), amount, ftAmount);
    }

    @Override
    public DataSet queryApportionRatio(Long orgId, Date startDate, Date endDate) {
        // Reads ratio rows for the exact org and period whose own start and end dates lie inside
        // the period, including month, gatherendtime, ftrule and the grouping columns used when
        // matching.
        QFilter mainFilter = new QFilter("taxorg", QCP.equals, orgId)
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate))
                .and(new QFilter("startdate", QCP.large_equals, startDate))
                .and(new QFilter("enddate", QCP.less_equals, endDate));
        String selectFields = "id,startdate,enddate,groupdime,taxorg,costcenter,"
                + "personno,personname,devproject,sharetype,shareratio,month,gatherendtime,ftrule";
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "rdesd_fzz_gx_ftbl_tp",
                selectFields, new QFilter[]{mainFilter}, null);
    }
}
