/*
 * Builds R&D expense detail rows of type rdesd_fzzmx_wft_tp for one tax organization and period
 * from three source tables: vouchers, apportioned payments and income-tax difference details.
 * getValue fills the lookup maps and the accounting-org list from the rules and R&D projects, then
 * splits the rules into batches. executor takes one batch, queries each rule's source table and
 * turns every row into a detail object through the builder matching that table. The builders read
 * the maps that getValue fills, and executor returns nothing while heSuanOrgIds is empty, so
 * getValue must run first. Source ids that produced rows are collected per table in
 * gatherTableIdsMap, which all batches share.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 费用数据取数-数据源拆分
 */
public class YfExpenseGatherTask extends Task<List<DynamicObject>> {
	private static final Log logger = LogFactory.getLog(YfExpenseGatherTask.class);
	/**
	 * Rules per batch in getValue's partition; for example, 12 rules give batches of 5, 5 and 2.
	 */
	private static final int BATCH_SIZE = 5;

	private List<DynamicObject> rules;
	private EngineModel model;
	private List<DynamicObject> yfxmList;
	/**
	 * Rule entry id to the collecttype of its parent rule; a non-empty value lets
	 * getFzzWftMxByVoucher fall back to matching a voucher by cost center.
	 */
	private Map<Long, String> ruleEntryIdToCollectTypeMap = new HashMap<>(8);
	/**
	 * Base project id to R&D project id; if two R&D projects share a base project, the one loaded
	 * later overwrites the earlier.
	 */
	private Map<Long, Long> baseProjectToYfxmIdMap = new HashMap<>(8);
	/**
	 * Cost type id to its parent id, taken from every rdesd_cost_type record; each builder sets
	 * precost from this map.
	 */
	private Map<Long, Long> costIdMap = new HashMap<>(8);
	/**
	 * Cost center id to every R&D project id listing it in ysxmz; a voucher's project is taken
	 * from here only when the list holds exactly one id.
	 */
	private Map<Long, List<Long>> costCenterToYfxmIdsMap = new HashMap<>(8);
	private Map<Long, DynamicObject> yfxmMap = new HashMap<>(8);
	/**
	 * Shared by all batches; key is the source table id, value is the ids of source rows that
	 * produced a detail row.
	 */
	public ConcurrentHashMap<Long,List<Long>> gatherTableIdsMap =new ConcurrentHashMap<>(8);
	//key:研发项目,value:申报项目
	private Map<Long, Long> yfxmIdSbxmIdMap = new HashMap<>(8);
	//fzzmx_data_source_voucher字段
	private static final String VOUCHER_FILED = "id,project,costcenter,org,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,"
			+ "debitlocalcurrency,creditlocalcurrency,balance";
	//fzzmx_data_source_apportion_pay
	private static final String APPORTION_PAY_FILED = "id,taxorg,startdate,enddate,project,project.id,costtype,costtype.id,costtype.name,amount";
	//fzzmx_data_source_tax_acce_diff
	private static final String TAX_DIFF_FILED = "id,org,postingdate,accountingperiod,swjsdqzjtxe,kjdqzjtxw,assetsname,assetsnumber";

	/**
	 * Accounting orgs related to the tax org over the period; while empty, executor returns an
	 * empty list.
	 */
	private List<Long> heSuanOrgIds = new ArrayList<>();


	/**
	 * Only stores the arguments; the lookup maps stay empty until getValue runs.
	 */
	public YfExpenseGatherTask(EngineModel model, List<DynamicObject> rules,List<DynamicObject> yfxmList) {
		this.model = model;
		this.rules = rules;
		this.yfxmList =yfxmList;
	}

	public List<List<DynamicObject>> getValue() {
		// Each rule is matched on entryentity.id, so the rules passed in are entry rows of
		// rdesd_rule_fygjlx, not the headers.
		Set<Long> id = rules.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
		QFilter filter = new QFilter("entryentity.id", "in", id);
		DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", "id,collecttype,entryentity.id,entryentity.table", new QFilter[] { filter });
		DynamicObject sourceTable = null;
		for (DynamicObject dyo : load) {
			for (DynamicObject dynamicObject : dyo.getDynamicObjectCollection("entryentity")) {
				// Only the first entry's table is kept, and it alone drives the accounting-org
				// lookup below.
				if(sourceTable == null){
					sourceTable = dynamicObject.getDynamicObject("table");
				}
				ruleEntryIdToCollectTypeMap.put(dynamicObject.getLong("id"), dyo.getString("collecttype"));
			}
		}
		Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
		Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
		List<Long> orgIds = new ArrayList<>(8);
		orgIds.add(Long.parseLong(model.getOrgId()));
		// When no rule entry was found, sourceTable stays null, heSuanOrgIds stays empty and every
		// later executor call yields nothing.
		if(sourceTable != null){
			heSuanOrgIds = FzzQueryUtils.getOrgListByRelation(orgIds, start, end, sourceTable);
		}
		for (DynamicObject yfxm : yfxmList) {
			Long yfxmId = yfxm.getLong("id");
			MulBasedataDynamicObjectCollection ysxmz = (MulBasedataDynamicObjectCollection)yfxm.get("ysxmz");
			List<Long> yfxmCostCenterIds = CollectionUtils.isEmpty(ysxmz) ? new ArrayList<>() : ysxmz.stream().map(m->m.getLong("fbasedataid.id")).collect(Collectors.toList());
			for (Long costCenterId : yfxmCostCenterIds) {
				// Null or zero cost center ids are skipped so they never become map keys.
				if (costCenterId == null || costCenterId == 0) {
					continue;
				}
				//成本中心-研发项目的映射 一对多
				if(CollectionUtils.isEmpty(costCenterToYfxmIdsMap.get(costCenterId))){
					List<Long> ids = new ArrayList<>();
					ids.add(yfxmId);
					costCenterToYfxmIdsMap.put(costCenterId,ids);
					continue;
				}
				List<Long> ids=costCenterToYfxmIdsMap.get(costCenterId);
				ids.add(yfxmId);
				costCenterToYfxmIdsMap.put(costCenterId,ids);
			}
			//项目-研发项目的映射 一对一
			Long baseProjectId = yfxm.get("baseproject")!=null ? yfxm.getDynamicObject("baseproject").getLong("id"):null;
			// An R&D project with no base project, or one with id 0, is left out of the project
			// map, so apportioned rows can never reach it.
			if(baseProjectId != null && baseProjectId !=0){
				baseProjectToYfxmIdMap.put(baseProjectId, yfxmId);
			}
			yfxmMap.put(yfxmId,yfxm);
		}
		// 费用-上级费用的映射
		DynamicObject[] rdesdCostTypes = BusinessDataServiceHelper.load("rdesd_cost_type",
				"id,name,isleaf,parent,paytype", new QFilter[] {});
		// Collectors.toMap throws on a duplicate key unless a merge function is given; this one
		// returns null for any duplicate.
		costIdMap = Arrays.stream(rdesdCostTypes).collect(Collectors.toMap(a -> a.getLong("id"), b -> b.getLong("parent.id"),
				(m, n) -> null));
		// 获取研发项目对应的申报项目
		Map<Long, Long> map = FzzEditUtils.setYfxmSbxmMap(yfxmList, "jjkc", Long.parseLong(model.getOrgId()));
		if(MapUtils.isNotEmpty(map)){
			yfxmIdSbxmIdMap.putAll(map);
		}
		// The batches returned here are what executor receives one at a time.
		return Lists.partition(rules, BATCH_SIZE);
	}

	@Override
	public List<DynamicObject> executor(List<DynamicObject> rules) {
		if (yfxmList.isEmpty() || CollectionUtils.isEmpty(heSuanOrgIds)) {
			return new ArrayList<>();
		}
		Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
		Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
		//根据结束日期判断年度版本
		String version = model.getEndDate().endsWith("12-31") ? "hsqj" : "dsyj";

		List<DynamicObject> fzzMxList = new ArrayList<>(16 * 1024);

		for (DynamicObject rule : rules) {
			List<DynamicObject> fzzMxListBySingleRule = new ArrayList<>(1024);
			//获取数表信息
			DynamicObject table = rule.getDynamicObject("table");
			String entryName = table.getString("name");
			Long tableId = table.getLong("id");
			String conditionJson = rule.getString("conditionjson");
			//凭证数据
			if ("tdm_recording_voucher_new".equalsIgnoreCase(entryName)) {
				//只查询需要数据,过滤条件为除时间范围外的数据
				DataSet dyoListFromDataSource = FzzQueryUtils
						.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName,
								VOUCHER_FILED, conditionJson);
				// Ids come in blocks of 10001 and only indices 0 to 9998 are used; after 9999 rows
				// a new block is fetched and the index resets to 0.
				long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_wft", 10001);
				int i = 0;
				for (Row row : dyoListFromDataSource) {
					if (i >= 9999) {
						longIds = DBUtils.getLongIds("rdesd_fzzmx_wft", 10001);
						i = 0;
					}
					//长整型id的工具类,初始数量一万，一次可用9999，用完需要重新获取
					long id = longIds[i];
					i++;
					// A row that returns null here, because its balance is zero, still uses up one
					// id from the block.
					DynamicObject fzzWftMxByVoucher = getFzzWftMxByVoucher(row, id, start, end, rule, version, table);
					if (fzzWftMxByVoucher != null) {
						fzzMxListBySingleRule.add(fzzWftMxByVoucher);
					}
				}
				//固定资产分摊和费用分配
			}else if("tdm_rd_apportion_pay".equalsIgnoreCase(entryName)){
				DataSet dyoListFromDataSource = FzzQueryUtils
						.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName,
								APPORTION_PAY_FILED, conditionJson);
				for (Row row : dyoListFromDataSource) {
					// Unlike vouchers, this builder fetches its own id for every row.
					DynamicObject fzzWftMxByVoucher = getFzzWftMxByApportionPay(row, start, end, rule, version, table);
					if (fzzWftMxByVoucher != null) {
						fzzMxListBySingleRule.add(fzzWftMxByVoucher);
					}
				}
				//所得税计算差异明细表
			}else if("tccit_tax_acce_diff".equalsIgnoreCase(entryName)){
				DataSet dyoListFromDataSource = FzzQueryUtils
						.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName,
								TAX_DIFF_FILED, conditionJson);
				for (Row row : dyoListFromDataSource) {
					DynamicObject fzzWftMxByVoucher = getFzzWftMxByTaxDiff(row, start, end, rule, version, table);
					if (fzzWftMxByVoucher != null) {
						fzzMxListBySingleRule.add(fzzWftMxByVoucher);
					}
				}
			}else {
				// Rules on any other table add nothing to the result or to gatherTableIdsMap.
				continue;
			}
			//获取归集数表下确定可以归集到数据的数据id集合
			List<Long> ids=fzzMxListBySingleRule.stream().map(m->m.getLong("sourceid")).collect(Collectors.toList());
			// The map is shared by every batch of this task; ids from rules on the same table are
			// appended to one list per table, under the map's lock.
			if (CollectionUtils.isNotEmpty(fzzMxListBySingleRule)){
				// containsKey, get and put must run as one step, or two batches could each put a
				// list for the same table and one list would be lost. The list stored first then
				// collects the ids of later rules on that table.
				synchronized (gatherTableIdsMap) {
					if(gatherTableIdsMap.containsKey(tableId)){
						gatherTableIdsMap.get(tableId).addAll(ids);
					}else{
						gatherTableIdsMap.put(tableId,ids);
					}
				}
				fzzMxList.addAll(fzzMxListBySingleRule);
			}
		}
		return fzzMxList;
	}

	/**
	 * Builds a row from a tax difference line, without any project or R&D project. The rule's
	 * baseondepr flag selects kjdqzjtxw when true and swjsdqzjtxe otherwise. A null or zero amount
	 * yields null.
	 */
	private DynamicObject getFzzWftMxByTaxDiff(Row dyo, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
		DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
		// The id is fetched before the zero-amount check, so a dropped row still uses one id.
		fzzMx.set("id", DBUtils.getLongId("rdesd_fzzmx_wft"));
		fzzMx.set("org", dyo.get("org"));
		fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));
		long costId = setting.getLong("costtype.id");
		if(MapUtils.isNotEmpty(costIdMap)){
			fzzMx.set("precost", costIdMap.get(costId));
		}
		fzzMx.set("cost", costId);
		boolean baseondepr = setting.get("baseondepr") != null && setting.getBoolean("baseondepr");
		// A rule pay type of "none" becomes null here, with no fallback to a project, so byyfxm is
		// then true.
		String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? null : setting.getString("paytype");
		fzzMx.set("paytype",paytype);
		fzzMx.set("byyfxm",StringUtils.isEmpty(paytype));
		fzzMx.set("version", version);
		fzzMx.set("skssqq", start);
		fzzMx.set("skssqz", end);
		fzzMx.set("table", table.get("id"));
		fzzMx.set("sourceid",dyo.get("id"));
		BigDecimal amount = baseondepr?dyo.getBigDecimal("kjdqzjtxw"):dyo.getBigDecimal("swjsdqzjtxe");
		if(amount == null ||BigDecimal.ZERO.compareTo(amount) == 0){
			return null;
		}
		fzzMx.set("balancelocalcurrency",amount);
		fzzMx.set("vouchercode",dyo.get("assetsnumber"));
		//取日期为最后一天
		fzzMx.set("voucherdate",DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(dyo.getDate("accountingperiod"))));
		// month is the year and month of voucherdate formatted as YYYYMM, parsed to a six-digit
		// integer.
		int dateParse = Integer.parseInt(DateUtils.format(fzzMx.getDate("voucherdate"), DateUtils.YYYYMM));
		fzzMx.set("month",dateParse);
		fzzMx.set("voucherremark",dyo.getString("assetsname"));
		fzzMx.set("bkjjkc",false);
		fzzMx.set("withinallocate", "0");
		return fzzMx;
	}

	/**
	 * Builds a row from an apportioned payment. Its project is mapped through
	 * baseProjectToYfxmIdMap to an R&D project, and from there to a declared project. A null or
	 * zero amount yields null.
	 */
	private DynamicObject getFzzWftMxByApportionPay(Row dyo, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
		DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
		fzzMx.set("id", DBUtils.getLongId("rdesd_fzzmx_wft"));
		fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));
		long costId = setting.getLong("costtype.id");
		Long wftProjectId = dyo.getLong("project.id");
		// A project that matches no R&D project leaves yfxmxx, sbxm and the fallback pay type
		// null.
		Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
		DynamicObject yfxmDyo = yfxmMap.get(yfxmId);		
		fzzMx.set("baseproject",dyo.get("project"));
		fzzMx.set("yfxmxx",yfxmDyo);
		Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
		fzzMx.set("sbxm",sbxmId);
		//上级费用
		if(MapUtils.isNotEmpty(costIdMap)){
			fzzMx.set("precost", costIdMap.get(costId));
		}
		fzzMx.set("cost",costId);
		//判断归集规则中的支付类型和研发项目的支付类型
		String yfxmPayType = yfxmDyo == null ? null:yfxmDyo.getString("paytype");
		// Pay type comes from the rule unless the rule says "none", in which case the R&D
		// project's pay type is used.
		String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? yfxmPayType : setting.getString("paytype");
		fzzMx.set("paytype",paytype);
		fzzMx.set("byyfxm",StringUtils.isEmpty(paytype));
		fzzMx.set("version", version);
		fzzMx.set("skssqq", start);
		fzzMx.set("skssqz", end);
		fzzMx.set("table", table.get("id"));
		fzzMx.set("sourceid",dyo.get("id"));
		Date voucherDate = dyo.getDate("enddate");
		Date date = voucherDate==null? null : DateUtils.getDayFirst(voucherDate);
		fzzMx.set("voucherdate",date);
		//无需归集金额为0的数据
		if(dyo.getBigDecimal("amount")==null || BigDecimal.ZERO.compareTo(dyo.getBigDecimal("amount")) == 0){
			return null;
		}
		int dateParse = Integer.parseInt(DateUtils.format(fzzMx.getDate("voucherdate"), DateUtils.YYYYMM));
		fzzMx.set("month",dateParse);
		fzzMx.set("balancelocalcurrency",dyo.getBigDecimal("amount"));
		fzzMx.set("voucherremark",dyo.getString("costtype.name"));
		fzzMx.set("bkjjkc",false);
		fzzMx.set("withinallocate", "0");
		return fzzMx;
	}

	/**
	 * Builds a row from one voucher line using an id from the caller's block. It resolves the
	 * project, scales the debit and credit by the rule's ratio and returns null when they net to
	 * zero.
	 */
	private DynamicObject getFzzWftMxByVoucher(Row voucher,Long id, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
		DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
		Long voucherProjectId= voucher.get("project")!=null?voucher.getLong("project"):null;
		Long voucherCostCenterId = voucher.get("costcenter")!=null?voucher.getLong("costcenter"):null;
		String collectType = ruleEntryIdToCollectTypeMap.get(setting.getLong("id"));
		String gjyslx=null;
		Long gjysz=null;
		Long wftProjectId=null;
		// The project is chosen in this order: the voucher's own project first, else the base
		// project of the only R&D project. Last comes the cost center, tried only when the rule
		// has a collect type.
		if (voucherProjectId!=null && voucherProjectId != 0){
			gjyslx= "bd_project";
			gjysz = voucherProjectId;
			wftProjectId =voucherProjectId;
		}else if (yfxmMap.size() == 1) {
			DynamicObject baseProject = new ArrayList<>(yfxmMap.values()).get(0).getDynamicObject("baseproject");
			wftProjectId = baseProject == null ? null : baseProject.getLong("id");
		}else if(StringUtils.isNotEmpty(collectType) && voucherCostCenterId != null && voucherCostCenterId != 0) {
			gjyslx="bos_costcenter";
			gjysz=voucherCostCenterId;
			List<Long> yfxmIds = costCenterToYfxmIdsMap.get(voucherCostCenterId);
			// A cost center shared by several R&D projects still records the cost center as key
			// factor but leaves the project null.
			if (CollectionUtils.isNotEmpty(yfxmIds) && yfxmIds.size()==1){
				DynamicObject baseProject = yfxmMap.get(yfxmIds.get(0)).getDynamicObject("baseproject");
				wftProjectId = baseProject == null ? null : baseProject.getLong("id");
			}
		}
		fzzMx.set("id", id);
		//关键因素类型
		fzzMx.set("gjyslx", gjyslx);
		//关键因素值
		fzzMx.set("gjysz", gjysz);
		//项目
		fzzMx.set("baseproject",wftProjectId);
		//研发项目
		Long yfxmId=baseProjectToYfxmIdMap.get(wftProjectId);
		DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
		fzzMx.set("yfxmxx",yfxmDyo);
		Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
		fzzMx.set("sbxm",sbxmId);
		//费用
		long costId = setting.getLong("costtype.id");
		//上级费用
		if(MapUtils.isNotEmpty(costIdMap)){
			fzzMx.set("precost", costIdMap.get(costId));
		}
		fzzMx.set("cost",costId);
		//支付类型
		String yfxmPayType = yfxmDyo == null ? null : yfxmDyo.getString("paytype");
		String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? yfxmPayType : setting.getString("paytype");
		fzzMx.set("paytype",paytype);
		fzzMx.set("byyfxm",StringUtils.isEmpty(paytype));
		//核算主体
		fzzMx.set("org", voucher.get("org"));
		//纳税主体
		fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));
		//凭证日期
		Date voucherDate = voucher.getDate("voucherdate");
		Date date = voucherDate==null?null:DateUtils.getDayFirst(voucherDate);
		fzzMx.set("voucherdate",date);
		int dateParse = Integer.parseInt(DateUtils.format(fzzMx.getDate("voucherdate"), DateUtils.YYYYMM));
		fzzMx.set("month",dateParse);
		//凭证号
		fzzMx.set("vouchercode",voucher.get("vouchercode"));
		//凭证行号
		fzzMx.set("voucherrow",voucher.get("voucherrow"));
		//凭证类型
		fzzMx.set("vouchertype",voucher.get("vouchertype"));
		//备注
		fzzMx.set("voucherremark",voucher.get("voucherremark"));
		//借方金额
		BigDecimal jsbl = BigDecimal.ONE;
		// The ratio defaults to 1 when the rule has no jsbl, which leaves the amounts unscaled.
		if(setting.get("jsbl") != null){
			jsbl = setting.getBigDecimal("jsbl");
		}
		// Rounded half up to two places; a debit of 200 with a ratio of 0.35 gives 70.00, and
		// 100.005 with ratio 1 gives 100.01.
		BigDecimal debitlocalcurrency = voucher.getBigDecimal("debitlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
		fzzMx.set("debitlocalcurrency",FzzEditUtils.compareBigValue(debitlocalcurrency));
		//贷方金额
		BigDecimal creditlocalcurrency = voucher.getBigDecimal("creditlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
		fzzMx.set("creditlocalcurrency",FzzEditUtils.compareBigValue(creditlocalcurrency));
		//差额
		BigDecimal amount = fzzMx.getBigDecimal("debitlocalcurrency").subtract(fzzMx.getBigDecimal("creditlocalcurrency"));
		//金额为0则不显示
		if(BigDecimal.ZERO.compareTo(amount) == 0){
			return null;
		}

		fzzMx.set("balancelocalcurrency",amount);
		//对方科目
		fzzMx.set("balance",voucher.get("balance"));
		//年度版本
		fzzMx.set("version", version);
		//"skssqq"
		fzzMx.set("skssqq", start);
		//"skssqz"
		fzzMx.set("skssqz", end);
		//"table",归集的源数表id
		fzzMx.set("table", table.get("id"));
		//"sourceid",归集的源数据id
		fzzMx.set("sourceid", voucher.get("id"));
		//"costcenter"
		fzzMx.set("costcenter", voucher.get("costcenter"));
		//withinallocate
		fzzMx.set("withinallocate", "0");
		//bkjjkc默认false
		fzzMx.set("bkjjkc", false);
		return fzzMx;

	}

}
