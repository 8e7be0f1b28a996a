/*
 * Gives the filter panel's default taxpayer org and its drop-down items. Both come from a JSON
 * array of maps with "id" and "name" that must already be cached under "orgList" on the view's
 * page cache. getDefaultOrg also checks ids against the permitted taxpayer orgs, so it only
 * returns an org that is both listed and a taxpayer.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

/**
 * 辅助账列表过滤面板：有权限纳税主体的默认值与下拉项，取自页面缓存orgList
 */
public class FzzQueryUtils {
    private static final String ORG_LIST = "orgList";

    /**
     * 登录组织是有权限的纳税主体时直接使用，否则取有权限组织中第一个纳税主体，没有时返回null
     */
    public static String getDefaultOrg(IFormView view) {
        // Kept as a string so it can be compared with the cached ids, which are strings too.
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        List<Map> orgList = getOrgList(view);
        List<String> permOrgIds = new ArrayList<>(orgList.size());
        for (Map org : orgList) {
            permOrgIds.add(String.valueOf(org.get("id")));
        }
        if (allTaxOrgs != null && allTaxOrgs.contains(Long.parseLong(currOrgId)) && permOrgIds.contains(currOrgId)) {
            return currOrgId;
        }
        // The fallback is the first listed org, in cache order, that is a taxpayer; blank ids are
        // skipped before parsing.
        for (String orgId : permOrgIds) {
            if (allTaxOrgs != null && StringUtils.isNotBlank(orgId) && allTaxOrgs.contains(Long.parseLong(orgId))) {
                return orgId;
            }
        }
        return null;
    }

    /**
     * 有权限组织的下拉项：值为组织id，显示为组织名称
     */
    public static List<ComboItem> getComboItems(IFormView view) {
        List<Map> orgList = getOrgList(view);
        List<ComboItem> items = new ArrayList<>(orgList.size());
        for (Map org : orgList) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.valueOf(org.get("name"))));
            item.setValue(String.valueOf(org.get("id")));
            items.add(item);
        }
        return items;
    }

    private static List<Map> getOrgList(IFormView view) {
        String json = view.getPageCache().get(ORG_LIST);
        // With nothing cached, getDefaultOrg returns null and getComboItems returns no items.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(json, Map.class);
    }
}
