// Small working replacement for the tax-base module's declaration list base: lists the model's declarations and opens the edit form.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.Meta;
import standin.Store;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {
    private static final List<String> RESULT_OPS = Arrays.asList("delete", "submit", "unsubmit", "audit", "unaudit");

    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    protected abstract boolean setCustomCheckInfo(AfterDoOperationEventArgs evt);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        Object pk = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject row = Store.find(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), pk);
        if (row == null) {
            return;
        }
        Object org = row.get("org");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("orgid", String.valueOf(org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org));
        customParams.put("skssqq", DateUtils.format(row.getDate("skssqq")));
        customParams.put("skssqz", DateUtils.format(row.getDate("skssqz")));
        customParams.put("billno", row.getString("billno"));
        customParams.put("draftnumber", row.getString("billno"));
        customParams.put("templatetype", row.getString("templatetype"));
        customParams.put("from", "history");
        setExtendCustomParams(customParams, row);
        openEditForm(customParams);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate && "new".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            args.setCancel(true);
            openEditForm(new HashMap<String, Object>(4));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (RESULT_OPS.contains(evt.getOperateKey()) && evt.getOperationResult() != null && setCustomCheckInfo(evt)) {
            getView().showSuccessNotification("操作成功。");
        }
    }

    private void openEditForm(Map<String, Object> customParams) {
        String listForm = ((IListView) getView()).getBillFormId();
        JSONObject meta = Meta.form(listForm);
        String editForm = meta == null || meta.getString("editForm") == null ? listForm : meta.getString("editForm");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(editForm);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }
}
