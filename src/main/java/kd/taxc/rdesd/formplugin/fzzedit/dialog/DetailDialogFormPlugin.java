/*
 * Opens a modal detail ledger report for one row of the summary table. It splits the clicked cell
 * id to get the row number and field, then reads that row's project id, project number, cost type
 * and completion value from the JSON cached under declareData in the view's page cache. It also
 * collects the operation status and the org and period values from ancestor views, and passes all
 * of it to the report as custom params. Any failure is only logged, so the dialog simply does not
 * open.
 */
package kd.taxc.rdesd.formplugin.fzzedit.dialog;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

import org.apache.commons.lang3.StringUtils;

public class DetailDialogFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    private static final Log logger = LogFactory.getLog(DetailDialogFormPlugin.class);


    /**
     * 展开明细弹窗
     *
     * @param cellid 单元格id
     * @param params 参数
     * @param view   view
     * @param plugin plugin
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        try {
            String cellIdFromParam = params.getString("cellid");
            // The last two underscore-separated parts give the field and the row number, e.g. a
            // cell id ending in _3_ryrg gives num 3 and numFiled ryrg; an id with fewer than two
            // parts throws, and the exception is only logged.
            String[] split = cellIdFromParam.split("_");
            String numFiled = split[split.length - 1];
            String num = split[split.length - 2];
            // These keys follow the entity#row#field form used in the cached data, e.g.
            // rdesd_fzz_hz_entity#3#sbxm for row 3.
            String sbxmCellId = "rdesd_fzz_hz_entity".concat("#").concat(num).concat("#").concat("sbxm");
            String xmbhCellId = "rdesd_fzz_hz_entity".concat("#").concat(num).concat("#").concat("xmbh");
            String zclxCellId = "rdesd_fzz_hz_entity".concat("#").concat(num).concat("#").concat("zclx");
            String wcqkCellId = "rdesd_fzz_hz_entity".concat("#").concat(num).concat("#").concat("wcqk");
            String declareData = view.getPageCache().get("declareData");
            JSONObject declareDataJson = JSONObject.parseObject(declareData);
            //申报项目id
            JSONObject data = declareDataJson.getJSONObject("data");
            String sbxmIdStr = data.getString(sbxmCellId);
            String zclx = data.getString(zclxCellId);
            String xmbh = data.getString(xmbhCellId);
            String wcqk = data.getString(wcqkCellId);
            String capitalText = ResManager.loadKDString("资本化", "DetailDialogFormPlugin_2", "taxc-rdesd");
            // Only an exact match with the localized capitalized text becomes capital; any other
            // value, including null, becomes cost.
            zclx = capitalText.equals(zclx) ? "capital" : "cost";
            // The operation status comes from the view three levels up, while org and period below
            // come from the custom params two levels up.
            IFormView rootView = view.getParentView().getParentView().getParentView();
            IPageCache pageCache = rootView.getPageCache();
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
            String operationStatus = pageCache.get("OperationStatus");
            customParams.put("OperationStatus", operationStatus);
            Map<String, Object> showParameter = view.getParentView().getParentView().getFormShowParameter().getCustomParams();
            String orgId = (String) showParameter.get("orgid");
            String skssqq = (String) showParameter.get("skssqq");
            String skssqz = (String) showParameter.get("skssqz");
            customParams.put("orgId", orgId);
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            // When the cached row has no project id, the project is looked up by its number in
            // rdesd_sbxmxx; if it is still empty, Long.parseLong below throws and the report is
            // not shown.
            if (StringUtils.isEmpty(sbxmIdStr)) {
                DynamicObject dynamicObject = QueryServiceHelper
                        .queryOne("rdesd_sbxmxx", "id,number", new QFilter("number", "=", xmbh).toArray());
                if (dynamicObject != null) {
                    sbxmIdStr = dynamicObject.getString("id");
                }
            }
            // The id passed to the report is rebuilt in the # form from the row number and field,
            // not the underscore form that was received.
            customParams.put("cellid", "rdesd_fzz_hz_entity" + "#" + num + "#" + numFiled);
            customParams.put("sbxmId", Long.parseLong(sbxmIdStr));
            customParams.put("zclx", zclx);
            customParams.put("wcqk", wcqk);
            customParams.put("needWxft", true);
            // Operation carries the method's own cellid argument, which is separate from the
            // cellid read out of params.
            customParams.put("Operation", cellid);
            customParams.put("showActual", true);
            ReportShowParameter param = new ReportShowParameter();
            param.setFormId("rdesd_fzz_detail_rpt");
            param.setCustomParams(customParams);
            param.setCaption(ResManager.loadKDString("辅助明细台账", "DetailDialogFormPlugin_3", "taxc-rdesd"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(param);
        } catch (Exception ex) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("获取缓存数据的申报项目id和类型异常：{}", exceptionStackTraceMessage);
        }
    }

}
