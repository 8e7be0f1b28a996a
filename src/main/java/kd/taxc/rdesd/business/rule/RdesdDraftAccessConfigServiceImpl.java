/*
 * Finds the access configs that apply to an organisation. It takes the organisation's private
 * configs first and fills the remaining projects with the public configs named by its sharing
 * plans. The constructor sets the entity names and select field lists, and the public config load
 * below uses them.
 */
package kd.taxc.rdesd.business.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.lang3.ObjectUtils;

public class RdesdDraftAccessConfigServiceImpl extends AbstractRuleAccessConfigService {

    /**
     * The sharing plan field list gets sharingPlan_Rule_AccessProject appended after a comma,
     * because the matching below reads that field from each plan row.
     */
    public RdesdDraftAccessConfigServiceImpl() {
        accessConfigEntityName = "rdesd_accessconfig";
        accessConfigSelectFields = MetadataUtil.getAllSubFieldString(accessConfigEntityName);
        sharingplanEntityName = "rdesd_gq_sharing_scheme";
        sharingplanSelectFields = MetadataUtil.getAllSubFieldString(sharingplanEntityName)
                + "," + sharingPlan_Rule_AccessProject;
    }

    /**
     * 匹配数据取数配置
     *
     * @param orgId
     * @param accessWhereFilter      取数条件
     * @param sharingPlanWhereFilter 共享方案条件
     * @return
     */
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        //先查询私有取数配置方案
        List<DynamicObject> privateAccessConfigList = queryPrivateAccessConfig(orgId, accessWhereFilter);
        // Private configs pass through distinctByKey keyed on the project id, and the project ids
        // of the rows kept are what the sharing plan rows are screened against.
        List<DynamicObject> noRepeatPrivateAccessConfigList = privateAccessConfigList.stream().filter(distinctByKey(row -> row.getLong(accessConfig_ProjectId))).collect(Collectors.toList());
        //私有取数配置方案关联的项目id
        List<Long> privateAccessProjectIds = noRepeatPrivateAccessConfigList.stream().map(row -> row.getLong(accessConfig_ProjectId)).collect(Collectors.toList());

        //查询当前企业关联的共享方案
        List<DynamicObject> sharingPlanList = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);

        //剔除已经有私有取数方案匹配到的项目
        List<Long> publicAccessProjectIds = sharingPlanList.stream()
                .filter(row -> !privateAccessProjectIds.contains(row.getLong(sharingPlan_Rule_AccessProject)))
                //按项目去重
                .filter(distinctByKey(row -> row.getLong(sharingPlan_Rule_AccessProject)))
                .map(o -> o.getLong(sharingPlan_Rule))
                .collect(Collectors.toList());

        // Plan rows whose project already has a private config are dropped, and the rest are
        // filtered by project through distinctByKey. The list kept holds each row's
        // sharingPlan_Rule value, which is then matched against the access config id. For example,
        // private projects A and B with plan rows for A and C leave only C's rule value.
        List<DynamicObject> publicAccessConfigList = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(publicAccessProjectIds)) {
            QFilter accessIdQ = new QFilter("id", "in", publicAccessProjectIds);
            QFilter publicFilter = new QFilter(accessConfig_RuleType, "=", "public");
            // The enable filters from buildEnableQfilter are joined onto the id filter, and the
            // load also requires the rule type "public".
            List<QFilter> list = buildEnableQfilter(accessConfigEntityName);
            list.stream().forEach(o -> accessIdQ.and(o));
            DynamicObject[] collection = BusinessDataServiceHelper.load(accessConfigEntityName,
                    accessConfigSelectFields, new QFilter[]{accessIdQ, publicFilter});
            if (ObjectUtils.isNotEmpty(collection)) {
                Collections.addAll(publicAccessConfigList, collection);
            }
        }

        // Private configs come first in the returned list, followed by the public ones; when both
        // are empty the result is an empty list, not null.
        List<DynamicObject> allAccessConfigList = new ArrayList<>();
        allAccessConfigList.addAll(noRepeatPrivateAccessConfigList);
        allAccessConfigList.addAll(publicAccessConfigList);

        return allAccessConfigList;
    }
}
