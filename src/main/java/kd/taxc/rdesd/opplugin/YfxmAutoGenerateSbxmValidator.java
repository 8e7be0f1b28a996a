/*
 * Validates records before declaration projects are generated from them, adding one error per
 * failed rule, so a record can carry up to five messages. A first pass gathers the base project
 * numbers of records with no sbxmxxs rows. A single query then finds which of those numbers
 * already exist in rdesd_sbxmxx. A second pass applies the field rules and flags records whose
 * base project number is in that set.
 */
package kd.taxc.rdesd.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class YfxmAutoGenerateSbxmValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // A set is used, so records sharing a base project number put that number into the lookup
        // filter only once.
        Set<String> yfxmNumberSet = new HashSet<>(16);

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection sbxmxxs = info.getDynamicObjectCollection("sbxmxxs");
            // Records that already have sbxmxxs rows add no number here; the second pass rejects
            // them for having those rows.
            if(sbxmxxs == null || sbxmxxs.size() == 0) {
               DynamicObject baseProject = info.getDynamicObject("baseproject");
                yfxmNumberSet.add(baseProject.getString("number"));
            }
        }
        // 查询编号已被申报项目占用的研发项目编号
        QFilter numFiter = new QFilter("number", "in", yfxmNumberSet);
        DynamicObjectCollection sbxmxxNumDys = QueryServiceHelper.query("rdesd_sbxmxx", "number", new QFilter[]{numFiter});
        // Turning the query result into a set makes the per-record test in the second pass a hash
        // lookup.
        Set<String> errorSbxmNumSet = new HashSet<>(sbxmxxNumDys.size());
        for(DynamicObject sbxmxx : sbxmxxNumDys) {
            errorSbxmNumSet.add(sbxmxx.getString("number"));
        }
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            boolean sfkjjkc = info.getBoolean("sfkjjkc");
            if(!sfkjjkc) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目不为可加计扣除项目。", "YfxmAutoGenerateSbxmValidator_5", "taxc-rdesd"));
            }

            String status = info.getString("status");
            // Only status code "C" passes; any other value, null included, adds an error.
            if(!"C".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目单据状态不等于已审核。", "YfxmAutoGenerateSbxmValidator_6", "taxc-rdesd"));
            }

            String enable = info.getString("enable");
            // Only an enable value of exactly "0" is rejected; null and other codes pass this
            // rule.
            if("0".equals(enable)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目使用状态=禁用。", "YfxmAutoGenerateSbxmValidator_7", "taxc-rdesd"));
            }
            DynamicObjectCollection sbxmxx = info.getDynamicObjectCollection("sbxmxxs");
            if(sbxmxx != null && sbxmxx.size() > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目已归属申报项目。", "YfxmAutoGenerateSbxmValidator_8", "taxc-rdesd"));
            }

            DynamicObject baseProject = info.getDynamicObject("baseproject");
            String number = baseProject.getString("number");
            if(errorSbxmNumSet.contains(number)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("申报项目编号%s已存在，无法自动生成申报项目。", "YfxmAutoGenerateSbxmValidator_9", "taxc-rdesd"), number));
            }
        }
    }
}
