package kd.taxc.rdesd.report;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.report.ReportShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.Fixture;

/** What the ledger report tests share: one taxpayer org logged in, with one declaration item and two projects, over 2024. */
public abstract class LedgerReportsBase {
    protected static final Date START = DateUtils.stringToDate2("2024-01-01", "yyyy-MM-dd");
    protected static final Date END = DateUtils.stringToDate2("2024-12-31", "yyyy-MM-dd");
    protected long org;
    protected long sbxm;
    protected long p1;
    protected long p2;

    @BeforeEach
    protected void seedOrg() {
        // Every test starts from an empty fixture, so ids handed out by put are fresh.
        Fixture.reset(1L, 0L);
        org = put("bastax_taxorg", 0L, "number", "T1", "name", "Org one", "istaxpayer", true).getLong("id");
        // This is set after the put above, because the org id only exists once the row is stored.
        RequestContext.get().setOrgId(org);
        sbxm = put("rdesd_sbxmxx", 0L, "number", "S1", "name", "Item one", "org", org).getLong("id");
        p1 = put("rdesd_yfxmxx", 0L, "number", "P1", "name", "Project one", "org", org).getLong("id");
        p2 = put("rdesd_yfxmxx", 0L, "number", "P2", "name", "Project two", "org", org).getLong("id");
    }

    protected static ReportShowParameter report(String formId, Map<String, Object> params) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return p;
    }

    /** Each row's balancelocalcurrency to two places, keyed by voucher code / project; no two rows may share a key. */
    public static Map<String, String> amounts(List<Map<String, Object>> rows) {
        Map<String, String> out = new TreeMap<>();
        for (Map<String, Object> row : rows) {
            // setScale(2) without a rounding mode throws ArithmeticException on a value with more
            // than two nonzero decimals. An unrounded share such as 35.035 therefore fails the
            // test instead of being rounded here.
            out.put(row.get("vouchercode") + "/" + row.get("yfxmxx"), ((BigDecimal) row.get("balancelocalcurrency")).setScale(2).toPlainString());
        }
        // Two rows with the same voucher and project would collapse into one map entry; this
        // catches it.
        assertEquals(rows.size(), out.size());
        return out;
    }

    /** The given field values, given as name, value, ..., after the org and the 2024 period. */
    protected Object[] period(Object... kv) {
        // Six slots hold the three leading pairs. For example, period("cost", 401L) gives taxorg,
        // org, skssqq, START, skssqz, END, cost, 401L. It reads org, so it works only after
        // seedOrg has run.
        Object[] out = new Object[kv.length + 6];
        System.arraycopy(new Object[]{"taxorg", org, "skssqq", START, "skssqz", END}, 0, out, 0, 6);
        System.arraycopy(kv, 0, out, 6, kv.length);
        return out;
    }
}
