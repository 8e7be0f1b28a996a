/*
 * Opens and fills a modal auxiliary detail dialog for one cell of the self-filled form.
 * showDetailDialog copies orgId, skssqq and skssqz from the parent view's declareRequestData JSON,
 * together with the cell id, into the dialog's custom params. afterCreateNewData reads the same
 * keys back in the new dialog. It then sums detail balances and allocated amounts for each cost,
 * yfxmxx and sbxm combination and writes one entry row per combination, unless a declaration for
 * the same org and period already exists.
 */
package kd.taxc.rdesd.formplugin.hightechyhmxb.dialog;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.GxFzzEditUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 高新企业优惠明细 - 自填表 - 研发费用 - 弹窗辅助明细表
 */
public class HighThchYhmxbDetailDialogFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // These parsed dates feed the detail and allocation queries; the declaration check below
        // parses the strings again through the one-argument overload.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");

        String orgId = (String) customParams.get("orgId");
        // Rows with datatype "1" don't count, so only other declarations for this org, template
        // and exact period stop the prefill.
        QFilter yhxmFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId))
                .and("templatetype", QCP.equals, "rdesd_gxqyyhmx")
                .and("datatype", QCP.not_equals, "1")
                .and("skssqq", QCP.equals, DateUtils.stringToDate2(skssqq))
                .and("skssqz", QCP.equals, DateUtils.stringToDate2(skssqz));

        boolean exists = QueryServiceHelper.exists("tpo_declare_main_tsd", yhxmFilter.toArray());
        if (exists) { // 已有申报数据时不自动带出
            return;
        }

        String cellid = (String) customParams.get("cellid");
        // Only the part before the first "#" is used. It is matched case-insensitively against the
        // values of yhmxbCostIdmap, and if several entries match, the last one iterated wins.
        String[] split = cellid.split("#");
        String num = split[0];
        HashMap<Long, String> map = GxFzzEditUtils.yhmxbCostIdmap;
        Long costId = null;
        for (Map.Entry<Long, String> entry : map.entrySet()) {
            if (num.equalsIgnoreCase(entry.getValue())) {
                costId = entry.getKey();
            }
        }
        // An unmapped cell returns before the entry is cleared, so the rows stay as they were
        // created.
        if (costId == null) {
            return;
        }
        // Insertion order is kept, so detail groups come first and allocation-only combinations
        // follow.
        LinkedHashMap<String, BigDecimal> resultMap = new LinkedHashMap<>(64);
        QFilter yftFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));
        yftFilter.and(new QFilter("cost", QCP.equals, costId));
        DataSet dataSet = QueryServiceHelper.queryDataSet("HighThchYhmxbDetailDialogFormPlugin-YFT",
                "rdesd_fzzmx_gx_yft",
                "cost,yfxmxx,sbxm, balancelocalcurrency",
                yftFilter.toArray(), null);
        // Grouping folds every detail balance that shares the same three ids into one summed row.
        DataSet fzzs = dataSet.groupBy((new String[]{"cost", "yfxmxx", "sbxm"}))
                .sum("balancelocalcurrency").finish();

        for (Row fzz : fzzs) {
            long cost = fzz.getLong("cost");
            long yfxmxx = fzz.getLong("yfxmxx");
            long sbxm = fzz.getLong("sbxm");
            BigDecimal amount = fzz.getBigDecimal("balancelocalcurrency");
            // For cost 101, yfxmxx 5 and sbxm 7 the key is "101#5#7"; the allocation loop builds
            // keys the same way so the two sources line up.
            String key = String.valueOf(cost).concat("#").concat(String.valueOf(yfxmxx)).concat("#").concat(String.valueOf(sbxm));
            resultMap.put(key, amount);
        }

        //分摊汇总
        QFilter orgQfilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId));
        QFilter costQfilter = new QFilter("cost", QCP.equals, costId);
        QFilter skssqqQfilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter skssqzQfilter = new QFilter("skssqz", QCP.equals, endDate);
        QFilter sbxmQfilter = new QFilter("sbxm", QCP.not_equals, 0);
        DynamicObjectCollection fthzList = QueryServiceHelper.query("rdesd_fzz_gx_fthz",
                "cost,yfxmxx,sbxm,ftamount",
                new QFilter[]{orgQfilter, costQfilter, skssqqQfilter, skssqzQfilter, sbxmQfilter});
        for (DynamicObject fthz : fthzList) {
            long cost = fthz.getLong("cost");
            long yfxmxx = fthz.getLong("yfxmxx");
            long sbxm = fthz.getLong("sbxm");
            BigDecimal amount = fthz.getBigDecimal("ftamount");

            String key = String.valueOf(cost).concat("#").concat(String.valueOf(yfxmxx)).concat("#").concat(String.valueOf(sbxm));
            // A matching key adds the allocation to the detail sum, so 100 plus 20 gives 120;
            // otherwise the allocation alone becomes a new row.
            if (resultMap.containsKey(key)) {
                resultMap.put(key, resultMap.get(key).add(amount));
            } else {
                resultMap.put(key, amount);
            }
        }
        // Existing rows are cleared before refilling, so reopening never duplicates them; when
        // both sources are empty the entry stays empty.
        getModel().deleteEntryData("entryentity");
        if (!resultMap.isEmpty()) {
            getModel().beginInit();
            // Rows are created in one batch sized to the map and then filled by index in map
            // order.
            getModel().batchCreateNewEntryRow("entryentity", resultMap.size());
            int row = 0;
            for (Map.Entry<String, BigDecimal> entry : resultMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();

                // Splitting the key gives back the three ids in the order they were joined.
                String[] split1 = key.split("#");
                getModel().setValue("cost", split1[0], row);
                getModel().setValue("yfxmxx", split1[1], row);
                getModel().setValue("sbxm", split1[2], row);
                getModel().setValue("balancelocalcurrency", value, row);
                row++;
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        Map<String, Object> viewCustomParam = view.getFormShowParameter().getCustomParams();
        // Without custom params on the parent view there is nothing to read, so no dialog opens;
        // when they exist, declareRequestData must be among them.
        if (MapUtils.isEmpty(viewCustomParam)) {
            return;
        }
        JSONObject obj = JSONObject.parseObject(viewCustomParam.get("declareRequestData").toString());
        String orgId = obj.get("orgId").toString();
        String skssqq = obj.get("skssqq").toString();
        String skssqz = obj.get("skssqz").toString();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        customParams.put("orgId", orgId);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("cellid", cellid);
        FormShowParameter param = new FormShowParameter();
        // The keys put above are exactly the ones afterCreateNewData reads when this form is
        // created.
        param.setFormId("rdesd_yhgx_detail_dialog");
        param.setCustomParams(customParams);
        param.setCaption(ResManager.loadKDString("辅助明细台账", "HighThchYhmxbDetailDialogFormPlugin_1", "taxc-rdesd", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

}
