/*
 * Registers a save-time validator for sharing schemes. The validator loads existing schemes,
 * sharing rules and organisations once for the whole batch. It then checks each submitted scheme
 * in order: the number and name must be unique, the rules must be non-private and non-overlapping,
 * and the organisations must exist, be permitted taxpayers and not already belong to another
 * scheme. The loaded data, the entity under check and the list of accepted schemes are kept in
 * validator fields, so validate must fill them before the per-entity checks run. Each scheme that
 * passes every check is added to the accepted list, and later schemes in the same batch are
 * compared against that list for duplicates.
 */
package kd.taxc.rdesd.opplugin.sharingscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

/**
 * @description 共享方案保存op
 */
public class SharingSchemeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project key passed with every localized message lookup below.
     */
    private static final String SYSTEM_TYPE = "taxc-rdesd";


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only validator added for this operation; every check lives in the nested class.
        e.getValidators().add(new ImportSharingSchemeValidator());
    }

    /**
     * Stateful validator: the fields below describe one validate call and are reassigned on the
     * next call.
     */
    public static class ImportSharingSchemeValidator extends AbstractValidator {

        /**
         * Existing schemes whose number, name or any organisation number matches something in the
         * batch; this can include the scheme being edited, which the checks exclude by id.
         */
        private DynamicObject[] sharingSchemes;
        /**
         * Access configuration rows for every rule number in the batch, with the rule type and
         * data-access project id the rule checks read.
         */
        private DynamicObject[] sharingRules;
        /**
         * Ids of taxpayer main organisations the current user has permission on; an organisation
         * passes only if its loaded row's id is in this list.
         */
        private List<Long> orgIdList;
        private List<DynamicObject> orgList;
        /**
         * Schemes from this batch that already passed all four checks, in submission order.
         */
        private List<DynamicObject> validSchemes;
        /**
         * Entity under check and its id, set in validate before each check call; the checks read
         * these fields rather than their argument, and an id of 0 is treated as a new, unsaved
         * scheme.
         */
        private DynamicObject curData;
        private long curDataId;

        @Override
        public void validate() {
            // Only the first entity decides the skip: if its first rule row does not hold a
            // DynamicObject, the whole batch returns unchecked. An empty rule list does not skip
            // and is reported later as an empty range.
            DynamicObjectCollection ruleentity = this.dataEntities[0].getDataEntity()
                    .getDynamicObjectCollection("ruleentity");
            if (!ruleentity.isEmpty()) {
                // 共享规则不是 DynamicObject 时不做校验
                if (!(ruleentity.get(0).get("rule") instanceof DynamicObject)) {
                    return;
                }
            }

            // 共享方案编号、名称
            List<String> sharingSchemeNumbers = new ArrayList<>(this.dataEntities.length);
            List<String> sharingSchemeNames = new ArrayList<>(this.dataEntities.length);
            // 共享规则编号 单据中所有可能共享规则
            List<String> sharingRuleNumbers = new ArrayList<>();

            List<String> sharingOrgNumbers = new ArrayList<>();

            // First pass only gathers keys, so each table is queried once for the batch rather
            // than once per entity; rows with no rule or organisation are left out of the queries.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.curData = dataEntity.getDataEntity();
                sharingSchemeNumbers.add(this.curData.getString("number"));
                sharingSchemeNames.add(this.curData.getString("name"));
                sharingRuleNumbers.addAll(this.curData
                        .getDynamicObjectCollection("ruleentity").stream()
                        .filter(rule -> rule.getDynamicObject("rule") != null)
                        .map(rule -> rule.getDynamicObject("rule").getString("number"))
                        .collect(Collectors.toList()));
                sharingOrgNumbers.addAll(this.curData
                        .getDynamicObjectCollection("orgentity").stream()
                        .filter(org -> org.getDynamicObject("org") != null)
                        .map(org -> org.getDynamicObject("org").getString("number"))
                        .collect(Collectors.toList()));
            }
            // 通过共享方案编号、共享方案名称或组织编号查询数据库中存在的数据
            QFilter sharingSchemeFilter = new QFilter("number", "in", sharingSchemeNumbers)
                    .or(new QFilter("name", "in", sharingSchemeNames))
                    .or(new QFilter("orgentity.org.number", "in", sharingOrgNumbers));
            // Because the filters are OR-combined, one load returns the candidates for the number,
            // name and organisation conflict checks alike.
            this.sharingSchemes = BusinessDataServiceHelper.load("rdesd_gq_sharing_scheme",
                    "id,name,number,orgentity",
                    new QFilter[] {sharingSchemeFilter});
            // 通过规则编号查找共享规则
            QFilter sharingRuleFilter = new QFilter("number", "in", sharingRuleNumbers);
            this.sharingRules = BusinessDataServiceHelper.load("rdesd_accessconfig",
                    "number,ruletype,accessproject.id", new QFilter[] {sharingRuleFilter});
            // 查询有权限的纳税主体组织id
            this.orgIdList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();

            // 按组织编号查询组织数据
            this.orgList = RdesdTaxOrgCommonBusiness.queryTaxcOrgDataByOrgNum(
                    sharingOrgNumbers);
            // Reset before the second pass so accepted schemes from an earlier call never count
            // against this batch.
            this.validSchemes = new ArrayList<>();

            // Entities are checked in order, and && stops at the first failing check, so a scheme
            // gets errors from one category only. Failed schemes are not added, so a later scheme
            // that duplicates a failed one raises no in-batch error.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.curData = dataEntity.getDataEntity();
                this.curDataId = this.curData.getLong("id");
                if (validateNumber(dataEntity) &&
                        validateName(dataEntity) &&
                        validateSharingRule(dataEntity) &&
                        validateSharingOrg(dataEntity)
                ) {
                    this.validSchemes.add(this.curData);
                }
            }
        }

        //共享方案编号不可与数据库及已校验通过的导入数据重复
        private boolean validateNumber(ExtendedDataEntity dataEntity) {
            // A stored row conflicts when the current scheme is new (id 0) or the row is a
            // different scheme; e.g. editing scheme 5 with number A does not clash with row 5 but
            // does clash with row 7 numbered A.
            if (Arrays.stream(this.sharingSchemes).anyMatch(
                    scheme -> (this.curDataId == 0 || scheme.getLong("id") != this.curDataId) &&
                            scheme.getString("number").equals(this.curData.getString("number"))
            )) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已存在编号相同的数据。",
                                "SharingSchemeSaveOp_16", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            // Compared only against schemes accepted earlier, so the first of two equal numbers
            // passes and the second is rejected.
            if (this.validSchemes.stream().anyMatch(
                    p -> p.getString("number").equals(this.curData.getString("number")))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("导入数据中存在编号相同的数据。",
                                "SharingSchemeSaveOp_17", SYSTEM_TYPE, new Object[0]));
                return false;

            }
            return true;
        }

        //共享方案名称不可与数据库及已校验通过的导入数据重复
        private boolean validateName(ExtendedDataEntity dataEntity) {
            // Same rule as the number check, applied to names; the id is re-read from curData,
            // which holds the same value as curDataId.
            if (Arrays.stream(this.sharingSchemes).anyMatch(
                    scheme -> (this.curDataId == 0 || scheme.getLong("id") != this.curData.getLong(
                            "id")) &&
                            scheme.getString("name").equals(this.curData.getString("name"))
            )) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("存在名称相同的数据。",
                                "SharingSchemeSaveOp_18", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            if (this.validSchemes.stream().anyMatch(
                    p -> p.getString("name").equals(this.curData.getString("name")))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("导入数据中存在名称相同的数据。",
                                "SharingSchemeSaveOp_19", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            return true;
        }

        // 共享规则非空校验
        // 1.共享规则需为非空，只有分配规则可以共享
        // 2.共享规则不可重复
        // 3.不可以为同一个取数项目的共享规则
        private boolean validateSharingRule(ExtendedDataEntity dataEntity) {
            DynamicObjectCollection ruleCollection = this.curData.getDynamicObjectCollection("ruleentity");
            if (ruleCollection.isEmpty()) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("共享规则范围不能为空。",
                                "SharingSchemeSaveOp_20", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            // The loop reports every bad row before failing, instead of stopping at the first one.
            boolean verifyRuleFlag = false;
            List<String> ruleNumbers = new ArrayList<>();
            for (DynamicObject ruleObject : ruleCollection) {
                // A missing rule reference counts as an empty number and is reported as such.
                String ruleNumber = ruleObject.getDynamicObject("rule") == null ? null
                        : ruleObject.getDynamicObject("rule").getString("number");
                ruleNumbers.add(ruleNumber);
                if (StringUtil.isEmpty(ruleNumber)) {
                    verifyRuleFlag = true;
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("共享规则编号不能为空。",
                                    "SharingSchemeSaveOp_21", SYSTEM_TYPE, new Object[0]));
                }
                else {
                    // 只有分配规则可以共享
                    if (Arrays.stream(sharingRules).anyMatch(
                            rule -> "private".equals(rule.getString("ruletype"))
                                    &&
                                    ruleNumber.equals(rule.getString("number")))) {
                        // A rule whose loaded type is private cannot be shared; rule numbers
                        // absent from sharingRules pass this check.
                        verifyRuleFlag = true;
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("只有可分配规则可以共享。",
                                        "SharingSchemeSaveOp_22", SYSTEM_TYPE, new Object[0]));
                        continue;
                    }
                }
            }
            // Returning here also keeps null numbers out of groupingBy below, which rejects null
            // keys.
            if (verifyRuleFlag) {
                return false;
            }

            // 判断共享规则是否重复
            Map<String, List<String>> ruleNumberMap = ruleNumbers.stream().collect(Collectors.groupingBy(k -> k));
            // Only one duplicated number is reported, because the method returns inside the loop;
            // e.g. rows R1, R2, R1 give one message naming R1.
            for (Map.Entry<String, List<String>> ruleNumberEntry : ruleNumberMap.entrySet()) {
                if (ruleNumberEntry.getValue().size() > 1) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("存在相同的取数规则编号：%1$s。",
                                    "SharingSchemeSaveOp_23", SYSTEM_TYPE, new Object[0]), ruleNumberEntry.getKey()));
                    return false;
                }
            }
            // 判断共享规则是否相同取数项目
            Map<String, List<DynamicObject>> accessProjectIdRuleMap = Arrays.stream(sharingRules)
                    .filter(rule -> ruleNumbers.contains(rule.getString("number")))
                    .collect(Collectors.groupingBy(k -> k.getString("accessproject.id")));
            // Loaded rules of this scheme are grouped by data-access project id, and every group
            // with more than one rule is reported; e.g. R1 and R2 both on project 100 give one
            // message listing R1,R2. A flag holder is used because the lambda cannot assign a
            // local.
            AtomicBoolean verifyRuleFlag1 = new AtomicBoolean(false);
            accessProjectIdRuleMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    verifyRuleFlag1.set(true);
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("存在取数项目相同的共享规则：【%1$s】",
                                    "SharingSchemeSaveOp_24", SYSTEM_TYPE, new Object[0])
                            , String.join(",", v.stream().map(p -> p.getString("number")).collect(Collectors.toList()))));
                }
            });
            if (verifyRuleFlag1.get()) {
                return false;
            }
            return true;
        }

        //共享组织校验
        private boolean validateSharingOrg(ExtendedDataEntity dataEntity) {
            DynamicObjectCollection orgCollection = this.curData.getDynamicObjectCollection("orgentity");
            if (orgCollection.isEmpty()) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("共享组织范围不能为空。",
                                "SharingSchemeSaveOp_25", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            // As with rules, every row's errors are collected before the method fails.
            boolean verifyOrgFlag = false;
            List<String> orgNumbers = new ArrayList<>();
            for (DynamicObject orgObject : orgCollection) {
                String orgNumber = orgObject.getDynamicObject("org") == null ? null
                        : orgObject.getDynamicObject("org").getString("number");
                orgNumbers.add(orgNumber);
                if (StringUtil.isEmpty(orgNumber)) {
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("共享组织编号不能为空。",
                                    "SharingSchemeSaveOp_26", SYSTEM_TYPE, new Object[0]));
                    continue;
                }
                // Finds the organisation among the rows loaded by number; if none matches, the
                // else branch reports it as non-existent.
                Optional<DynamicObject> orgOptional = this.orgList.stream()
                        .filter(org -> org.getDynamicObject("org").getString("number").equals(orgNumber)).findFirst();
                if (orgOptional.isPresent()) {
                    // Permission is checked against the id of the loaded row, so an organisation
                    // that exists but is not in the permitted taxpayer list is rejected here.
                    if (this.orgIdList.stream().noneMatch(orgId -> orgId.equals(orgOptional.get().getLong("id")))) {
                        verifyOrgFlag = true;
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("“%1$s组织”已禁用或者不是纳税主体。",
                                        "SharingSchemeSaveOp_27", SYSTEM_TYPE, new Object[]{orgNumber}));
                        continue;
                    }
                    // 组织存在，判断是否有对应的共享方案,并且共享方案不是当前修改的共享方案
                    Optional<DynamicObject> schemeObjectOptional = Arrays.stream(this.sharingSchemes)
                            .filter(scheme ->
                                    (this.curDataId == 0 || scheme.getLong("id") != this.curDataId) &&
                                            scheme.getDynamicObjectCollection("orgentity")
                                                    .stream()
                                                    .anyMatch(org -> org.getDynamicObject("org")
                                                            .getString("number").equals(orgNumber))
                            )
                            .findFirst();
                    // Any stored scheme other than the current one that already lists this
                    // organisation blocks it, and the message names that scheme's number.
                    if (schemeObjectOptional.isPresent()) {
                        verifyOrgFlag = true;
                        this.addErrorMessage(dataEntity
                                ,
                                String.format(
                                        ResManager.loadKDString("数据库中已存在组织【%1$s】已关联共享方案【%2$s】",
                                                "SharingSchemeSaveOp_29", SYSTEM_TYPE, new Object[0])
                                        , orgNumber, schemeObjectOptional.get().getString("number"))
                        );
                        continue;
                    }
                    // 判断已校验通过的导入数据中是否已关联该组织
                    Optional<DynamicObject> importSchemeOptional = this.validSchemes.stream()
                            .filter(scheme -> scheme.getDynamicObjectCollection("orgentity")
                                    .stream()
                                    .anyMatch(org -> org.getDynamicObject("org")
                                            .getString("number").equals(orgNumber))
                            )
                            .findFirst();
                    // The same organisation claimed by a scheme accepted earlier in this batch
                    // also blocks it; this is the last check for the row.
                    if (importSchemeOptional.isPresent()) {
                        verifyOrgFlag = true;
                        this.addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("导入数据中已存在组织“%1$s”已关联共享方案“%2$s”。",
                                                "SharingSchemeSaveOp_30", SYSTEM_TYPE, new Object[0])
                                        , orgNumber, importSchemeOptional.get().getString("number"))
                        );
                    }

                } else {
                    // A number was given but no organisation row was loaded for it.
                    verifyOrgFlag = true;
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager
                                            .loadKDString("%1$s：组织不存在。",
                                                    "SharingSchemeSaveOp_28",
                                                    SYSTEM_TYPE, new Object[0]),
                                    orgNumber));
                }
            }
            // Returning here also keeps null organisation numbers out of the groupingBy below.
            if (verifyOrgFlag) {
                return false;
            }
            // 判断导入的组织是否存在重复
            AtomicBoolean verifyOrgFlag1 = new AtomicBoolean(false);
            // Every duplicated organisation is reported, and the joined list repeats the same
            // number; e.g. O1 entered twice shows O1,O1.
            Map<String, List<String>> orgNumberMap = orgNumbers.stream().collect(Collectors.groupingBy(k -> k));
            orgNumberMap.forEach((k, v) -> {
                if (v.size() > 1) {
                    verifyOrgFlag1.set(true);
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("存在相同的共享组织编号：【%1$s】", "SharingSchemeSaveOp_32", SYSTEM_TYPE, new Object[0])
                                    , String.join(",", v)));
                }
            });
            if (verifyOrgFlag1.get()) {
                return false;
            }
            return true;
        }

    }
}
