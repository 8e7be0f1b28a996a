/*
 * Checks rows of a batch import before they are saved and drops every row that fails. beforeSave
 * first collects organization numbers and asset codes from all rows. It then runs one bulk query
 * against bos_org and one against tdm_asset_data, and checks each row in memory against those
 * results. A row is removed through the iterator when any of these is true: its accounting
 * organization is not an accounting organization; its tax organization is not linked to that
 * accounting organization; its tax organization is outside the permitted taxpayer organizations;
 * or no matching asset is found. Rows that pass get their asset name filled in and their ratio
 * worked out.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 导入插件,校验导入的 1.核算组织在核算基础信息中存在 2.核算组织下面包含对应的纳税组织 3.资产编码在可加计扣除资产维护中维护
 *              4.不在税务组织权限里面不允许导入
 */
public class KjjkcTxImportPlugin extends BatchImportPlugin {

	/**
	 * The combination of organization, tax organization, asset code and accounting period is what
	 * the importer uses to identify a record.
	 */
	public String getDefaultKeyFields() {
		return "org,taxcorg,assetcode,accountingperiod";

	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);

		// These are the permitted taxpayer organization ids. They are used by the permission check
		// further down for each row.
		List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
		// Tax organization and accounting organization numbers share one set, so a single bos_org
		// query resolves both.
		Set<String> numnberSet = new HashSet<>(billdatas.size());
		Set<String> assetcodeSet = new HashSet<>(billdatas.size());

		for (ImportBillData billdata : billdatas) {
			// Each row must carry "taxcorg" and "org" as maps with a "number" entry; otherwise the
			// cast or the lookup fails.
			String taxcorgNumber = (String) ((Map) billdata.getData().get("taxcorg")).get("number");
			String orgNumber = (String) ((Map) billdata.getData().get("org")).get("number");
			String assetcode = billdata.getData().getString("assetcode");
			assetcodeSet.add(assetcode);
			numnberSet.add(taxcorgNumber);
			numnberSet.add(orgNumber);

		}

		// 根据导入的核算组织和纳税组织编码查询对应的id
		QFilter orgFilter = new QFilter("number", "in", numnberSet);
		DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,number,fisaccounting",
				new QFilter[] { orgFilter });

		// key,组织编码 value组织id
		// 判断纳税组织在不在权限里面,通过纳税组织的id
		Map<String, Long> taxcmap = new HashMap<>();
		// key 核算组织 value 核算组织id
		Map<String, Long> accountingmap = new HashMap<>();

		for (DynamicObject dynamicObject : org) {
			// Only organizations whose fisaccounting value is the string "true" go into
			// accountingmap. Every organization, including those, also goes into taxcmap.
			if (dynamicObject.getString("fisaccounting").equals("true")) {
				accountingmap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
			}
			taxcmap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
		}

		// 判断是否在可加计扣除资产范围里面
		QFilter pFilter = new QFilter("enable", "=", "1");
		// Asset rows must be both enabled and flagged rdaddition, and their code must appear in
		// the imported set.
		pFilter.and(new QFilter("rdaddition", "=", "1"));
		pFilter.and(new QFilter("assetcode", "in", assetcodeSet));

		DynamicObjectCollection assetobj = QueryServiceHelper.query("tdm_asset_data",
				"id, taxorg,assetcode,assetname", new QFilter[] { pFilter });

		// An explicit iterator is used so that it.remove() can take failed rows out of billdatas.
		// Removed rows are not saved.
		for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext();) {
			ImportBillData data = it.next();
			String taxcorgNumber = (String) ((Map) data.getData().get("taxcorg")).get("number");
			String orgNumber = (String) ((Map) data.getData().get("org")).get("number");
			String assetcode = data.getData().getString("assetcode");

			// 校验核算组织是否在核算基础信息中
			if (!accountingmap.containsKey(orgNumber)) {

				// The failure is logged against the row's start index so the import log points at
				// the source row.
				logger.log(data.getStartIndex(), ResManager.loadKDString("核算组织不存在，请修改。",
						"KjjkcTxImportPlugin_1", "taxc-rdesd", new Object[0])).fail();
				it.remove();
				continue;

			}

			// 拿到核算组织id
			Long id = accountingmap.get(orgNumber);
			// 调用查询核算组织的纳税组织
			TaxResult<List<Long>> result = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(id);

			// 判断纳税组织是否存在在核算组织的纳税组织中，是否在权限中
			if (!result.isSuccess() || CollectionUtils.isEmpty(result.getData())
					|| !result.getData().contains(taxcmap.get(taxcorgNumber))) {
				setError(data, logger, it);
				continue;

			}

			// A second check requires that the tax organization number resolved to an id and that
			// this id is among the permitted taxpayer organizations.
			if (!taxcmap.containsKey(taxcorgNumber) || !orgList.contains(taxcmap.get(taxcorgNumber))) {

				setError(data, logger, it);
				continue;
			}

			// 判断资产编码是否可加计抵扣范围
			List<DynamicObject> obj = assetobj.stream()
					.filter(v -> v.getString("assetcode").equals(assetcode)
							&& accountingmap.get(orgNumber).equals(v.getLong("taxorg")))
					.collect(Collectors.toList());

			if (CollectionUtils.isEmpty(obj)) {

				logger.log(data.getStartIndex(), ResManager.loadKDString("可加计扣除资产不存在，请修改。",
						"KjjkcTxImportPlugin_2", "taxc-rdesd", new Object[0])).fail();
				it.remove();
				continue;
			}

			JSONObject importobj = data.getData();
			// 元素必须满足条件,赋值资产名称
			importobj.put("assetname", obj.get(0).getString("assetname"));

			// 需要计算加计扣除比例
			BigDecimal kjjkccost = BigDecimalUtil.toBigDecimal(importobj.get("kjjkccost"));
			BigDecimal calctaxbase = BigDecimalUtil.toBigDecimal(importobj.get("calctaxbase")); // 计税基数
			// When the base is zero, kjjkcper is not set and keeps whatever value the row was
			// imported with.
			if (calctaxbase.compareTo(BigDecimal.ZERO) != 0) {

				// Example: a kjjkccost of 50 with a calctaxbase of 200 gives 0.2500000000, rounded
				// half-up to 10 decimal places.
				importobj.put("kjjkcper", kjjkccost.divide(calctaxbase, 10, BigDecimal.ROUND_HALF_UP));
			}

		}

	}

	/**
	 * This one message is shared by the relation check and the permission check, so both failures
	 * are logged the same way before the row is removed.
	 */
	private void setError(ImportBillData data, ImportLogger logger, Iterator<ImportBillData> it) {
		logger.log(data.getStartIndex(),
				ResManager.loadKDString("税务组织不存在，请修改。", "KjjkcTxImportPlugin_0", "taxc-rdesd", new Object[0]))
				.fail();
		it.remove();

	}

}
