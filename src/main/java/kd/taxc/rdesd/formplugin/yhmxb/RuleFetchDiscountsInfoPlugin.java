/*
 * Holds two separate flows. afterCreateNewData fills a dialog grid with amounts for one cost rule,
 * keyed by paytype, cost, yfxmxx and sbxm. It adds up three sources into one ordered map: grouped
 * rdesd_fzzmx_yft balances, rdesd_fzz_fthz amounts, and capital amounts that are not yet finished.
 * showDetailDialog is called with a view and a clicked cell. It gathers the declaration context
 * and cached cell values, picks one of two dialog forms, and for ordinary cells works out the
 * costid from the template's rule-fetch setup. It then opens the form as a modal dialog with the
 * cell_click_popup callback.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.lang3.StringUtils;

public class RuleFetchDiscountsInfoPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RuleFetchConstant {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("org");
        String version = (String) customParams.get("version");
        String costid = (String) customParams.get("costid");
        // Without a costid the grid is neither cleared nor filled; showDetailDialog sets costid
        // only for cells that are not the two special ones.
        if(StringUtils.isEmpty(costid)){
            return;
        }
        // costid must be numeric or parseLong throws.
        Long costId = Long.parseLong(costid);

        // 查询条件：组织、所属期开始、结束时间
        QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and("skssqq", "=", startDate)
                .and("skssqz","=",endDate);

        // The sbxm ids found here limit the yft and fthz queries below to the declaration items in
        // this org's summary for the period.
        DynamicObjectCollection hzEntityList = QueryServiceHelper.query("rdesd_fzz_hz_entity",
                "org,sbxm,wcqk,zclx",
                qFilter.toArray());
        List<Long> sbxmIds = hzEntityList.stream().map(m -> m.getLong("sbxm")).distinct().collect(Collectors.toList());

        // Keys have the form paytype#cost#yfxmxx#sbxm, for example "capital#101#0#303".
        // LinkedHashMap keeps insertion order, so grid rows list yft groups first, then new fthz
        // keys, then new capital keys.
        LinkedHashMap<String, BigDecimal> resultMap = new LinkedHashMap<>(64);


        // 按支出类型、成本、研发项目、申报项目汇总 rdesd_fzzmx_yft 的本位币余额
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and("skssqq", "=", startDate)
                .and("skssqz","=",endDate)
                .and("sbxm", "in", sbxmIds)
                .and("cost","=",costId);

        // The yft query filters on taxorg instead of org, along with the same period, sbxm list
        // and cost.
        DataSet dataSet = QueryServiceHelper.queryDataSet("RuleFetchDiscountsInfoPlugin-YFT",
                "rdesd_fzzmx_yft",
                "paytype,cost,yfxmxx,sbxm, balancelocalcurrency",
                filter.toArray(), null);

        // Gives one row per paytype, cost, yfxmxx and sbxm, with balancelocalcurrency summed, so
        // each key below is unique within this loop.
        DataSet fzzs = dataSet.groupBy(new String[]{"paytype", "cost", "yfxmxx", "sbxm"}).sum("balancelocalcurrency").finish();

        for (Row fzz : fzzs) {
            String paytype = fzz.getString("paytype");
            long cost = fzz.getLong("cost");
            long yfxmxx = fzz.getLong( "yfxmxx");
            long sbxm = fzz.getLong( "sbxm");
            BigDecimal amount = fzz.getBigDecimal("balancelocalcurrency");

            // The key is split on '#' later, so none of its four parts may contain '#'.
            String key = paytype.concat("#").concat(String.valueOf(cost)).concat("#").concat(String.valueOf(yfxmxx)).concat("#").concat(String.valueOf(sbxm));
            resultMap.put(key, amount);
        }
        // Both DataSets are closed once iteration ends, so their resources are released before the
        // next queries.
        fzzs.close();
        dataSet.close();

        // 查询分摊汇总，按同一维度累加分摊金额
        DynamicObjectCollection fthzList = QueryServiceHelper.query("rdesd_fzz_fthz",
                "paytype,cost,yfxmxx,sbxm,amount,ftamount",
                filter.toArray());

        for (DynamicObject fthz : fthzList) {
            String paytype = fthz.getString("paytype");
            long cost = fthz.getLong("cost");
            long yfxmxx = fthz.getLong("yfxmxx");
            long sbxm = fthz.getLong( "sbxm");
            BigDecimal ftamount = fthz.getBigDecimal("ftamount");

            String key = paytype.concat("#").concat(String.valueOf(cost)).concat("#").concat(String.valueOf(yfxmxx)).concat("#").concat(String.valueOf(sbxm));
            // Matching keys are added together; for example, a yft balance of 1000 plus an
            // ftamount of 200 gives 1200, while an unmatched key starts at its ftamount.
            if (resultMap.containsKey(key)) {
                resultMap.put(key, resultMap.get(key).add(ftamount));
            } else {
                resultMap.put(key, ftamount);
            }
        }

            // 研发项目id 与 申报项目id 的对应关系
            Map<Long, Long> yfmxSbxmIdMap = FzzEditUtils.getYfmxSbxmIdMap(Long.parseLong(orgId), startDate, endDate, "jjkc");
            // 按申报项目查询未完工的资本化金额
            Map<Long, String> notFinishCapitalHistroyMap = FzzEditUtils.getNotFinishCapitalHistroyMap(Long.parseLong(orgId), startDate, endDate, Collections.singletonList(costId), "sbxm");

            // Each entry gives a not-finished capital amount per sbxm for this cost only, stored
            // as a string; a non-numeric value makes new BigDecimal throw.
            for (Map.Entry<Long, String> entry : notFinishCapitalHistroyMap.entrySet()) {
                String paytype = "capital";
                Long sbxm = entry.getKey();
                BigDecimal value = new BigDecimal(entry.getValue());

                // yfxmxx stays 0 when no yfxmxx maps to this sbxm. The loop scans every entry and
                // keeps the last match, so if several yfxmxx map to one sbxm, the last one in
                // iteration order is used.
                Long yfxmxx = 0L;
                for (Map.Entry<Long, Long> yfxmSbxmEntry : yfmxSbxmIdMap.entrySet()) {
                    if (yfxmSbxmEntry.getValue().compareTo(sbxm) == 0) {
                        yfxmxx = yfxmSbxmEntry.getKey();
                    }
                }
                // The key is built with the costId from the params and the fixed paytype
                // "capital", so it merges with yft or fthz rows of the same paytype, cost, yfxmxx
                // and sbxm.
                String key = paytype.concat("#").concat(String.valueOf(costId)).concat("#").concat(String.valueOf(yfxmxx)).concat("#").concat(String.valueOf(sbxm));
                if (resultMap.containsKey(key)) {
                    resultMap.put(key, resultMap.get(key).add(value));
                } else {
                    resultMap.put(key, value);
                }
            }

        // The grid is cleared on every pass, so an empty map leaves it empty and the view is not
        // refreshed.
        getModel().deleteEntryData("entryentity");
        if (!resultMap.isEmpty()) {
            // The values are set between beginInit and endInit, and then updateView redraws the
            // grid once.
            getModel().beginInit();
            // One row is created per map key, and the row index follows map order.
            getModel().batchCreateNewEntryRow("entryentity", resultMap.size());
            int row = 0;
            for (Map.Entry<String, BigDecimal> entry : resultMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                // split1 gives paytype, cost, yfxmxx and sbxm in that order; the ids are written
                // as strings.
                String[] split1 = key.split("#");
                getModel().setValue("paytype", split1[0], row);
                getModel().setValue("cost", split1[1], row);
                getModel().setValue("yfxmxx", split1[2], row);
                getModel().setValue("sbxm", split1[3], row);
                getModel().setValue("balancelocalcurrency", value, row);
                row++;
            }
            getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * cellid looks like "yhmxb_bnfyhje#yhmxb_je"; params are the click parameters, and plugin
     * receives the close callback.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // Cached edited values are keyed with '_' in place of '#', for example
        // "yhmxb_bnfyhje_yhmxb_je".
        String replaceCellId = cellid.replace("#", "_");

        IPageCache childPageCache = view.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        // If this cell has an edited value in the page cache, it is passed as cellvalue, replacing
        // the one in params.
        if (!CollectionUtils.isEmpty(updateMap) && updateMap.containsKey(replaceCellId)) {
            params.put("cellvalue", updateMap.get(replaceCellId).toString());
        }

        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        // The view's custom params must carry declareRequestData as JSON; org, period and version
        // are taken from it.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());
        customParams.put("operation", params.getString("operation"));
        //版本
        customParams.put("version", declareModel.getExtendParams().get("accountsettype"));

        // Click params are copied after the fixed keys, so they override any key they share;
        // cellid is then set last and always wins.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid", cellid);

        // With no business map, billNo stays empty and is still used in the datatype lookup.
        String billNo = StringUtils.EMPTY;
        if (Objects.nonNull(declareModel.getBusinessMap())) {
            billNo = (String)declareModel.getBusinessMap().get("billno");
        }

        DynamicObject query = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable()
                , "datatype", new QFilter[] {new QFilter("billno", "=", billNo).and(new QFilter("templatetype", "=", "rdesd_yhmx"))});

        // Only datatype "2" on the rdesd_yhmx declaration record is forwarded; otherwise datatype
        // is left unset.
        if (Objects.nonNull(query) && "2".equals(query.getString("datatype"))) {
            customParams.put("datatype", "2");
        }
        FormShowParameter param = new FormShowParameter();
        List<String> specialCells = Arrays.asList("yhmxb_bnfyhje#yhmxb_je", "yhmxb_bnzbhje#yhmxb_je");
        // 默认弹窗
        String formId = "rdesd_yhmxb_xzqs_dialog";
        // The two special cells open the summary dialog, and no costid is set for them.
        if (specialCells.contains(cellid)) {
            // 辅助账汇总弹窗
            formId = "rdesd_yhmxb_fzzhz_dialog";
        } else {
            // 按模板取数规则获取costid
            DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(declareModel.getModelId(),
                    declareModel.getTemplateType(), String.valueOf(declareModel.getOrgId()),
                    DateUtils.stringToDate2(declareModel.getSkssqq()), DateUtils.stringToDate2(declareModel.getSkssqz()));

            // The template is chosen by model, template type, org and period, and its rule-fetch
            // rows for this cellid give the formula ids.
            QFilter templateIdQ = new QFilter("template", "=", templateObject.getLong("id"));
            QFilter reportitemQ = new QFilter("reportitem.number", "=", cellid);

            DynamicObjectCollection col = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[]{templateIdQ, reportitemQ});

            List<Long> formulaList = col.stream().map(item->item.getLong("formula")).collect(Collectors.toList());

            QFilter idQ = new QFilter("id", "in", formulaList);
            QFilter dataTypeQ = new QFilter("datatype", "=", "number");
            QFilter formulaQ = new QFilter("formula", "like", "{P[%");
            // Only rules of datatype number whose formula starts with "{P[" qualify. The name of
            // the single rule returned becomes costid, which afterCreateNewData parses as a Long,
            // so that name must be numeric.
            DynamicObject ruleFetch = QueryServiceHelper.queryOne("tpo_rule_fetch", "name,formula", new QFilter[]{idQ, formulaQ, dataTypeQ});
            String ruleid = ruleFetch.getString("name");
            // 取数规则名称作为costid传入弹窗
            customParams.put("costid", ruleid);
        }
        param.setFormId(formId);
        // The chosen form id is also sent as fromForm so the dialog knows which form it is.
        customParams.put("fromForm", formId);
        param.setCustomParams(customParams);
        // The caption is changed only when the click params supply customCaption.
        if (customParams.get("customCaption") != null) {
            param.setCaption((String)customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // When the dialog closes, the plugin gets the "cell_click_popup" callback.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }
}
