// Stand-in host: the view of an open form, list or report; fires the plug-ins' events and keeps what they show.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class View extends FormView implements IListView {
    private final String pageId;
    private final FormShowParameter showParameter;
    private final String formId;
    private final String entityId;
    private final boolean list;
    private final View parent;
    private final JSONObject meta;
    private Model model;
    private final ViewCache pageCache = new ViewCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final ControlFilters controlFilters = new ControlFilters();

    private final List<String> allMessages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<ViewConfirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<View> children = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<OperationResult> shownOperationResults = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean openCancelled;
    private String openCancelMessage;
    private boolean loaded;
    private List<Map<String, Object>> reportRows = new ArrayList<>();

    View(String pageId, FormShowParameter showParameter, View parent) {
        this.pageId = pageId;
        this.showParameter = showParameter;
        this.parent = parent;
        this.list = showParameter instanceof ListShowParameter;
        this.formId = showParameter.getFormId();
        this.entityId = list ? ((ListShowParameter) showParameter).getBillFormId() : formId;
        JSONObject m = Meta.form(entityId);
        this.meta = m == null ? new JSONObject() : m;
    }

    // ---- set up by the host ----

    JSONObject getMeta() { return meta; }

    void setModel(Model model) { this.model = model; }

    void setLoaded(boolean loaded) { this.loaded = loaded; }

    void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    void cancelOpen(String message) {
        openCancelled = true;
        openCancelMessage = message;
        if (message != null) {
            allMessages.add(message);
            errors.add(message);
        }
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    void registerListeners() {
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        // the main toolbar of a list ("toolbarap") or a bill ("tbmain") reports its items to every list or bill plug-in
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (list ? p instanceof AbstractListPlugin : p instanceof kd.bos.bill.AbstractBillPlugIn) {
                Control bar = getControl(list ? "toolbarap" : "tbmain");
                if (bar instanceof Toolbar) {
                    ((Toolbar) bar).addItemClickListener(p);
                }
            }
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) { fire(p -> p.propertyChanged(e)); }

    public void fireAfterAddRow(AfterAddRowEventArgs e) { fire(p -> p.afterAddRow(e)); }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) { fire(p -> p.afterDeleteRow(e)); }

    // ---- IFormView ----

    @Override
    public String getPageId() { return pageId; }

    @Override
    public String getEntityId() { return entityId; }

    @Override
    public String getFormId() { return formId; }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public IFormView getView(String pageId) { return Host.page(pageId); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase(Locale.ROOT);
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(key);
            c.setView(this, key);
            controls.put(k, c);
        }
        return (T) c;
    }

    /** What the metadata map gives for this key (in any case), "Type" or "Type:bound": {type, bound}, null where not given. */
    private String[] declared(String map, String key) {
        String spec = null;
        JSONObject declared = meta.getJSONObject(map);
        if (declared != null) {
            for (String name : declared.keySet()) {
                if (name.equalsIgnoreCase(key)) {
                    spec = declared.getString(name);
                }
            }
        }
        int colon = spec == null ? -1 : spec.indexOf(':');
        return colon > 0 ? new String[]{spec.substring(0, colon), spec.substring(colon + 1)} : new String[]{spec, null};
    }

    private Control createControl(String key) {
        String[] declared = declared("controls", key);
        String bound = declared[1];
        Control c = newControl(declared[0] != null ? declared[0] : guessControl(key));
        if (c instanceof Tab && bound != null) {
            // "Tab:<page>" names the page shown first
            ((Tab) c).activeTab(bound);
        }
        if (c instanceof BillList) {
            BillList bl = (BillList) c;
            bl.setBillFormId(bound != null ? bound : list && "billlistap".equalsIgnoreCase(key) ? entityId : null);
            if (list && "billlistap".equalsIgnoreCase(key)) {
                bl.setFilterParameter(((ListShowParameter) showParameter).getListFilterParameter());
                bl.addSetFilterListener(this::listSetFilter);
            }
        }
        return c;
    }

    private String guessControl(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (model != null && model.isEntry(key)) {
            return "EntryGrid";
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p instanceof DynamicProperty) {
            String kind = ((DynamicProperty) p).getKind();
            return "basedata".equals(kind) || "mulbasedata".equals(kind) ? "BasedataEdit" : "FieldEdit";
        }
        if (k.equals("billlistap") || k.endsWith("list") && !k.contains("toolbar")) {
            return "BillList";
        }
        if (k.contains("toolbar") || k.startsWith("tbmain") || k.startsWith("advcontoolbar")) {
            return "Toolbar";
        }
        if (k.contains("tree")) {
            return "TreeView";
        }
        if (k.contains("search")) {
            return "Search";
        }
        if (k.startsWith("tab")) {
            return "Tab";
        }
        if (k.startsWith("label") || k.startsWith("lbl")) {
            return "Label";
        }
        if (k.startsWith("vector")) {
            return "Vector";
        }
        if (k.startsWith("flex") || k.contains("panel") && !k.contains("attachment")) {
            return "Container";
        }
        if (k.contains("attachment")) {
            return "AttachmentPanel";
        }
        return "Button";
    }

    private static final Map<String, Supplier<Control>> CONTROL_TYPES = new LinkedHashMap<>();

    static {
        CONTROL_TYPES.put("Control", Control::new);
        CONTROL_TYPES.put("Button", kd.bos.form.control.Button::new);
        CONTROL_TYPES.put("Label", kd.bos.form.control.Label::new);
        CONTROL_TYPES.put("Vector", kd.bos.form.control.Vector::new);
        CONTROL_TYPES.put("OperationColumn", kd.bos.form.control.OperationColumn::new);
        CONTROL_TYPES.put("AttachmentPanel", kd.bos.form.control.AttachmentPanel::new);
        CONTROL_TYPES.put("Toolbar", Toolbar::new);
        CONTROL_TYPES.put("TreeView", TreeView::new);
        CONTROL_TYPES.put("Search", Search::new);
        CONTROL_TYPES.put("EntryGrid", EntryGrid::new);
        CONTROL_TYPES.put("CardEntry", kd.bos.form.cardentry.CardEntry::new);
        CONTROL_TYPES.put("Container", kd.bos.form.container.Container::new);
        CONTROL_TYPES.put("Tab", Tab::new);
        CONTROL_TYPES.put("FieldEdit", kd.bos.form.field.FieldEdit::new);
        CONTROL_TYPES.put("BasedataEdit", BasedataEdit::new);
        CONTROL_TYPES.put("BillList", BillList::new);
    }

    private static Control newControl(String spec) {
        String simple = spec.substring(spec.lastIndexOf('.') + 1);
        Supplier<Control> s = CONTROL_TYPES.get(simple);
        if (s == null) {
            throw new IllegalArgumentException("unknown control type " + spec);
        }
        return s.get();
    }

    /**
     * Only the page cache, the client view proxy and a form controller are served. Any other
     * service type gives null in this stub.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class || type == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (type == kd.bos.mvc.form.IFormController.class) {
            return (T) new ViewController(this);
        }
        return null;
    }

    /**
     * The message is only recorded, in the all-messages and error lists that tests read, where the
     * platform's view would show it on the client.
     */
    @Override
    public void showErrorNotification(String msg) {
        allMessages.add(msg);
        errors.add(msg);
    }

    /**
     * A tip is only recorded, in the all-messages and tip lists, and is not shown on any client.
     */
    @Override
    public void showTipNotification(String msg) {
        allMessages.add(msg);
        tips.add(msg);
    }

    /**
     * A success message is only recorded, in the all-messages and success lists, and is not shown
     * on any client.
     */
    @Override
    public void showSuccessNotification(String msg) {
        allMessages.add(msg);
        successes.add(msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shownOperationResults.add(result);
        if (result != null && result.getMessage() != null) {
            allMessages.add(result.getMessage());
        }
    }

    /**
     * No dialog appears in this stub. The confirm waits in the confirms list until answer() gives
     * it a result, and that result drives confirmCallBack.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        showConfirm(msg, null, options, types, callBack, null);
    }

    /**
     * The detail text, the options, the confirm type and the button names are all ignored. Only
     * the message and the callback are kept.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        allMessages.add(msg);
        confirms.add(new ViewConfirm(msg, callBack));
    }

    /**
     * The child form opens here at once through Host.open, in this same process, rather than on a
     * client. DynamicObject values in the custom params are first turned into JSON.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        for (Map.Entry<String, Object> e : parameter.getCustomParams().entrySet()) {
            e.setValue(json(e.getValue()));
        }
        shownForms.add(parameter);
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        children.add(Host.open(parameter, this));
    }

    private static Object json(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray a = new JSONArray();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                a.add(json(o));
            }
            return a;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            JSONObject j = new JSONObject(new LinkedHashMap<String, Object>());
            for (String name : o.propertyNames()) {
                j.put(name, json(o.get(name)));
            }
            return j;
        }
        return v;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /**
     * This does nothing in the stub, whereas the platform's view sends changed data to the client.
     */
    @Override
    public void updateView() { }

    /**
     * The key is ignored, and nothing is sent to any client.
     */
    @Override
    public void updateView(String key) { }

    /**
     * The metadata given for the control is ignored in this stub.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) { }

    /**
     * This has an empty body in this stub.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * The URL is only recorded, in the downloads list. Nothing is fetched or sent to a client.
     */
    @Override
    public void download(String url) { downloads.add(url); }

    /**
     * The URL is ignored in this stub.
     */
    @Override
    public void openUrl(String url) { }

    @Override
    public void returnDataToParent(Object data) { returnData = data; }

    @Override
    public Object getReturnData() { return returnData; }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.closedCallBack(cb, returnData);
        }
    }

    void closedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(evt);
            return;
        }
        boolean any = false;
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p.getClass().getName().equals(cb.getControllerClassName())) {
                p.closedCallBack(evt);
                any = true;
            }
        }
        if (!any) {
            fire(p -> p.closedCallBack(evt));
        }
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        AbstractOperate source = operate(operateKey);
        ListSelectedRowCollection selected = list ? getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selected);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                showErrorNotification(before.getCancelMessage());
            }
            return null;
        }
        OperationResult result = runOperation(operateKey, source, selected, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result, selected);
        fire(p -> p.afterDoOperation(after));
        if (result != null && result.isShowMessage() && !result.getAllErrorOrValidateInfo().isEmpty()) {
            showOperationResult(result); // the platform shows a result's errors unless its show-message flag is off
        }
        return result;
    }

    private AbstractOperate operate(String key) {
        String k = key == null ? "" : key.toLowerCase(Locale.ROOT);
        String[] declared = declared("opTypes", key);
        String spec = declared[0];
        String entry = declared[1];
        if (spec == null) {
            spec = k.equals("save") ? "Save" : k.equals("refresh") ? "Refresh" : k.equals("deleteentry") ? "DeleteEntry"
                    : k.equals("newentry") || k.equals("insertentry") || k.equals("addentry") ? "EntryGridOperate"
                    : STANDARD_OPS.contains(k) ? "AbstractOperate" : "Donothing";
        }
        AbstractOperate op;
        switch (spec) {
            case "Save": op = new Save(); break;
            case "Refresh": op = new Refresh(); break;
            case "DeleteEntry": op = new DeleteEntry(); break;
            case "EntryGridOperate": op = new EntryGridOperate(); break;
            case "Donothing": op = new Donothing(); break;
            default: op = new AbstractOperate(); break;
        }
        op.setOperateKey(key);
        op.setEntityId(entityId);
        if (op.getOperateType() == null) {
            op.setOperateType(k);
        }
        if (op instanceof EntryGridOperate) {
            ((EntryGridOperate) op).setEntryKey(entry != null ? entry : "entryentity");
        }
        return op;
    }

    private static final List<String> STANDARD_OPS = java.util.Arrays.asList("submit", "unsubmit", "audit", "unaudit",
        "delete", "enable", "disable", "new", "modify", "view", "close", "copy", "import", "export");

    private OperationResult runOperation(String key, AbstractOperate source, ListSelectedRowCollection selected,
            OperateOption option) {
        OperationResult done = new OperationResult();
        done.setSuccess(true);
        if (source instanceof Refresh) {
            refresh();
            return done;
        }
        if (source instanceof EntryGridOperate) {
            String entry = ((EntryGridOperate) source).getEntryKey();
            if (source instanceof DeleteEntry) {
                EntryGrid grid = getControl(entry);
                model.deleteEntryRows(entry, grid.getSelectRows());
            } else {
                int row = model.createNewEntryRow(entry);
                Control grid = getControl(entry);
                if (grid instanceof EntryGrid) {
                    // the added row is the one selected
                    ((EntryGrid) grid).selectRows(row);
                }
            }
            return done;
        }
        if ("close".equalsIgnoreCase(key)) {
            close();
            return done;
        }
        if (meta.getBooleanValue("noRecord")) {
            // a page that keeps no record of its own: its operations store nothing
            return done;
        }
        DynamicObject[] objs;
        if (list) {
            List<DynamicObject> found = new ArrayList<>();
            for (ListSelectedRow r : selected) {
                DynamicObject o = ViewQuery.find(entityId, r.getPrimaryKeyValue());
                if (o != null) {
                    found.add(o);
                }
            }
            objs = found.toArray(new DynamicObject[0]);
        } else {
            objs = new DynamicObject[]{model.getDataEntity()};
        }
        OperationResult result = Ops.run(key, entityId, objs, option);
        if (list && result != null && result.isSuccess()) {
            refresh();
        }
        if (!list && result != null && result.isSuccess() && source instanceof Save) {
            model.setDataChanged(false);
            loaded = true;
        }
        return result;
    }

    // ---- acts of a user (for tests and the start command) ----

    public boolean click(String key) {
        Control c = getControl(key);
        return c.click();
    }

    public boolean itemClick(String toolbarKey, String itemKey) {
        Control c = getControl(toolbarKey);
        return c instanceof Toolbar && ((Toolbar) c).itemClick(itemKey, itemKey);
    }

    public OperationResult itemClick(String toolbarKey, String itemKey, String operateKey) {
        Control c = getControl(toolbarKey);
        if (c instanceof Toolbar && !((Toolbar) c).itemClick(itemKey, operateKey)) {
            return null;
        }
        return operateKey == null ? null : invokeOperation(operateKey);
    }

    public void setValue(String name, Object value) { model.setValue(name, value); }

    public void setValue(String name, Object value, int row) { model.setValue(name, value, row); }

    public Object getValue(String name) { return model.getValue(name); }

    public BeforeF7SelectEvent f7(String fieldKey) { return f7(fieldKey, -1); }

    public BeforeF7SelectEvent f7(String fieldKey, int row) {
        Control c = getControl(fieldKey);
        IDataEntityProperty prop = model.getProperty(fieldKey);
        String ref = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getRefEntity() : null;
        ListShowParameter lsp = ShowFormHelper.createShowListForm(ref, false);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, prop, row, lsp);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).beforeF7Select(evt);
        }
        return evt;
    }

    public List<DynamicObject> f7Rows(BeforeF7SelectEvent evt) {
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getAllFilters());
        filters.addAll(evt.getCustomQFilters());
        return lsp.getBillFormId() == null ? new ArrayList<DynamicObject>() : ViewQuery.load(lsp.getBillFormId(), filters);
    }

    public void entryRowClick(String gridKey, int row) {
        EntryGrid grid = getControl(gridKey);
        grid.entryRowClick(row);
    }

    public void selectRows(String gridKey, List<Integer> newRows, List<Integer> oldRows) {
        EntryGrid grid = getControl(gridKey);
        grid.selectRowsChanged(newRows, oldRows);
    }

    public void treeNodeClick(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.treeNodeClick(null, nodeId);
    }

    public void tabSelected(String tabKey, String tabPageKey) {
        Tab tab = getControl(tabKey);
        tab.selectTab(tabPageKey);
    }

    public void search(String searchKey, String text) {
        Search s = getControl(searchKey);
        s.enter(text);
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    public void hyperLinkClick(String controlKey, String fieldName, int row) {
        Control c = getControl(controlKey);
        if (c instanceof BillList) {
            BillList bl = (BillList) c;
            bl.hyperLinkClick(fieldName, row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(bl, fieldName, row));
            fireList(p -> p.billListHyperLinkClick(args));
            if (list && !args.isCancel() && row >= 0 && row < bl.getRows().size()) {
                showBill(bl.getRows().get(row).getPkValue());
            }
        } else if (c instanceof EntryGrid) {
            ((EntryGrid) c).hyperLinkClick(fieldName, row);
        }
    }

    /** A click on a cell of a declaration sheet page: the plug-in its template names ("cellclick") opens the cell's detail. */
    public void cellClick(String cellId) {
        String request = pageCache.get("declareRequestData");
        DynamicObject template = request == null ? null : Store.find("bdtaxr_template_main", JSONObject.parseObject(request).get("templateId"));
        String plugin = template == null ? null : template.getString("cellclick");
        if (plugin == null || plugin.isEmpty()) {
            return;
        }
        JSONObject params = new JSONObject();
        params.put("cellid", cellId.replace('#', '_'));
        IFormPlugin owner = parent == null || parent.plugins.isEmpty() ? null : parent.plugins.get(0);
        Object p = Host.create(Object.class, plugin, "cell-click plug-in");
        try {
            p.getClass().getMethod("showDetailDialog", String.class, JSONObject.class, IFormView.class, IFormPlugin.class)
                    .invoke(p, cellId, params, this, owner);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(plugin, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(plugin, e);
        }
    }

    public ViewConfirm lastConfirm() {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            if (!confirms.get(i).isAnswered()) {
                return confirms.get(i);
            }
        }
        return null;
    }

    public void answer(MessageBoxResult result) {
        ViewConfirm c = lastConfirm();
        if (c == null) {
            throw new IllegalStateException("no confirm to answer");
        }
        answer(c, result);
    }

    private void answer(ViewConfirm c, MessageBoxResult result) {
        c.setAnswered(true);
        if (c.getListener() == null) {
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, c.getCallBackId(), result);
        if (c.getListener().getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) c.getListener().getPlugin()).confirmCallBack(evt);
        } else {
            fire(p -> p.confirmCallBack(evt));
        }
    }

    public void returnSelection() {
        returnDataToParent(getSelectedRows());
        close();
    }

    public View lastChild() { return children.isEmpty() ? null : children.get(children.size() - 1); }

    // ---- lists ----

    private void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    private void listSetFilter(SetFilterEvent e) {
        for (Map.Entry<String, ControlFilter> f : controlFilters.getFilters().entrySet()) {
            List<Object> values = f.getValue().getValue();
            if (!values.isEmpty() && !(values.size() == 1 && (values.get(0) == null || "".equals(values.get(0))))) {
                e.getQFilters().add(new QFilter(f.getKey(), "in", values));
            }
        }
        fireList(p -> p.setFilter(e));
    }

    public BillList getBillList() { return getControl("billlistap"); }

    @Override
    public String getBillFormId() { return entityId; }

    @Override
    public ListSelectedRowCollection getSelectedRows() { return getBillList().getSelectedRows(); }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() { return getBillList().getCurrentListAllRowCollection(); }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() { return getBillList().getCurrentSelectedRowInfo(); }

    @Override
    public ControlFilters getControlFilters() { return controlFilters; }

    public void select(Object... pks) { getBillList().putSelectedRows(pks); }

    public List<DynamicObject> getListRows() { return getBillList().getRows(); }

    @Override
    public void refresh() {
        if (!refreshShown()) {
            return;
        }
        if (!loaded && meta.getBooleanValue("noRecord")) {
            // a page that keeps no record of its own builds its data anew on refresh, its grids unselected
            model.setData(Meta.newObject(entityId));
            for (Control c : controls.values()) {
                if (c instanceof EntryGrid) {
                    ((EntryGrid) c).clearEntryState();
                }
            }
            model.beginInit();
            fireDataEvents(false, true);
            model.endInit();
            return;
        }
        if (loaded && model.getDataEntity().getPkValue() != null) {
            DynamicObject fresh = ViewQuery.find(entityId, model.getDataEntity().getPkValue());
            if (fresh != null) {
                model.setData(fresh);
                model.beginInit();
                fireDataEvents(true, false); // a refresh of a loaded record skips beforeBindData
                model.endInit();
            }
        }
    }

    /** The events of data just set: a list's filter set-up, else afterLoadData (data read from the store) or
     *  afterCreateNewData; then beforeBindData when asked, and afterBindData. */
    void fireDataEvents(boolean fromStore, boolean beforeBind) {
        EventObject e = new EventObject(this);
        if (list) {
            filterContainerInit();
        } else if (fromStore) {
            fire(p -> p.afterLoadData(e));
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
        if (beforeBind) {
            fire(p -> p.beforeBindData(e));
        }
        fire(p -> p.afterBindData(e));
    }

    /** Reads again from the store what the page shows: a list's rows, a report's rows, or else the page's lists;
     *  false for a list or report, which keep no record of their own to read again. */
    boolean refreshShown() {
        if (list) {
            getBillList().refresh();
            return false;
        }
        if (meta.getString("reportQuery") != null) {
            query();
            return false;
        }
        refreshLists();
        return true;
    }

    private void refreshLists() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList && ((BillList) c).getBillFormId() != null) {
                ((BillList) c).refresh();
            }
        }
    }

    public List<FilterColumn> filterContainerInit() {
        filterColumns.clear();
        JSONObject given = meta.getJSONObject("filterColumns");
        JSONObject fields = given != null ? given : meta.getJSONObject("fields");
        JSONObject combos = meta.getJSONObject("combos");
        if (fields != null) {
            for (String name : fields.keySet()) {
                String spec = fields.getString(name);
                CommonFilterColumn col = new CommonFilterColumn(given == null && spec.startsWith("basedata:") ? name + ".id" : name);
                if (spec.startsWith("basedata:")) {
                    for (DynamicObject o : Store.all(spec.substring("basedata:".length()))) {
                        ComboItem item = new ComboItem(new kd.bos.dataentity.entity.LocaleString(ViewQuery.text(o, "name")),
                                String.valueOf(o.getPkValue()));
                        col.getComboItems().add(item);
                    }
                } else if (combos != null && combos.getJSONObject(name) != null) {
                    JSONObject items = combos.getJSONObject(name);
                    for (String value : items.keySet()) {
                        col.getComboItems().add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(items.getString(value)), value));
                    }
                }
                filterColumns.add(col);
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(args));
        return filterColumns;
    }

    public List<FilterColumn> getFilterColumns() { return filterColumns; }

    public BeforeFilterF7SelectEvent filterContainerBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return e;
    }

    public SetFilterEvent filterColumnSetFilter(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, fieldName);
        fireList(p -> p.filterColumnSetFilter(e));
        return e;
    }

    public View showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(pl -> pl.beforeShowBill(e));
        if (e.isCancel()) {
            return null;
        }
        showForm(p);
        return lastChild();
    }

    public List<Map<String, Object>> packageListRows() {
        List<Map<String, Object>> out = new ArrayList<>();
        JSONObject fields = meta.getJSONObject("fields");
        for (DynamicObject row : getListRows()) {
            Map<String, Object> shown = new LinkedHashMap<>();
            List<String> keys = new ArrayList<>();
            keys.add("id");
            if (fields != null) {
                keys.addAll(fields.keySet());
            }
            for (String key : keys) {
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(key), row, out.size(), row.get(key));
                fireList(p -> p.packageData(e));
                shown.put(key, e.getFormatValue());
            }
            out.add(shown);
        }
        return out;
    }

    public void afterQueryOfExport() {
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, getListRows().toArray(new DynamicObject[0]));
        fireList(p -> p.afterQueryOfExport(e));
    }

    // ---- reports ----

    public boolean query() {
        String cls = meta.getString("reportQuery");
        if (cls == null) {
            return false;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        DynamicObject data = model.getDataEntity();
        for (String name : data.propertyNames()) {
            values.put(name, data.get(name));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(values));
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                return false;
            }
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        }
        try {
            AbstractReportListDataPlugin q = Host.create(AbstractReportListDataPlugin.class, cls, "report query");
            q.setQueryParam(param);
            DataSet ds = q.query(param, null);
            reportRows = ds == null ? new ArrayList<Map<String, Object>>() : DataSets.toMaps(ds);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        }
        return true;
    }

    public List<Map<String, Object>> getReportRows() { return reportRows; }

    // ---- state for tests ----

    public List<AbstractFormPlugin> getPlugins() { return plugins; }
    public boolean isList() { return list; }
    public List<String> getAllMessages() { return allMessages; }
    public List<String> getErrors() { return errors; }
    public List<String> getTips() { return tips; }
    public List<String> getSuccesses() { return successes; }
    public List<ViewConfirm> getConfirms() { return confirms; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<View> getChildren() { return children; }
    public Map<String, Boolean> getVisibleStates() { return visible; }
    public Map<String, Boolean> getEnableStates() { return enabled; }
    public Boolean getVisible(String key) { return visible.get(key); }
    public Boolean getEnable(String key) { return enabled.get(key); }
    public List<String> getDownloads() { return downloads; }
    public List<OperationResult> getShownOperationResults() { return shownOperationResults; }
    public boolean isClosed() { return closed; }
    public boolean isOpenCancelled() { return openCancelled; }
    public String getOpenCancelMessage() { return openCancelMessage; }

    @Override
    public String toString() { return "View[" + formId + (list ? " list of " + entityId : "") + ", " + pageId + "]"; }
}
