/*
 * Lets users of a document-management list open a modal tagging or other child form on the
 * selected rows, download one document from its name link, or download the selected documents in
 * bulk. A single selected document is downloaded directly, while several are packed into one
 * in-memory zip. Subclasses supply the record lookups, the organisation check and the
 * permission-denied tip. Each download copies the stored file into the temporary file cache, and
 * the resulting cache URL gets a temporary-file permission entry before the view downloads it. The
 * zip path also uses the lazily created cache field.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.taxc.bdtaxr.business.mq.consumer.AccrualListingConsumer;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUploadDocListPlugin extends AbstractListPlugin{
    private static final Log LOGGER = LogFactory.getLog(AccrualListingConsumer.class);

    /**
     * Temporary file cache for the zip archive; doDocDownloadZip creates it on first use.
     */
    TempFileCache cache;
    public abstract DynamicObject selectUrlPath(Object obj);
    public abstract void getTips();
    public abstract DynamicObject[] selectList(List<Object> ids);
    /**
     * openPage treats a null result as a selection spanning several organisations and refuses to
     * continue; a non-null value is passed on as the orgId parameter.
     */
    public abstract Long checkOrg(DynamicObject[] v);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Primary keys of the currently selected list rows, in the order the selection collection
     * yields them; empty when nothing is selected.
     */
    public List<Object> getEntityId(){
        BillList billlist = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        return list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

    }

    /**
     * Opens formId as a modal child of this list, with a close callback keyed by formId and the
     * selected ids and param passed as custom parameters. For the tag form the selection must be
     * non-empty, come from one organisation and have bill status A throughout. Otherwise it
     * returns silently when the selection is empty, or shows a tip and opens nothing.
     */
    public void openPage(String formId,String param){
        List<Object> idsList = this.getEntityId();
        FormShowParameter showParameter = new FormShowParameter();
        if(StringUtils.equals(formId,"redesd_label_doc_tag")){
            if(CollectionUtils.isEmpty(idsList)){
                return;
            }
            DynamicObject[] objlist = selectList(idsList);
            Object orgId = this.checkOrg(objlist);
            if(orgId == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一组织的数据进行操作。","AbstractUploadDocListPlugin_5","taxc-rdesd" ));
                return;
            }
            // True as soon as one record has a bill status other than A, so a single such row
            // blocks the whole operation.
            boolean billstatus = Arrays.stream(objlist).filter(v-> !StringUtils.equals(v.getString("billstatus"),"A"))
                    .findFirst().isPresent();
            if(billstatus){
                this.getView().showTipNotification(ResManager.loadKDString("请选择单据状态等于暂存的数据进行操作。","AbstractUploadDocListPlugin_6", "taxc-rdesd"));
                return;
            }
            showParameter.setCustomParam("orgId",orgId);
        }
        showParameter.setFormId(formId);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this,formId);
        showParameter.setCloseCallBack(closeCallBack);
        // The selection is read again here. For form ids other than the tag form, the form opens
        // even with no rows selected, and ids is then an empty list.
        showParameter.setCustomParam("ids",this.getEntityId());
        showParameter.setCustomParam("parentId",param);
        this.getView().showForm(showParameter);
    }

    /**
     * The default link navigation is cancelled for every field. Only a docname click downloads
     * anything, and only for users holding the specific permission; others get the subclass tip.
     * The clicked row is located by its index in the full current list, not in the selection.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        if (args.getFieldName().equals("docname")){
            boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000007ae");
            if(!hasSpecificPerm){
                getTips();
                return;
            }
            BillList bl = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection currentListAllRowCollection = bl.getCurrentListAllRowCollection();
            int rowIndex = args.getRowIndex();
            Object primaryKeyValue = currentListAllRowCollection.get(rowIndex).getPrimaryKeyValue();
            DynamicObject urlPath = selectUrlPath(primaryKeyValue);
            // selectUrlPath must return a record carrying url and docname; downOne turns an empty
            // url into a tip.
            downOne(urlPath.getString("url"),urlPath.getString("docname"));
        }
    }
    /**
     * Downloads one stored file under the name docname. An empty path shows a tip and downloads
     * nothing.
     */
    public void downOne(String patch,String docname) {
        if(StringUtils.isEmpty(patch)){
            this.getView().showTipNotification(ResManager.loadKDString("文件路径为空。","AbstractUploadDocListPlugin_7","taxc-rdesd"));
            return;
        }
        String urls = downControl(patch,docname);
        this.getView().download(urls);
    }
    /**
     * Downloads the selected formId records. With one selected id, that file is streamed directly;
     * with several, they are zipped in memory under a dated archive name. Nothing happens when no
     * row is selected or no record loads.
     */
    public void doDocDownloadZip(String formId) {
        BillList billlist = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        List<Long> idsList = (List) list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(idsList)){
            return;
        }
        DynamicObject[] urlPath = BusinessDataServiceHelper.load(formId,
                "id,docname,url", new QFilter[]{new QFilter("id","in",idsList)});
        if(urlPath == null || urlPath.length == 0){
            return;
        }
        // Groups the records by document name so that files sharing a name can get distinct entry
        // names inside the zip.
        Map<String, List<DynamicObject>> map = Arrays.stream(urlPath).collect(Collectors.groupingBy(r -> r.getString("docname"), Collectors.toList()));
        List<String> fails = Lists.newArrayListWithExpectedSize(16);

        // The branch depends on the selected id count, not the loaded record count. Any failure
        // here is logged and rethrown as a business exception, so no completion notification
        // follows.
        if(idsList.size() == 1){
            try{
                String urls = downControl(urlPath[0].getString("url"),urlPath[0].getString("docname"));
                this.getView().download(urls);
                return;
            }catch(Exception e){
                LOGGER.error(e);
                throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
            }
        }

        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             ZipOutputStream zipOStream = new ZipOutputStream(outputStream);) {
                Map<String,Integer> nameCountMap = Maps.newHashMapWithExpectedSize(16);
                for(Map.Entry<String,List<DynamicObject>> entry : map.entrySet()){
                    List<DynamicObject> entrylist = entry.getValue();
                    for(int i = 0; i < entrylist.size(); i++){
                        DynamicObject dynamicObject = entrylist.get(i);
                        // The first file with a given name keeps it; for example, the second
                        // report.doc becomes report(1).doc and the third becomes report(2).doc.
                        String houzhui = "(" + i + ")" + ".";
                        String name = i == 0 ?  dynamicObject.getString("docname"): dynamicObject.getString("docname").replace(".",houzhui);
                        zip(zipOStream,name,dynamicObject.getString("url"),nameCountMap);
                    }
                }
            // 结束压缩
            zipOStream.finish();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String dateStr = sdf.format(TimeServiceHelper.now());
            //获取文件名
            String zipname = ResManager.loadKDString("研发加计","AbstractUploadDocListPlugin_8","taxc-rdesd");
            // The gxrd document form gets its own archive prefix; every other form id uses the
            // default prefix loaded just above.
            if(StringUtils.equalsIgnoreCase("rdesd_gxrd_docmanage",formId)){
                zipname = ResManager.loadKDString("高新认定","AbstractUploadDocListPlugin_9","taxc-rdesd");
            }
            // The bytes are taken only after finish() has written the zip's closing directory. The
            // localized pattern arranges the prefix, the yyyyMMdd date and the .zip extension into
            // the archive name.
            String orgZipUrl =  cache.saveAsUrl(String.format(ResManager.loadKDString("%3$s文档管理%1$s%2$s","AbstractUploadDocListPlugin_10","taxc-rdesd"), dateStr,".zip",zipname), outputStream.toByteArray(), 5000);
            String urls = downControlByurls(orgZipUrl);
            this.getView().download(urls);
        } catch (IOException e) {
            // An I/O failure while building the zip is only logged, and execution continues to the
            // notification below.
            LOGGER.info("doDocDownloadZip,error",e);
        }
        if(CollectionUtils.isNotEmpty(fails)){
            StringBuilder sb = new StringBuilder();
            fails.stream().forEach(o -> sb.append(o).append(' '));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("要下载的文件：%s已不存在或没有权限。","AbstractUploadDocListPlugin_11","taxc-rdesd"),sb.toString()));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("下载完成。","AbstractUploadDocListPlugin_12","taxc-rdesd"));
        }
    }

    /**
     * Adds one zip entry named name and copies the file's bytes into it in 512-byte chunks. The
     * entry is opened before reading and closed afterwards, so an empty url or a read failure
     * leaves an empty entry; read errors are logged rather than thrown.
     */
    private void zip(ZipOutputStream zipOStream, String name, String url, Map<String, Integer> nameCountMap)throws IOException {
        byte[] buffer = new byte[512];
        int readLength = 0;
        nameCountMap.put(name, 0);
        ZipEntry docEntry = new ZipEntry(name);
        zipOStream.putNextEntry(docEntry);
        if(!StringUtils.isEmpty(url)){
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)){
                while ((readLength = inputStream.read(buffer,0,512)) != -1) {
                    zipOStream.write(buffer, 0, readLength);
                }
            }catch (IOException e) {
                LOGGER.info("zip,error",e);
            }
        }
        zipOStream.closeEntry();
    }


    /**
     * Copies the stored file into the temporary file cache under docname and registers the
     * permission entry for the resulting URL; the view downloads that cache URL.
     */
    private String downControl(String url,String docname){
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(docname, in, 5000);
        downControlByurls(urls);
        return urls;
    }
    /**
     * Records the temp-file URL in the permission cache with this view's service app id, the
     * list's bill form id and the same permission item id that billListHyperLinkClick checks, then
     * returns the URL unchanged.
     */
    private String downControlByurls(String urls){
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        String entityNum = ((IListView) this.getView()).getBillFormId();
        PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000007ae");
        return urls;
    }
}
