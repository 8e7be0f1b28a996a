// Stand-in for the host platform's import plug-in base.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import standin.Meta;

public class BatchImportPlugin {
    private String billFormId;

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public List<ComboItem> getOverrideFieldsConfig() {
        Set<String> names = new LinkedHashSet<>();
        names.add("number");
        names.add("name");
        JSONObject form = billFormId == null ? null : Meta.form(billFormId);
        JSONObject fields = form == null ? null : form.getJSONObject("fields");
        if (fields != null) {
            names.addAll(fields.keySet());
        }
        List<ComboItem> items = new ArrayList<>();
        for (String n : names) {
            items.add(new ComboItem(new LocaleString(n), n));
        }
        return items;
    }

    public String getDefaultKeyFields() {
        return null;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    public final void fireBeforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeSave(rowdatas, logger);
    }
}
