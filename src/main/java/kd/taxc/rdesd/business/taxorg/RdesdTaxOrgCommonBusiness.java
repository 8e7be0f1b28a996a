/*
 * Wraps the tax-organization and combined-data service helpers as static lookups that unwrap a
 * TaxResult for the caller. Each method calls one helper and uses the payload only when the
 * result's code equals the success code. Otherwise it returns false or an empty list, so callers
 * never handle error codes themselves. Some methods reduce the returned DynamicObjects to their
 * "id" values or build slimmer copies. The permission-scoped queries take the user from the
 * current request or from a parameter, and no state is kept between calls.
 */
package kd.taxc.rdesd.business.taxorg;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.constant.bastax.TaxcOrgConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;

public class RdesdTaxOrgCommonBusiness {
    /**
     * 依据组织查询是否已启用[所得税组织]
     *
     * @param orgid 组织ID
     * @return boolean true 代表存在已启用企业纳税人 false 代表 不存在已启用企业纳税人
     */
    public static boolean isTaxcOrgExistByOrgId(Long orgid) {
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(orgid);
        // Starts as false, so a missing result or a non-success code reads as "no enabled tax
        // organization".
        boolean isExist = false;
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            isExist = taxResult.getData();
        }
        return isExist;
    }

    /**
     * 依据组织查询是否已启用[所得税组织（已启用为纳税人）]
     *
     * @param orgid 组织ID
     * @return boolean true 代表存在已启用企业纳税人 false 代表 不存在已启用企业纳税人
     */
    public static boolean isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgid) {
        // Uses the same unwrapping as isTaxcOrgExistByOrgId, but the helper also requires the
        // organization to be enabled as a taxpayer.
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgIdAndIsTaxpayer(orgid);
        boolean isExist = false;
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            isExist = taxResult.getData();
        }
        return isExist;
    }

    /**
     * 依据组织查询当前已启用(已启用为纳税人)的所得税组织
     *
     * @param orgIds 组织ID集合
     * @return List 所得税组织Ids 集合
     */
    public static List<Long> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // orgIds must not be null because size() is called before the service. This pre-sized list
        // is returned only when the call fails and is replaced entirely on success.
        List<Long> list = new ArrayList<>(orgIds.size());
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            // Reduces each returned record to its "id" value, in the order the helper returned
            // them. For example, three records give a list of three IDs.
            list = taxResult.getData().stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * On success the helper's ID list is returned as it is, without copying. Otherwise a new empty
     * list is returned.
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayer() {
        List<Long> list = new ArrayList<>();
        TaxResult<List<Long>> taxResult =TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer();
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            list = taxResult.getData();
        }
        return list;
    }

    /**
     * 查询所得税组织
     *
     * @param orgNumberList 组织编码集合
     * @return 所得税组织Ids 集合
     */
    public static List<Long> queryTaxcOrgByOrgNum(List<String> orgNumberList) {
        List<Long> list = new ArrayList<>();
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(orgNumberList);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            // Uses the same ID extraction as queryTaxcOrgByOrgIdAndIsTaxpayer, but the records are
            // looked up by organization number instead of ID.
            list = taxResult.getData().stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 查询所得税组织(新方法)
     *
     * @param orgIds 组织ID集合
     * @return 仅含统一社会信用代码和纳税人信息的所得税组织集合
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {

        List<DynamicObject> list = new ArrayList<>();

        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {

            taxResult.getData().forEach(v -> {

                // Builds a new object of the tax-organization entity type for each returned record
                // and copies only the two "entryentity" entry values into it. Every other field
                // stays unset. For example, two records in give two objects out, each holding only
                // unifiedsocialcode and taxpayer.
                DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType(TaxcOrgConstant.ENTITYNAME));
                org.set("unifiedsocialcode", v.getString("entryentity.entry_unifiedsocialcode"));
                org.set("taxpayer", v.getString("entryentity.entry_taxpayer"));
                list.add(org);
            });
        }
        return list;
    }

    /**
     * 依照组织编码查询
     *
     * @param orgNumberList 组织编码集合
     * @return 所得税组织集合
     */
    public static List<DynamicObject> queryTaxcOrgDataByOrgNum(List<String> orgNumberList) {
        // Same helper call as queryTaxcOrgByOrgNum, but this returns the full records instead of
        // their IDs.
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(orgNumberList);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 查询所得税组织主组织是权限内已启用为纳税人的
     *
     * @return 主组织ID集合
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        // The user ID comes from RequestContext.get(), so this only works where a request context
        // with a current user exists.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 查询权限内的税务组织
     *
     * @param userId 用户ID
     * @return 组织Ids 集合
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        // Passes "40" and true to the view query as given. Here the success code is compared
        // ignoring case, and any other code gives an empty list.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }



}
