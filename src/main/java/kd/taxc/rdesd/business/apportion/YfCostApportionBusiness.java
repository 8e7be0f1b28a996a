/*
 * Supplies the entity names and purpose code for the abstract apportionment base, and adds two
 * hooks: a query for one tax org's apportionment ratio rows in one period, and a builder that
 * turns one cost balance row plus one ratio row into a keyed amount pair. createFtDetail reads
 * fields that queryApportionRatio selects (id, paytype, shareratio, month, gatherendtime,
 * devproject).
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

public class YfCostApportionBusiness extends AbstractCostApportionBusiness{


    @Override
    public String getFtHzEntityName() {
        return "rdesd_fzz_fthz";
    }

    @Override
    public String getFtHzTpEntityName() {
        return "rdesd_fzz_fthz_tp";
    }

    @Override
    public String getWftTpEntityName() {
        return "rdesd_fzzmx_wft_tp";
    }

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }

    @Override
    public Triple<String,BigDecimal,BigDecimal> createFtDetail(Row dftRow, Row ftblRow,
                                                 Map<Long, List<BigDecimal>> otherFtblForAdjust) {

        // The cost row's paytype wins and the ratio row's is the fallback; if both are empty, null
        // is returned and no detail is produced.
        String payType = StringUtils.isEmpty(dftRow.getString("paytype"))
                ? ftblRow.getString("paytype")
                : dftRow.getString("paytype");
        if (StringUtils.isEmpty(payType)){
            return null;
        }
        Long id = ftblRow.getLong("id");
        List<BigDecimal> otherRatios = otherFtblForAdjust.get(id);
        BigDecimal amount;
        // With no sibling ratios, the amount is ratio × balance rounded half-up to 2 places, e.g.
        // 0.333 × 100.00 = 33.30.
        if (CollectionUtils.isEmpty(otherRatios)) {
            amount = ftblRow.getBigDecimal("shareratio")
                    .multiply(dftRow.getBigDecimal("balancelocalcurrency"))
                    .setScale(2, RoundingMode.HALF_UP);
        } else {
            // 余额减去其他分摊行的金额，使合计与余额一致
            BigDecimal otherFtSum = otherRatios.stream()
                    .map(ratio -> ratio.multiply(dftRow.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: a balance of 100.00 with sibling ratios 0.333 and 0.333 gives 33.30 + 33.30
            // = 66.60, so this row takes 33.40 and the three rows total exactly 100.00.
            amount = dftRow.getBigDecimal("balancelocalcurrency").subtract(otherFtSum);
        }
        Integer monthByFtbl = ftblRow.getInteger("month");
        Integer gatherEndTime = ftblRow.getInteger("gatherendtime");
        // A gatherendtime of 0 means no cutoff; otherwise a ratio row whose month is after
        // gatherendtime keeps its amount but gets a zero apportioned amount, e.g. month 7 with
        // gatherendtime 5 gives 0.
        BigDecimal ftAmount = gatherEndTime.intValue()!=0 && gatherEndTime < monthByFtbl
                ? BigDecimal.ZERO
                : amount;

        // The key joins devproject, cost and pay type with '#'; the middle value is the computed
        // amount and the last is the amount after the cutoff check.
        return Triple.of(ftblRow.get("devproject")+"#"+dftRow.get("cost")+"#"+payType,amount,ftAmount);
    }

    @Override
    public DataSet queryApportionRatio(Long orgId, Date startDate, Date endDate) {
        // The declaration period fields must equal the bounds exactly, while each row's own start
        // and end dates must fall inside them.
        QFilter mainFilter = new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate))
                .and(new QFilter("startdate", ">=", startDate))
                .and(new QFilter("enddate", "<=", endDate));

        String selectFields = "id,startdate,enddate,groupdime,taxorg,costcenter,personno,personname,devproject,paytype,sharetype,shareratio,month,gatherendtime,ftrule";

        return QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "rdesd_fzz_ftbl_tp",
                selectFields,new QFilter[]{mainFilter}, null);
    }
}
