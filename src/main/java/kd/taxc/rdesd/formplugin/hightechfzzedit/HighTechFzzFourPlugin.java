/*
 * Adapts the shared step-four plugin to the "gqrd" purpose. Hooks supply the entity names for the
 * left cost-type tree and the right tables. showRightFtjgTable fills the "entryentity" grid from
 * the allocation summary for one org and period, and reads the "_tp" summary table when isTp is
 * true. A hyperlink in a grid row opens the "rdesd_fzz_gx_detail_rpt" report modally, filtered by
 * that row's cost, sbxm and yfxmxx references.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.formplugin.basedeclare.steps.StepFourPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 高新辅助账分摊汇总展示类
 */
public class HighTechFzzFourPlugin extends StepFourPlugin {


    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }

    @Override
    public String getLeftTreeEntityName() {
        return "tpo_high_tech_costtype";
    }

    @Override
    public boolean hasTreeNode() {
        // Answers false, as the step-two plugin does.
        return false;
    }

    @Override
    public String getRightFtTableEntityName() {
        // Same right-table entity names that HighTechFzzStepTwoPlugin returns.
        return "rdesd_fzzmx_gx_wft";
    }

    @Override
    public String getTpRightFtTableEntityName() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    public void showRightFtjgTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        // 展示汇总表
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
            .and(new QFilter("skssqq", "=", startDate))
            .and(new QFilter("skssqz", "=", endDate));
        // A null or empty nodeIds list adds no cost restriction, so every cost for the org and
        // period is loaded.
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", "in", nodeIds));
        }
        String tableName = isTp ? "rdesd_fzz_gx_fthz_tp" : "rdesd_fzz_gx_fthz";
        DynamicObject[] expenses = BusinessDataServiceHelper
            .load(tableName,
                "id,taxorg,cost,yfxmxx,sbxm,amount,ftamount", new QFilter[]{expenseFilter});
        // Existing rows are cleared first, so an empty result leaves the grid empty.
        getModel().deleteEntryData("entryentity");
        // 新建分录后重置到第一页
        if (expenses.length > 0) {
            // Each returned row index is also used to index expenses, which relies on the new rows
            // starting at 0 after the clear above, e.g. three records give rows 0, 1, 2.
            int[] rows = getModel().batchCreateNewEntryRow("entryentity", expenses.length);
            for (int row : rows) {
                createNewEntryRow(expenses[row], row);
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            // After refilling, the grid goes back to its first page.
            entryGrid.setPageIndex(1);
        }
    }

    private void createNewEntryRow(DynamicObject expense, int row) {
        // Copies the five displayed fields of one loaded record into grid row row.
        getModel().setValue("cost", expense.get("cost"), row);
        getModel().setValue("yfxmxx", expense.get("yfxmxx"), row);
        getModel().setValue("sbxm", expense.get("sbxm"), row);
        getModel().setValue("amount", expense.get("amount"), row);
        getModel().setValue("ftamount", expense.get("ftamount"), row);
    }

    /**
     * Builds report parameters from this form's show parameters plus the clicked row; the org id
     * is passed under the key "orgId", not "orgid".
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取到点击的分录单据数据包
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryentity = (DynamicObject) getModel().getEntryEntity("entryentity").get(index);
        Map<String, Object> showParameter = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        String orgId = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        customParams.put("orgId", orgId);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("OperationStatus", showParameter.get("OperationStatus"));
        customParams.put("costId", entryentity.getLong("cost.id"));
        customParams.put("sbxmId", entryentity.getLong("sbxm.id"));
        customParams.put("yfxmId", entryentity.getLong("yfxmxx.id"));
        // needWxft is false on every call; showActual is true only when the clicked column is
        // "ftamount", so links in amount and ftamount open the same report with different flags.
        customParams.put("needWxft", false);
        customParams.put("showActual", "ftamount".equalsIgnoreCase(hyperLinkClickEvent.getFieldName()));
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("rdesd_fzz_gx_detail_rpt");
        param.setCustomParams(customParams);
        param.setCaption(ResManager.loadKDString("辅助明细台账", "HighTechFzzFourPlugin_0", "taxc-rdesd", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

}
