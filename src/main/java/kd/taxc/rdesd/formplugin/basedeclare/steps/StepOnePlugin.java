/*
 * Fills the "entryentity" grid from the form's custom parameters "orgid", "skssqq" and "skssqz"
 * when the form is created. In VIEW status it copies rows already saved in getEntityName for that
 * organisation and period. In any other status recalStepOne builds rows from
 * FzzEditUtils.queryValidYfmxList and picks "sbxm" only when exactly one candidate matches
 * getSbXmPurpose.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 第一步 选择研发项目数据
 */
public abstract class StepOnePlugin extends AbstractBillPlugIn {
    /**
     * 项目用途
     */
    public abstract String getSbXmPurpose();

    /**
     * Entity read in VIEW status; it must have "taxorg", "skssqq", "skssqz", "yfxmxx" and "sbxm"
     * fields.
     */
    public abstract String getEntityName();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");

        String operationStatus = (String) customParams.get("OperationStatus");
        // Any missing parameter leaves the grid untouched, since the clearing step below is never
        // reached.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
            return;
        }
        IDataModel model = this.getModel();
        // Existing rows are cleared first so the refill never duplicates entries.
        model.deleteEntryData("entryentity");
        int row = 0;
        if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
            QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                    .and(new QFilter("skssqq", QCP.equals, startDate))
                    .and(new QFilter("skssqz", QCP.equals, endDate));
            List<DynamicObject> fzzXmList = Arrays.asList(BusinessDataServiceHelper.load(this.getEntityName(), "id,yfxmxx,sbxm", new QFilter[]{expenseFilter}, "id desc"));
            if (!fzzXmList.isEmpty()) {
                this.getModel().beginInit();
                // All rows are created up front, and row counts 0 to n-1 in load order ("id
                // desc"). Example: three saved records fill rows 0, 1 and 2.
                model.batchCreateNewEntryRow("entryentity", fzzXmList.size());
                for (DynamicObject fzzXm : fzzXmList) {
                    model.setValue("taxorg", Long.parseLong(orgId), row);
                    model.setValue("yfxmxx", fzzXm.get("yfxmxx"), row);
                    model.setValue("sbxm", fzzXm.get("sbxm"), row);
                    row++;
                }
                // updateView redraws the grid once, after every row has been filled.
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
        } else {
            recalStepOne(orgId, startDate, endDate, model, row);
        }
    }

    /**
     * Expects row to start at 0 on the freshly cleared grid. Returns without creating rows when no
     * valid "yfxmxx" records come back.
     */
    private void recalStepOne(String orgId, Date startDate, Date endDate, IDataModel model, int row) {
        List<DynamicObject> yfxmList = FzzEditUtils.queryValidYfmxList(Long.parseLong(orgId), startDate, endDate, this.getSbXmPurpose());
        if (yfxmList.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        model.batchCreateNewEntryRow("entryentity", yfxmList.size());

        QFilter qFilter = new QFilter("purpose", "like", "%" + this.getSbXmPurpose() + "%");
        // Collects once, outside the loop, the keys of every "rdesd_sbxmxx" record whose "purpose"
        // contains getSbXmPurpose as a substring.
        List<Long> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
        for (DynamicObject fzzXm : yfxmList) {
            model.setValue("taxorg", orgId, row);
            model.setValue("yfxmxx", fzzXm, row);

            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) fzzXm.get("sbxmxxs");
            List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
            // "sbxm" is set only when exactly one entry of "sbxmxxs" is among those keys. Example:
            // two matching entries or none leave "sbxm" empty for that row.
            if(CollectionUtils.isNotEmpty(collect) && collect.size() == 1){
                DynamicObject sbxmDyo = collect.get(0);
                model.setValue("sbxm", sbxmDyo.get("fbasedataid.id"), row);
            }
            row++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
