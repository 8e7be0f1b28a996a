/*
 * Configures the shared fourth declaration step for the "jjkc" purpose and fills its entry grid
 * with allocation summary rows. showRightFtjgTable queries rdesd_fzz_fthz, or rdesd_fzz_fthz_tp
 * when isTp is set, by tax org, exact period start and end, and optionally the selected cost
 * nodes. It then replaces the grid contents with one row per record. A hyperlink click on a row
 * opens the rdesd_fzz_detail_rpt report as a modal window. The report receives that row's cost,
 * declaration item, project and payment type, together with the period and operation status from
 * the form's own custom params.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.formplugin.basedeclare.steps.StepFourPlugin;

import org.apache.commons.collections.CollectionUtils;

public class FzzStepFourV2Plugin extends StepFourPlugin {

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }

    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_cost_type";
    }

    @Override
    public boolean hasTreeNode() {
        return true;
    }

    @Override
    public String getRightFtTableEntityName() {
        return "rdesd_fzzmx_wft";
    }

    @Override
    public String getTpRightFtTableEntityName() {
        return "rdesd_fzzmx_wft_tp";
    }

    @Override
    public void showRightFtjgTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        // Both period strings must be in yyyy-MM-dd form. Because the filter uses equality on
        // skssqq and skssqz, only summary records whose period exactly matches are found.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        //税款所属期区间
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));
        //选中的费用化\资本化科目
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            // When nodeIds is null or empty, no cost condition is added, so every cost for the org
            // and period is returned.
            expenseFilter.and(new QFilter("cost.id", QCP.in, nodeIds));
        }
        //查询分摊汇总数据
        String tableName = isTp ? "rdesd_fzz_fthz_tp" : "rdesd_fzz_fthz";
        DynamicObject[] expenses = BusinessDataServiceHelper.load(tableName, "id,taxorg,precost,cost,paytype,yfxmxx,sbxm,amount,ftamount"
                , new QFilter[]{expenseFilter});
        // The grid is emptied before the length check, so a query with no results leaves an empty
        // grid rather than the rows from a previous node selection.
        this.getModel().deleteEntryData("entryentity");
        if (expenses.length > 0) {
            // Since the grid was just emptied, the returned row indexes are 0..n-1 and double as
            // indexes into expenses; for example, three records give rows 0, 1 and 2.
            int[] rows = getModel().batchCreateNewEntryRow("entryentity", expenses.length);
            for (int row : rows) {
                createNewEntryRow(expenses[row], row);
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            // Returns the grid to its first page so the new data is shown from the top.
            entryGrid.setPageIndex(1);
        }
    }

    /**
     * Copies the six displayed fields of one summary record into the given grid row.
     */
    private void createNewEntryRow(DynamicObject expense, int row) {
        this.getModel().setValue("cost", expense.get("cost"), row);
        this.getModel().setValue("paytype", expense.get("paytype"), row);
        this.getModel().setValue("yfxmxx", expense.get("yfxmxx"), row);
        this.getModel().setValue("sbxm", expense.get("sbxm"), row);
        this.getModel().setValue("amount", expense.get("amount"), row);
        this.getModel().setValue("ftamount", expense.get("ftamount"), row);
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryentity = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(index);
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);

        // The org id is read under the key "orgid" and forwarded to the report under "orgId".
        String orgId = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");

        customParams.put("orgId", orgId);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("OperationStatus", showParameter.get("OperationStatus"));

        // The row's cost id is passed as a one-element list under child_cost_ids.
        customParams.put("child_cost_ids", Collections.singletonList(entryentity.getLong("cost.id")));
        customParams.put("sbxmId", entryentity.getLong("sbxm.id"));
        customParams.put("yfxmId", entryentity.getLong("yfxmxx.id"));
        customParams.put("zclx", entryentity.getString("paytype"));
        customParams.put("needWxft", false);
        // showActual is true only when the clicked column is ftamount, compared
        // case-insensitively; clicks on any other link column pass false.
        customParams.put("showActual", "ftamount".equalsIgnoreCase(hyperLinkClickEvent.getFieldName()));
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("rdesd_fzz_detail_rpt");
        param.setCustomParams(customParams);
        param.setCaption(ResManager.loadKDString("辅助明细台账", "FzzStepFourV2Plugin_0", "taxc-rdesd", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }
}
