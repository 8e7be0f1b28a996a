/*
 * Runs a single-page editor for sharing schemes: on new data it loads every saved
 * rdesd_gq_sharing_scheme record as a card row, with its rule and org sub-entry rows, and keeps
 * the header number and name fields mirrored from the selected card. Search matches cards by name
 * or number through an in-memory Algo DataSet built from the card rows. The page cache keeps the
 * matching row indexes and a focus position, so each Enter steps to the next match. The cache also
 * carries the row to select after a delete, and the old and new rows while a discard-changes
 * confirm is open. Saving runs the platform save, then checkSaveData, then saveData, which builds
 * the persistent object, saves it and refreshes. Before adding, closing or switching cards,
 * ensureModifiedDataNotSave compares the card with its database copy, and confirmCallBack resolves
 * the answer.
 */
package kd.taxc.rdesd.formplugin.sharingscheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description: 共享方案
 */

public class SharingSchemePlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {

    /**
     * 控件标识
     */
    // 系统类型
    private static final String SYSTEM_TYPE = "taxc-rdesd";
    // 组织控件标识
    private static final String ORG = "org";
    // 取数规则控件标识
    private static final String RULE = "rule";
    // 查找AP控件标识
    private static final String SEARCH_AP = "searchap";
    // 共享方案分录标识
    private static final String SHARING_SCHEME_SIGN = "planentity";
    // 取数规则分录标识
    private static final String RULE_ENTITY_SIGN = "ruleentity";
    // 组织分录标识
    private static final String ORG_ENTITY_SIGN = "orgentity";


    /**
     * 菜单标识
     */
    //新建共享方案
    private static final String SCHEME_ADD_OPERATE_KEY = "schemeadd";
    //删除共享方案
    private static final String SCHEME_DELETE_OPERATE_KEY = "schemedelete";
    //保存共享方案
    private static final String SAVE_OPERATE_KEY = "save";

    //关闭菜单标识
    private static final String CLOSE_ITEM_KEY = "bar_close";
    //刷新菜单标识
    private static final String REFRESH_ITEM_KEY = "refresh";
    //导入数据标识
    private static final String IMPORT_DATA_ITEM_KEY = "importdata";
    //导出数据标识
    private static final String EXPORT_DATA_ITEM_KEY = "exportdata";

    /**
     *  查询字段
     */
    private static final String SELECT_PROPERTIES = "id,number,name,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id,orgentity,orgentity.org,orgentity.id";

    //确定回调id
    private static final String SCHEME_CARD_SWITCH = "schemeCardSwitch";

    /**
     * Row indexes cached by selectRowsChange while the confirm dialog is open; confirmCallBack
     * reads them back to move on to the new card or return to the old one.
     */
    private static final String CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY = "oldSelectSchemeRowIndex";
    private static final String CACHE_NEW_SELECT_SCHEME_ROW_INDEX_KEY = "newSelectSchemeRowIndex";
    /**
     * The delete flag is "1" from beforeDoOperation until afterBindData has selected the cached
     * post-delete row; afterBindData then removes it so later binds select row 0 again.
     */
    private static final String CACHE_DELETE_FLAG_KEY = "deleteFlag";
    private static final String CACHE_AFTER_DELETE_ROW_INDEX_KEY = "afterDeleteRowIndex";

    /**
     * Search state: the last search text, a JSON map from match position ("0", "1", ...) to card
     * row index, and the focus position in that map, where -1 means no match has been visited yet.
     */
    private static final String CACHE_CURRENT_SEARCH_TEXT_KEY = "currentSearch";
    private static final String CACHE_CARD_INDEXES_KEY = "cardIndexes";
    private static final String CACHE_FOCUS_CARD_INDEX_KEY = "focusIndex";

    //编号字段
    private static final String FIELD_SCHEME_NUMBER = "carnumber";
    //名称字段
    private static final String FIELD_SCHEME_NAME = "carname";


    /************************************************* 表单初始化及数据加载 **************************************************/

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks go to beforeItemClick and itemClick, and both basedata fields go to
        // beforeF7Select, which tells them apart by property name.
        super.registerListener(e);

        //添加点击事件
        this.addClickListeners("labelCreate");

        //添加菜单栏的监听
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(this);

        //添加组织字段监听
        BasedataEdit taxOrgEdit = this.getControl(ORG);
        taxOrgEdit.addBeforeF7SelectListener(this);

        //添加取数规则监听
        BasedataEdit ruleEdit = this.getControl(RULE);
        ruleEdit.addBeforeF7SelectListener(this);

        // 查找AP监听
        Search search = this.getControl(SEARCH_AP);
        // A click on the search box goes to the click handling, and Enter goes to search; the
        // suggestion list comes from getSearchList.
        search.addClickListener(this);
        search.addEnterListener(this);

        //添加共享方案的切换目标事件
        CardEntry cardEntry = this.getControl(SHARING_SCHEME_SIGN);
        // Card selection changes reach selectRowsChange, which runs the unsaved-change check and
        // syncs the header fields.
        cardEntry.addSelectRowsListener(this);

    }

    @Override
    public void initialize() {

        //添加共享方案的切换目标事件
        CardEntry cardEntry = this.getControl(SHARING_SCHEME_SIGN);
        cardEntry.addSelectRowsListener(this);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        //修改默认的标题
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "SharingSchemePlugin_12", SYSTEM_TYPE, new Object[0]));

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads the cards first; afterBindData then selects row 0 because no delete flag is cached
        // on a fresh open.
        loadFormData();

        //校验导入的查看权限
        checkPermission();

    }

    /**
     * 校验导入的查看权限
     */
    private void checkPermission() {
        // Without the permission identified by this code, the import toolbar item is disabled,
        // while export stays enabled.
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "47156aff000000ac")) {
            this.getView().setEnable(Boolean.FALSE, IMPORT_DATA_ITEM_KEY);
        }
    }

    /**
     * 加载表单数据
     */
    private void loadFormData() {

        //首先清空共享方案分录的数据
        this.getModel().deleteEntryData(SHARING_SCHEME_SIGN);

        //查询所有的共享方案数据
        DynamicObject[] schemes = BusinessDataServiceHelper.load("rdesd_gq_sharing_scheme", SELECT_PROPERTIES, new QFilter[0], "number asc");

        // With no saved schemes the form keeps zero cards, and setVisible later shows the no-data
        // panel.
        if (ObjectUtils.isEmpty(schemes)) {
            return;
        }

        // loadSchemeData must run first for each scheme, because it makes the new card the current
        // row. The rule and org rows created next are sub-entries of that current card.
        for (DynamicObject scheme : schemes) {
            //加载方案数据
            loadSchemeData(scheme);

            //加载取数规则数据
            loadRuleData(scheme);

            //加载组织数据
            loadOrgData(scheme);

        }

        // Refreshes the two sub-entry grids once, after all cards and their rows exist.
        this.getView().updateView(RULE_ENTITY_SIGN);
        this.getView().updateView(ORG_ENTITY_SIGN);

    }

    /**
     * 加载方案数据
     *
     * @param scheme
     */
    private void loadSchemeData(DynamicObject scheme) {

        // Number and name are written both to the header fields and to carnumber/carname. The card
        // fields are what search, saving and the change check read.
        int schemeRowIndex = this.getModel().createNewEntryRow(SHARING_SCHEME_SIGN);
        this.getModel().setValue("id", scheme.get("id"), schemeRowIndex);
        this.getModel().setValue("number", scheme.get("number"), schemeRowIndex);
        this.getModel().setValue(FIELD_SCHEME_NUMBER, scheme.get("number"), schemeRowIndex);
        this.getModel().setValue("name", scheme.get("name"), schemeRowIndex);
        this.getModel().setValue(FIELD_SCHEME_NAME, scheme.get("name"), schemeRowIndex);
        this.getModel().setValue("creator", scheme.get("creator"), schemeRowIndex);
        this.getModel().setValue("createtime", scheme.get("createtime"), schemeRowIndex);
        // Modifier and modify time are stamped with the current user and the load time, and
        // saveData later copies these onto the persisted object.
        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), schemeRowIndex);
        this.getModel().setValue("modifytime", new Date(), schemeRowIndex);

        // Making this card current is what attaches the following loadRuleData and loadOrgData
        // rows to it.
        this.getModel().setEntryCurrentRowIndex(SHARING_SCHEME_SIGN, schemeRowIndex);

    }

    /**
     * 加载取数数据
     *
     * @param scheme
     */
    private void loadRuleData(DynamicObject scheme) {

        // Each saved rule entry becomes a sub-entry row, and its database entry id is kept in
        // ruleentryid so saveData can write the row back under the same id.
        DynamicObjectCollection rules = scheme.getDynamicObjectCollection("ruleentity");
        rules.forEach(rule -> {
            int ruleRowIndex = this.getModel().createNewEntryRow(RULE_ENTITY_SIGN);
            this.getModel().setValue("rule", rule.get("rule"), ruleRowIndex);
            this.getModel().setValue("ruleentryid", rule.get("id"), ruleRowIndex);
        });

    }

    /**
     * 加载组织数据
     *
     * @param scheme
     */
    private void loadOrgData(DynamicObject scheme) {

        // Same pattern for orgs: the entry id goes into orgentryid for reuse on save.
        DynamicObjectCollection orgCollection = scheme.getDynamicObjectCollection("orgentity");

        orgCollection.forEach(org -> {
            int orgRowIndex = this.getModel().createNewEntryRow(ORG_ENTITY_SIGN);
            this.getModel().setValue("org", org.get("org"), orgRowIndex);
            this.getModel().setValue("orgentryid", org.get("id"), orgRowIndex);
        });

    }

    /************************************************* 查找AP处理 **************************************************/


    /**
     * 触发联想搜索弹框
     *
     * @param evt SearchEnterEvent
     * @return List
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // Delegates to the text-based overload with the typed text.
        return getSearchList(evt.getText());
    }

    /**
     * 获取搜索列表
     *
     * @param inputText 输入文本
     * @return List
     */
    private List<String> getSearchList(String inputText) {

        List<String> result = new ArrayList<>();

        // 根据页面上的方案数据进行联想搜索
        DataSet dataSet = buildDataSet();
        // Wraps the text for a contains match, for example "ab" becomes "%ab%".
        String searchText = String.format("%s%s%s", "%", inputText, "%");
        // The name filter runs on a copy so that the original dataSet is still usable for the
        // number filter on the next line.
        DataSet mateNameDataSet = dataSet.copy().filter(new QFilter("name", "like", searchText).toString());
        DataSet mateNumberDataSet = dataSet.filter(new QFilter("number", "like", searchText).toString());

        // Names are listed before numbers and nothing is de-duplicated. A card whose name and
        // number both match contributes two entries, and two cards with the same name give that
        // name twice.
        if (!mateNameDataSet.isEmpty()) {
            mateNameDataSet.forEach((row) -> result.add(row.getString("name")));
        }

        if (!mateNumberDataSet.isEmpty()) {
            mateNumberDataSet.forEach((row) -> result.add(row.getString("number")));
        }

        // Only the two filtered DataSets are closed here.
        mateNameDataSet.close();
        mateNumberDataSet.close();

        return result;
    }

    /**
     * 根据页面数据，构建dataSet
     *
     * @return dataSet
     */
    private DataSet buildDataSet() {

        // One row per card: its entry position, carnumber and carname. The position lets filtered
        // results be mapped back to a card.
        DataType[] dataTypes = new DataType[]{DataType.IntegerType, DataType.StringType, DataType.StringType};

        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"index", "number", "name"}, dataTypes);

        Collection<Object[]> coll = new ArrayList(16);

        int entryRowCount = this.getModel().getEntryRowCount(SHARING_SCHEME_SIGN);

        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[3];
            // Values come from the card's carnumber/carname fields, so search sees the card as
            // currently edited, including unsaved edits.
            DynamicObject scheme = (DynamicObject) this.getModel().getEntryEntity(SHARING_SCHEME_SIGN).get(i);
            value[0] = i;
            value[1] = scheme.getString(FIELD_SCHEME_NUMBER);
            value[2] = scheme.getString(FIELD_SCHEME_NAME);
            coll.add(value);
        }

        CollectionInput inputs = new CollectionInput(rowMeta, coll);

        // The Algo instance is named after the scheme entity, and the DataSet is built purely from
        // the in-memory rows above.
        DataSet dataSet = Algo.create("rdesd_gq_sharing_scheme").createDataSet(new Input[]{inputs});

        return dataSet;
    }

    /**
     * 查找AP搜索文本变更处理
     *
     * @param evt SearchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent evt) {

        String searchText = evt.getText();
        // Comparison ignores case. A new text rebuilds the match list and resets the focus, while
        // repeating the same text only advances to the next match.
        if (!StringUtil.equalsIgnoreCase(this.getPageCache().get(CACHE_CURRENT_SEARCH_TEXT_KEY), searchText)) {
            //重新生成新的索引集合
            generateCardIndexes(searchText);
        }

        // Each Enter advances the focus by one match, or shows the last-row tip once the end is
        // reached.
        selectListRowAndPutCache();
    }

    /**
     * 生成卡片索引
     *
     * @param searchText 查找文本
     */
    private void generateCardIndexes(String searchText) {

        //设置当前查找文本
        this.getPageCache().put(CACHE_CURRENT_SEARCH_TEXT_KEY, searchText);

        //根据相应的文本搜索，找到对应的选中卡片的序号
        String likeSearchText = String.format("%s%s%s", "%", searchText, "%");
        // One OR filter over name and number, so a card matching on both appears only once here,
        // unlike in getSearchList.
        QFilter filter = new QFilter("name", "like", likeSearchText).or(new QFilter("number", "like", likeSearchText));
        DataSet dataSet = buildDataSet().filter(filter.toString());

        //根据查找文本过滤后的数据集，从中获取indexs，为其设置key，再从中获取索引集合。最终缓存索引集合。
        List<Integer> rowIndexes = new ArrayList<>();
        dataSet.forEach(row -> rowIndexes.add(row.getInteger("index")));
        dataSet.close();
        // Sorting makes repeated Enter walk the matches top to bottom whatever order the filter
        // returned them in.
        Collections.sort(rowIndexes);

        AtomicInteger index = new AtomicInteger();
        // Keys are match positions as strings, which survive the JSON round trip. For example,
        // matched rows 5, 2, 7 sort to 2, 5, 7 and give {"0":2,"1":5,"2":7}.
        Map<String, Integer> cardIndexMap = rowIndexes.stream().collect(Collectors.toMap(k -> String.valueOf(index.getAndIncrement()), v -> v));
        this.getPageCache().put(CACHE_CARD_INDEXES_KEY, SerializationUtils.toJsonString(cardIndexMap));

        //每次如果之前查询有过数据，再次查找需要把原先的焦点索引（即当前查到的第几个）设为“-1”
        if (!cardIndexMap.isEmpty()) {
            // With no matches the focus is left as it was, which is harmless because
            // selectListRowAndPutCache returns early on an empty map.
            this.getPageCache().put(CACHE_FOCUS_CARD_INDEX_KEY, String.valueOf(-1));
        }

    }

    /**
     * 选择卡片并放入缓存内
     */
    private void selectListRowAndPutCache() {

        //从缓存中获取索引集合
        Map<String, Integer> cardIndexMap = (Map<String, Integer>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_CARD_INDEXES_KEY), Map.class);

        // With no matches nothing is selected and no tip is shown.
        if (cardIndexMap.isEmpty()) {
            return;
        }

        //获取现有焦点索引，判断是否已经搜到最后一条
        Integer focusCardIndex = Integer.valueOf(this.getPageCache().get(CACHE_FOCUS_CARD_INDEX_KEY));
        if (cardIndexMap.size() - 1 > focusCardIndex) {
            //有下一条数据,可选择，并调整焦点索引（焦点索引加1，选择行就变化）
            int nextFocusCardIndex = focusCardIndex + 1;
            selectListRow(cardIndexMap.get(String.valueOf(nextFocusCardIndex)));
            this.getPageCache().put(CACHE_FOCUS_CARD_INDEX_KEY, String.valueOf(nextFocusCardIndex));

        } else if (cardIndexMap.size() - 1 == focusCardIndex) {
            //焦点索引已到最后
            this.getView().showTipNotification(ResManager.loadKDString("已搜索到最后一行。", "SharingSchemePlugin_13", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 属性变更处理，名称变化时同步到共享方案卡片的名称
     * @param e{@link PropertyChangedArgs}实体
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only edits to the header name are handled. The new value is copied into carname of the
        // selected card so the card title follows the header.
        if ("name".equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // getCurSelectRowIndex falls back to 0 when no card is selected, so the first card
            // receives the name in that case.
            int rowIndex = this.getCurSelectRowIndex();
            if (rowIndex < 0){
                return;
            }
            // A multilingual value arrives as a LocaleDynamicObjectCollection and is converted to
            // a LocaleString before being stored on the card. Any other value is stored as given.
            if (newValue instanceof LocaleDynamicObjectCollection)
                this.getModel().setValue(FIELD_SCHEME_NAME, this.getLangValue(newValue), rowIndex);
            else
                this.getModel().setValue(FIELD_SCHEME_NAME, newValue, rowIndex);
        }
    }

    /**
     * 获取当前选中的行索引
     *
     * @return 行索引
     */
    private int getCurSelectRowIndex() {

        // Defaults to 0 when the card entry reports no selection. When several rows are selected,
        // the first one wins.
        int rowIndex = 0;
        EntryGrid planEntry = (EntryGrid) this.getControl(SHARING_SCHEME_SIGN);
        int[] ids = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(ids)){
            rowIndex = ids[0];
        }

        return rowIndex;
    }

    /**
     * 获取语言值
     * @param object 多语言集合
     * @return LocaleString
     */
    private LocaleString getLangValue(Object object) {
        // Rebuilds a LocaleString from the per-locale rows, reading each row's name. Only the
        // zh_CN and en_US rows are copied, and any other locale is dropped.
        LocaleDynamicObjectCollection valueCol = (LocaleDynamicObjectCollection) object;
        LocaleString localstring = new LocaleString();
        for (DynamicObject langObj : valueCol) {
            String localeId = langObj.getString("localeid");
            if (localeId.equals("zh_CN")) {
                localstring.setLocaleValue_zh_CN(langObj.getString("name"));
            }
            if (localeId.equals("en_US")) {
                localstring.setLocaleValue_en(langObj.getString("name"));
            }
        }
        return localstring;
    }

    /************************************************* F7选择前事件 **************************************************/

    /**
     * F7选择前事件：
     * 1.组织字段“只能选择该纳税人下的主营组织——是纳税人”、“不能选择被其它共享组织方案占用的组织。
     * 2.取数规则字段“不能选择里存在同一取数项目的取数规则
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        if (StringUtil.equalsIgnoreCase(evt.getProperty().getName(), ORG)) {
            //使用实体数据，计算被占用的组织id
            DynamicObjectCollection schemes = this.getModel().getEntryEntity(SHARING_SCHEME_SIGN);
            List<Long> selectedOrgIds = schemes.stream().flatMap(
                    scheme -> scheme.getDynamicObjectCollection(ORG_ENTITY_SIGN)
                            .stream()
                            .filter(org -> !ObjectUtils.isEmpty(org))
                            .map(org -> org.getLong("org.id"))).collect(Collectors.toList());


            //适用于财税的过滤条件，主营组织、是纳税人",交集排除选中的组织id
            QFilter filter;
            // Candidate ids come from the helper for the current user, and the ids already in use
            // are then removed from them.
            TaxResult<List<Long>> curUserOrgIds = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
            if (curUserOrgIds != null && !curUserOrgIds.getData().isEmpty()) {
                // removeAll edits the returned list in place before it becomes the in-filter.
                curUserOrgIds.getData().removeAll(selectedOrgIds);
                filter = new QFilter("id", "in", curUserOrgIds.getData());
            } else {
                // When the helper returns nothing, the list is narrowed to id 0 instead of being
                // left unfiltered.
                filter = new QFilter("id", "=", 0L);
            }

            evt.getCustomQFilters().add(filter);

        } else if (StringUtil.equalsIgnoreCase(evt.getProperty().getName(), RULE)) {
            //使用实体数据，选中的取数规则里不能存在同一取数项目的取数规则
            DynamicObjectCollection rules = this.getModel().getEntryEntity(RULE_ENTITY_SIGN);
            // For the rule field, collects the access project id of every filled rule row and
            // excludes rules of those projects. Empty rows are skipped, and with no filled rows no
            // filter is added.
            Set<Long> selectedAccessProjectIds = rules.stream().filter(rule -> !ObjectUtils.isEmpty(rule.getDynamicObject(RULE))).map(rule -> rule.getDynamicObject(RULE).getLong("accessproject.id")).collect(Collectors.toSet());
            if (!selectedAccessProjectIds.isEmpty()) {
                //加到过滤条件中
                QFilter filter = new QFilter("accessproject.id", "not in", selectedAccessProjectIds);
                evt.getCustomQFilters().add(filter);
            }
        }


    }


    /**
     * 操作执行前事件：
     * 1.新增方案前检测当前方案是否有未保存的修改；
     * 2.删除方案时，从数据库中删除并缓存删除后要选择的行
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Only entry-grid buttons such as schemeadd and schemedelete are handled. Other
        // operations, including save, pass through untouched.
        Object source = args.getSource();
        //根据操作图标区分是哪个分录而进行的操作
        if (!(source instanceof EntryGridOperate)) {
            return;
        }

        String operateKey = ((EntryGridOperate) source).getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, SCHEME_ADD_OPERATE_KEY)) {
            //新增方案前检测是否保持当前修改
            if (ensureModifiedDataNotSave(this.getCurSelectRowIndex())) {
                this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "SharingSchemePlugin_14", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtil.equalsIgnoreCase(operateKey, SCHEME_DELETE_OPERATE_KEY)) {

            int curSelectRowIndex = this.getCurSelectRowIndex();
            DynamicObject curSelectScheme = this.getModel().getEntryRowEntity(SHARING_SCHEME_SIGN, curSelectRowIndex);

            // The scheme is deleted from the database by id here, before the entry operation
            // itself runs.
            DeleteServiceHelper.delete("rdesd_gq_sharing_scheme", new QFilter[]{new QFilter("id", "=", curSelectScheme.getLong("id"))});

            // The flag tells the next afterBindData to select the cached row instead of row 0.
            this.getPageCache().put(CACHE_DELETE_FLAG_KEY, "1");

            //删除完之后的取值：当前行，若为最后一行则取第1行
            int schemeRowCount = this.getModel().getEntryRowCount(SHARING_SCHEME_SIGN);
            int defaultSelectRowIndex = curSelectRowIndex;
            if (curSelectRowIndex + 1 >= schemeRowCount) {
                defaultSelectRowIndex = 0;
            }
            this.getPageCache().put(CACHE_AFTER_DELETE_ROW_INDEX_KEY, String.valueOf(defaultSelectRowIndex));
        }

    }


    @Override
    public void afterBindData(EventObject e) {

        // No delete flag means a plain load, and the first card is selected.
        String deleteFlag = this.getPageCache().get(CACHE_DELETE_FLAG_KEY);
        if (StringUtil.isEmpty(deleteFlag)) {
            selectListRow(0);
        } else if ("1".equals(deleteFlag)) {
            //删除后选择删除前缓存的行
            int defaultSelectRowIndex = Integer.parseInt(this.getPageCache().get(CACHE_AFTER_DELETE_ROW_INDEX_KEY));
            //选择页签
            selectListRow(defaultSelectRowIndex);
            // The flag is cleared so later binds fall back to row 0.
            this.getPageCache().remove(CACHE_DELETE_FLAG_KEY);
        }

        //最后根据是否有数据，设置页签是否可见
        setVisible();
    }

    /**
     * 1.新增共享方案后，设置编号；
     * 2.保存时，校验并保存数据；
     * 3.删除时，刷新页面
     *
     * @param afterDoOperationEventArgs AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // Visibility is refreshed after every operation, so adding the first card or deleting the
        // last one switches between the data and no-data panels.
        super.afterDoOperation(afterDoOperationEventArgs);

        //最后根据是否有数据，设置页签是否可见
        setVisible();

        // The selected row is read once, before any branch. For schemeadd this row is treated as
        // the new card.
        int selectRow = this.getCurSelectRowIndex();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtil.equalsIgnoreCase(SCHEME_ADD_OPERATE_KEY, operateKey)) {
            //选中新增的共享方案
            selectListRow(selectRow);

            //设置编号字段数据
            String number = getCodeRuleNumber();
            this.getModel().setValue("number", number, selectRow);
            this.getModel().setValue(FIELD_SCHEME_NUMBER, number, selectRow);
            this.getModel().setEntryCurrentRowIndex(SHARING_SCHEME_SIGN, selectRow);

            //创建取数规则行和组织行
            this.getModel().createNewEntryRow(RULE_ENTITY_SIGN);
            this.getModel().createNewEntryRow(ORG_ENTITY_SIGN);
        } else if (StringUtil.equalsIgnoreCase(SAVE_OPERATE_KEY, operateKey)) {
            //校验保存的数据
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // saveData runs only when the platform save succeeded and checkSaveData found no
            // duplicate access projects. The same row index is then selected again.
            if (result.isSuccess() && checkSaveData()) {
                //保存表数据
                saveData();
                //选择当前行
                selectListRow(selectRow);
            }
        } else if (StringUtil.equalsIgnoreCase(SCHEME_DELETE_OPERATE_KEY, operateKey)) {

            //删除后重新刷新视图
            this.getView().invokeOperation(REFRESH_ITEM_KEY);

        }
    }


    /************************************************* common functions **************************************************/

    /**
     * 设置字段、按钮或页签的显示状态
     */
    private void setVisible() {
        // Zero cards show the no-data panel. Any card shows the data panel and the card entry
        // instead.
        int row = this.getModel().getEntryRowCount(SHARING_SCHEME_SIGN);
        if (row > 0) {
            this.getView().setVisible(false, "flexnodata");
            this.getView().setVisible(true, "flexdata", SHARING_SCHEME_SIGN);
        } else {
            this.getView().setVisible(true, "flexnodata");
            this.getView().setVisible(false, "flexdata", SHARING_SCHEME_SIGN);
        }
    }

    /**
     * 选择卡片页分录行
     *
     * @param rowIndex 分录行索引
     */
    private void selectListRow(int rowIndex) {
        //选择页签
        CardEntry planCardEntry = this.getControl(SHARING_SCHEME_SIGN);
        int entryCount = this.getModel().getEntryRowCount(SHARING_SCHEME_SIGN);
        // Indexes past the end are ignored. With 2 cards, index 2 gives 2+1 > 2 and returns.
        if (entryCount == 0|| rowIndex + 1 > entryCount) {
            return;
        }

        // The current selection is read before selectCard moves it, so the change is reported as
        // going from that row to rowIndex.
        int nowRow = this.getCurSelectRowIndex();
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));

    }

    /**
     * 获取共享方案编号
     * @return 编号
     */
    private String getCodeRuleNumber() {

        //生成代码规则
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("rdesd_gq_sharing_scheme");
        // A blank scheme object serves as context for the code rule when reading the next number
        // for this entity.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.readNumber("rdesd_gq_sharing_scheme", dataInfo, null);

        return number;
    }

    /**
     * 保存数据前，检验数据
     *
     * @return 数据是否合法
     */
    private boolean checkSaveData() {

        //检测取数规则分录里是否存在同一个取数项目的取数规则，同一个不能重复
        DynamicObject schemeObject = this.getModel().getEntryRowEntity(SHARING_SCHEME_SIGN, this.getCurSelectRowIndex());
        if (ObjectUtils.isEmpty(schemeObject)){
            return false;
        }
        DynamicObjectCollection ruleCollection = schemeObject.getDynamicObjectCollection(RULE_ENTITY_SIGN);
        //使用流式对取数规则分组映射
        Map<Long, List<DynamicObject>> groupData = ruleCollection.stream()
                .collect(Collectors.groupingBy(p -> p.getLong("rule.accessproject.id")));

        //全部重复的取数规则编号组成报错信息。
        StringBuilder errorMsg = new StringBuilder();
        groupData.entrySet().stream()
                .filter(p -> p.getValue().size() > 1)
                .forEach(p -> {
                    errorMsg.append("【");
                    for (int i = 0; i < p.getValue().size(); i++) {
                        DynamicObject dynamicObject = p.getValue().get(i);
                        if (i == p.getValue().size() - 1) {
                            errorMsg.append(dynamicObject.getString("rule.number"));
                        } else {
                            errorMsg.append(dynamicObject.getString("rule.number")).append(",");
                        }
                    }
                    errorMsg.append("】  ");
                });

        // Any duplicate group fails the save with the list of rule numbers. Only a card with no
        // duplicates returns true.
        if (StringUtil.isNotEmpty(errorMsg.toString())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，存在取数项目相同的取数规则：%1$s", "SharingSchemePlugin_15", SYSTEM_TYPE, new Object[0]), errorMsg));
        } else {
            return true;
        }

        return false;
    }

    /**
     * 保存数据
     */
    private void saveData() {

        // Builds the persistent object from the selected card only.
        DynamicObject schemeObject = this.getModel().getEntryRowEntity(SHARING_SCHEME_SIGN, this.getCurSelectRowIndex());
        if (ObjectUtils.isEmpty(schemeObject)){
            return;
        }
        long schemeId = schemeObject.getLong("id");
        DynamicObject saveSchemeObject;
        // An id of 0 means a card that was never saved, so a new object is created with the card's
        // creator and create time. Otherwise the stored scheme is loaded and overwritten.
        if (ObjectUtils.isEmpty(schemeId) || schemeId == 0) {
            saveSchemeObject = BusinessDataServiceHelper.newDynamicObject("rdesd_gq_sharing_scheme");
            saveSchemeObject.set("creator", schemeObject.get("creator"));
            saveSchemeObject.set("createtime", schemeObject.get("createtime"));
        } else {
            saveSchemeObject = BusinessDataServiceHelper.loadSingle(schemeId, "rdesd_gq_sharing_scheme");
        }

        // The card fields carnumber and carname, not the header fields, are the source of the
        // saved number and name.
        saveSchemeObject.set("number", schemeObject.get(FIELD_SCHEME_NUMBER));
        saveSchemeObject.set("name", schemeObject.get(FIELD_SCHEME_NAME));
        saveSchemeObject.set("modifier", schemeObject.get("modifier"));
        saveSchemeObject.set("modifytime", schemeObject.get("modifytime"));
        // Every save sets status to C and enable to 1, whatever they held before.
        saveSchemeObject.set("status", "C");
        saveSchemeObject.set("enable", "1");

        //保存取数规则数据
        DynamicObjectCollection ruleCollection = schemeObject.getDynamicObjectCollection(RULE_ENTITY_SIGN);
        DynamicObjectCollection saveRuleCollection = saveSchemeObject.getDynamicObjectCollection(RULE_ENTITY_SIGN);
        // Persisted rule rows are cleared and rebuilt in card order with seq from 0. Each row
        // reuses the entry id held in ruleentryid and takes the rule's id from the selected rule
        // object.
        saveRuleCollection.clear();
        AtomicInteger ruleSeq = new AtomicInteger();
        ruleCollection.forEach(rule -> {
            DynamicObject saveRule = saveRuleCollection.addNew();
            saveRule.set("seq", ruleSeq.get());
            saveRule.set("id", rule.get("ruleentryid"));
            saveRule.set(RULE, rule.getDynamicObject(RULE).get("id"));
            ruleSeq.incrementAndGet();
        });

        //保存组织数据
        DynamicObjectCollection orgCollection = schemeObject.getDynamicObjectCollection(ORG_ENTITY_SIGN);
        DynamicObjectCollection saveOrgCollection = saveSchemeObject.getDynamicObjectCollection(ORG_ENTITY_SIGN);
        // Org rows are rebuilt the same way, with entry ids taken from orgentryid.
        saveOrgCollection.clear();
        AtomicInteger orgSeq = new AtomicInteger();
        orgCollection.forEach(org -> {
            DynamicObject saveOrg = saveOrgCollection.addNew();
            saveOrg.set("seq", orgSeq.get());
            saveOrg.set("id", org.get("orgentryid"));
            saveOrg.set("org", org.getDynamicObject(ORG).get("id"));
            orgSeq.incrementAndGet();
        });

        try {
            // A successful save shows a notice and refreshes the page. On failure, every error and
            // validation message is joined with spaces into one notification.
            OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE_OPERATE_KEY, "rdesd_gq_sharing_scheme", new DynamicObject[]{saveSchemeObject}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SharingSchemePlugin_16", SYSTEM_TYPE, new Object[0]));
                //刷新
                this.getView().invokeOperation(REFRESH_ITEM_KEY);
            } else {
                StringJoiner errorMsg = new StringJoiner(" ");
                operationResult.getAllErrorOrValidateInfo().forEach(operateInfo -> errorMsg.add(operateInfo.getMessage()));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%1$s。", "SharingSchemePlugin_17", SYSTEM_TYPE, new Object[0]), errorMsg));
            }
        } catch (Exception e) {
            //保存数据时，同一个组织存在于两个共享方案的异常。直接根据索引名模糊判断是哪个索引报错。
            String message = null;
            // An exception that names the org index is explained by checkOrgUnique, which lists
            // the orgs already held by other schemes.
            if (e.getMessage() != null && e.getMessage().contains("idx_rdesd_gq_sharing_org")) {
                message = checkOrgUnique(schemeId, orgCollection);
            }
            // Any other failure, or one the org check cannot name, is shown with its own message.
            if (StringUtil.isEmpty(message)) {
                message = String.format(ResManager.loadKDString("保存失败：%1$s。", "SharingSchemePlugin_17", SYSTEM_TYPE, new Object[0]), e.getMessage());
            }
            this.getView().showErrorNotification(message);
        }


    }

    /**
     * 如果保存时数据库抛出“同一个组织存在于两个共享方案”的异常，
     * 根据当前的共享方案id和列表里所有共享方案的组织id进行拼接错误序列
     *
     * @param schemeId 方案id
     * @param orgCollection 组织实体集合
     */
    private String checkOrgUnique(long schemeId, DynamicObjectCollection orgCollection) {
        //先把组织id列表化
        List<Long> orgIds = orgCollection.stream().map(org -> org.getDynamicObject(ORG).getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "!=", schemeId).and(new QFilter("orgentity.org.id", "in", orgIds));
        DynamicObject[] schemes = BusinessDataServiceHelper.load("rdesd_gq_sharing_scheme", SELECT_PROPERTIES, new QFilter[]{filter});

        StringBuilder message = new StringBuilder();
        if (ObjectUtils.isEmpty(schemes)) {
            // An empty result makes the caller fall back to the generic save-failure message.
            return "";
        }
        message.append(ResManager.loadKDString("同一组织不能配置多个共享方案。", "SharingSchemePlugin_18", SYSTEM_TYPE, new Object[0]));
        message.append("\r\n");
        // Adds one line per conflicting org per scheme, as 【org name】 followed by the duplicate
        // text and that scheme's number and name, each line ending in CRLF.
        for (DynamicObject scheme : schemes) {

            scheme.getDynamicObjectCollection(ORG_ENTITY_SIGN).forEach(orgEntity -> {
                if (orgIds.contains(orgEntity.getDynamicObject(ORG).getLong("id"))) {
                    message.append(String.format("【%s】", orgEntity.getDynamicObject(ORG).getString("name")));
                    message.append(ResManager.loadKDString("存在重复的共享方案:", "SharingSchemePlugin_19", SYSTEM_TYPE, new Object[0]));
                    message.append(String.format("%s %s", scheme.getString("number"), scheme.getString("name")));
                    message.append("\r\n");
                }
            });
        }

        return message.toString();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        //点击关闭之前，检测上次卡片页修改的值有无“保存”
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), CLOSE_ITEM_KEY)) {
            //检测是否存在未保存的数据
            if (ensureModifiedDataNotSave(this.getCurSelectRowIndex())) {
                // Closing is cancelled when the selected card has unsaved changes. The confirm's
                // Yes button ("直接退出") closes the form through confirmCallBack, while No keeps the
                // user editing.
                evt.setCancel(true);
                //显示用户确认
                showConfirm(CLOSE_ITEM_KEY, ResManager.loadKDString("返回编辑", "SharingSchemePlugin_20", SYSTEM_TYPE, new Object[0]),
                        ResManager.loadKDString("直接退出", "SharingSchemePlugin_21", SYSTEM_TYPE, new Object[0])
                        , ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                                "SharingSchemePlugin_26", SYSTEM_TYPE, new Object[0])
                );
            }

        }

    }

    /**
     * 显示确认弹框
     *
     * @param callbackId  回调id
     * @param noBtnValue  取消按钮名称
     * @param yesBtnValue 确定按钮名称
     * @param msg         弹框消息
     */
    private void showConfirm(String callbackId, String noBtnValue, String yesBtnValue, String msg) {
        // Callback id routes the answer to confirmCallBack. The No button gets the first label and
        // Yes gets the second.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callbackId, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), noBtnValue);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesBtnValue);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default,
                confirmCallBacks, btnNameMaps);
    }

    /**
     * 判断数据是否被更改
     *
     * @param curSelectRowIndex 当前所选行索引
     */
    private boolean ensureModifiedDataNotSave(int curSelectRowIndex) {

        DynamicObjectCollection schemeCollection = this.getModel().getEntryEntity(SHARING_SCHEME_SIGN);
        // With no cards there is nothing to compare, so false is returned.
        if (CollectionUtils.isEmpty(schemeCollection)){
            return false;
        }
        DynamicObject scheme = schemeCollection.get(curSelectRowIndex);
        //从数据库中查询出该共享方案的最新数据
        DynamicObject dbScheme = BusinessDataServiceHelper.loadSingle("rdesd_gq_sharing_scheme", SELECT_PROPERTIES, new QFilter[]{new QFilter("id", "=", scheme.get("id"))});

        // No database row means a card that was never saved, which counts as changed.
        if (dbScheme == null) {
            return true;
        }

        //1.判断编号名称
        if (!StringUtil.equalsIgnoreCase(scheme.getString(FIELD_SCHEME_NUMBER), dbScheme.getString("number"))
                || !StringUtil.equalsIgnoreCase(scheme.getLocaleString(FIELD_SCHEME_NAME).getLocaleValue()
                , dbScheme.getLocaleString("name").getLocaleValue())) {
            return true;
        }

        //2.判断取数规则
        List<String> ruleIds = scheme.getDynamicObjectCollection(RULE_ENTITY_SIGN).stream().map(rule -> rule.getString("rule.id")).collect(Collectors.toList());
        List<String> dbRuleIds = dbScheme.getDynamicObjectCollection(RULE_ENTITY_SIGN).stream().map(rule -> rule.getString("rule.id")).collect(Collectors.toList());
        if(ruleIds.size() != dbRuleIds.size() || ruleIds.retainAll(dbRuleIds)){
            return true;
        }

        //3.判断组织
        List<String> orgIds = scheme.getDynamicObjectCollection(ORG_ENTITY_SIGN).stream().map(rule -> rule.getString("org.id")).collect(Collectors.toList());
        List<String> dbOrgIds = dbScheme.getDynamicObjectCollection(ORG_ENTITY_SIGN).stream().map(rule -> rule.getString("org.id")).collect(Collectors.toList());
        // Org ids are compared the same way. The result of this comparison is the method's answer
        // when number, name and rules all matched.
        return orgIds.size() != dbOrgIds.size() || orgIds.retainAll(dbOrgIds);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // The refresh button runs the refresh operation.
        if (StringUtil.equalsIgnoreCase(REFRESH_ITEM_KEY, itemKey)) {
            this.getView().invokeOperation(REFRESH_ITEM_KEY);
        } else if (StringUtil.equalsIgnoreCase(IMPORT_DATA_ITEM_KEY, itemKey)) {
            //导入共享方案信息
            String entityId = "rdesd_gq_sharing_scheme";
            // Import is given the entity id and the form's caption as the list name.
            showImportDataForm(entityId, this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        } else if (StringUtil.equalsIgnoreCase(EXPORT_DATA_ITEM_KEY, itemKey)) {
            //导出共享方案数据
            String entityId = "rdesd_gq_sharing_scheme";
            showExportDataForm(entityId);
        }


    }

    /**
     * 跳转到导入进度条显示弹框
     */
    private void showImportDataForm(String entityId, String entityName) {

        FormShowParameter showParameter = new FormShowParameter();
        // Opens the platform import start form modally with the bill form id, list name and one
        // enabled plugin entry. The close callback id lets closedCallBack refresh afterwards.
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        HashMap<String, Object> map = new HashMap(1);
        map.put("Enabled", true);
        List<Map<String, Object>> plugins = new ArrayList<>();
        plugins.add(map);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_DATA_ITEM_KEY));
        this.getView().showForm(showParameter);

    }

    /**
     * 跳转到选择页面
     *
     * @param entityId 实体id
     */
    private void showExportDataForm(String entityId) {

        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens the scheme list modally in a fixed-size inline style for export, under the export
        // callback id.
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(entityId);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setMarginRight("500");
        styleCss.setMarginLeft("500");
        styleCss.setWidth("1150");
        styleCss.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, EXPORT_DATA_ITEM_KEY));
        this.getView().showForm(listShowParameter);

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {

        // Only the first new row and the first old row are used.
        List<Integer> newRows = evt.getNewRows();

        if (CollectionUtils.isNotEmpty(newRows)) {

            //判断切换之前所选择的卡片编号有无保存数据
            Integer newRowIndex = newRows.get(0);
            Integer oldRowIndex = evt.getOldRows().get(0);

            // The confirm is shown only when the old card has unsaved changes and the selection
            // really moved. The selection is not reverted here; confirmCallBack decides based on
            // the cached indexes.
            if (ensureModifiedDataNotSave(oldRowIndex) && !newRowIndex.equals(oldRowIndex)) {

                showConfirm(SCHEME_CARD_SWITCH, ResManager.loadKDString("返回编辑", "SharingSchemePlugin_20", SYSTEM_TYPE, new Object[0]),
                        ResManager.loadKDString("直接退出", "SharingSchemePlugin_21", SYSTEM_TYPE, new Object[0])
                        , ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                                "SharingSchemePlugin_26", SYSTEM_TYPE, new Object[0])
                );
                this.getPageCache().put(CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY, String.valueOf(oldRowIndex));
                this.getPageCache().put(CACHE_NEW_SELECT_SCHEME_ROW_INDEX_KEY, String.valueOf(newRowIndex));

                // Returning here skips syncing the header fields until the user answers.
                return;
            } else {
                //判断查找过程中的焦点序号的有效性
                String cacheFocusRowIndex = this.getPageCache().get(CACHE_FOCUS_CARD_INDEX_KEY);
                // While a search focus is active, clicking a card other than the focused match
                // resets the focus. For example, with matches {0:2,1:5} and focus "1", clicking
                // row 3 sets -1, so the next Enter starts again at row 2.
                if (cacheFocusRowIndex != null && !"-1".equals(cacheFocusRowIndex)) {
                    //如果查询后有过查询操作，判断用户选择的卡片与查询焦点索引的卡片是否一致，如果不一致，置为-1
                    Map<String, Integer> cardIndexMap = (Map<String, Integer>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_CARD_INDEXES_KEY), Map.class);
                    if (!newRowIndex.equals(cardIndexMap.get(cacheFocusRowIndex))) {
                        this.getPageCache().put(CACHE_FOCUS_CARD_INDEX_KEY, String.valueOf(-1));
                    }
                }
            }

            // 将选中卡片的编号和名称同步到“编号”和“名称”字段上
            DynamicObject curSelectScheme = this.getModel().getEntryRowEntity(SHARING_SCHEME_SIGN, newRowIndex);
            // The header fields take the selected card's carname and carnumber, or blanks if the
            // row cannot be read.
            if (curSelectScheme == null) {
                this.getModel().setValue("name", "");
                this.getModel().setValue("number", "");
            } else {
                this.getModel().setValue("name", curSelectScheme.get(FIELD_SCHEME_NAME));
                this.getModel().setValue("number", curSelectScheme.get(FIELD_SCHEME_NUMBER));
            }
            this.getView().updateView("number");
            this.getView().updateView("name");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        String callBackId = messageBoxClosedEvent.getCallBackId();

        //是否确定关闭界面
        if (StringUtil.equalsIgnoreCase(callBackId, CLOSE_ITEM_KEY) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            //确定
            this.getView().close();
        } else if (StringUtil.equalsIgnoreCase(callBackId, SCHEME_CARD_SWITCH)) {
            // Yes means discard: the old card's name and number are restored from the database, it
            // is made current, and its rule and org rows are replaced with the stored ones. Then
            // the cached new row is selected.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                //切换共享方案选项卡，并重新加载该方案中的数据
                int oldRowIndex = Integer.parseInt(this.getPageCache().get(CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY));
                DynamicObject oldScheme = this.getModel().getEntryRowEntity(SHARING_SCHEME_SIGN, oldRowIndex);
                //从数据库中重新查找该方案
                DynamicObject dbScheme = BusinessDataServiceHelper.loadSingle("rdesd_gq_sharing_scheme", SELECT_PROPERTIES, new QFilter[]{new QFilter("id", "=", oldScheme.getLong("id"))});
                if (dbScheme != null) {
                    //name、number
                    oldScheme.set(FIELD_SCHEME_NAME, dbScheme.get("name"));
                    oldScheme.set(FIELD_SCHEME_NUMBER, dbScheme.get("number"));
                    this.getModel().setEntryCurrentRowIndex(SHARING_SCHEME_SIGN, oldRowIndex);
                    //1.ruleentity
                    this.getModel().deleteEntryData(RULE_ENTITY_SIGN);
                    dbScheme.getDynamicObjectCollection(RULE_ENTITY_SIGN).forEach(rule -> {
                        int ruleRowIndex = this.getModel().createNewEntryRow(RULE_ENTITY_SIGN);
                        this.getModel().setValue(RULE, rule.get(RULE), ruleRowIndex);
                        this.getModel().setValue("ruleentryid", rule.get("id"), ruleRowIndex);
                    });
                    //2.orgentity
                    this.getModel().deleteEntryData(ORG_ENTITY_SIGN);
                    dbScheme.getDynamicObjectCollection(ORG_ENTITY_SIGN).forEach(org -> {
                        int orgRowIndex = this.getModel().createNewEntryRow(ORG_ENTITY_SIGN);
                        this.getModel().setValue(ORG, org.get(ORG), orgRowIndex);
                        this.getModel().setValue("orgentryid", org.getLong("id"), orgRowIndex);
                    });

                    this.getView().updateView("planentity");
                } else {
                    //还未保存过的新共享方案。
                    this.getModel().deleteEntryRow("planentity", oldRowIndex);

                }
                selectListRow(Integer.parseInt(this.getPageCache().get(CACHE_NEW_SELECT_SCHEME_ROW_INDEX_KEY)));
            } else {
                // No means keep editing: the selection returns to the old card.
                selectListRow(Integer.parseInt(this.getPageCache().get(CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY)));
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // After the import form closes, the page is refreshed so the imported schemes appear.
        // Other callbacks, including export, cause no refresh here.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        //导入数据结束后，刷新页面
        if (StringUtil.equalsIgnoreCase(actionId, IMPORT_DATA_ITEM_KEY)) {
            this.getView().invokeOperation(REFRESH_ITEM_KEY);
        }
    }
}
