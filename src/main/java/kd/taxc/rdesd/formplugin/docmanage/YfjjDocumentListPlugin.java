/*
 * Drives the list of rdesd_yfjj_docmanage records, where each record references an sbxmxx record
 * that carries the org. Successful toolbar operations open the upload page, open the tag-labelling
 * page with this entity as parent, or start a zip download through inherited helpers. The
 * overridden hooks supply record loading by id, the single org of a selection, and the
 * no-permission message. Permission filtering is applied in three places, each re-querying
 * queryTaxOrgWithPerm: the org-name combo and its F7 picker, the sbxmxx name column's filter, and
 * the sbxmxx F7 picker. The last two match on the sbxmxx record's own org field.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.rdesd.business.docmanage.YfjjDocManageBusiness;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 研发加计文档管理
 */
public class YfjjDocumentListPlugin extends AbstractUploadDocListPlugin {

    @Override
    public void getTips() {
        // Only builds and shows this list's message; deciding when download is refused happens
        // outside this method.
        getView().showErrorNotification(ResManager.loadKDString("无“研发加计文档管理”的“下载”权限，请联系管理员。", "YfjjDocumentListPlugin_0", "taxc-rdesd", new Object[0]));
    }

    @Override
    public DynamicObject[] selectList(List<Object> idsList) {
        List<Long> longList=new ArrayList<>();
        idsList.forEach(object->{
            // Ids are parsed from their string form, so the String "77" and the Long 77 both
            // become 77L.
            Long value = Long.parseLong(object.toString());
            longList.add(value);
        });
        return YfjjDocManageBusiness.getYfjjDocMange(longList);
    }

    @Override
    public Long checkOrg(DynamicObject[] list) {
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        // Distinctness is judged by org name, while the value returned is an org id: orgs named A,
        // A, B give count 2 and null.
        long count = Arrays.stream(list).map(v->v.getString("sbxmxx.org.name")).collect(Collectors.toList()).stream().distinct().count();
        if (count>1) {
            return null;
        }
        // With a single distinct name, the first record's org id stands for the whole selection.
        return list[0].getLong("sbxmxx.org.id");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for(FilterColumn filterColumn:filterColumnList){
            String fieldName = filterColumn.getFieldName();
            // The org is reached through sbxmxx, so the org column's field name carries that path.
            if("sbxmxx.org.name".equals(fieldName)){
                List<Long> orgList=RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // Combo values are parsed as org ids and kept only if permitted; with no permitted
                // org the combo empties and no default is set.
                column.setComboItems(column.getComboItems().stream().filter(v->orgList.contains(Long.parseLong(v.getValue()))).collect(Collectors.toList()));
                if(CollectionUtils.isNotEmpty(orgList)){
                    if(orgList.contains(RequestContext.get().getOrgId())){
                        // The default is the current org if it is permitted, otherwise the first
                        // permitted org, written as a string to match the combo values.
                        column.setDefaultValues(new Object[]{String.valueOf(RequestContext.get().getOrgId())});
                    }else{
                        column.setDefaultValues(new Object[]{orgList.get(0).toString()});
                    }
                }
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if ("sbxmxx.name".equals(args.getFieldName())) {
            List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            // For the sbxmxx name column, the filter matches on sbxmxx's own org field, so entries
            // under orgs that are not permitted are hidden.
            args.addCustomQFilter(new QFilter("org","in",orgList));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("sbxmxx.org.name".equals(args.getFieldName())) {
            List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            // The org picker lists org records, so the permitted ids are matched against id.
            args.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }

        // The sbxmxx picker lists records that are not orgs, so the permitted ids are matched
        // against their org field instead of id.
        if ("sbxmxx.id".equals(args.getFieldName())) {
            List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            args.getCustomQFilters().add(new QFilter("org", "in", orgList));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A null or failed operation result opens nothing.
        if (args.getOperationResult() != null&&args.getOperationResult().isSuccess()){
            if ("upload".equals(args.getOperateKey())) {
                super.openPage("redesd_yfjj_upload",null);
            }
            if ("down".equals(args.getOperateKey())) {
                super.doDocDownloadZip("rdesd_yfjj_docmanage");
            }
            if ("labeldoctag".equals(args.getOperateKey())) {
                // Passes rdesd_yfjj_docmanage as the parent, one of the two values
                // LabelDocTagPlugin recognizes.
                super.openPage("redesd_label_doc_tag","rdesd_yfjj_docmanage");
            }
        }
    }

    @Override
    public DynamicObject selectUrlPath(Object primaryKeyValue){
        // The key is passed on uncast, unlike the Gxrd list, which casts it to Long first.
        return YfjjDocManageBusiness.getYfjjDocMange(primaryKeyValue);
    }
}
