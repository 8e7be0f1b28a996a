// Stand-in host: opens forms, lists and reports with their plug-ins, and prints a view's state.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public final class Host {
    private static final Map<String, View> PAGES = new ConcurrentHashMap<>();
    private static final AtomicLong PAGE_IDS = new AtomicLong();

    private Host() {
    }

    public static View open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    public static View open(FormShowParameter p) {
        return open(p, null, null);
    }

    public static View list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return open(p, null, null);
    }

    public static View page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public static void clear() {
        PAGES.clear();
    }

    /** Opens a form with the given plug-ins in place of its registered ones: a job tried from just behind a check its form makes first. */
    public static View open(FormShowParameter p, List<String> plugins) {
        return open(p, null, plugins);
    }

    static View open(FormShowParameter p, View parent) {
        return open(p, parent, null);
    }

    private static View open(FormShowParameter p, View parent, List<String> plugins) {
        String pageId = p.getPageId() != null && !PAGES.containsKey(p.getPageId()) ? p.getPageId() : "page" + PAGE_IDS.incrementAndGet();
        p.setPageId(pageId);
        if (parent != null && p.getParentPageId() == null) {
            p.setParentPageId(parent.getPageId());
        }
        View view = new View(pageId, p, parent);
        PAGES.put(pageId, view);
        boolean isList = p instanceof ListShowParameter;
        String entity = view.getEntityId();

        DynamicObject data = null;
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (!isList && !Values.isEmptyPk(pk)) {
            data = ViewQuery.find(entity, pk);
        }
        view.setLoaded(data != null);
        if (data != null && p.getStatus() == OperationStatus.ADDNEW) {
            p.setStatus(OperationStatus.EDIT);
        }
        Model model = new Model(view, entity, data != null ? data : Meta.newObject(entity));
        view.setModel(model);
        model.beginInit();
        try {
            JSONObject meta = view.getMeta();
            for (String cls : plugins != null ? plugins : names(meta, isList ? "listPlugins" : "plugins")) {
                view.addPlugin(create(AbstractFormPlugin.class, cls, "plug-in"));
            }
            view.fire(AbstractFormPlugin::initialize);
            view.registerListeners();
            PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
            view.fire(pl -> pl.preOpenForm(pre));
            if (pre.isCancel()) {
                view.cancelOpen(pre.getCancelMessage());
                return view;
            }
            view.fireDataEvents(data != null, true);
        } finally {
            model.endInit();
        }
        view.refreshShown();
        return view;
    }

    /** The class names a metadata list gives; none when there is no metadata or no such list. */
    static List<String> names(JSONObject meta, String key) {
        JSONArray a = meta == null ? null : meta.getJSONArray(key);
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /** A new instance of the named class; one that cannot be created fails with "cannot create <what> <name>". */
    static <T> T create(Class<T> type, String name, String what) {
        try {
            return type.cast(Class.forName(name).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + what + " " + name, e);
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: Host <form id> [user id] [org id]");
            return;
        }
        RequestContext ctx = RequestContext.getOrCreate();
        ctx.setCurrUserId(args.length > 1 ? Long.parseLong(args[1]) : 1L);
        ctx.setOrgId(args.length > 2 ? Long.parseLong(args[2]) : 100000L);
        if (ctx.getUserName() == null) {
            ctx.setUserName("user" + ctx.getCurrUserId());
        }
        View view = Host.open(args[0]);
        print(view);
    }

    public static void print(View view) {
        System.out.println("form: " + view.getFormId() + " (page " + view.getPageId() + ")");
        if (view.isOpenCancelled()) {
            System.out.println("open cancelled: " + view.getOpenCancelMessage());
        }
        DynamicObject data = view.getModel().getDataEntity();
        System.out.println("values:");
        for (String name : data.propertyNames()) {
            Object v = data.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                System.out.println("  " + name + ": " + rows.size() + " row(s)");
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println("    [" + i + "] " + rows.get(i));
                }
            } else {
                System.out.println("  " + name + " = " + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            }
        }
        if (view instanceof IListView && view.isList()) {
            System.out.println("list rows: " + view.getListRows().size());
        }
        if (!view.getReportRows().isEmpty()) {
            System.out.println("report rows: " + view.getReportRows().size());
            for (Map<String, Object> row : view.getReportRows()) {
                System.out.println("  " + row);
            }
        }
        for (String m : view.getAllMessages()) {
            System.out.println("message: " + m);
        }
        for (ViewConfirm c : view.getConfirms()) {
            System.out.println("confirm: " + c);
        }
        for (FormShowParameter f : view.getShownForms()) {
            System.out.println("shown form: " + f.getFormId() + " " + f.getCustomParams());
        }
        if (!view.getVisibleStates().isEmpty()) {
            System.out.println("visible: " + view.getVisibleStates());
        }
        if (!view.getEnableStates().isEmpty()) {
            System.out.println("enabled: " + view.getEnableStates());
        }
        for (String d : view.getDownloads()) {
            System.out.println("download: " + d);
        }
    }
}
