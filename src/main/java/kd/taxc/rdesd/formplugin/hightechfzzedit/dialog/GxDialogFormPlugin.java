/*
 * Shows the source ledger entries behind one cell of the high-tech enterprise R&D expense
 * auxiliary table, in two steps. showDetailDialog runs from the table view. It builds custom
 * parameters from the cell id, the parent views and the page cache, then opens a modal detail
 * report. afterCreateNewData reads custom parameters with the same keys. It uses them to query
 * allocation rows for one organisation, period, project and cost type, and loads those rows into
 * the "entryentity" grid. Both methods turn the cell's field name into a cost id through
 * GxFzzEditUtils.costIdmap, and both stop quietly when no cost id matches.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit.dialog;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.GxFzzEditUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description <h3>辅助表-高新企业研发费用辅助账编辑</h3>
 */
public class GxDialogFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    private static final String SBXM_ID = "sbxmId";
    private static final Log logger = LogFactory.getLog(GxDialogFormPlugin.class);

    /**
     * Fills the grid when the form opens. It works from the organisation, the period dates, the
     * project id and the cost type carried in the cell id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        // Both dates must be in yyyy-MM-dd form, because the filter below compares them for
        // equality with the stored period start and end.
        Date startDate =  DateUtils.stringToDate2(skssqq,"yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz,"yyyy-MM-dd");
        String orgId = (String) customParams.get("orgId");
        //cellid样例 ： gxqyfzzhzb_item#{num}#{numFiled}
        String cellid = (String) customParams.get("cellid");
        Long sbxmId = (Long) customParams.get(SBXM_ID);
        // For a cell id such as gxqyfzzhzb_item#3#ryrgfy, the third segment, "ryrgfy", is the cost
        // type.
        String[] split = cellid.split("#");
        String type = split[2];
        // When the operation status is "edit", the rows come from the entity with the _tp suffix;
        // otherwise they come from the base allocation entity.
        String yftEntity="edit".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_gx_yft_tp" : "rdesd_fzzmx_gx_yft";
        QFilter yftFilter=new QFilter("taxorg","=",Long.parseLong(orgId)).and(new QFilter("sbxm.id","=",sbxmId)).and(new QFilter("skssqq","=",startDate)).and(new QFilter("skssqz","=",endDate));
        Long costId =null;
        HashMap<Long, String> costIdmap = GxFzzEditUtils.costIdmap;
        // Finds the cost id whose mapped name equals the type, ignoring case. It stops at the
        // first match.
        for (Map.Entry<Long, String> entry : costIdmap.entrySet()) {
            if(type.equalsIgnoreCase(entry.getValue())){
                costId=entry.getKey();
                break;
            }
        }
        // Returning here leaves any existing grid rows untouched, because the delete below has not
        // run yet.
        if(costId==null){
            return;
        }
        yftFilter.and(new QFilter("cost","=",costId));
        DynamicObjectCollection fzzmxYft = QueryServiceHelper.query(yftEntity, "id,cost,voucherdate,vouchercode,voucherrow,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,sbxm,yfxmxx", new QFilter[]{yftFilter});
        // Clearing the grid first makes the indexes returned by batchCreateNewEntryRow start at 0.
        // They are then used directly as positions in the query result.
        this.getModel().deleteEntryData("entryentity");
        if (!fzzmxYft.isEmpty()){
            // Wrapping the bulk setValue calls in beginInit/endInit loads the values as initial
            // data. The one updateView then refreshes the grid.
            this.getModel().beginInit();
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", fzzmxYft.size());
            for (int row : rows) {
                DynamicObject yft = (DynamicObject) fzzmxYft.get(row);
                this.getModel().setValue("cost",yft.get("cost"),row);
                // The voucher date is written as a yyyy-MM-dd string, not as a Date.
                String voucherdate = DateUtils.format(yft.getDate("voucherdate"), "yyyy-MM-dd");
                this.getModel().setValue("voucherdate",voucherdate,row);
                this.getModel().setValue("vouchercode",yft.get("vouchercode"),row);
                this.getModel().setValue("voucherrow",yft.get("voucherrow"),row);
                this.getModel().setValue("voucherremark",yft.get("voucherremark"),row);
                this.getModel().setValue("debitlocalcurrency",yft.get("debitlocalcurrency"),row);
                this.getModel().setValue("creditlocalcurrency",yft.get("creditlocalcurrency"),row);
                this.getModel().setValue("balancelocalcurrency",yft.get("balancelocalcurrency"),row);
                this.getModel().setValue("sbxm",yft.get("sbxm"),row);
                this.getModel().setValue("yfxmxx",yft.get("yfxmxx"),row);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }

    }


    /**
     * Opens the detail report for the clicked cell. It returns without showing anything if the
     * organisation or period is missing, or if the field has no cost id.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        try {
            // OperationStatus is read from the page cache of the view three levels up. The
            // organisation and period come from the custom parameters two levels up.
            IFormView rootView = view.getParentView().getParentView().getParentView();
            IPageCache pageCache = rootView.getPageCache();
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
            String operationStatus = pageCache.get("OperationStatus");
            Map<String, Object> showParameter = view.getParentView().getParentView().getFormShowParameter().getCustomParams();
            String orgId = (String) (showParameter.get("orgid"));
            String skssqq = (String) (showParameter.get("skssqq"));
            String skssqz = (String) showParameter.get("skssqz");
            customParams.put("orgId", orgId);
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            customParams.put("OperationStatus", operationStatus);
            if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
                return;
            }

            // declareData is a JSON string in this view's page cache. Its "data" object maps full
            // cell ids to cell values.
            String declareData = view.getPageCache().get("declareData");
            JSONObject declareDataJson = JSONObject.parseObject(declareData);
            JSONObject data = declareDataJson.getJSONObject("data");

            //cellid样例 ： gxqyfzzhzb_item#{num}#{numFiled}
            String num = cellid.split("#")[cellid.split("_").length - 2];
            // This is the project-number cell of the same row, which GxDynamicRowListFetchPlugin
            // fills with the sbxm id. A non-numeric value makes parseLong throw, and the catch
            // below logs it.
            String xmbhCellId = "gxqyfzzhzb_item".concat("#").concat(num).concat("#").concat("gxqyfzzhzb_xmbh");
            String sbxmIdStr = data.getString(xmbhCellId);
            customParams.put(SBXM_ID, Long.parseLong(sbxmIdStr));
            String numFiled = cellid.split("_")[cellid.split("_").length - 1];
            // The cell id is rebuilt in the short form gxqyfzzhzb_item#3#ryrgfy, so that
            // afterCreateNewData can take the cost type from its third "#" segment.
            customParams.put("cellid", "gxqyfzzhzb_item".concat("#").concat(num).concat("#").concat(numFiled));
            Long costId =null;
            HashMap<Long, String> costIdmap = GxFzzEditUtils.costIdmap;
            for (Map.Entry<Long, String> entry : costIdmap.entrySet()) {
                if(numFiled.equalsIgnoreCase(entry.getValue())){
                    costId=entry.getKey();
                    break;
                }
            }
            if(costId==null){
                return;
            }
            customParams.put("costId", costId);
            customParams.put("needWxft", true);
            customParams.put("showActual", true);
            ReportShowParameter param = new ReportShowParameter();
            param.setFormId("rdesd_fzz_gx_detail_rpt");
            param.setCustomParams(customParams);
            param.setCaption(ResManager.loadKDString("辅助明细台账", "GxDialogFormPlugin_1", "taxc-rdesd", new Object[0]));
            param.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(param);
        } catch (Exception ex) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("获取缓存数据的申报项目id和类型异常：{}", exceptionStackTraceMessage);
        }
    }
}
