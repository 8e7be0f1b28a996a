/*
 * Batch import for R&D project fee registrations. Before the batch is saved, each imported bill is
 * checked, and a bill that fails is logged against its start row and dropped from the list. A bill
 * fails when its tax org number resolves to no tax org, when no bd_project visible to that org has
 * the given project number, or when an entry references an intellectual-property record marked
 * invalid. The IPR records for the whole batch are loaded once and shared by every bill's check.
 * The override-field choices are narrowed to org and baseproject.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class YfxmxxImportPlugin extends BatchImportPlugin {

    /**
     * 仅保留组织和项目的覆盖字段配置
     *
     * @see BatchImportPlugin#getOverrideFieldsConfig
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<String> fields = Stream.of("org", "baseproject").collect(Collectors.toList());
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();

        // Keeps the parent's items in their original order, dropping any whose value is not org or
        // baseproject (case ignored).
        return comboItems.stream().filter(item -> fields.stream().anyMatch(field -> field.equalsIgnoreCase(item.getValue())))
                .collect(Collectors.toList());
    }

    /**
     * 保存前校验
     * @param datas
     * @param logger
     */
    @Override
    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
        super.beforeSave(datas, logger);
        Iterator<ImportBillData> partList = datas.iterator();
        // Gathers the gxzscq numbers from every bill's entries, duplicates included, so that one
        // query serves the whole batch instead of one query per bill.
        List<String> highTechNumbers = datas.stream()
                .flatMap(
                        p -> p.getData().getJSONArray("entryentity").stream().map(t -> ((JSONObject)t).getJSONObject("gxzscq").getString("number"))
                ).collect(Collectors.toList());

        DynamicObject[] highTechIprs = BusinessDataServiceHelper.load("tdm_high_tech_ipr", "id,number,isvalidipr"
                , new QFilter[]{new QFilter("number", "in", highTechNumbers)});
        while (partList.hasNext()) {
            ImportBillData data = partList.next();
            Integer row = data.getStartIndex();
            // 税务组织
            String orgNumber = data.getData().getJSONObject("org").getString("number");
            // 税务项目
            String baseProjectNumber = data.getData().getJSONObject("baseproject").getString("number");
            // 根据组织编码获取税务组织
            List<Long> ids = RdesdTaxOrgCommonBusiness.queryTaxcOrgByOrgNum(Collections.singletonList(orgNumber));
            //组织不存在
            if (CollectionUtils.isEmpty(ids)) {
                logger.log(row,
                        String.format(ResManager.loadKDString("税务组织%1$s不存在。", "YfxmxxImportPlugin_3", "taxc-rdesd"), orgNumber))
                        .fail();
                // Removal goes through the loop's iterator, so the list can shrink while it is
                // being walked without a ConcurrentModificationException.
                remove(datas, partList);
                continue;
            }
            // 组织
            Long orgId = ids.get(0);
            // Only the first tax org id is used. The filter limits bd_project to records that org
            // may use under base-data control, then matches the project number exactly.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId)
                    .and(new QFilter("number", "=", baseProjectNumber));
            DynamicObject bdProject = BusinessDataServiceHelper.loadSingle("bd_project","id,number",new QFilter[] {baseDataFilter});
            if (bdProject == null) {
                    logger.log(row,
                            String.format(ResManager.loadKDString("税务组织%1$s不存在税务项目编号%2$s。", "YfxmxxImportPlugin_4", "taxc-rdesd"), orgNumber, baseProjectNumber))
                            .fail();
                remove(datas, partList);
                continue;
            }

            // 验证研发费用登记明细的知识产权编号合法性
            if (!verifyHighTechIprLegality(highTechIprs, data, row, logger)) {
                remove(datas, partList);
            }
        }

    }

    /**
     * 验证研发费用登记明细的知识产权编号合法性
     */
    private boolean verifyHighTechIprLegality(DynamicObject[] highTechIprCollection, ImportBillData importData, Integer curRowIndex,
                                              ImportLogger logger) {
        JSONArray highTechIprArray = importData.getData().getJSONArray("entryentity");
        List<String> invalidNumber = new ArrayList<>();

        for (Object highTechIpr : highTechIprArray) {
            String highTechIprNumber = ((JSONObject)highTechIpr).getJSONObject("gxzscq").getString("number");
            // Does a linear search of the batch's loaded records and takes the first one whose
            // number matches.
            DynamicObject highTechIpObject = Arrays.stream(highTechIprCollection).filter(p -> p.getString("number").equals(highTechIprNumber)).findFirst().orElse(null);

            // Only records found with isvalidipr equal to "0" are flagged; a number with no loaded
            // record is not reported here. All flagged numbers of one bill are joined into a
            // single log message.
            if (highTechIpObject != null && "0".equals(highTechIpObject.getString("isvalidipr"))) {
                invalidNumber.add(highTechIprNumber);
            }
        }

        if (!invalidNumber.isEmpty()) {
            logger.log(curRowIndex, String.format(ResManager.loadKDString("知识产权编号：【%1$s】已失效，请修改。", "YfxmxxImportPlugin_6", "taxc-rdesd"), String.join(",", invalidNumber))).fail();
            return false;
        }
        return true;
    }

    @Override
    protected boolean isForceBatch() {
        // Returning true always makes the import run in batch mode.
        return true;
    }

    /**
     * 校验未通过的数据移除
     *
     * @param data
     */
    private void remove(List<ImportBillData> data, Iterator<ImportBillData> partList) {
        // partList.remove() deletes the element it last returned from the list being imported, and
        // is skipped when that list is empty.
        if (ObjectUtils.isNotEmpty(data)) {
            partList.remove();
        }
    }
}
