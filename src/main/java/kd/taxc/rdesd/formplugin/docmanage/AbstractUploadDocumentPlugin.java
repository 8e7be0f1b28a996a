/*
 * Runs the document upload dialog. On confirmation it validates the files in the attachment panel,
 * stores them, and creates or updates one document record per file. The int flag selects the
 * target: 1 works on the gxrd document form, keyed by organisation and year; any other value works
 * on the yfjj form, keyed by the chosen basedata number. Subclasses supply the required-field
 * check, record creation and update, the organisation F7 filter and the organisation id.
 * handleDocUpload must pass checkNull and checkFileExist before saveUploadData runs; afterwards
 * the dialog closes and the parent list refreshes.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.taxc.rdesd.business.docmanage.DocumnetTagBusiness;
import kd.taxc.rdesd.business.docmanage.GxrdDocManageBusiness;
import kd.taxc.rdesd.business.docmanage.YfjjDocManageBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUploadDocumentPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AbstractUploadDocumentPlugin.class);
    private static final String ATTACHMENT_PANEL = "attchment";
    public abstract boolean checkNull();
    /**
     * Called inside saveUploadData's transaction to point an existing matching record at the newly
     * stored file path.
     */
    public abstract void  updateDocManage(DynamicObject obj,String path);
    /**
     * Called inside the same transaction to create a record from an attachment map, whose url
     * already holds the stored path, when no existing record matches.
     */
    public abstract void  saveDocManage(Map<String, Object> v,String path);
    public abstract void  orgAddBeforeF7SelectListener(BeforeF7SelectEvent event);
    public abstract Long  getOrgId();

    /**
     * Restricts the document tag F7 to the tag ids returned for the subclass's organisation.
     */
    public void documenttagF7SelectListener(BeforeF7SelectEvent event){
        Long orgId = this.getOrgId();
        DynamicObjectCollection obj = DocumnetTagBusiness.getDocTagDocMange(orgId);
        QFilter qFilter =new QFilter("id","in",obj.stream().map(v -> v.get("id")).collect(Collectors.toList()));
        event.addCustomQFilter(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加监听
        this.addClickListeners("btnok");
        BasedataEdit org = (BasedataEdit) this.getControl("basedatafield");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
        BasedataEdit documenttag = (BasedataEdit) this.getControl("documenttag");
        documenttag.addBeforeF7SelectListener(this::documenttagF7SelectListener);
    }
    /**
     * Handles the confirm action. It stops with a tip while the page cache still holds an
     * uploading-attachment entry for this page, and stops silently when checkNull returns true. It
     * also stops after the tip shown by checkFileExist.
     */
    public void handleDocUpload(int flag) {
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
        if (StringUtils.isNotEmpty(uploadingAttJson)) {
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "AbstractUploadDocumentPlugin_4", "", new Object[0]));
            return;
        }
        Control attachmentControl = this.getView().getControl("attchment");
        AttachmentPanel panel = (AttachmentPanel) attachmentControl;
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        // 拿到界面用户选择的附件信息集合，全量数据

        if(checkNull())
            return;
        // cover decides whether names that already exist are rejected or their records are
        // overwritten.
        boolean cover = this.getModel().getDataEntity().getBoolean("cover");

        if (checkFileExist(attachmentData,cover,flag))
            return;

        // The dialog closes only after saving succeeds. The parent view is then refreshed, and the
        // action is sent to it so that the refresh takes effect there.
        saveUploadData(attachmentData,flag);
        this.getView().close();
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Moves each attachment from temporary storage to the file service and replaces its url in the
     * map with the stored path. It then updates the matching record when overwriting, or creates a
     * new one. All record writes share one required transaction: any exception marks it for
     * rollback and is rethrown. The attachment panel upload runs after the transaction, using the
     * rewritten urls.
     */
    private void saveUploadData(List<Map<String, Object>> atts,int flag) {
        // 新增条目并把附件保存到服务器
        String formId = "";
        if(flag == 1){
            formId = "rdesd_gxrd_docmanage";
        }else {
            formId = "rdesd_yfjj_docmanage";
        }
        boolean cover =  this.getModel().getDataEntity().getBoolean("cover");
        // Without cover, detailInfos stays empty and every file becomes a new record;
        // checkFileExist has already rejected existing names in that case.
        DynamicObject[] detailInfos = new DynamicObject[0];
        if(cover){
            List<String> names = atts.stream().map(v ->String.valueOf(v.get("name"))).collect(Collectors.toList());
            detailInfos = this.selectData(names,flag);
        }
        Optional<DynamicObject> optObj;
        try (TXHandle txHandle = TX.required()) {
            try {
                for (Map<String, Object> data : atts) {
                    String filePath = AttachmentServiceHelper.saveTempToFileService(data.get("url").toString(), "rdesd", formId,this.getView().getPageId(),data.get("name").toString());
                    data.put("url",filePath);
                    if(detailInfos == null || detailInfos.length == 0){
                        saveDocManage(data,filePath);
                    }else{
                        optObj = checkRepeat(detailInfos,data,flag);
                        if(optObj.isPresent()){
                            updateDocManage(optObj.get(),filePath);
                        }else {
                            saveDocManage(data,filePath);
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("AbstractUploadDocumentPlugin.saveUploadData", e);
                txHandle.markRollback();
                throw e;
            }
        }
        AttachmentServiceHelper.upload(formId, this.getView().getPageId(), "attachmentpanel", atts);
    }

    /**
     * For flag 1, a match needs the same document name, the same organisation id as basedatafield
     * and an equal year date. For other flags, it needs the same document name and a project
     * number equal to basedatafield's number. The result is empty when nothing matches.
     */
    private Optional<DynamicObject> checkRepeat(DynamicObject[] detailInfos,Map<String, Object> data,int flag){
        if(flag == 1){
            return Arrays.asList(detailInfos).stream().filter(v->StringUtils.equals(v.getString("docname"),data.get("name").toString())
                    && StringUtils.equals(v.getString("orgfield.id"),this.getModel().getDataEntity().getString("basedatafield.id"))
                    && v.getDate("year").compareTo(this.getModel().getDataEntity().getDate("year"))==0).findFirst();
        }else{

            return Arrays.asList(detailInfos).stream().filter(v->StringUtils.equals(v.getString("docname"),data.get("name").toString())
                    && StringUtils.equals(v.getString("sbxmxx.number"),this.getModel().getDataEntity().getString("basedatafield.number"))).findFirst();
        }
    }

    /**
     * Returns true, after showing a tip, when the upload must stop. This happens when there are no
     * attachments, or when a name repeats in the batch (a.pdf, b.pdf, a.pdf gives 2 distinct names
     * out of 3). Without cover it also happens when any name already exists; with cover, when any
     * existing match is not in bill status A.
     */
    private boolean checkFileExist(List<Map<String, Object>> attachmentData,boolean isCover,int flag) {
        if (CollectionUtils.isEmpty(attachmentData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件。","AbstractUploadDocumentPlugin_5","taxc-rdesd"));
            return true;
        }

        List<String> names = attachmentData.stream().map(v ->String.valueOf(v.get("name"))).collect(Collectors.toList());
        long count = names.stream().distinct().count();
        boolean isRepeat = count < names.size();
        if(isRepeat){
            this.getView().showTipNotification(ResManager.loadKDString("上传的文件中存在重复文件，请删除重复文件再上传。","AbstractUploadDocumentPlugin_6","taxc-rdesd"));
            return true;
        }

        DynamicObject[] docnamePath = this.selectData(names,flag);
        if(!isCover){
            String nameList = Arrays.stream(docnamePath).map(v -> v.getString("docname")).distinct().collect(Collectors.joining(","));
            if(StringUtils.isNotEmpty(nameList)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件“%s”已存在。","AbstractUploadDocumentPlugin_7","taxc-rdesd"),nameList));
                return true;
            }
        }else{
            // Only records still in bill status A may be overwritten; one other status blocks the
            // whole batch.
            DynamicObjectCollection canotCover = Arrays.stream(docnamePath).filter(v -> !StringUtils.equals("A",v.getString("billstatus"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            if(CollectionUtils.isNotEmpty(canotCover)){
                String nameList = canotCover.stream().map(v -> v.getString("docname")).distinct().collect(Collectors.joining(","));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件“%s”已存在的数据不是暂存状态，不能覆盖。","AbstractUploadDocumentPlugin_8","taxc-rdesd"),nameList));
                return true;
            }
        }
        return false;
    }

    /**
     * Loads existing records with any of the given names within the current scope: flag 1 filters
     * by the basedatafield id and year, any other flag by the basedatafield number.
     */
    public DynamicObject[] selectData(List<String> names,int flag){
        if(flag ==1){
            return  GxrdDocManageBusiness.getGxrdDocMangeByFilter(names, this.getModel().getDataEntity().getLong("basedatafield.id"), this.getModel().getDataEntity().getDate("year"));
        }
        return YfjjDocManageBusiness.getYfjjDocMangeByFilter(names, this.getModel().getDataEntity().getString("basedatafield.number"));
    }

}
