/*
 * Drives the list of rdesd_gxrd_docmanage document records. After a successful toolbar operation
 * it does one of three things through inherited helpers: it opens the upload page, opens the
 * tag-labelling page with this entity as parent, or starts a zip download. The overridden hooks
 * supply the entity-specific pieces: loading records by id, finding the single organization of a
 * selection, and the message for a missing download permission. Both the organization filter's
 * combo list and its F7 picker are narrowed to the tax organizations the current user has
 * permission on, and each call queries that list again.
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
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.rdesd.business.docmanage.GxrdDocManageBusiness;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GxrdDocumentListPlugin extends AbstractUploadDocListPlugin {

    @Override
    public void getTips() {
        // Only builds and shows the localized no-download-permission message; this method itself
        // makes no permission check.
        getView().showErrorNotification(ResManager.loadKDString("无“高薪认定文档管理”的“下载”权限，请联系管理员","GxrdDocumentListPlugin_0", "taxc-rdesd", new Object[0]));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A null or unsuccessful result opens nothing. The three keys are tested in separate ifs,
        // but one event carries one key, so at most one branch runs.
        if (args.getOperationResult() != null&&args.getOperationResult().isSuccess()){
            if ("upload".equals(args.getOperateKey())) {
                super.openPage("redesd_gxrd_upoad",null);
            }
            if ("down".equals(args.getOperateKey())) {
                // Passes this list's entity name so the inherited zip download works on
                // rdesd_gxrd_docmanage records.
                super.doDocDownloadZip("rdesd_gxrd_docmanage");
            }
            if ("labeldoctag".equals(args.getOperateKey())) {
                // The second argument names the parent entity, matching one of the values
                // LabelDocTagPlugin compares its parentId against.
                super.openPage("redesd_label_doc_tag","rdesd_gxrd_docmanage");
            }
        }
    }

    @Override
    public DynamicObject[] selectList(List<Object> idsList) {
        // Ids arrive as Objects and are converted through their string form, so a Long 1024 and a
        // String "1024" both become 1024L; a non-numeric id throws NumberFormatException.
        List<Long> longList=new ArrayList<>();
        idsList.forEach(object->{
            Long value = Long.parseLong(object.toString());
            longList.add(value);
        });
        return GxrdDocManageBusiness.getGxrdDocMange(longList);
    }

    @Override
    public Long checkOrg(DynamicObject[] list) {
        // An empty or null selection gives null, the same result as a mixed-organization
        // selection.
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        // Counts distinct org ids across the selection: orgs 10, 10, 12 give count 2 and thus
        // null, while 10, 10 give count 1 and org 10 is returned from the first record.
        Long count = Arrays.stream(list).map(v -> v.getLong("orgfield.id")).collect(Collectors.toList()).stream().distinct().count();
        if (count > 1) {
            return null;
        }
        return list[0].getLong("orgfield.id");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for(FilterColumn filterColumn:filterColumnList){
            String fieldName = filterColumn.getFieldName();
            // Only the org-name column is changed; other common filter columns keep their
            // settings.
            if("orgfield.name".equals(fieldName)){
                List<Long> orgList=RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // Keeps only combo items whose value parses to a permitted org id; with no
                // permitted org the combo ends up empty and no default is set below.
                column.setComboItems(column.getComboItems().stream().filter(v->orgList.contains(Long.parseLong(v.getValue()))).collect(Collectors.toList()));
                if(CollectionUtils.isNotEmpty(orgList)){
                    // Prefers the current org as default when it is permitted, otherwise the first
                    // permitted org; defaults are strings to match the combo item values.
                    if(orgList.contains(RequestContext.get().getOrgId())){
                        column.setDefaultValues(new Object[]{String.valueOf(RequestContext.get().getOrgId())});
                    }else{
                        column.setDefaultValues(new Object[]{orgList.get(0).toString()});
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("orgfield.name".equals(args.getFieldName())) {
            List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            // The F7 picker lists only permitted org ids; the list is fetched again here rather
            // than reused from filterContainerInit.
            args.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    @Override
    public DynamicObject selectUrlPath(Object primaryKeyValue){
        // The cast assumes the primary key is a Long, and any other type throws
        // ClassCastException. This calls the single-key form of getGxrdDocMange, not the list form
        // used by selectList.
        return GxrdDocManageBusiness.getGxrdDocMange((Long) primaryKeyValue);
    }
}
