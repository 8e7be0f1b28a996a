/*
 * Runs a rule-settings page where a tree of organizations on the left picks the current
 * organization, and three tabs each list that organization's rules from one rule entity in a card
 * entry. The page cache holds the shared state: CURRENT_NODE is the accepted organization,
 * CURRENT_TEMP_NODE is the last clicked node that was turned away, CURRENT_TAB is the open tab,
 * RULETYPE is the rule type, and the TREE_ORG key holds the serialized tree. afterCreateNewData
 * has to run first, because it stores the tab and rule type and builds the tree. After that, tree
 * clicks and tab switches refill the card entry through showRightEntity, while row clicks, in-row
 * buttons and the add-rule event all reach openRuleForm.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;

/**
 * 成本收集配置-规则配置插件
 */
public class CostRuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, RowClickEventListener {
	/**
	 * Used as three things: the custom show-parameter key read when the page opens, the page-cache
	 * key, and the rule field in the query filter.
	 */
	public static final String RULETYPE = "ruletype";
	public static final String ORG = "org";
	public static final String ORGID = "orgid";
	public static final String TABAP = "tabap";
	public static final String TOOLBARAP = "toolbarap";
	public static final String RDESD = "rdesd";
	private static final String TREE_ORG = "treeviewap";
	/**
	 * Maps a tab key to the rule entity listed on that tab. showRightEntity returns without doing
	 * anything for a tab missing from this map, and customEvent leaves formId null for one.
	 */
	private static final Map<String, String> TABNAME_ENTITY_MAP = new HashMap<>();
	//规则类型：私有+公共
	private static final String PRIVATE = "private";
	private static final String REFRESH = "refresh";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String MODIFYTIME = "modifytime";
	private static final String ENABLE = "enable";
	private static final String SEARCHBEFORE = "searchbefore";
	private static final String SEARCHNEXT = "searchnext";
	private static final String CURRENT_NODE = "CURRENT_NODE";
	private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
	//当前tab标识
	private static final String CURRENT_TAB = "CURRENT_TAB";
	private static final String ENTITYSEARCHAP = "entitysearchap";
	private static final String ADDNEWRULE = "addnewrule";
	//控件的后缀
	private final Set<String> itemKeys = new HashSet<>(Arrays.asList("cardentryfixrowap", "ruleup", "ruledown", "ruleadd", "rulelabel"));
	//控件的前缀，标识哪张cardentry上的控件
	private final List<String> typeList = Arrays.asList("yfgj_", "gxgj_", "ft_");

	static {
		// Removing "tab" from a key here gives the control prefix, for example "yfgj_tab" becomes
		// "yfgj_". That prefix has to match an entry of typeList and the card entry names.
		TABNAME_ENTITY_MAP.put("yfgj_tab", "rdesd_rule_fygjlx");
		TABNAME_ENTITY_MAP.put("gxgj_tab", "rdesd_rule_gxfygj");
		TABNAME_ENTITY_MAP.put("ft_tab", "rdesd_rule_fyftgz");
	}

	@Override
	public void initialize() {
		TreeView tree = getView().getControl(TREE_ORG);
		tree.addTreeNodeClickListener(this);
		Search entitySearch = (Search) getControl(ENTITYSEARCHAP);
		// Pressing Enter in the search box runs orgSearchListener, which selects the first
		// matching tree node.
		entitySearch.addEnterListener(this::orgSearchListener);
		//控件的id的前后缀组装成具体控件名，比如为三个tab注册相同的监听事件
		List<String> keys = new ArrayList<>(8);
		//遍历前后缀的各种组合，组装得到具体的控件id
		typeList.forEach((prefix) -> {
			// Each prefix joined with each suffix gives 3 × 5 = 15 keys, such as "ft_ruleadd".
			// Every one of them is routed to click.
			itemKeys.forEach(item -> keys.add(prefix.concat(item)));
		});
		addClickListeners(keys.toArray(new String[0]));
		// The previous and next search buttons also reach click. handleClickCard deals with them
		// before the prefix branches.
		addClickListeners(SEARCHBEFORE, SEARCHNEXT);
		addItemClickListeners(new String[]{TOOLBARAP});
		Tab tabap = (Tab) getControl(TABAP);
		tabap.addTabSelectListener(this);
		// 给各个CARDENTRY添加行点击事件
		CardEntry yfgjCard = getView().getControl("yfgj_entity");
		// Row clicks on each of the three card entries go to entryRowClick.
		yfgjCard.addRowClickListener(this);
		CardEntry gxfyCard = getView().getControl("gxgj_entity");
		gxfyCard.addRowClickListener(this);
		CardEntry ftgzCard = getView().getControl("ft_entity");
		ftgzCard.addRowClickListener(this);
	}

	/**
	 * 卡片行点击事件处理
	 *
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Object source = evt.getSource();
		if (source instanceof CardEntry) {
			CardEntry cardEntry = (CardEntry) source;
			// 获取点击的是哪个卡体
			String key = cardEntry.getKey();
			// A row click does the same thing as a click on an in-row button of that card, because
			// the card key starts with the same prefix.
			handleClickCard(key);
		}
	}

	/**
	 * 界面上所有控件的点击动作监听
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		//点击的控件
		String key = ((Control) evt.getSource()).getKey();
		// Only the key prefix decides what happens, so every button of one card opens the same
		// rule form.
		handleClickCard(key);
	}

	/**
	 * 行点击和行内按钮共用代码
	 *
	 * @param key
	 */
	private void handleClickCard(String key) {
		// Stays null when no row is selected, and openRuleForm then opens a new bill instead of
		// editing one. A key that matches none of the branches does nothing.
		Object pkid = null;
		//组织树上一个/下一个搜索结果
		if (SEARCHBEFORE.equals(key) || SEARCHNEXT.equals(key)) {
			String[] btns = new String[]{SEARCHBEFORE, SEARCHNEXT};
			// Moves through the tree search results. The return keeps these buttons from opening a
			// rule form.
			SearchUtil.getLeftOrRight(getPageCache(), getView(), key, getControl(TREE_ORG), btns, TREE_ORG);
			return;
		} else if (key.startsWith("yfgj_")) {
			String entityName = "yfgj_entity";
			String tableName = "rdesd_rule_fygjlx";
			String ruleIdName = "yfgj_ruleid";
			EntryGrid fygjlxentity = (EntryGrid) getControl(entityName);
			// Only the first selected row counts, and its rule id is read from the prefixed ruleid
			// field of that row.
			int[] selectRows = fygjlxentity.getSelectRows();
			if (selectRows.length > 0) {
				pkid = getModel().getValue(ruleIdName, selectRows[0]);
			}
			openRuleForm(tableName, pkid, getPageCache().get(RULETYPE));
		} else if (key.startsWith("gxgj_")) {
			String entityName = "gxgj_entity";
			String tableName = "rdesd_rule_gxfygj";
			String ruleIdName = "gxgj_ruleid";
			EntryGrid rukuentity = (EntryGrid) getControl(entityName);
			int[] selectRows = rukuentity.getSelectRows();
			if (selectRows.length > 0) {
				pkid = getModel().getValue(ruleIdName, selectRows[0]);
			}
			openRuleForm(tableName, pkid, getPageCache().get(RULETYPE));
		} else if (key.startsWith("ft_")) {
			String entityName = "ft_entity";
			String tableName = "rdesd_rule_fyftgz";
			String ruleIdName = "ft_ruleid";
			EntryGrid chukuentity = (EntryGrid) getControl(entityName);
			int[] selectRows = chukuentity.getSelectRows();
			if (selectRows.length > 0) {
				pkid = getModel().getValue(ruleIdName, selectRows[0]);
			}
			openRuleForm(tableName, pkid, getPageCache().get(RULETYPE));
		}
	}

	/**
	 * 根据输入名称进行组织联想
	 *
	 * @param event
	 */
	private void orgSearchListener(SearchEnterEvent event) {
		IPageCache pageCache = getPageCache();
		// Holds the JSON of the root node, stored when the tree was built. It is null before any
		// tree exists.
		String treeCache = pageCache.get(TREE_ORG);
		if (treeCache == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "CostRuleConfigsPlugin_10", "taxc-rdesd", new Object[0]));
			return;
		}
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeCache, TreeNode.class);
		// When several nodes match the text, only the first one is selected.
		List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
		if (!nodes.isEmpty()) {
			TreeView treeView = getView().getControl(TREE_ORG);
			TreeUtils.checkNode(getPageCache(), treeView, nodes.get(0).getId());
		} else {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "CostRuleConfigsPlugin_10", "taxc-rdesd", new Object[0]));
		}
	}

	/**
	 * 规则toolbar按钮点击事件处理
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 刷新按钮
		if (REFRESH.equals(itemKey)) {
			// Refresh clears every node and builds the tree again. It then selects the
			// organization again through checkNode, because the rebuild drops the selection.
			TreeView treeView = getView().getControl(TREE_ORG);
			treeView.deleteAllNodes();
			IFormView view = getView();
			IPageCache cache = getPageCache();
			OrgUtils.buildOrgTree(view, treeView, cache);
			//选中指定组织
			checkNode(treeView, cache);
		}
	}

	/**
	 * 初始化组织树并选中组织
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The rule type comes from the show parameter. It is copied into the cache because tree
		// clicks, tab switches and openRuleForm all read it from there.
		String ruleType = (String) getView().getFormShowParameter().getCustomParam(RULETYPE);
		TreeView treeView = getView().getControl(TREE_ORG);
		IFormView view = getView();
		IPageCache cache = getPageCache();
		//默认选中第一个页签
		getPageCache().put(CURRENT_TAB, "yfgj_tab");
		getPageCache().put(RULETYPE, ruleType);
		// The tree has to be built before checkNode, since checkNode selects a node inside it.
		OrgUtils.buildOrgTree(view, treeView, cache);
		//选中当前组织
		checkNode(treeView, cache);
	}

	/**
	 * 根据CARDENTRY行和规则类型来显示前面的图标和文字说明
	 *
	 * @param row
	 * @param ruletype
	 * @param prefix   yfgj_/gxgj_/ft_
	 */
	private void setBackgroundAndImage(int row, String ruletype, String prefix) {
		// 设置文本背景
		Map<String, Object> propertiesMap = new HashMap<>(16);
		// One property map, with background colour and icon, is applied to both the flex and the
		// image control of the row.
		Map<String, Object> pmap = new HashMap<>(16);
		if (PRIVATE.equals(ruletype)) {
			// 自有，黄色背景
			propertiesMap.put("bc", "#FFF2E9");
			propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
		} else {
			// 共有，蓝色背景
			propertiesMap.put("bc", "#E7F0FF");
			propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
		}
		// For example, prefix "ft_" sets "ft_flex" and "ft_image" in the given row of "ft_entity".
		pmap.put(prefix + "flex", propertiesMap);
		pmap.put(prefix + "image", propertiesMap);
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// Sets the custom properties on the client for that single row only.
		client.invokeControlMethod(prefix + "entity", "setCustomProperties", new Object[]{row, pmap});
	}

	/**
	 * 让树组织选中当前组织节点
	 *
	 * @param treeView
	 * @param cache
	 */
	private void checkNode(TreeView treeView, IPageCache cache) {
		// 从缓存里面取，没有再从url参数拿
		Object orgid = cache.get(CURRENT_NODE);
		if (orgid == null || StringUtils.isEmpty(String.valueOf(orgid))) {
			orgid = getView().getFormShowParameter().getCustomParam(ORGID);
		}
		// As soon as any id is found it is selected and the method returns, without checking
		// whether the organization is a tax organization.
		if (orgid != null) {
			TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
			return;
		} else {
			if (cache.get(CURRENT_NODE) != null) {
				String status = OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE));
				// The cached node is selected only when its organization status equals "2".
				if ("2".equals(status)) {
					TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
					return;
				}
			}
		}
		//取默认组织
		String defaultOrgId = String.valueOf(PermissionUtils.getDefaultOrgId());
		// If the default organization is not a tax organization, an error naming it is shown and
		// nothing is selected.
		if (!RdesdTaxOrgCommonBusiness.isTaxcOrgExistByOrgId(Long.valueOf(defaultOrgId))) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(defaultOrgId), "bos_org");
			getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织尚未启用。", "CostRuleConfigsPlugin_19", "taxc-rdesd", new Object[0]), org.getString("name")));
			return;
		}
		TreeUtils.checkNode(cache, treeView, defaultOrgId);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// When a rule form opened by openRuleForm closes, the tree selects the current
		// organization again. The callback id is not looked at.
		super.closedCallBack(event);
		TreeView treeView = getView().getControl(TREE_ORG);
		IPageCache cache = getPageCache();
		checkNode(treeView, cache);
	}

	/**
	 * 打开指定表单
	 *
	 * @param formId
	 * @param pkid
	 */
	private void openRuleForm(String formId, Object pkid, String ruletype) {
		// With no accepted organization, the last rejected click in CURRENT_TEMP_NODE has to exist
		// and pass both checks, or nothing opens.
		String orgId = getPageCache().get(CURRENT_NODE);
		if (StringUtils.isEmpty(orgId)) {
			if (StringUtils.isEmpty(getPageCache().get(CURRENT_TEMP_NODE))) {
				getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选则组织。", "CostRuleConfigsPlugin_12", "taxc-rdesd", new Object[0]));
				return;
			}
			//纳税组织检查
			String nodeId = getPageCache().get(CURRENT_TEMP_NODE);
			// A true result means the check failed, and the method stops.
			boolean check = OrgCheckUtil.check(getView(), nodeId, RDESD, "qysds");
			if (check) {
				return;
			}
			if (!RdesdTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(Long.valueOf(nodeId))) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("“%s组织”不是纳税主体。", "CostRuleConfigsPlugin_13", "taxc-rdesd", new Object[0]), OrgServiceHelper.getOrgNameById(nodeId)));
				return;
			}
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setFormId(formId);
		//设置打开的界面标题为实际对应的界面目录名称
		String captionName = MetadataServiceHelper.getDataEntityType(formId).getDisplayName().getLocaleValue();
		// A ruletype of "public", in any letter case, wraps the entity display name in the shared
		// caption format. Any other value uses the plain display name.
		showParameter.setCaption(StringUtil.equalsIgnoreCase(ruletype, "public") ? String.format(ResManager.loadKDString("%s(共享)", "CostRuleConfigsPlugin_14", "taxc-rdesd", new Object[0]), captionName) : captionName);
		// A null pkid opens the bill for a new entry. Otherwise it opens the bill for editing with
		// that primary key.
		if (pkid == null) {
			showParameter.setBillStatus(BillOperationStatus.ADDNEW);
		} else {
			showParameter.setBillStatus(BillOperationStatus.EDIT);
			showParameter.setPkId(pkid);
		}
		//参数封装-orgid等
		Map<String, Object> customParams = new HashMap<>();
		// The organization and rule type are passed so the opened rule form knows its scope.
		customParams.put(ORGID, orgId);
		customParams.put(RULETYPE, ruletype);
		showParameter.setCustomParams(customParams);
		//设置关闭回调，关闭后重新选中组织
		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 1、纳税组织 单击左侧树组织节点，右侧显示当前组织下的共有和私有规则。
	 * 取缓存里面的当前页签，打开相应的页签，取缓存里面的私有或公有规则,然后更新页面上三个CARDENTRY区域的内容
	 *
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		IPageCache pageCache = getPageCache();
		String current = getPageCache().get(CURRENT_NODE);
		TreeView treeView = (TreeView) getControl(TREE_ORG);
		//组织树切换
		boolean check = OrgCheckUtil.withoutLicenseCheck(getView(), nodeId, RDESD, "qysds");
		if (check) {
			//权限过滤
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				TreeUtils.checkNode(getPageCache(), treeView, String.valueOf((Object) hasPermOrgResult.getHasPermOrgs().get(0)));
			} else {
				TreeUtils.checkNode(getPageCache(), treeView, current);
				pageCache.put(CURRENT_TEMP_NODE, nodeId);
			}
			return;
		}
		//判断单击的组织是不是纳税主体
		if (!RdesdTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(Long.valueOf(nodeId))) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("“%s组织”不是纳税主体。", "CostRuleConfigsPlugin_13", "taxc-rdesd", new Object[0]), OrgServiceHelper.getOrgNameById(nodeId)));
			TreeUtils.checkNode(getPageCache(), treeView, current);
			pageCache.put(CURRENT_TEMP_NODE, nodeId);
			return;
		}
		// The node is accepted, so the temporary node is cleared and the current tab is reloaded
		// for the new organization.
		pageCache.remove(CURRENT_TEMP_NODE);
		pageCache.put(CURRENT_NODE, nodeId);
		String tabName = pageCache.get(CURRENT_TAB);
		String ruleType = (String) getPageCache().get(RULETYPE);
		showRightEntity(tabName, ruleType);
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// The tab is cached so that later tree clicks reload the same tab.
		getPageCache().put(CURRENT_TAB, tabKey);
		String ruleType = (String) getPageCache().get(RULETYPE);
		showRightEntity(tabKey, ruleType);
	}

	/**
	 * 显示右边的区域
	 *
	 * @param tabKey
	 * @param ruleType
	 */
	private void showRightEntity(String tabKey, String ruleType) {
		// If the tab or rule type is missing, the page stays as it is. This is the case when
		// RULETYPE was never passed in.
		if (StringUtils.isEmpty(tabKey) || StringUtils.isEmpty(ruleType)) {
			return;
		}
		if (!TABNAME_ENTITY_MAP.containsKey(tabKey)) {
			return;
		}
		// replace removes every "tab" in the key, so "gxgj_tab" becomes "gxgj_".
		String prefix = tabKey.replace("tab", "");
		String entityName = TABNAME_ENTITY_MAP.get(tabKey);
		// Existing rows are deleted first, so switching tabs or organizations does not pile up
		// rows.
		getModel().deleteEntryData(prefix + "entity");
		//查询条件，组织和规则类型要同时满足
		QFilter org = new QFilter(ORG, "=", Long.parseLong(getPageCache().get(CURRENT_NODE) == null ? "0" : getPageCache().get(CURRENT_NODE)));
		QFilter ruleTypeFilter = new QFilter(RULETYPE, "=", ruleType);
		String field;
		if ("ft_".equalsIgnoreCase(prefix)) {
			// Only the ft_ entity adds the purpose field to the query. The purpose column below
			// reads it.
			field = ID + "," + ORG + ".name as org," + ORG + ".status as status," + RULETYPE + "," + ENABLE + "," + NAME + "," + NUMBER + "," + MODIFYTIME + ",purpose";
		} else {
			field = ID + "," + ORG + ".name as org," + ORG + ".status as status," + RULETYPE + "," + ENABLE + "," + NAME + "," + NUMBER + "," + MODIFYTIME;
		}
		DynamicObjectCollection rules = QueryServiceHelper.query(entityName, field, new QFilter[]{org, ruleTypeFilter}, "ruletype desc");
		for (DynamicObject rule : rules) {
			int row = getModel().createNewEntryRow(prefix + "entity");
			getModel().setValue(prefix + "ruleid", rule.get(ID), row);
			getModel().setValue(prefix + NAME, rule.getString(NAME), row);
			getModel().setValue(prefix + "modifydate", rule.get(MODIFYTIME), row);
			getModel().setValue(prefix + "status", rule.get(ENABLE), row);
			getModel().setValue(prefix + NUMBER, rule.get(NUMBER), row);
			// Each row gets the rule type that was asked for, which the filter also forces on
			// every rule returned.
			getModel().setValue(prefix + RULETYPE, ruleType, row);
			setBackgroundAndImage(row, ruleType, prefix);
			//“分摊维度”标记
			if ("ft_".equalsIgnoreCase(prefix)) {
				String purpose = rule.getString("purpose");
				String purposeText = "";
				// The check looks for substrings. A purpose holding both "jjkc" and "gqrd" gets
				// the combined label, one of them gets its own label, and neither gives an empty
				// string.
				if (purpose.contains("jjkc") && purpose.contains("gqrd")) {
					purposeText = ResManager.loadKDString("加计扣除、高新认定", "CostRuleConfigsPlugin_15", "taxc-rdesd", new Object[0]);
				} else if (purpose.contains("jjkc")) {
					purposeText = ResManager.loadKDString("加计扣除", "CostRuleConfigsPlugin_16", "taxc-rdesd", new Object[0]);
				} else if (purpose.contains("gqrd")) {
					purposeText = ResManager.loadKDString("高新认定", "CostRuleConfigsPlugin_17", "taxc-rdesd", new Object[0]);
				}
				getModel().setValue(prefix + "purpose", purposeText, row);
			}
		}
	}

	//新增规则按钮的自定义事件回调
	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		// A client event with this name comes from the add-rule button. It always opens a new
		// rule, because pkid is null.
		if (ADDNEWRULE.equals(eventName)) {
			String formId = null;
			Tab tabap = getControl(TABAP);
			if (tabap != null) {
				String currentTab = tabap.getCurrentTab();
				// The entity comes from the tab shown right now, not from CURRENT_TAB in the
				// cache.
				String entityName = TABNAME_ENTITY_MAP.get(currentTab);
				if (!StringUtils.isEmpty(entityName)) {
					formId = entityName;
				}
			} else {
				getView().showErrorNotification(ResManager.loadKDString("请先选择页签。", "CostRuleConfigsPlugin_18", "taxc-rdesd", new Object[0]));
			}
			openRuleForm(formId, null, getPageCache().get(RULETYPE));
		}
	}

}
