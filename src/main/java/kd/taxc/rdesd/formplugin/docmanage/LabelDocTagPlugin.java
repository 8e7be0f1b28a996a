/*
 * Backs the dialog that sets one document tag on several document records at once. Record ids, the
 * parent entity name and an optional org id arrive as custom form parameters. parentId chooses
 * which business class loads the records (rdesd_yfjj_docmanage or rdesd_gxrd_docmanage) and which
 * docuse value the tag picker allows, while orgId narrows the picker to that org's tags. On btnok
 * the chosen tag and a modifier stamp are written to the loaded records and saved, the parent list
 * is refreshed, and the dialog closes.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.rdesd.business.docmanage.DocumnetTagBusiness;
import kd.taxc.rdesd.business.docmanage.GxrdDocManageBusiness;
import kd.taxc.rdesd.business.docmanage.YfjjDocManageBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class LabelDocTagPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners have to be registered here, or btnok clicks and tag F7 events never reach
        // click and beforeF7Select.
        this.addClickListeners("btnok");
        BasedataEdit org = this.getControl("documenttag");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            updateDocTag();
        }
    }

    /**
     * 更新标签
     */
    private void updateDocTag() {
        Map<String, Object> customMap=getView().getFormShowParameter().getCustomParams();
        // The unchecked cast relies on the caller having stored a List<Long> under "ids"; a
        // missing or empty list stops here with a tip.
        List<Long> idsList=(List<Long>) customMap.get("ids");
        if(CollectionUtils.isEmpty(idsList)){
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","LabelDocTagPlugin_3", "taxc-rdesd", new Object[0]));
            return;
        }
        String parentId = (String) customMap.get("parentId");
        // An unknown or missing parentId yields an empty array, so nothing is updated, yet the
        // success message is still shown.
        DynamicObject[] detailInfos=getdetailInfos(parentId,idsList);
        for(DynamicObject detailInfo:detailInfos){
            // Every loaded record receives the same tag value from this dialog, overwriting
            // whatever tag it had.
            detailInfo.set("documenttag",getModel().getDataEntity().get("documenttag"));
            detailInfo.set("modifier", RequestContext.get().getCurrUserId());
            detailInfo.set("modifytime", new Date());
        }
        SaveServiceHelper.update(detailInfos);
        // The message goes to the parent view because this dialog is closed right after.
        getView().getParentView().showSuccessNotification(ResManager.loadKDString("标签批注成功。","LabelDocTagPlugin_4", "taxc-rdesd", new Object[0]));
        getView().close();
        // The refresh is queued on the parent view, and sendFormAction passes the parent view's
        // actions on so its list reloads with the new tags.
        getView().getParentView().invokeOperation("refresh");
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 获取明细信息
     */
    private DynamicObject[] getdetailInfos(String parentId, List<Long> idsList) {
        // StringUtils.equals lets a null parentId fall through to the empty result instead of
        // throwing.
        if(StringUtils.equals(parentId,"rdesd_yfjj_docmanage")){
            return YfjjDocManageBusiness.getYfjjDocMange(idsList);
        }else if(StringUtils.equals(parentId,"rdesd_gxrd_docmanage")) {
            return GxrdDocManageBusiness.getGxrdDocMange(idsList);
        }else{
            return new DynamicObject[0];
        }
    }

    /**
     * 文档标签
     * @param evt 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Map<String, Object> customMap=getView().getFormShowParameter().getCustomParams();
        // Without orgId the tag picker is not limited by org, only by the docuse filter below.
        if (customMap.get("orgId")!=null){
            Long orgId=Long.parseLong(customMap.get("orgId").toString());
            DynamicObjectCollection obj = DocumnetTagBusiness.getDocTagDocMange(orgId);
            // Limits selectable tags to the ids returned for that org; if none are returned, the
            // in-filter gets an empty id list.
            QFilter orgfilter=new QFilter("id","in",obj.stream().map(v->v.get("id")).collect(Collectors.toList()));
            evt.addCustomQFilter(orgfilter);
        }
        String parentId = (String) customMap.get("parentId");
        // yfjj parents allow tags with docuse "jjkc", gxrd parents allow tags with "gxrd", and any
        // other parentId adds no docuse filter.
        if(StringUtils.equals(parentId,"rdesd_yfjj_docmanage")){
            QFilter filter=new QFilter("docuse", "=", "jjkc");
            evt.addCustomQFilter(filter);
        }else if(StringUtils.equals(parentId,"rdesd_gxrd_docmanage")){
            QFilter filter=new QFilter("docuse", "=", "gxrd");
            evt.addCustomQFilter(filter);
        }
    }
}
