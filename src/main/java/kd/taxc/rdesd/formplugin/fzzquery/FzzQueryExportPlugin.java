/*
 * When the list runs the operation "fzzhzbdc", this exports the summary-table workbook for one
 * selected rd draft record. It first requires exactly one selected row. It then loads that draft's
 * tax organization, version and period through getDraftMainInfo and runs a license check for the
 * organization. Next it finds the template numbered HZB001 and fills it with values queried for
 * that organization and period. The result is saved as a temporary .xlsx file, granted a temp-file
 * permission and opened by URL. getFileName and getDraftMainInfo share one map contract with the
 * keys orgname, orgid, version, startdate and enddate.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.common.util.ExcelUtils;
import kd.taxc.rdesd.common.util.RdesdTemplateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class FzzQueryExportPlugin  extends AbstractListPlugin {

    /**
     * Entity of report templates; only the one whose number equals HZB001 is queried.
     */
    private static final String ENTITY_TEMPLATE = "bdtaxr_template_main";
    /**
     * Operation key that triggers the export; any other key leaves afterDoOperation doing only the
     * parent's work.
     */
    private static final String FZZHZBDC = "fzzhzbdc";
    private static final String HZB001 = "HZB001";
    private static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";
    /**
     * Version value that names the file as a third-quarter prepayment; every other version,
     * including null, gets the annual-settlement name.
     */
    private static final String DSYJ = "dsyj";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }


    public void confirmCallBack(MessageBoxClosedEvent e) {}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // The selection is read for every operation, before the key check, from the list control
        // "billlistap".
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        if (Objects.equals(FZZHZBDC, itemKey)) {
            // 校验：未选中导出数据
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要导出的记录。", "FzzQueryExportPlugin_7", "taxc-rdesd"));
                return;
            }
            // 校验：选中导出数据多于一条
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持批量导出辅助账报表，请选择一条进行导出。", "FzzQueryExportPlugin_8", "taxc-rdesd"));
                return;
            }

            // 依据单据主键加载单据头信息
            Map<String, Object> resultMap = getDraftMainInfo(selectedRows);
            // 单据头信息
            String orgid = (String)resultMap.get("orgid");
            Date startdate = (Date)resultMap.get("startdate");
            Date enddate = (Date)resultMap.get("enddate");

            //进行授权校验
            if (!ObjectUtils.isEmpty(orgid)) {
                RdesdLicenseCheckBusinessImpl.orgLicenseCheck(Long.parseLong(orgid), "rdesd");
            }

            if (Objects.equals(FZZHZBDC, itemKey)) {
                //查询模板汇总表
                QFilter defaultFilter = new QFilter("number", "=", HZB001);
                String selectFildes = "id,name as templatename,type.id as typeid, startdate, enddate";
                // Sorted by number, and only the first returned row is used as the template.
                DynamicObjectCollection template = QueryServiceHelper.query(ENTITY_TEMPLATE, selectFildes, new QFilter[]{defaultFilter}, "number");
                // 校验：未配置模板
                if (template == null || template.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。", "FzzQueryExportPlugin_9", "taxc-rdesd"));
                    return;
                }
                String hzname = ResManager.loadKDString("汇总表", "FzzQueryExportPlugin_10", "taxc-rdesd");
                // The name has the form orgname_year_versionName_hzname, and ".xlsx" is appended
                // when the file is saved.
                String fileName = getFileName(resultMap, hzname);

                // The values come back as a string-to-string map that ExcelUtils writes into the
                // template row fetched above.
                Map<String, String> valMap = RdesdTemplateUtils.queryData(template.get(0).getLong("id"), orgid, startdate, enddate, "_");
                // try-with-resources closes the workbook stream once the cache has stored it,
                // including when saveAsUrl fails.
                try (InputStream in = ExcelUtils.getDownResultExcelFile(template.get(0), valMap)) {
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                    // The URL is registered for app "rdesd" and this list's bill form id before it
                    // is opened, so the download is granted for this form.
                    PermissionUtils.putTempFilePermissionCache(urls,"rdesd",((IListView)this.getView()).getBillFormId(),"2O/DVINJYHX+");
                    this.getView().openUrl(urls);
                } catch (IOException e) {
                    // Any IOException, including one raised while closing the stream, is rethrown
                    // as a business exception with an empty code and the exception text as its
                    // message.
                    throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
                }
            }

        }
    }

    /**
     * The year is the first dash-separated part of startdate formatted as yyyy-MM-dd.
     */
    public static String getFileName(Map<String, Object> resultMap, String typeName) {
        String orgname = (String)resultMap.get("orgname");
        String version = (String)resultMap.get("version");
        Date startdate = (Date)resultMap.get("startdate");
        String year = DateUtils.format(startdate, "yyyy-MM-dd").split("-")[0];
        String versionName = "";
        // Objects.equals tolerates a null version, which then takes the else branch.
        if(Objects.equals(DSYJ, version)) {
            versionName = ResManager.loadKDString("第三季度预缴", "FzzQueryExportPlugin_12", "taxc-rdesd");
        } else {
            versionName = ResManager.loadKDString("年度汇算清缴", "FzzQueryExportPlugin_13", "taxc-rdesd");
        }
        // String concatenation writes a null orgname as the text "null".
        return orgname + "_" + year + "_" + versionName + "_" + typeName;
    }

    // 加载单据头信息
    private Map<String,Object> getDraftMainInfo(ListSelectedRowCollection selectedRows) {
        Map<String,Object> resultMap = new HashMap<>();

        //获取当前选中行的主键
        String id = selectedRows.get(0).getPrimaryKeyValue().toString();
        //加载单据
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, RDESD_DRAFT_MAIN);
        //纳税主体
        DynamicObject taxorg = object.getDynamicObject("taxorg");
        String orgname = taxorg.getString("name");
        String orgid = taxorg.getString("id");
        // Every value is read from the draft header, and the organization comes from its taxorg
        // reference.
        String version = object.getString("version");
        Date startdate = object.getDate("startdate");
        Date enddate = object.getDate("enddate");

        resultMap.put("orgname", orgname);
        resultMap.put("orgid", orgid);
        resultMap.put("version", version);
        resultMap.put("startdate", startdate);
        resultMap.put("enddate", enddate);

        return resultMap;
    }
}
